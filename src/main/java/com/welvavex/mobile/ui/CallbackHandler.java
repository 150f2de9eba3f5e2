package com.welvavex.mobile.ui;

/**
 * This is a listener interface to callback to handle an action
 * handled by a control on the screen.  To have a callback
 * on an an image event, implement this interface and pass
 * an instance to the image control as a listener
 * 
 */
public interface CallbackHandler
{
	/**
	 * This method will be called by the control where this listener
	 * was attached.  This handler will deal with the action that the
	 * element takes.
	 * @param clickedObject This allows references back to clicked objects.
	 * @param refObject This allows in-line use of references. 
	 * If an element is multiple elements, the specific indicator
	 * can be passed here to determine what needs to be handled. 
	 * @return True if the event was handled, false otherwise.
	 */
	public boolean callbackAction(Object clickedObject, String refObject);
}
