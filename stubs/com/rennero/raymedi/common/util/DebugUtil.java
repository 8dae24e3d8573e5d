/*
 * Stand-in for DebugUtil of the maker's shared library, which is not to be had: logs a request's
 * method, URI, query and headers.
 */
package com.rennero.raymedi.common.util;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class DebugUtil {

	private static final Logger logger = Logger.getLogger("DebugUtil.class");

	private DebugUtil() {
	}

	public static void printRequestDetails(HttpServletRequest request) {
		StringBuilder details = new StringBuilder("Request: ").append(request.getMethod()).append(' ')
				.append(request.getRequestURI()).append('?').append(request.getQueryString());
		Enumeration<String> names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			details.append("\n  ").append(name).append(": ").append(request.getHeader(name));
		}
		logger.log(Level.INFO, details.toString());
	}
}
