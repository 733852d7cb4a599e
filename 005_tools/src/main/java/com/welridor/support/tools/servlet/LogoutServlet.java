/*
 * Ends a login on GET by clearing the Spring Security context for the current thread. It then
 * invalidates the HTTP session, which getSession() creates first if none exists, and redirects to
 * "/report".
 */
package com.welridor.support.tools.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;

public class LogoutServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		SecurityContextHolder.clearContext();
		request.getSession().invalidate();
		response.sendRedirect("/report");
	}

}
