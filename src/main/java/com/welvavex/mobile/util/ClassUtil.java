package com.welvavex.mobile.util;

/**
 * This class handles all utility methods related to Classes
 * 
 * 
 */
public class ClassUtil {

	/**
	 * This function is to test whether the passed in class is present.
	 * 
	 * @param className
	 *            String with name of the class to lookup.
	 * 
	 * @return <code>boolean</code> True if the class was found otherwise false.
	 * 
	 */
	public static boolean testClassExistance(String className) {

		boolean doesExist = false;
		try {
			// Class.forName also initializes the class, running its static initializers.
			Class.forName(className);
			doesExist = true;
		} catch (ClassNotFoundException cnfe) {
		}
		return doesExist;

	}

}
