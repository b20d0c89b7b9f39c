package org.apache.grape.pattern;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one instance of each class, created on first request by its public no-argument constructor.
 */
public final class SingletonFactory {

	private static final ConcurrentHashMap<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	public static <T> T getInstance(Class<T> clazz) {
		return clazz.cast(instances.computeIfAbsent(clazz, c -> {
			try {
				return c.getConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IllegalArgumentException("Cannot create an instance of " + c.getName(), ex);
			}
		}));
	}
}
