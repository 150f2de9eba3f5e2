/*
 * Callback reporting whether the user confirmed an action, together with the action's name.
 */
package com.welvavex.mobile;

public interface IConfirmationListener {
		public void confirmAction(boolean ok, String action);
}
