package org.apache.grape.commons;

import java.util.List;

/**
 * The Class StrUtils.
 */
public final class StrUtils {

	/**
	 * Method 'splitToStringArray'.
	 * 
	 * @param source
	 *            String
	 * @param delim
	 *            String
	 * 
	 * @return String[]
	 */

	public static final String[] splitToStringArray(String source, String delim) {
		if (source == null)
			return null;
		return source.split(delim);
	}

	/**
	 * Method 'ArrayToString'.
	 * 
	 * @param source
	 *            String[]
	 * @param delim
	 *            String
	 * 
	 * @return String
	 */

	public static final String ArrayToString(String[] source, String delim) {
		StringBuffer result = new StringBuffer("");
		for (int i = 0; i < source.length; i++) {
			result.append(source[i]);
			if (i < source.length - 1)
				result.append(delim);
		}
		return result.toString();
	}

	public static final String ArrayToString(List source, String delim) {
		StringBuffer result = new StringBuffer("");
		int size = source.size();
		for (int i = 0; i < size; i++) {
			result.append(source.get(i));
			if (i < size - 1)
				result.append(delim);
		}
		return result.toString();
	}
}
