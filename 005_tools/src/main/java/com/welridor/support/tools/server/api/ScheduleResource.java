/*
 * Exposes the capture schedule at /schedule. GET reads the stored schedule, and POST creates,
 * updates, pauses or removes it. POST parses the JSON body into a ScheduleInfo, forces the capture
 * script path, fills in the user, runs update and validate, and defaults the status. It then hands
 * the schedule to the provider and answers with the schedule plus a message based on its status.
 * The provider lives in a static field, so inject must be called before any request arrives.
 */
package com.welridor.support.tools.server.api;

import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.ValidationException;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.server.state.Agent.ScheduleStatus;
import com.welridor.support.tools.server.state.ScheduleInfo;
import com.welridor.support.tools.server.state.ScheduleInfoWrapper;
import com.welridor.support.tools.server.util.GsonUtil;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/schedule")
public class ScheduleResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(ScheduleResource.class);
  private static SupportToolResourceProvider provider = null;

  /**
   * The provider is shared by all instances of this class; until inject runs it is null and both
   * endpoints fail.
   */
  public static void inject(final SupportToolResourceProvider resourceProvider) {
    provider = resourceProvider;
  }

  /**
   * Returns currently configured schedule job.
   */
  @GET
  @Produces(value = { MediaType.APPLICATION_JSON })
  public Response getCronJob(@Context HttpHeaders headers, @Context UriInfo uri) {
    try {
      ScheduleInfo sch = provider.getSchedule();
      // A REMOVED schedule is still returned with 200, only with an explanatory message.
      if (ScheduleStatus.REMOVED.toString().equals(sch.getStatus()))
        return generateResponse(new ScheduleInfoWrapper(sch, "No schedule available."));
      return generateResponse(new ScheduleInfoWrapper(sch));
    } catch (EntityNotFoundException e) {
      logger.info("Failed to find schedule job.");
      // Not-found is answered with 404 here instead of the 412 the shared exception mapping would
      // give.
      return generateErrorResponse(Status.NOT_FOUND, "No schedule job found.");
    } catch (SystemException e) {
      logger.error("Failed to retrieve schedule job.", e);
      return generateErrorResponse(e);
    }
  }

  /**
   * Schedule or update existing schedule or pause existing schedule. Schedule
   * status is attribute of request ex: status: {ACTIVE, PAUSED}
   */
  @POST
  @Produces(value = { MediaType.APPLICATION_JSON })
  public Response createOrUpdate(String body, @Context HttpHeaders headers, @Context UriInfo uri) {
    if (null == body || body.trim().length() == 0) {
      logger.info("Request is missing input.");
      return generatePreconditionFailedResponse("Requires input to process.");
    }
    ScheduleInfo sch = null;
    try {
      sch = GsonUtil.fromJson(body, ScheduleInfo.class);
    } catch (Exception e) {
      logger.info("Invalid schedule request {}. {}", body, e.getMessage());
      String msg = "Invalid schedule request. ";
      // When parsing fails on a NumberFormatException cause, the reply quotes that cause's
      // message, which carries the text that failed to parse.
      if (e.getCause() instanceof NumberFormatException)
        msg += "Expected number instead " + e.getCause().getMessage();
      else
        msg += e.getMessage();
      return generateErrorResponse(Status.BAD_REQUEST, msg);
    }
    if (sch == null) {
      logger.info("Request is missing input or of invalid type.");
      return generatePreconditionFailedResponse("Input data is invalid to process.");
    }
    // Whatever command the client sent is replaced, so this endpoint can schedule only this
    // script.
    sch.setCommand("/usr/hdp/share/hst/bin/hst-scheduled-capture.sh");
    // A missing user is filled from the current user.
    if (sch.getUser() == null)
      sch.setUser(Users.getCurrentUser());
    // update runs before validate, so validation sees the object as update left it. The status is
    // still null here if the client omitted it.
    sch.update();
    try {
      sch.validate();
    } catch (ValidationException e) {
      logger.info("Schedule validation failed: {}", e.getMessage());
      return generateErrorResponse(Status.BAD_REQUEST, e.getMessage());
    }
    if (sch.getStatus() == null)
      sch.setStatus(ScheduleStatus.ACTIVE.name()); // default action

    try {
      provider.createOrUpdateSchedule(sch);
      return generateResponse(new ScheduleInfoWrapper(sch, createScheduleResponseMessage(sch)));
    } catch (SystemException e) {
      logger.error("Failed to create/update cron job.", e);
      return generateErrorResponse(e);
    }
  }

  protected String createScheduleResponseMessage(ScheduleInfo sch) throws SystemException {
    if (sch == null)
      throw new SystemException("Invalid schedule information.");
    StringBuilder builder = new StringBuilder();
    // Matching is case-sensitive: status "PAUSED" gives "Successfully paused capture: " followed
    // by sch.toString(), while "paused" gives "Unknown operation: ".
    if (ScheduleStatus.ACTIVE.toString().equals(sch.getStatus())) {
      builder.append("Successfully scheduled capture: ");
    } else if (ScheduleStatus.PAUSED.toString().equals(sch.getStatus())) {
      builder.append("Successfully paused capture: ");
    } else if (ScheduleStatus.REMOVED.toString().equals(sch.getStatus())) {
      builder.append("Successfully removed capture: ");
    } else {
      builder.append("Unknown operation: ");
    }
    builder.append(sch.toString());
    return builder.toString();
  }

}
