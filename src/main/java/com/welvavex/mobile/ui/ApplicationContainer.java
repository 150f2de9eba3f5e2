package com.welvavex.mobile.ui;

import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.IConfirmationListener;

import java.util.Vector;

/**
 * Surface an application draws into and receives input through. Pointer and key events can be
 * injected with the same coordinates and key codes a device would send. The key methods return
 * false when the event was not consumed, so a caller can fall back to its own handling. Painting
 * goes through GraphicsWrapper, so screens need no platform graphics type. getModalDialogQueue
 * hands back the queue itself rather than a snapshot, so changes a caller makes affect what the
 * container later shows. toast takes its arguments in the order msg, title, duration, not the
 * order its parameter notes list them.
 */
public interface ApplicationContainer {
        /**
         * Returns the height of the device
         * Useful for computing layouts
         * 
         * @return int - the height of the device
         */
        public int getHeight();
        
        /**
         * Returns the width of the device
         * Useful for computing layouts
         * 
         * @return int - the width of the device
         */
        public int getWidth();
        
        /**
         * Simulates a pointer press
         * 
         * @param x - the x location of the press
         * @param y - the y location of the press
         */
        public void pointerPressed(int x, int y);
        
        /**
         * Simulates a pointer drag
         * 
         * @param x - the x location of the drag
         * @param y - the y location of the drag
         */
        public void pointerDragged(int x, int y);
        
        /**
         * Simulates a pointer activate
         * 
         * @param x - the x location of the press
         * @param y - the y location of the press
         */
        public void pointerActivated(int x, int y);
        
        /**
         * Simulates a pointer released
         * 
         * @param x - the x location of the release
         * @param y - the y location of the release
         */
        public void pointerReleased(int x, int y);
        
        /**
         * Simulates keyPressed
         * 
         * @param keyCode - the key that was pressed
         * @return boolean - true if the keyPressed was used
         */
        public boolean keyPressed(int keyCode);
        
        /**
         * Simulates key repeat
         * 
         * @param keyCode - the key that was pressed
         * @return boolean - true if the key repeat was used
         */
        public boolean keyRepeated(int keyCode);
        
        /**
         * Simulates key release
         * 
         * @param keyCode - the key that was released
         * @return boolean - true if the key release was used
         */
        public boolean keyReleased(int keyCode);

        /**
         * Repaints the whole screen
         */
        public void repaint();

        /**
         * Repaints a particular region of the screen
         * 
         * @param regionX - the x location of the start of the region
         * @param regionY - the y location of the start of the region
         * @param regionWidth - the width of the region to update
         * @param regionHeight - the height of the region to update
         */
        public void repaintRegion(int regionX, int regionY, int regionWidth, int regionHeight);

        /**
         * Paints the application
         * 
         * @param g - the graphics to paint with
         */
        public void paint(GraphicsWrapper g);
        
        /**
         * Returns whether or not the application is set to a landscape orientation.
         * 
         * @return boolean - True if landscape false otherwise
         */
		public boolean isLandscape();
		
		/**
		 * If ads are enabled, display an ad
		 */
		public void displayAd();
		
		/**
		 * Resets the selected element to it's initial value
		 */
		public void resetSelectedElement();
		
		/**
	     * Get the current display screen.
	     * 
	     * @return DisplayScreen - The DisplayScreen currently in use.
	     */
	    public DisplayScreen getDisplayScreen();
	    
	    /**
		 * Set the screen to the given screen
		 * 
		 * @param displayScreen
		 */
		public void setDisplayScreen(DisplayScreen displayScreen);
		
		/**
		 * Sets the title for the screen
		 * @param title The title of the screen
		 */
		public void setTitle(String title);
		
		/**
		 * Displays an alert to the user with the given message and title
		 * @param title The title of the alert
		 * @param text The text body of the alert
		 */
		public void alert(String title, String text, IConfirmationListener listener);
		
		/**
	     * Displays a alert with wait message
	     */
	    public void displayProgressDialog();
	    
	    /**
	     * Dismisses the alert with wait message if it is being displayed
	     */
	    public void dismissProgressDialog();
	    
	    /**
	     * Return whether a modal dialog is being displayed
	     * 
	     * @return true if a modal dialog is being displayed
	     */
	    public boolean isModalDialogShown();
	    
	    /**
	     * Get a reference to the queue of modal dialogs to be displayed
	     * 
	     * @return queue of pending modal dialogs
	     */
	    public Vector getModalDialogQueue();

		/**
		 * Sets the text of the wait dialog
		 * @param text - The text we want to display
		 */
		public void setWaitMessage(String text);
		
		/**
		 * Displays a confirmation message
		 * @param title - Title of the confirm message
		 * @param confirmMessage - Message to confirm
		 * @param listener - Listener that will execute the confirmation flow
		 */
		public void confirm(String title, String confirmMessage, IConfirmationListener listener, String initialParam);
		
		/**
		 * Displays a blocking alert to the user
		 * (blocking alerts must be dismissed by the user before they go away)
		 * @param title - Title of the alert
		 * @param text - Message to display
		 */
		public void blockingAlert(String title, String text);
		
		/**
		 * Returns a boolean if show the menu bar
		 */
		public boolean showMenuBar();
		
		/**
		 * Refresh the menu items
		 */
		public void refreshMenu();
		
		/**
		 * Return whether a menu is currently opened
		 * @return true if the menu is opened; false otherwise
		 */
		public boolean isMenuOpen();
		
		/**
		 * Close the menu if there is a menu item opened
		 */
		public void closeMenu();
		
		/**
		 * Toasts a temporary non-modal alert to the user
		 * 
		 * @param msg Toast message
		 * @param duration Duration to display Toast
		 * @param title Toast title
		 */
		public void toast(String msg, String title, int duration);
		
		/**
		 * Hides the status and title bars if they are currently shown
		 */
		public void hideFrameBorders();
		
		/**
		 * Check to see if the screen is shown or minimized
		 * @return true if the app is the visible app.  false if background only
		 */
		public boolean isShown();
		
		/**
		 * Context menu state has both a query and a plain setter, so the flag can be set without
		 * opening anything.
		 */
		public boolean isContextMenuOpen();
		/**
		 * Requests the context menu be shown. Whether isContextMenuOpen then reports true is up to
		 * the implementation.
		 */
		public void openContextMenu();
		/**
		 * Lets a caller record the open state directly, for example after the menu was dismissed
		 * by other means.
		 */
		public void setContextMenuOpen(boolean isContextMenuOpen);
}
