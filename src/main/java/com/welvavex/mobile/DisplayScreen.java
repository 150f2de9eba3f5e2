package com.welvavex.mobile;

import com.welvavex.mobile.ui.ApplicationContainer;

/**
 * A interface for a single screen of an application. This is used to define classes that provide implementations of what happens when the
 * UI for a particular screen in the application is displayed.
 */
public interface DisplayScreen {
	
	/**
	 * The values getOrientation() returns. Only portrait and landscape are defined.
	 */
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;

	public void repaint();
	public void setContainer(ApplicationContainer container);
	public void setCurrent();
	public int getHeight();
	public int getWidth();
	public boolean isShown();
	public int getOrientation();
	public boolean supportsTouchEvents();
	public void setFullScreenMode(boolean flag);
	public void initFonts();
}
