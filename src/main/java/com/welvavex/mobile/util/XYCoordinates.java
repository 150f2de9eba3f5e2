/*
 * Holds an x and y pair set once at construction; only y can be read back.
 */
package com.welvavex.mobile.util;

/**
 * A touch point.
 */
public class XYCoordinates {

	private int x;
	private int y;

	public XYCoordinates(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getY() {
		return y;
	}
}
