/*
 * Limits how many multipart uploads Jetty's MultiPartFilter processes at once, using a fair
 * semaphore sized from the configuration. A request waits up to a configured number of seconds for
 * a permit. If none frees up, the request is answered with status 429 and never reaches the parent
 * filter. The permit is returned once the parent filter and the rest of the chain finish,
 * including when they throw. Uploaded parts are staged in a temporary directory taken from the
 * configuration.
 */
package com.welridor.support.tools.servlet;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welridor.support.tools.server.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.MultiPartFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UploadFileFilter extends MultiPartFilter {
	private static final int TOO_MANY_REQUESTS = 429;
	private static Logger logger = LoggerFactory.getLogger(UploadFileFilter.class);
	private Semaphore semaphore;
	private int uploadInitiateTimeout;

	@Inject
	Configuration config;

	@Override
	public void init( FilterConfig filterConfig ) 
			throws ServletException {
		// The folder must be set as the context temp dir before super.init, because
		// MultiPartFilter reads that attribute during its own init to decide where parts are
		// written.
		filterConfig.getServletContext().setAttribute( "javax.servlet.context.tempdir", getUploadFolder() );
		super.init( filterConfig );
		// Fair mode hands out permits in arrival order. The config must already be injected at
		// this point, since both values come from it.
		semaphore = new Semaphore( config.getUploadPermits(), true );
		uploadInitiateTimeout = config.getUploadInitiateTimeoutInterval();
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
			throws IOException, ServletException {
		boolean acquiredLock = false;
		try {
			if ( !acquireLock() ) {
				HttpServletResponse httpResponse = ( HttpServletResponse ) response;
				httpResponse.sendError( TOO_MANY_REQUESTS, "Other uploads are in progress. Try again later." );
				return;
			}
			acquiredLock = true;
			super.doFilter( request, response, chain );
		} finally {
			// Only a request that actually got a permit releases one. Releasing after a timeout
			// would push the permit count above the configured limit.
			if ( acquiredLock ) {
				semaphore.release();
			}
		}
	}

	// Get temp folder for staging uploaded files, creating it if needed.
	private File getUploadFolder()
			throws ServletException {
		File uploadFolder = new File( config.getTmpDirectory() );
		if ( !uploadFolder.exists() && !uploadFolder.mkdirs() ) {
			logger.error( "Failed to create the temporary directory: " + uploadFolder );
			throw new ServletException( "Failed to create temporary directory " + uploadFolder );
		}
		return uploadFolder;
	}

	private boolean acquireLock() {
		try {
			if ( semaphore.tryAcquire( uploadInitiateTimeout, TimeUnit.SECONDS ) ) {
				return true;
			} else {
				logger.debug("Upload is in progress, retry again." );
				return false;
			}
		} catch (Throwable e ) {
			logger.error("Failed to acquire the upload lock. " + e.getMessage() );
			return false;
		}
	}
}
