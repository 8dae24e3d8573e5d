/*
 * Re-runs APIDefaults.initAPI on a GET, but only for requests from a loopback address; other
 * callers get 403 and a warning in the log.
 */
package com.rennero.smart.api.servlet;

import com.rennero.smart.api.util.APIDefaults;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResetServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger("ResetServlet.class");
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		if (isLocalRequest(req)) {
			/* allow reset only from localhost */

			APIDefaults.initAPI();

			resp.setStatus(HttpServletResponse.SC_OK);
		} else {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			logger.log(Level.WARNING, "Cannot reset servlet for " + req.getRemoteAddr());
		}
	}

	private static boolean isLocalRequest(HttpServletRequest req) {
		String remoteAddr = req.getRemoteAddr();
		if (remoteAddr == null || remoteAddr.isEmpty()) {
			return false;
		}
		try {
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
