/*
 * Wraps each request in a persistence unit of work. begin runs before the rest of the chain, and
 * end runs in a finally block, so the unit closes even when a later filter or servlet throws.
 */
package com.welridor.support.tools.servlet;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.persist.UnitOfWork;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Singleton
public class SupportToolPersistFilter implements Filter {
	@Inject
	private UnitOfWork unitOfWork;

	@Override
	public void init( FilterConfig filterConfig ) throws ServletException {
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
			throws IOException, ServletException {
		unitOfWork.begin();
		try {
			chain.doFilter( request, response );
		} finally {
			unitOfWork.end();
		}
	}

	@Override
	public void destroy() {
	}
}
