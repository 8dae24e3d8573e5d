/*
 * Stand-in for CommonUtil of the maker's shared library, which is not to be had.
 */
package com.rennero.raymedi.common.util;

public final class CommonUtil {

	private CommonUtil() {
	}

	/** True for a text that is neither null nor blank. */
	public static boolean isNotNull(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
