package com.welvavex.mobile.util;

import java.util.Vector;

/**
 * Adds additional useful functionality to the base Vector class
 * 
 *
 */
public class AdvancedVector extends Vector {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Listeners are notified in registration order; one added twice is called twice.
	 */
	Vector changeListeners = new Vector();
	
	/**
	 * Checks to see if the passed vector index is valid 
	 * @param vectorIndex Index of the vector to check
	 * @return true if the vectorIndex is valid, otherwise false
	 */
	public boolean isInBounds(int vectorIndex){
		// Valid indices run from 0 to size() - 1.
		if (vectorIndex < 0) return false;
		if (vectorIndex >= size()) return false;
		return true;
	}
	
	/**
	 * Adds a change listener to the advanced vector 
	 * @param cl The change listener instance to add
	 */
	public void addChangeListener(ChangeListener cl){
		changeListeners.addElement(cl);
	}
	
	/**
	 * Removes the specified change listener
	 * @param cl The change listener instance to remove
	 */
	public void removeChangeListener(ChangeListener cl){
		changeListeners.removeElement(cl);
	}
	
	/**
	 * Adds an item to the vector and inserts it into the correct spot based
	 * on the provided comparator instance
	 * @param item The object to insert
	 * @param c Comparator instance to use
	 * @return The index position that the object was inserted to
	 */
	public synchronized int addElementSorted(Object item, Comparator c){
		// Linear scan; the item goes before the first element it compares less than, so equal
		// items keep their insertion order.
		for (int i=0;i<size();i++){
			int str = c.compareTo(item, elementAt(i));
			if (str < 0){
				// Calls the overridden insert, so listeners are notified exactly once per sorted
				// add.
				insertElementAt(item,i);
				return i;
			}
		}
		addElement(item);
		return size()-1;
	}
	
	/**
	 * Adds an item to the vector
	 * 
	 * @param obj The item to add to the vector
	 */
	public synchronized void addElement(Object obj){
		super.addElement(obj);
		// Listeners run while the vector's lock is held, after the change is made.
		notifyChanged();
	}
	
	/**
	 * Inserts an item value into the vector in the passed index
	 * 
	 * @param obj the item to insert
	 * @param index index to insert the item into
	 */
	public synchronized void insertElementAt(Object obj, int index){
		super.insertElementAt(obj, index);
		notifyChanged();
	}
	
	/**
	 * Removes all the values from the vector
	 */
	public synchronized void removeAllElements(){
		super.removeAllElements();
		notifyChanged();
	}
	
	/**
	 * Removes an element from the vector if it exists 
	 * 
	 * @param obj The object to remove from the vector
	 * @return true if the item was removed from the vector
	 */
	public synchronized boolean removeElement(Object obj) {
		boolean res = super.removeElement(obj);
		// Listeners are notified even when obj was not found and nothing changed.
		notifyChanged();
		return res;
	}
	
	/**
	 * Removes an element from the vector in the specified index
	 * @param index The index location to remove from the vector
	 */
	public synchronized void removeElementAt(int index){
		super.removeElementAt(index);
		notifyChanged();
	}
	
	// Helper method for informing change listeners that the vector was changed
	private void notifyChanged(){
		// Only the mutators overridden here notify; other Vector methods such as setElementAt
		// change the contents silently.
		for (int i=0;i<changeListeners.size();i++){
			ChangeListener cl = (ChangeListener)changeListeners.elementAt(i);
			cl.itemChanged(this);
		}
	}
}
