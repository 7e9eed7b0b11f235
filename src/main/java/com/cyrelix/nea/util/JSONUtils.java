package com.cyrelix.nea.util;

import org.json.JSONArray;

/**
 * org.json helpers.
 */
public class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * @param array an array, of primitives (int[], float[], ...) or of objects
	 * @return a JSONArray holding the elements of array
	 */
	public static JSONArray toJSONArrayPrimitive(Object array) {
		if (array == null) {
			return new JSONArray();
		}
		// JSONArray(Object) throws JSONException when array is not actually an array.
		return new JSONArray(array);
	}
}
