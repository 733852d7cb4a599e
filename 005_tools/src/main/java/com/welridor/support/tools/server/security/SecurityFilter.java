/*
 * Servlet filter that builds each request's path from its servlet path and path info. It lets the
 * request through when the path fully matches the agent pattern, or when the security context
 * holds a real signed-in user. Otherwise it answers 401 with a Basic challenge. init and destroy
 * do nothing, so the filter keeps no state apart from its compiled pattern.
 */
package com.welridor.support.tools.server.security;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Lets the agents' endpoints through; any other request must come from a signed-in user.
 */
public class SecurityFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(SecurityFilter.class);

	/**
	 * Paths (below the context) the agents call without a user.
	 */
	public static final String AGENT_PATHS = "/api/v1/(register|updates/.*|config|config-patch|unregister/.*|request"
			+ "|commands|heartbeat|request-status/.*|request-report/.*|bundle_create_request|hst_agents/.*|purge(/.*)?"
			+ "|upload-bundle/.*)|/fileupload";

	public static final String REALM = "SmartSense";

	/**
	 * Compiled once from AGENT_PATHS, so a change to the list takes effect only through that
	 * constant.
	 */
	private static final Pattern AGENT_PATTERN = Pattern.compile(AGENT_PATHS);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Path info may be null, so it is replaced by "". For example, servlet path /api/v1 with
		// path info /heartbeat gives /api/v1/heartbeat.
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());

		// The agent check comes first, so agent paths pass with no authentication at all.
		if (isAgentRequest(path) || isSignedIn()) {
			chain.doFilter(request, response);
		} else {
			logger.warn("Request {} refused: no user signed in.", path);
			// The challenge header is set before sendError because sendError commits the response,
			// and a header added afterwards would not be sent.
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * matches() requires the whole path to fit the pattern. So /api/v1/purge and /api/v1/purge/x
	 * pass, /api/v1/heartbeat/x does not, and a query string never takes part because it is not in
	 * the path.
	 */
	public static boolean isAgentRequest(String path) {
		return AGENT_PATTERN.matcher(path).matches();
	}

	private static boolean isSignedIn() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// An anonymous token reports itself as authenticated, so it has to be excluded explicitly.
		return authentication != null && authentication.isAuthenticated()
				&& !(authentication instanceof AnonymousAuthenticationToken);
	}
}
