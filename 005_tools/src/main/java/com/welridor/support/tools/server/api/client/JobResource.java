/*
 * Exposes REST endpoints under /jobs that read or delete one job by id, delegating both to a
 * shared provider set once through inject. Each handler rejects a blank id with a
 * precondition-failed response before touching the provider. It then maps the provider's not-found
 * and system exceptions onto HTTP error responses.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/jobs")
public class JobResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(JobResource.class);

  /**
   * Shared by all instances and null until inject runs, so inject must be called before any
   * request reaches getJob or deleteJob.
   */
  private static SupportToolResourceProvider provider = null;

  @GET
  @Path("{jobId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getJob(@Context HttpHeaders httpHeaders, @Context UriInfo uri, @PathParam("jobId") String jobId) {
    logger.debug("Called to get job with id " + jobId);

    // An id of only whitespace, such as "  ", trims to length zero and is answered with 412
    // without calling the provider.
    if (jobId == null || jobId.trim().length() == 0) {
      logger.info("Invalid job id.");
      return generatePreconditionFailedResponse("Invalid job id.");
    }

    try {
      return generateResponse(provider.getJob(jobId));
    } catch (EntityNotFoundException ex) {
      logger.info("Unable to find job with id " + jobId);
      return Response.status(Status.NOT_FOUND).build();
    } catch (SystemException e) {
      logger.info("Failed to get job info for id " + jobId + " Reason: " + e.getMessage());
      return generateErrorResponse(e);
    }

  }

  @DELETE
  @Path("{jobId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteJob(String body, @Context HttpHeaders httpHeaders, @Context UriInfo uri,
                            @PathParam("jobId") String jobId) {
    logger.debug("Called to delete job with id " + jobId);

    if (jobId == null || jobId.trim().length() == 0) {
      logger.info("Invalid job id.");
      return generatePreconditionFailedResponse("Invalid job id.");
    }

    try {
      provider.deleteJob(jobId);
    } catch (EntityNotFoundException ex) {
      logger.info("Unable to find job with id " + jobId + " to delete.");
      return generateErrorResponse("Delete failed, unable to find job with id " + jobId);
    } catch (SystemException ex) {
      logger.error("Failed to delete job with id " + jobId, ex);
      return generateErrorResponse(ex);
    }

    // Success returns generateResponse with a null payload, since deletion has nothing to send
    // back.
    return generateResponse(null);
  }

  /**
   * Static, so one provider serves every JobResource instance the container creates, and a later
   * call replaces it for all of them.
   */
  public static void inject (SupportToolResourceProvider resourceProvider) {
    provider = resourceProvider;
  }
}
