/*
 * When multi-tenancy is enabled, resolves the tenant from the request host and stores it as the
 * TENANT attribute, rejecting unknown hosts with a 404 and an optional custom HTML page. A
 * resolved request may be bound to the current thread for the rest of the chain and is always
 * unbound afterwards.
 */
package com.rennero.smart.api.filter;

import com.rennero.raymedi.common.util.CurrentThreadUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.multitenant.DefaultTenantManager;
import com.rennero.smart.api.multitenant.Tenant;
import com.rennero.smart.api.multitenant.TenantManager;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class TenantResolverFilter implements Filter {

	/**
	 * One manager instance is shared by all requests and all instances of this filter.
	 */
	private static final TenantManager tenantManager = new DefaultTenantManager();
	private static final Logger logger = Logger.getLogger("TenantResolverFilter.class");

	private static final String fileSeparator = File.separator;
	
	@Override
	public void init(FilterConfig filterConfig) {
		
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Stays true when multi-tenancy is off, so every request passes through without a tenant
		// attribute.
		boolean resolved = true;
		
		if(SetupConfig.IS_MULTI_TENANT_ENABLED) {
			String host = APIUtils.getHost(httpRequest);
			Tenant tenant = tenantManager.findByDomainName(host);
			if(tenant == null) {
				logger.log(Level.SEVERE, "Unable to resolve tenant : " + host);
				resolved = false;
			} else {
				request.setAttribute("TENANT", tenant);
			}
		}
		
		if(resolved) {
			// getSession() creates a session if the request has none, so every resolved request
			// ends up with one.
			HttpSession httpSession = httpRequest.getSession();
			String loginId = (String) httpSession.getAttribute("LOGIN_ID");
			String reqWithHeader = httpRequest.getHeader("Requested-With");
			// The request is bound to the thread only for a logged-in session or when the
			// Requested-With header is present.
			if(loginId != null || reqWithHeader != null) {
				CurrentThreadUtil.setHttpServletRequest(httpRequest);
			}
			try {
				filterChain.doFilter(request, response);
			} finally {
				// Cleared in finally so that a pooled thread never carries this request into a
				// later one, even when the chain throws.
				CurrentThreadUtil.setHttpServletRequest(null);
			}
		} else {
			sendDomainNotFoundResponse(httpResponse);
		}
	}

	public void destroy() {
		
	}
	
	private static void sendDomainNotFoundResponse(HttpServletResponse httpServletResponse) {
		
		String customPage = APIDefaults.getDomainNotFoundPage();
		// The 404 status is set even when no custom page is configured, and in that case the body
		// stays empty.
		httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	
		PrintWriter writer = null;
		BufferedReader byteReader = null;

		try {
			if (!StringUtils.isEmpty(customPage)) {
				httpServletResponse.setContentType("text/html;charset=UTF-8");
				writer = httpServletResponse.getWriter();
				// The page is read from the web directory in the platform default charset;
				// readLine strips line terminators and none are written back, so the lines come
				// out joined together.
				byteReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(SetupConfig.webDir + fileSeparator	+ customPage))));
		
				String line;
				while ((line = byteReader.readLine()) != null) {
					writer.write(line);
				}
				writer.flush();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IO Exception in method sendDomainNotFoundResponse", e);
		} finally {
			if(byteReader != null) {
				try {
					byteReader.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IO Exception while trying to close the buffered reader", e);
				}
			}
			if (writer != null) {
				writer.close();
			}
		} 
	}
	
}
