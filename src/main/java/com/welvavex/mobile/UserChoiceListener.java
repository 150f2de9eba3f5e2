package com.welvavex.mobile;

/**
 * A listener for when a user must make a choice e.g. using a list.  This is used to decouple the selection of items from the actions occurring
 * for that item.
 *
 */
public interface UserChoiceListener {
	
	public void userSelected(String itemKey, Object value);
	
	/**
	 * The repaint flag tells the listener whether to redraw after checkbox changes in the group.
	 */
	public void userCheckBoxSelections(String groupKey, boolean repaint);
}
