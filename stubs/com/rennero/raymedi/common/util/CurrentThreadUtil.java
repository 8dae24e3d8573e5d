/*
 * Stand-in for CurrentThreadUtil of the maker's shared library, which is not to be had: keeps the
 * request being served by the current thread.
 */
package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

public final class CurrentThreadUtil {

	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	private CurrentThreadUtil() {
	}

	public static void setHttpServletRequest(HttpServletRequest request) {
		currentRequest.set(request);
	}
}
