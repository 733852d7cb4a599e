/*
 * Servlet filter that gates each request it sees by the local port the request arrived on. On any
 * port other than the configured gateway port, a request passes only when it uses HTTPS and its
 * path matches a certificate-download pattern; otherwise it gets 501. On the gateway port, a
 * request must carry both the version and masked-token headers and pass token authentication in
 * the helper before reaching the chain. The static helper and the helper's static configuration
 * must both be injected before the first request.
 */
package com.welridor.smartsense.gateway.security;

import com.google.inject.Inject;
import com.welridor.smartsense.commons.gateway.GatewayHeaders;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewaySecurityFilter implements Filter {

	@Inject
	private static GatewayAuthHelper gatewayAuthHelper;
	private static final Log logger = LogFactory.getLog(GatewaySecurityFilter.class);

	public static void inject(GatewayAuthHelper authHelper) {
		gatewayAuthHelper = authHelper;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String reqUrl = request.getRequestURL().toString();

		logger.info("Filtering " + reqUrl + " for security purposes");
		if (request.getLocalPort() != GatewayAuthHelper.getConfig().getGatewayPort()) {
			if (isRequestAllowed(reqUrl)) {
				chain.doFilter(request, response);
			} else {
				logger.warn("This request is not allowed on this port: " + reqUrl);
				response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			}
		} else if ((request.getHeader(GatewayHeaders.SMARTSENSE_VERSION.name()) == null)
				|| (request.getHeader(GatewayHeaders.MASKED_TOKEN.name()) == null)) {
			logger.error("This request does not provide the required information for authorization: "
					+ reqUrl);
			// If either header is missing, the filter answers with status 203 and does not
			// continue down the chain.
			response.sendError(HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION);
		} else {
			// The token header is URL-decoded as UTF-8 before it is compared with the regenerated
			// token.
			String maskedToken = URLDecoder.decode(request.getHeader(GatewayHeaders.MASKED_TOKEN.name()), "UTF-8");
			logger.debug("request.getHeader(VERSION): " + request.getHeader(GatewayHeaders.SMARTSENSE_VERSION.name()));
			logger.trace("decoded request.getHeader(MASKED_TOKEN)");
			if (gatewayAuthHelper.authenticateToken(maskedToken, request)) {
				logger.info("Authentication Successful. Request can continue on secure port "
						+ request.getLocalPort());
				chain.doFilter(request, response);
			} else {
				logger.error("Token authentication failed. This request is not authorized: " + reqUrl);
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	private boolean isRequestAllowed(String reqUrl) {
		try {
			// A URL that cannot be parsed is treated as not allowed.
			URL url = new URL(reqUrl);
			if (!"https".equals(url.getProtocol())) {
				logger.info(String.format("Request %s is not using HTTPS", reqUrl));
				return false;
			} else if (isValidRequest(url.getPath())) {
				return true;
			} else {
				logger.warn("Request " + reqUrl + " doesn't match any pattern.");
				return false;
			}
		} catch (MalformedURLException e) {
			logger.error("Exception while validating if request is secure " + e.toString());
			return false;
		}
	}

	/**
	 * Pattern.matches must cover the whole path. So "/gw/cert/ca", "/cert/ca/" and "/certs/abc"
	 * pass, but "/certs/1abc" fails on its leading digit and "/certs/a/b" fails on the extra
	 * slash.
	 */
	private boolean isValidRequest(String path) {
		boolean valid = false;

		if (Pattern.matches(".*/cert/ca(/?)", path) || Pattern.matches(".*/certs/[^/0-9][^/]*", path)) {
			valid = true;
		}
		return valid;
	}
}
