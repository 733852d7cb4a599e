/*
 * Answers every GET with one fixed path, either forwarding the request to it inside the container
 * or sending the client a redirect to it. The strategy is fixed at construction and defaults to a
 * redirect.
 */
package com.welridor.support.tools.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Strategy strategy;
	private final String redirectPath;

	public static enum Strategy {
		FORWARD, REDIRECT
	}

	public DispatcherServlet(String redirectPath) {
		this(redirectPath, Strategy.REDIRECT);
	}

	public DispatcherServlet(String redirectPath, Strategy strategy) {
		this.redirectPath = redirectPath;
		this.strategy = strategy;

	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A null strategy matches neither branch, so the GET returns without writing anything.
		if (Strategy.FORWARD.equals(strategy)) {
			request.getRequestDispatcher(redirectPath).forward(request, response);
		} else if (Strategy.REDIRECT.equals(strategy)) {
			response.sendRedirect(redirectPath);
		}
	}

}
