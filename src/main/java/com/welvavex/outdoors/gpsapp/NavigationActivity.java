/*
 * Activity whose constructor always sets usesPace to false.
 */
package com.welvavex.outdoors.gpsapp;

public class NavigationActivity extends Activity {
    public NavigationActivity(String name, String imagePath, int id) {
        super(name, imagePath, id, false);
    }
}
