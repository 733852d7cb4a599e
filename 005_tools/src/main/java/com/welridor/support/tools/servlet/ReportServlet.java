/*
 * Renders an HTML page of support bundles, showing each bundle's status, agent counts and delete
 * forms, and it handles the deletions those forms post back. doPost runs the requested removal and
 * stores any error messages as the request attribute "errors". It then calls doGet, so the same
 * page is drawn with those errors at the top. doGet loads all agents and the bundles matching the
 * optional search text. It then writes the header, customer details, search form and one table row
 * per bundle through the print helpers, each writing straight to the response writer.
 */
package com.welridor.support.tools.servlet;

import com.google.inject.Inject;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.state.BundleStats;
import com.welridor.support.tools.server.util.BundleHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(ReportServlet.class);

	/**
	 * These four fields are filled by Guice field injection, so the servlet must be created or
	 * injected by the injector before it serves requests.
	 */
	@Inject
	AgentDAO agentDAO;
	
	@Inject
	BundleDAO bundleDAO;
	
	@Inject
	BundleHelper bundleHelper;

	@Inject
	Configuration config;
	
	
	/**
	 * "remove" needs a "bundleid" parameter and "remove_all" deletes every bundle. Any other
	 * action, or none, only re-renders the page, which is how the search form's POST gets its
	 * results filtered by searchText in doGet.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		List<String> errors = new ArrayList<String>();
		String action = request.getParameter("action");
		if ("remove".equals(action)) {
			String bundleId = request.getParameter("bundleid");
			if (bundleId != null) {
				try {
					bundleHelper.deleteBundle(bundleId);
				} catch (SystemException e) {
					logger.error("Failed to delete bundle with id "+bundleId, e);
					// The user sees only the exception message, while the log keeps the full stack
					// trace.
					errors.add(e.getMessage());
				}
			} else {
				errors.add("Invalid bundle id.");
			}
		} else if ("remove_all".equals(action)) {
			try {
				bundleHelper.deleteBundles();
			} catch (SystemException e) {
				logger.error("Failed to delete bundles.", e);
				errors.add(e.getMessage());
			}
		}
		request.setAttribute("errors", errors);
		// Calling doGet directly instead of redirecting keeps this request, so both the errors
		// attribute and the searchText parameter reach the rendered page.
		doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		out.println("<html>");
		printHeader(out);
		out.println("<body>");
		out.println("<h2>Acme SmartSense Tool Report</h2>");
		printBreadcrumb(out);
		printErrorMessages(out, request);
		Map<String, AgentEntity> agentsMap = null;
		List<BundleEntity> bundles = null;
		String searchText = request.getParameter("searchText");
		// If either load fails, the error paragraph is the last thing written.
		try {
			agentsMap = hashAgents(agentDAO.findAll());
			bundles = bundleDAO.search(searchText, 0, 0);
		} catch (Exception e) {
			logger.error("Failed to load agents and/or bundles.", e);
			out.println("<p><font color=\"red\">There was some error in the server which prevented from generating this page.  For more details, refer to server log.</font></p>");
			return;
		}
		printCustomerDetails(out, agentsMap.size());
		printSearchCriteria(out, searchText);
		out.println("<table>");
		// An empty result gets a placeholder row. Remove All appears only when there is more than
		// one bundle, so a single bundle is removed only through its own form.
		if (bundles.isEmpty()) {
			out.println("<tr><td>No support bundles found.</td></tr>");
		}
		if (bundles.size() > 1) {
			printRemoveAllBundles(out);
		}
		for (BundleEntity bundle : bundles) {
			BundleInfo bundleInfo = null;
			try {
				// A bundle whose info cannot be built is logged and left out, and the remaining
				// bundles still render.
				bundleInfo = bundleHelper.getBundleInfo(bundle, false);
			} catch (EntityException e) {
				logger.error("Failed to generate bundle report.", e);
			} catch (SystemException e) {
				logger.error("Failed to generate bundle report.", e);
			}
			if (bundleInfo != null) {
				printBundleInfo(out, bundleInfo, agentsMap);
			}
		}
		out.println("</table>");
		out.println("</body>");
		printCopyright(out);
		out.println("</html>");
	}

	/**
	 * Indexes agents by id for the last-reported lookups in formatAgentsRow. When two agents share
	 * an id, the later one replaces the earlier.
	 */
	private Map<String, AgentEntity> hashAgents(List<AgentEntity> agents) {
		Map<String, AgentEntity> map = new HashMap<String, AgentEntity>();
		for (AgentEntity agent : agents) {
			map.put(agent.getId(), agent);
		}
		return map;
	}

	private void printHeader(PrintWriter out) {
		out.println("<head><title>Acme SmartSense Tool Report</title>");
		out.println("<META HTTP-EQUIV=\"CACHE-CONTROL\" CONTENT=\"NO-CACHE\">");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/static/bootstrap/3.3.2/css/bootstrap.min.css\" />");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/static/bootstrap/3.3.2/css/bootstrap-theme.min.css\" />");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/static/google-fonts/css/google-fonts.css\" />");
		out.println("<script  src=\"/static/jquery/js/jquery-2.1.3.min.js\" ></script>");
		out.println("<script  src=\"/static/bootstrap/3.3.2/js/bootstrap.min.js\" ></script>");
		out.println("<script  src=\"/static/bootstrap/3.3.2/js/collapse.js\" ></script>");
		out.println("<script src=\"/static/bootstrap/3.3.2/js/transitions.js\"></script>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/static/smartsense/css/smartsense.css\" />");
		out.println("<style>");
		out.println("table, th, td {");
	    out.println("    border: 1px solid black;");
	    out.println("    border-collapse: collapse;");
		out.println("}");
		out.println("th, td {");
	    out.println("   padding: 5px;");
		out.println("    text-align: left;");
		out.println("}");
		out.println("</style>");
		out.println("</head>");
	}

	private void printBreadcrumb(PrintWriter out) {
		out.println("<div style=\"padding:20px;\"><table><tr><td>");
		out.println("<a href=\"/\">&lt;&lt;Back</a>");
		out.println("</td></tr></table></div>");
	}

	private void printErrorMessages(PrintWriter out,
			HttpServletRequest request) {
		// The attribute is set only by doPost, so on a plain GET it is null and nothing is
		// printed.
		@SuppressWarnings("unchecked")
		List<String> errors = (List<String>) request.getAttribute("errors");
		if (errors != null && errors.size() > 0) {
			out.println("<p><ul>");
			for (String err : errors) {
				out.println("<li style=\"color:red;\">");
				out.println(html(err));
				out.println("</li>");
			}
			out.println("</ul></p>");
		}
	}

	private void printSearchCriteria(PrintWriter out, String searchText) {
		out.println("<form action=\"/report\" method=\"POST\">");
		out.println("<table><tr><td>");
		out.println("Filter: ");
		// The filter text is escaped so it can echo back into the value attribute without breaking
		// the markup.
		out.println("<input type=\"text\" name=\"searchText\" size=\"40\" value=\""+(searchText != null ? StringEscapeUtils.escapeHtml(searchText) : "")+"\">");
		out.println("<input type=\"submit\" name=\"\">");
		out.println("</td></tr></table></form>");

	}

	private void printRemoveAllBundles(PrintWriter out) {
		out.println("<tr><td align=\"right\">");
		// Each \\n in the Java literal becomes \n inside the JavaScript string, which gives the
		// browser confirm dialog its line breaks.
		out.println("<form action=\"/report\" method=\"POST\" onSubmit=\"return confirm('Once bundles are removed, it can not be recovered.\\nPlease backup bundles before going ahead with this operation.\\n\\nDo you really want to remove all bundles?');\">");
		out.println("<table width=\"100%\"><tr><td>");
		out.println("<input type=\"hidden\" name=\"action\" value=\"remove_all\"> ");
		out.println("<input type=\"submit\" value=\"Remove All\">");
		out.println("</td></tr></table></form>");
		out.println("</td></tr>");
	}

	/**
	 * Each bundle gets its own form around a nested table. The hidden "remove" action, the
	 * bundleid field and the download link are written only when the status is not CAPTURING. As a
	 * result, a bundle still being captured shows just its name and cannot be removed from this
	 * page.
	 */
	private void printBundleInfo(PrintWriter out, BundleInfo bundleInfo, Map<String, AgentEntity> agentsMap) {
		
		out.println("<tr><td>");
		out.println("<form action=\"/report\" method=\"POST\" onSubmit=\"return confirm('Do you really want to remove this bundles?');\">");
		out.println("<table width=\"100%\">");
		out.println("<tr bgcolor=\"lightgray\"><td align=\"left\">Bundle: ");

		String bundleName = html(bundleInfo.getBundleId()+".tgz");
		if (!BundleState.CAPTURING.equals(bundleInfo.getStatus())) {
			StringBuffer link = new StringBuffer("<a href=\"/api/v1/bundles/");
			link.append(html(bundleInfo.getBundleId()));
			link.append("?format=download\">");
			link.append(bundleName);
			link.append("</a>");
			out.println(link);
			out.println("<input type=\"hidden\" name=\"action\" value=\"remove\">");
			out.println("<input type=\"hidden\" name=\"bundleid\" value=\""+html(bundleInfo.getBundleId())+"\">");
			out.println("&nbsp;&nbsp;<input type=\"submit\" value=\"Remove\">");
		} else {
			out.println(bundleName);
		}
		out.println("</td>");

		out.println("<td align=\"right\">Status: ");
		// COMPLETED is shown green, CAPTURING yellow, and every other status red.
		if (BundleState.COMPLETED.equals(bundleInfo.getStatus())) {
			out.println("<font color=\"green\">");
			out.println(bundleInfo.getStatus());
			out.println("</font>");
		} else if (BundleState.CAPTURING.equals(bundleInfo.getStatus())) {
			out.println("<font color=\"yellow\">");
			out.println(bundleInfo.getStatus());
			out.println("</font>");
		} else {
			out.println("<font color=\"red\">");
			out.println(bundleInfo.getStatus());
			out.println("</font>");
		}
		out.println("</td></tr>");

		out.println("<tr>");
		out.println("<td><p>");
		out.println("Service: ");
		out.println(html(bundleInfo.getService()));
		out.println("<br/>");
		out.println("Case Number: ");
		out.println(html(bundleInfo.getCaseNumber()));
		out.println("<br/>");
		out.println("Key: ");
		out.println(html(bundleInfo.getBundleId()));
		out.println("<br/>");
		out.println("Update time: ");
		out.println(html(bundleInfo.getLastUpdateTime()));
		out.println("</p></td>");

		BundleStats stats = bundleInfo.getBundleStats();
		out.println("<td><p>");
		out.println("Agents initiated: ");
		out.println(html(stats.getInitiatedAgents()));
		out.println("<br/>");
		out.println("Uploaded: ");
		out.println(html(stats.getUploadedAgents()));
		out.println("<br/>");
		out.println("Completed: ");
		out.println(html(stats.getCompletedAgents()));
		out.println("<br/>");
		out.println("Failed: <font color=\"red\">");
		out.println(html(stats.getFailedAgents()));
		out.println("</font><br/>");
		out.println("Timed-out: <font color=\"orange\">");
		out.println(html(stats.getTimedoutAgents()));
		out.println("</font></p></td>");
		out.println("</tr>");
		// Detail rows appear only for non-empty sets. Failed and timed-out agents pass agentsMap
		// so their last-reported times are shown, while unreported agents pass null and show ids
		// only.
		if (!stats.getFailedAgents().isEmpty()) {
			out.println(formatAgentsRow("Failed Agents", stats.getFailedAgents(), agentsMap));
		}
		if (!stats.getTimedoutAgents().isEmpty()) {
			out.println(formatAgentsRow("Timed-out Agents", stats.getTimedoutAgents(), agentsMap));
		}
		Set<String> unreportedAgents = stats.getUnreportedAgents();
		if (!unreportedAgents.isEmpty()) {
			out.println(formatAgentsRow("Agents not reported", unreportedAgents, null));
		}

		out.println("</table>");
		out.println("</form>");
		out.println("</td></tr>");
	}

	/**
	 * Builds one table row spanning both columns. An empty set prints "None". Up to five agents
	 * each get their own line, followed by the last-reported time when a map is given. Six or more
	 * are joined into a single comma-separated line with no times, so seven ids become
	 * "a,b,c,d,e,f,g".
	 */
	private String formatAgentsRow(String title,
		Set<String> agents, Map<String, AgentEntity> agentsMap) {
		StringBuffer buffer = new StringBuffer("<tr><td colspan=\"2\"><b>");
	   buffer.append(title);
	   buffer.append(": </b>");
	   if (agents.isEmpty()) {
		   buffer.append("None");
	   } else {
		   if (agents.size() <= 5) {
			   for (String agent : agents) {
				   buffer.append("<br/>");
				   buffer.append(html(agent));
				   if (agentsMap != null) {
					   buffer.append(" (Last reported: ");
					   buffer.append(html(agentsMap.get(agent).getLastModifiedTime()));
					   buffer.append(")");
				   }
			   }
		   } else {
			   buffer.append("<br/>");
			   buffer.append(html(StringUtils.join(agents, ',')));
		   }
	   }
	   buffer.append("</td></tr>");
		return buffer.toString();
	}

	/**
	 * numAgents is the size of the id-keyed map, so agents that share an id count once.
	 */
	private void printCustomerDetails(PrintWriter out, int numAgents) {
		out.println("<b>Account Name: </b>");
		out.println(html(config.getAccountName()));
		out.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>SmartSense ID: </b>");
		out.println(html(config.getSmartSenseId()));
		out.println("<p><b>Number of Agent(s): ");
		out.println(numAgents);
		out.println("</b></p>");
	}

	/**
	 * String.valueOf turns null into the text "null", so a missing value prints as "null" instead
	 * of throwing. Collections print in their toString form.
	 */
	private static String html(Object value) {
		return StringEscapeUtils.escapeHtml(String.valueOf(value));
	}

	private void printCopyright(PrintWriter out) {
		out.println("<p style=\"position:absolute;bottom:0;left:40%\">");
		out.println("&copy; 2011-2015 Acme Inc. All Rights Reserved.</p>");
	}

}
