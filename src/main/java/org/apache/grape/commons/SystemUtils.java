/*
 * Reads the JVM working directory and performs checked casts.
 */
package org.apache.grape.commons;

public final class SystemUtils {

	public static String getWorkingDirectory() {
		return System.getProperty("user.dir");
	}

	@SuppressWarnings("unchecked")
	public static <T> T typeCast(Class<T> clazz, Object o) {
		T result = null;

		// Null or an incompatible type yields null instead of throwing ClassCastException.
		if (o != null && clazz.isAssignableFrom(o.getClass())) {
			result = (T) o;
		}

		return result;
	}

}
