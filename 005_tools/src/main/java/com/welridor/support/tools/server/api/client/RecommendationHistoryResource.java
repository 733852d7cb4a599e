/*
 * Serves recommendation history under /recommendation_history: a paged search, single event
 * lookup, lookup of one recommendation inside an event, revert validation and execution,
 * reopening, and feedback for an event or one recommendation. Every handler delegates to one
 * static provider set through inject and turns a SystemException into generateErrorResponse.
 * Request bodies are parsed with GsonUtil into RecommendationHistoryEvent or Feedback and checked
 * before the provider is called. validate_revert and revert accept the same body shape and apply
 * the same input check, so one payload can be validated and then reverted.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.Feedback;
import com.welridor.support.tools.server.state.Recommendation;
import com.welridor.support.tools.server.state.RecommendationHistoryEvent;
import com.welridor.support.tools.server.state.RecommendationHistoryValidationResult;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/recommendation_history")
public class RecommendationHistoryResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(RecommendationHistoryResource.class);

  /**
   * Null until inject is called; every handler dereferences it, so inject must precede any
   * request.
   */
  private static SupportToolResourceProvider provider = null;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getRecommendationHistory(@QueryParam("filter") String searchText, @QueryParam("page") int page,
                                           @QueryParam("pageSize") int pageSize) {
    logger.trace("Called to get history events.");
    try {
      return generateResponse( provider.searchRecommendationHistory( searchText, page, pageSize ) );
    } catch (SystemException e) {
      logger.error("Failed to get history events.", e);
      return generateErrorResponse(e);
    }
  }

  @GET
  @Path("{eventId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getRecommendationHistory(String body,
                                           @Context HttpHeaders httpHeaders,
                                           @Context UriInfo uri,
                                           @PathParam("eventId") String eventId) {
    logger.trace("Called to get history event  with id {}.", eventId);
    try {
      RecommendationHistoryEvent event = provider.getRecommendationHistory(eventId);
      // The event is wrapped under the historyEvent key, and a null event is wrapped the same way
      // rather than answered with 404.
      return generateResponse(Collections.singletonMap("historyEvent", event));
    } catch (SystemException e) {
      logger.error("Failed to get history event with id " + eventId, e);
      return generateErrorResponse(e);
    }
  }

  @GET
  @Path("{eventId}/recommendations/{recId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getRecommendation(String body,
                                    @Context HttpHeaders httpHeaders,
                                    @Context UriInfo uri,
                                    @PathParam("eventId") String eventId,
                                    @PathParam("recId") String recId) {
    logger.trace("Called to get recommendation for id {} associated with event {}", recId, eventId);
    // Either id being null yields an error response before any provider call.
    if (eventId == null || recId == null) {
      return generateErrorResponse("Invalid input to get history event recommenation.");
    }

    try {
      RecommendationHistoryEvent event = provider.getRecommendationHistory(eventId);
      // A missing event is reported through generateErrorResponse, whereas a missing
      // recommendation inside a found event gets a 404 below.
      if (event == null) {
        return generateErrorResponse("Failed to find history event for id " + eventId);
      }
      List<Recommendation> recommendations = event.getRecommendationList();
      Recommendation recommendation = null;
      if (recommendations != null) {
        // Linear scan that keeps the first recommendation whose id matches; calling equals on
        // recId means a recommendation with a null id simply never matches.
        for (Recommendation rec : recommendations) {
          if (recId.equals(rec.getId())) {
            recommendation = rec;
            break;
          }
        }
      }

      if (recommendation == null) {
        return generateResponse(Response.Status.NOT_FOUND, "Recommendation with id " + recId + " not found in history event " + eventId);
      }

      // The match is sent in its toMap form under the recommendation key, not as the object
      // itself.
      return generateResponse(Collections.singletonMap("recommendation", recommendation.toMap()));
    } catch (SystemException e) {
      logger.error("Failed to get history event for id " + eventId + " and recommendationId " + recId, e);
      return generateErrorResponse(e);
    }
  }

  @POST
  @Path("{eventId}/validate_revert")
  @Produces(MediaType.APPLICATION_JSON)
  public Response validate_revert(String body, @Context HttpHeaders httpHeaders, @Context UriInfo uri,
                         @PathParam("eventId") String eventId) {
    logger.trace("Called to validate revert operation.");

    RecommendationHistoryEvent input = GsonUtil.fromJson(body, RecommendationHistoryEvent.class);
    // A body that parses to null, has no recommendations list, or has an empty one gets 412
    // without reaching the provider.
    if (input == null || input.getRecommendations() == null || input.getRecommendations().isEmpty()) {
      return generatePreconditionFailedResponse("Invalid input to validate revert recommendations.");
    }

    try {
      RecommendationHistoryValidationResult result = provider.validateRevertRecommendations(eventId, input);
      // Only both lists being null counts as passing; an empty but non-null errors or warnings
      // list still returns 412, and the result is in the body either way.
      if (result.getErrors() == null && result.getWarnings() == null) {
        return generateResponse(Status.OK, Collections.singletonMap("result", result));
      } else {
        return generateResponse(Status.PRECONDITION_FAILED, Collections.singletonMap("result", result));
      }
    } catch (SystemException e) {
      logger.error("Failed to validate revert recommendation(s).", e);
      return generateErrorResponse(e);
    }
  }

  @POST
  @Path("{eventId}/revert")
  @Produces(MediaType.APPLICATION_JSON)
  public Response revert(String body, @Context HttpHeaders httpHeaders, @Context UriInfo uri,
                         @PathParam("eventId") String eventId) {
    logger.trace("Called to revert recommendation(s).");

    RecommendationHistoryEvent input = GsonUtil.fromJson(body, RecommendationHistoryEvent.class);
    // Same check and message as validate_revert, so an invalid revert body is reported in
    // validation wording.
    if (input == null || input.getRecommendations() == null || input.getRecommendations().isEmpty()) {
      return generatePreconditionFailedResponse("Invalid input to validate revert recommendations.");
    }

    try {
      return generateResponse(provider.revertRecommendations(eventId, input));
    } catch (SystemException e) {
      logger.error("Failed to revert recommendation(s).", e);
      return generateErrorResponse(e);
    }
  }

  @POST
  @Path("{eventId}/reopen")
  @Produces(MediaType.APPLICATION_JSON)
  public Response reopen(String body, @Context HttpHeaders httpHeaders, @Context UriInfo uri,
                         @PathParam("eventId") String eventId) {
    logger.trace("Called to reopen recommendation(s).");
    try {
      // Takes no body; reopening is driven only by the event id.
      return generateResponse(provider.reopenRecommendations(eventId));
    } catch (SystemException e) {
      logger.error("Failed to revert recommendation(s).", e);
      return generateErrorResponse(e);
    }
  }

  @POST
  @Path("{eventId}/feedback")
  @Produces(MediaType.APPLICATION_JSON)
  public Response historyEventFeedback(String body, @Context HttpHeaders httpHeaders, @Context UriInfo uri,
                                       @PathParam("eventId") String eventId) {
    logger.trace("Called to provide feedback for recommendation(s) in an history event.");

    Feedback feedback = GsonUtil.fromJson(body, Feedback.class);
    // && binds tighter than ||, so feedback is rejected only when it is null, or when the rating
    // lies outside 1 to 5 and the text is blank. A rating of 0 with text "too slow" passes, a
    // rating of 7 with blank text fails, and a rating of 3 with blank text passes.
    if (feedback == null || (feedback.getUserRating() <= 0 || feedback.getUserRating() > 5) && StringUtils.isBlank(feedback.getFeedback())) {
      return generatePreconditionFailedResponse("Invalid feedback input for recommendations in history event.");
    }

    try {
      // The recommendation id is passed as null here, while recommendationFeedback passes its path
      // value, so the provider call is the only difference between the two endpoints.
      provider.addRecommendationsFeedback(eventId, null, feedback);
      return generateResponse(Status.OK, null);
    } catch (SystemException e) {
      logger.error("Failed to revert recommendation(s).", e);
      return generateErrorResponse(e);
    }
  }

  @POST
  @Path("{eventId}/recommendations/{recId}/feedback")
  @Produces(MediaType.APPLICATION_JSON)
  public Response recommendationFeedback(String body, @Context HttpHeaders httpHeaders, @Context UriInfo uri,
                                         @PathParam("eventId") String eventId, @PathParam("recId") String recId) {
    logger.trace("Called to provide feedback for a single recommendation(s) in a history event.");

    Feedback feedback = GsonUtil.fromJson(body, Feedback.class);
    // Adds a blank recId check to the rule in historyEventFeedback; the rating-or-text condition
    // is grouped the same way, so either a rating from 1 to 5 or non-blank text is enough.
    if (feedback == null || StringUtils.isBlank(recId) || (feedback.getUserRating() <= 0 || feedback.getUserRating() > 5) && StringUtils.isBlank(feedback.getFeedback())) {
      return generatePreconditionFailedResponse("Invalid feedback input for recommendation id " + recId);
    }

    try {
      provider.addRecommendationsFeedback(eventId, recId, feedback);
      return generateResponse(Status.OK, null);
    } catch (SystemException e) {
      logger.error("Failed to revert recommendation(s).", e);
      return generateErrorResponse(e);
    }
  }

  /**
   * Static setter shared by all instances; calling it again replaces the provider for every later
   * request.
   */
  public static void inject(SupportToolResourceProvider resourceProvider) {
    provider = resourceProvider;
  }
}
