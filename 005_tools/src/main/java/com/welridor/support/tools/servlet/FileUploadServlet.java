/*
 * Receives a support bundle uploaded by an agent, checks it against a stored request record, moves
 * the file into a per-key folder and marks the record as uploaded. The POST needs "agent" and
 * "key" parameters that name an existing record. It relies on the upload already being stored as a
 * File under the request attribute "file". Each failure sends 400 or 500 and stops, and success
 * answers with a small JSON status object.
 */
package com.welridor.support.tools.servlet;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.welridor.smartsense.commons.util.TarArchive;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.state.Agent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(FileUploadServlet.class);

	@Inject
	RequestDAO requestDAO;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method GET is not supported.");
		return;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		String agent = request.getParameter("agent");
		String key = request.getParameter("key");
		if (agent == null || key == null) {
			// ERROR: Invalid input
			logger.info("Agent and/or request key missing.");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Agent and/or request key missing.");
			return;
		}
		
		RequestEntity entity = null;
		try {
			// A lookup exception is logged and treated like no match, so both cases end in the
			// same 400.
			entity = requestDAO.findByAgentAndKey(agent, key);
		} catch (Exception e) {
			logger.error("Failed to find request entity by agent id and key.", e);
			entity = null;
		}
		if (entity == null) {
			logger.info("No request found for the key and/or agent.");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No request found for the key and/or agent.");
			return;
		}

		File file = (File) request.getAttribute("file");
		// A missing file, or one that TarArchive does not report as valid, marks the record
		// UPLOAD_FAILED. Any failure of that update is ignored, so the 400 is still sent.
		if (!isValidArchive(file)) {
			// ERROR: No file(s) uploaded
			entity.setStatus(Agent.RequestStatus.UPLOAD_FAILED);
			try {
				requestDAO.update(entity);
			} catch (Throwable t) {
			}
			logger.info("No file(s) uploaded.");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file(s) uploaded.");
			return;
		}

		// By default, agent "a1" and key "k9" give "a1-bundle-k9.tgz". A "file" parameter replaces
		// this with only its last path element, so "x/y/b.tgz" yields "b.tgz".
		String filename = agent + "-bundle-" + key + ".tgz";
		String fileParam = request.getParameter("file");
		if (fileParam != null) {
			File param = new File(fileParam);
			filename = param.getName();
		}
		// The target is a sibling folder named after the key, such as "k9_upload" beside the
		// uploaded file, and it is created on first use.
		File parent = new File(file.getParent(), key + "_upload");
		if (!parent.exists()) {
			parent.mkdirs();
		}
		File newFile = new File(parent, filename);
		// The move happens before the record update, so if the update throws, the file stays at
		// its new path while a 500 is returned.
		Files.move(file, newFile);
		try {
			entity.setPath(newFile.getAbsolutePath());
			entity.setStatus(Agent.RequestStatus.UPLOADED);
			requestDAO.update(entity);
		} catch (Throwable t) {
			logger.info("Failed to update request status to UPLOADED. " + t.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
			return;
		}

		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/json");
		out.write(new Gson().toJson(Collections.singletonMap("status", Agent.RequestStatus.UPLOADED.name())));
		logger.debug("Successfully uploaded by agent " + request.getRemoteHost());
		return;
	}

	private boolean isValidArchive(File file) {
		if (file == null || !file.exists())
			return false;
		TarArchive tarFile = new TarArchive(file.getAbsolutePath());
		return tarFile.isValid();
	}

}
