package com.welvavex.mobile.util;

import com.welvavex.mobile.debug.Debug;

/**
 * Utility class for array operations
 * 
 * 
 */
public class ArrayUtil {

	/**
	 * Removes an element at a given index in an array
	 * 
	 * @param array
	 *            The array containing the element
	 * @param elementIndex
	 *            The index of the element to be removed
	 * @return Reference to an array of Objects that is identical to array
	 *         except for the removed element, or <code>null</code> if the
	 *         array is <code>null</code> or empty or the elementIndex is
	 *         negative or greater than the array length
	 */
	public static Object[] removeArrayElement(Object[] array, int elementIndex) {
		// Every error is caught below, so callers detect failure only by a null result.
		Object[] returnArray = null; // Stays null if the arguments are invalid
		try {
			if (array == null) {
				throw new NullPointerException("Array is null!");
			}
			if (array.length == 0) {
				throw new IllegalArgumentException(
						"The array length cannot be zero!");
			}
			if (elementIndex < 0 || elementIndex >= array.length) {
				throw new IllegalArgumentException(
						"The elementIndex is outside of the array's range of indices!");
			}
			returnArray = new Object[(array.length - 1)];
			// The skipped slot is closed by stepping returnIndex back; removing index 1 from [a,
			// b, c] gives [a, c].
			for (int index = 0, returnIndex = 0; index != array.length; index++, returnIndex++) {
				if (index != elementIndex) {
					returnArray[returnIndex] = array[index];
				} else {
					if (index == elementIndex
							&& index == array.length - 1) {
						// Nothing follows the last element, so the copy is already complete.
						break;
					} else {
						if (index == elementIndex) {
							returnIndex--;
						}
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		} catch (Throwable th) {
			Debug.debugWrite("AU::RAE throwable: " + th);
		}
		return returnArray;
	}

	/**
	 * Appends the second char array to the first char array.
	 * 
	 * @param array1
	 *            the first char array.
	 * @param array2
	 *            the second char array.
	 * @return the expanded char array of <code>array1</code> and
	 *         <code>array2</code>.
	 */
	public static char[] expandArray(char[] array1, char[] array2) {
		// The result holds array1 then array2; lengths 2 and 3 give 5. A null argument throws
		// NullPointerException.
		char[] tmpArray = new char[array1.length + array2.length];

		System.arraycopy(array1, 0, tmpArray, 0, array1.length);
		System.arraycopy(array2, 0, tmpArray, array1.length, array2.length);
		return tmpArray;
	}

	/**
	 * Appends the second int array to the first int array.
	 * 
	 * @param array1
	 *            the first int array.
	 * @param array2
	 *            the second int array.
	 * @return the expanded int array of <code>array1</code> and
	 *         <code>array2</code>.
	 */
	public static int[] expandArray(int[] array1, int[] array2) {
		int[] tmpArray = new int[array1.length + array2.length];

		System.arraycopy(array1, 0, tmpArray, 0, array1.length);
		System.arraycopy(array2, 0, tmpArray, array1.length, array2.length);
		return tmpArray;
	}

}
