/*
 * Renders a read-only HTML page that lists every stored record of one kind (agents, requests,
 * bundles or jobs), chosen by the "type" query parameter. doGet writes the page head, a back link,
 * links to the four views and a heading, then opens a bordered table. It hands the same writer to
 * one of four table printers, each of which writes a header row and then one row per entity
 * returned by its DAO's findAll. Every value passes through html before output, so record contents
 * and the parameter reach the page as text. The page is closed the same way whether the lookup
 * succeeded or failed.
 */
package com.welridor.support.tools.servlet;

import com.google.inject.Inject;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.JobDAO;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.JobEntity;
import com.welridor.support.tools.server.entity.RequestEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet shows all the tables in a pretty way.
 */
public class ShowTableServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static Logger logger = LoggerFactory.getLogger(ShowTableServlet.class);
  /**
   * Guice fills these four DAOs, and each one is read by exactly one table printer. Adding a new
   * view therefore needs its own DAO field here and a matching branch in doGet.
   */
  @Inject
  RequestDAO requestDAO;
  @Inject
  AgentDAO agentDAO;
  @Inject
  BundleDAO bundleDAO;
  @Inject
  JobDAO jobDAO;

  /**
   * Shows the table selected by the "type" request parameter.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    PrintWriter out = response.getWriter();
    String type = request.getParameter("type");
    response.setContentType("text/html");
    out.println("<html>");
    printHeader(out);
    out.println("<body>");
    printBreadcrumb(out);
    printLinks(out);
    // The heading is written before the table opens. It appears for any non-empty type, even one
    // that matches none of the branches below.
    printTableType(out, type);
    // Started the table.
    out.println("<table border=\"1\">");
    // A type that matches none of the four names, or no type at all, leaves the table with no
    // rows, so the page shows only the links.
    try {
      if("agent".equals(type)) {
        printAgentTable(out);
      } else if("request".equals(type)) {
        printRequestTable(out);
      } else if("bundle".equals(type)) {
        printBundleTable(out);
      } else if("job".equals(type)) {
        printJobTable(out);
      }
    } catch (EntityException e) {
      logger.error("Failed to find entities.", e);
      out.println("<tr><td><font color=\"red\">There are some errors on the server. For more information, refer to the server logs.</font></td></tr>");
    }
    out.println("</table>");
    out.println("</body>");
    printCopyright(out);
    out.println("</html>");
    
  }
  
  private void printHeader(PrintWriter out) {
    out.println("<head><title>Table Data</title>");
    out.println("<META HTTP-EQUIV=\"CACHE-CONTROL\" CONTENT=\"NO-CACHE\">");
    out.println("<style>");
    out.println("table, th, td {");
    out.println("    border: 1px solid black;");
    out.println("    border-collapse: collapse;");
    out.println("}");
    out.println("th, td {");
    out.println("   padding: 5px;");
    out.println("    text-align: left;");    
    out.println("}");
    out.println("</style></head>");    
  }

  private void printBreadcrumb(PrintWriter out) {
    out.println("<div style=\"padding:20px;\"><table><tr><td>");
    out.println("<a href=\"/\">&lt;&lt;Back</a>");
    out.println("</td></tr></table></div>");    
  }

  private void printLinks(PrintWriter out) {
    out.println("<ul>");
    out.println("<li><a href=\"/show?type=agent\">Agent Records</a></li>");
    out.println("<li><a href=\"/show?type=request\">Request Records</a></li>");
    out.println("<li><a href=\"/show?type=bundle\">Bundle Records</a></li>");
    out.println("<li><a href=\"/show?type=job\">Job Records</a></li>");
    out.println("</ul>");    
  }
  
  private void printTableType(PrintWriter out, String type) {
    if(type != null && !type.isEmpty()) {
      out.println("<br/><h2>");
      // Only the first character is upper-cased, so type=job gives the heading "Job Records". The
      // value comes straight from the request, which is why it is escaped.
      out.println(escapeHtml(Character.toUpperCase(type.charAt(0)) + type.substring(1)));
      out.println(" Records");
      out.println("</h2>");
    }
  }

  // Values from the request and from the stored records are escaped before being written into the page.
  private static String escapeHtml(String text) {
    // The ampersand must be replaced first. Otherwise the "&lt;" produced for "<" would be
    // rewritten to "&amp;lt;" and would show literally in the page. For example, a<b&c becomes
    // a&lt;b&amp;c.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * String.valueOf turns a null field into the text "null", so an empty column shows that word
   * instead of failing. Numbers and dates show through their toString.
   */
  private static String html(Object value) {
    return escapeHtml(String.valueOf(value));
  }
  
  /**
   * This method prints the Agent table.
   */
  private void printAgentTable(PrintWriter out) throws EntityException{
    // Print header
    out.println("<tr><th>ID</th><th>IP Address</th><th>Status</th><th>Version</th><th>Last Modified Time</th></tr>");
    // Get data
    List<AgentEntity> entities = agentDAO.findAll();
    // Print data
    for (AgentEntity entity : entities) {
      out.println("<tr>");
      out.println("<td>" + html(entity.getId()) + "</td>");
      out.println("<td>" + html(entity.getIpAddress()) + "</td>");
      out.println("<td>" + html(entity.getStatus()) + "</td>");
      out.println("<td>" + html(entity.getVersion()) + "</td>");
      out.println("<td>" + html(entity.getLastModifiedTime()) + "</td>");
      out.println("</tr>");
    }
  }
  
  /**
   * The eleven header cells must stay in the same order as the eleven cells written for each
   * entity below. Nothing ties a cell to its column except its position.
   */
  private void printRequestTable(PrintWriter out) throws EntityException {
    // Print header
    out.println("<tr><th>ID</th><th>Key</th><th>Agent</th><th>Service</th><th>Diagnostics Service</th>" + 
      "<th>Case Number</th><th>Command</th><th>Status</th><th>Path</th><th>Created Time</th><th>Last Modified Time</th></tr>");
    // Get data
    List<RequestEntity> entities = requestDAO.findAll();
    // Print data
    for (RequestEntity entity : entities) {
      out.println("<tr>");
      out.println("<td>" + html(entity.getId()) + "</td>");
      // The request key is used twice: as the file name in a /browse/ link with a .tgz suffix, and
      // as the visible link text. Both copies are escaped, so a key ab12 links to
      // /browse/ab12.tgz.
      StringBuffer requestKeylink = new StringBuffer("<a href=\"/browse/");
      requestKeylink.append(html(entity.getRequestKey()));
      requestKeylink.append(".tgz\">");
      requestKeylink.append(html(entity.getRequestKey()));
      requestKeylink.append("</a>");
      out.println("<td>" + requestKeylink + "</td>");
      out.println("<td>" + html(entity.getAgentId()) + "</td>");
      out.println("<td>" + html(entity.getService()) + "</td>");
      out.println("<td>" + html(entity.getDiagnosticsServices()) + "</td>");
      out.println("<td>" + html(entity.getCaseNumber()) + "</td>");
      out.println("<td>" + html(entity.getCommand()) + "</td>");
      out.println("<td>" + html(entity.getStatus()) + "</td>");
      out.println("<td>" + html(entity.getPath()) + "</td>");
      out.println("<td>" + html(entity.getCreatedTime()) + "</td>");
      out.println("<td>" + html(entity.getLastModifiedTime()) + "</td>");
      out.println("</tr>");
    }

  }

  private void printBundleTable(PrintWriter out) throws EntityException {
    // Print header
    out.println("<tr><th>ID</th><th>Service</th><th>Case Number</th><th>Path</th>"
        + "<th>Metadata</th><th>Last Modified Time</th></tr>");
    // Get data
    List<BundleEntity> entities = bundleDAO.findAll();
    // Print data
    for (BundleEntity entity : entities) {
      out.println("<tr>");
      // Bundles are linked by their ID instead of a key, using the same /browse/<id>.tgz form as
      // the request table.
      StringBuffer requestKeylink = new StringBuffer("<a href=\"/browse/");
      requestKeylink.append(html(entity.getId()));
      requestKeylink.append(".tgz\">");
      requestKeylink.append(html(entity.getId()));
      requestKeylink.append("</a>");
      out.println("<td>" + requestKeylink + "</td>");
      out.println("<td>" + html(entity.getService()) + "</td>");
      out.println("<td>" + html(entity.getCaseNumber()) + "</td>");
      out.println("<td>" + html(entity.getPath()) + "</td>");
      out.println("<td>" + html(entity.getMetadata()) + "</td>");
      out.println("<td>" + html(entity.getLastModifiedTime()) + "</td>");
      out.println("</tr>");
    }
  }

  private void printJobTable(PrintWriter out) throws EntityException {
    // Print header
    out.println("<tr><th>ID</th><th>Command</th><th>Status</th><th>ExitCode</th>"
        + "<th>Std Out</th><th>Std Err</th><th>Last Modified Time</th></tr>");
    // Get data
    List<JobEntity> entities = jobDAO.findAll();
    // Print data
    for (JobEntity entity : entities) {
      out.println("<tr>");
      out.println("<td>" + html(entity.getId()) + "</td>");
      out.println("<td>" + html(entity.getCommand()) + "</td>");
      out.println("<td>" + html(entity.getStatus()) + "</td>");
      out.println("<td>" + html(entity.getExitCode()) + "</td>");
      out.println("<td>" + html(entity.getStdout()) + "</td>");
      out.println("<td>" + html(entity.getStderr()) + "</td>");
      out.println("<td>" + html(entity.getLastModifiedTime()) + "</td>");
      out.println("</tr>");
    }
  }

  /**
   * The footer is written after the closing body tag and just before </html>. Absolute positioning
   * pins it to the bottom of the page, below the record table.
   */
  private void printCopyright(PrintWriter out) {
    out.println("<p style=\"position:absolute;bottom:0;left:40%\">");
    out.println("&copy; 2011-2015 Example Vendor. All Rights Reserved.</p>");
  }

}
