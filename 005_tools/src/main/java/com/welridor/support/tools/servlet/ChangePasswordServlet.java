/*
 * Serves a small HTML form for changing a password. GET draws the empty form. POST passes the
 * current and new passwords to Users.modifyPassword, then redraws the same form with a success
 * note or the error text. Both paths go through printPage, which HTML-escapes the message, the
 * error and the request URI before writing them.
 */
package com.welridor.support.tools.servlet;

import com.google.inject.Inject;
import com.welridor.support.tools.server.security.authorization.Users;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(ChangePasswordServlet.class);

	@Inject
	Users users;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		printPage(request, response, null, null);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String currentPassword = request.getParameter("currentPassword");
		String newPassword = request.getParameter("newPassword");
		// Any exception from modifyPassword, checked or not, becomes a 400 response showing the
		// exception's message above the form.
		try {
			users.modifyPassword(currentPassword, newPassword);
			printPage(request, response, "Password changed.", null);
		} catch (Exception e) {
			logger.info("Modify password failed. " + e.getMessage());
			// The status is set before printPage writes the body, since a status change after the
			// response is committed has no effect.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			printPage(request, response, null, e.getMessage());
		}
	}

	private void printPage(HttpServletRequest request, HttpServletResponse response, String message, String error)
			throws IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head><title>Change Password</title></head>");
		out.println("<body>");
		out.println("<h2>Change Password</h2>");
		if (message != null) {
			out.println("<p>" + html(message) + "</p>");
		}
		if (error != null) {
			out.println("<p><font color=\"red\">" + html(error) + "</font></p>");
		}
		// Posts back to the URI that served the page, so the form works wherever the servlet is
		// mapped.
		out.println("<form method=\"post\" action=\"" + html(request.getRequestURI()) + "\">");
		out.println("<p>Current password: <input type=\"password\" name=\"currentPassword\"/></p>");
		out.println("<p>New password: <input type=\"password\" name=\"newPassword\"/></p>");
		out.println("<p><input type=\"submit\" value=\"Change\"/></p>");
		out.println("</form>");
		out.println("<p><a href=\"/report\">Report</a></p>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * String.valueOf turns null into the text "null" instead of throwing; printPage only passes
	 * message and error here after checking them for null.
	 */
	private static String html(Object value) {
		return StringEscapeUtils.escapeHtml(String.valueOf(value));
	}
}
