package com.welvavex.mobile.gps;

/**
 * The device's orientation; the LocationManager holds one per provider.
 */
public class Orientation {
}
