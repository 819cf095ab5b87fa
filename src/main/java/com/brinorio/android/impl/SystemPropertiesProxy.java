/*
 * Reads a named Android system property by reflection on the hidden SystemProperties class, which
 * the public API does not expose.
 */
package com.brinorio.android.impl;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
public class SystemPropertiesProxy {

	/**
	 * The value of the property, or "" when it is not set or cannot be read.
	 */
	public static String get(Context context, String key) {
		try {
			// The class is loaded by name through the context's class loader, because it cannot be
			// referenced at compile time.
			Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			String value = (String) get.invoke(null, key);
			return value == null ? "" : value;
		} catch (Exception e) {
			// Any failure, such as the class or method not being found, gives the same result as
			// an unset property.
			return "";
		}
	}
}
