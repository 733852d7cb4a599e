/*
 * Serves the REST endpoints under /bundles for listing, creating, capturing, fetching,
 * downloading, updating, triggering, cancelling, completing, uploading, evicting and deleting
 * support bundles. Each handler checks its path and query strings, hands the work to the static
 * SupportToolResourceProvider, and maps a SystemException to an error response through the
 * AbstractResource helpers. The provider is shared by all handlers and must be set through inject
 * before any request is served. State, status and trigger strings are upper-cased and checked
 * against their enums first, so a bad value yields a precondition-failed response instead of an
 * exception from valueOf.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.BundleTrigger;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.api.CreateBundleResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.state.JobInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/bundles")
public class BundlesResource extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger( BundlesResource.class );

    /**
     * Null until inject is called; every handler dereferences it without a check, so a request
     * served before injection fails with a NullPointerException.
     */
    private static SupportToolResourceProvider provider = null;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBundles(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                               @QueryParam("filter") String searchText, @QueryParam("page") int page,
                               @QueryParam("pageSize") int pageSize, @QueryParam("includeDeleted") boolean includeMarkedAsDeleted) {
        logger.trace("Called to generate report of all bundles");

        // When page, pageSize or includeDeleted are absent from the query, JAX-RS supplies the
        // primitive defaults 0, 0 and false, and the provider receives those values unchanged.
        try {
            return generateResponse(provider.searchBundles(searchText, page, pageSize, includeMarkedAsDeleted));
        } catch (SystemException se) {
            logger.error("Failed to get bundles.", se);
            return generateErrorResponse(se);
        }
    }

    @PUT
    @Path("{bundleId}/{state}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateBundleStatus(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                       @PathParam("bundleId") String bundleId, @PathParam("state") String state) {
        logger.debug("Called to update bundle {} status to {}", bundleId, state);

        // The null checks come first so toUpperCase is never called on null, and the isValidEnum
        // check guarantees that valueOf below cannot throw; for example a lowercase state name is
        // accepted because it is upper-cased before both the check and the conversion.
        if (bundleId == null || state == null || !EnumUtils.isValidEnum(BundleState.class, state.toUpperCase())) {
            logger.info("Invalid bundle id or bundle state to update.");
            return generatePreconditionFailedResponse("Either bundle id or bundle state is invalid.");
        }
        BundleState bundleState = BundleState.valueOf(state.toUpperCase());
        try {
            provider.updateBundleStatus(bundleId, bundleState);
            // The bundle is read back after the update, with secured data off, so the response
            // shows the state as it stands after the change.
            BundleInfo bundleInfo = provider.getBundleInfo(bundleId, false);
            return generateResponse(bundleInfo);
        } catch (SystemException se) {
            logger.error("Failed to update bundle {} state to {}. {}", bundleId, state, se.getMessage());
            return generateErrorResponse(se);
        }
    }

    @PUT
    @Path("{bundleId}/requests/{agentId}/{status}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRequestStatus(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                        @PathParam("bundleId") String bundleId, @PathParam("agentId") String agentId,
                                        @PathParam("status") String status) {
        logger.debug("Called to update bundle {} agent {} status to {}", bundleId, agentId, status);

        // Only bundleId and status are checked here; agentId goes to the provider as given, and
        // the status is validated in upper case but passed on in its original casing.
        if (bundleId == null || status == null || !EnumUtils.isValidEnum(Agent.RequestStatus.class, status.toUpperCase())) {
            logger.info("Invalid bundle id or request status to update.");
            return generatePreconditionFailedResponse("Either bundle or request status is invalid");
        }
        try {
            provider.updateRequestStatus(agentId, bundleId, status);
            // The bundle is evicted, the same call the /evict endpoint makes, before it is read
            // again, so the returned info is fetched after the status change.
            provider.evictBundle(bundleId);
            BundleInfo bundleInfo = provider.getBundleInfo(bundleId, false);
            return generateResponse(bundleInfo);
        } catch (SystemException se) {
            logger.error("Failed to update bundle {} agent {} status to {}. {}", bundleId, agentId, status, se.getMessage());
            return generateErrorResponse(se);
        }
    }

    @POST
    @Path("{bundleId}/evict")
    @Produces(MediaType.APPLICATION_JSON)
    public Response evictBundle(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                @PathParam("bundleId") String bundleId) {
        logger.debug("Called to evict bundle {}.", bundleId);

        try {
            provider.evictBundle(bundleId);
            // Success returns a fixed one-entry body whether or not the bundle was present, as
            // long as the provider does not throw.
            Map<String, String> ok = Collections.singletonMap("status", "EVICTED");
            return generateResponse(ok);
        } catch (SystemException se) {
            logger.error("Failed to evict bundle {}. {}", bundleId, se.getMessage());
            return generateErrorResponse(se);
        }
    }

    @POST
    @Path("{bundleId}/trigger/{trigger}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fireBundleTrigger(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                      @PathParam("bundleId") String bundleId, @PathParam("trigger") String trigger) {
        logger.debug("Called to fire bundle {} trigger {}.", bundleId, trigger);

        // A missing trigger and an unknown trigger both resolve to null, so the single null check
        // below rejects either case before valueOf could throw.
        BundleTrigger bundleTrigger = trigger != null && EnumUtils.isValidEnum(BundleTrigger.class, trigger.toUpperCase())
                ? BundleTrigger.valueOf(trigger.toUpperCase()) : null;
        if (bundleId == null || bundleTrigger == null) {
            logger.info("Invalid bundle id, agent id or trigger to fire.");
            return generatePreconditionFailedResponse("Either bundle, agent or trigger to fire is invalid.");
        }
        try {
            // Passing no agent id fires the trigger on the bundle as a whole; fireAgentTrigger
            // differs only by passing the agent from the path.
            provider.fireBundleTrigger(bundleId, null, bundleTrigger);
            // Replies 202 with a body of status ACCEPTED, reporting that the trigger was handed to
            // the provider rather than that its effect is finished.
            Map<String, String> status = Collections.singletonMap("status", Response.Status.ACCEPTED.name());
            return generateResponse(Response.Status.ACCEPTED, status);
        } catch (SystemException se) {
            logger.error("Failed to fire trigger {} on bundle {}. {}", trigger, bundleId, se.getMessage());
            return generateErrorResponse(se);
        }
    }

    @POST
    @Path("{bundleId}/agents/{agentId}/trigger/{trigger}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fireAgentTrigger(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                      @PathParam("bundleId") String bundleId, @PathParam("agentId") String agentId,
                                      @PathParam("trigger") String trigger) {
        logger.debug("Called to fire bundle {} trigger {}.", bundleId, trigger);

        BundleTrigger bundleTrigger = trigger != null && EnumUtils.isValidEnum(BundleTrigger.class, trigger.toUpperCase())
                ? BundleTrigger.valueOf(trigger.toUpperCase()) : null;
        // agentId is not part of this check and may reach the provider as it came from the path.
        if (bundleId == null || bundleTrigger == null) {
            logger.info("Invalid bundle id, agent id or trigger to fire.");
            return generatePreconditionFailedResponse("Either bundle, agent or trigger is invalid.");
        }
        try {
            provider.fireBundleTrigger(bundleId, agentId, bundleTrigger);
            Map<String, String> status = Collections.singletonMap("status", Response.Status.ACCEPTED.name());
            return generateResponse(Response.Status.ACCEPTED, status);
        } catch (SystemException se) {
            logger.error("Failed to fire trigger {} on bundle {} for agent {}. {}", trigger, bundleId, agentId, se.getMessage());
            return generateErrorResponse(se);
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAllBundles(String body, @Context HttpHeaders headers, @Context UriInfo uri) {
        logger.debug("Called to delete all bundles.");

        try {
            provider.deleteBundles();
        } catch (SystemException se) {
            logger.error("Failed to delete all bundles.", se);
            return generateErrorResponse(se);

        }
        // A null payload is sent once every bundle has been deleted; a SystemException above
        // returns early instead.
        return generateResponse(null);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createBundle(String body, @Context HttpHeaders headers, @Context UriInfo uri) {
        // Creation is delegated to a new CreateBundleResource built for each request around the
        // same shared provider, which parses the raw body itself.
        return new CreateBundleResource(provider).execute(body);
    }

    @POST
    @Path("capture")
    @Produces(MediaType.APPLICATION_JSON)
    public Response captureBundle(String body, @Context HttpHeaders headers, @Context UriInfo uri) {
        // Capture is delegated to a new DataCaptureResource for each request, which receives the
        // body and request context but not the provider.
        return new DataCaptureResource().runCapture(body, headers, uri);
    }

    @GET
    @Path("{bundleId}")
    @Produces("application/json,application/octet-stream")
    public Response getBundle(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                              @PathParam("bundleId") String bundleId, @QueryParam("format") String format,
                              @QueryParam("encrypt") @DefaultValue("false") String encrypt,
                              @QueryParam("secured_data_token") @DefaultValue("0000000000") String secured_data_token) {
        logger.debug("Called to get bundle with id " + bundleId + ", format=" + format + ", encrypt=" + encrypt);
        if (bundleId == null) {
            logger.info("Invalid bundle id.");
            return generatePreconditionFailedResponse("Invalid bundle id.");
        }

        BundleInfo bundleInfo = null;
        boolean isSecuredDataEnabled = false;
        // The expected token is the current server time in the default time zone, formatted as
        // four-digit year, month, day and 24-hour hour, so a matching token only works during that
        // hour.
        String timeStamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());

        // The token is trimmed and compared without regard to case; secured data is requested only
        // on an exact match, otherwise the flag stays false.
        if (secured_data_token.trim().equalsIgnoreCase(timeStamp)) {
            isSecuredDataEnabled = true;
        }

        try {
            // The bundle info is fetched even for downloads, so an unknown bundle gets 404 before
            // the format is looked at.
            bundleInfo = provider.getBundleInfo(bundleId, isSecuredDataEnabled);
        } catch (EntityNotFoundException e) {
            logger.info("Unable to find bundle " + bundleId);
            return generateErrorResponse(Response.Status.NOT_FOUND, "Failed to find bundle " + bundleId);
        } catch (SystemException se) {
            logger.info("Failed to get bundle info for id " + bundleId + " Reason: " + se.getMessage());
            return generateErrorResponse(se);
        }

        // BooleanUtils.toBoolean treats true, yes and on, in any case, as true; every other value,
        // including the default false, disables encryption.
        boolean isEncrypt = BooleanUtils.toBoolean(encrypt);
        // Only the exact lowercase value download switches to the file response; any other format,
        // or none, gets the JSON view.
        if ("download".equals(format)) {
            return downloadBundle(bundleId, isEncrypt);
        }
        // The single bundle is wrapped in a one-element collection under the bundles key.
        Collection bundles = Collections.singleton(bundleInfo);
        return generateResponse(Collections.singletonMap("bundles", bundles));
    }

    @POST
    @Path("{bundleId}/cancel")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancel(String body, @Context HttpHeaders headers, @Context UriInfo uri, @PathParam("bundleId") String bundleId) {
        logger.debug("Called to cancel request for bundle id {} ", bundleId);

        // Unlike most handlers here, every Exception, not only SystemException, is caught and
        // mapped through generateCustomErrorResponse.
        try {
            provider.cancelBundleRequests(bundleId);
        } catch (SystemException se) {
            logger.error("Failed to cancel bundle request for id {}. Reason: {}", bundleId, se.getMessage(), se);
            return generateCustomErrorResponse(se);
        } catch(Exception e) {
            logger.error("Failed to cancel bundle request for id {}. Reason: {}", bundleId, e.getMessage(), e);
            return generateCustomErrorResponse(e);
        }
        // 202 is returned as soon as the provider call returns without throwing.
        return generateAcceptedResponse();
    }

    @POST
    @Path("{bundleId}/complete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forceComplete(String body, @Context HttpHeaders headers, @Context UriInfo uri, @PathParam("bundleId") String bundleId) {
        logger.debug("Called to force complete bundle {} ", bundleId);

        // The id is checked before the provider is called; afterwards both SystemException and any
        // other Exception are turned into a custom error response.
        if (bundleId == null) {
            logger.info("Invalid bundle id.");
            return generatePreconditionFailedResponse("Invalid bundle id.");
        }
        try {
            provider.forceCompleteBundle(bundleId);
        } catch (SystemException se) {
            logger.error("Failed to force complete bundle {}. Reason: {}", bundleId, se.getMessage(), se);
            return generateCustomErrorResponse(se);
        } catch(Exception e) {
            logger.error("Failed to force complete bundle {}. Reason: {}", bundleId, e.getMessage(), e);
            return generateCustomErrorResponse(e);
        }
        return generateAcceptedResponse();
    }

    @GET
    @Path("{bundleId}/jobs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBundleJobs(@Context HttpHeaders headers, @Context UriInfo uri, @PathParam("bundleId") String bundleId) {
        logger.debug("Called to get jobs associated with the bundle " + bundleId);

        if (bundleId == null) {
            logger.info("Invalid bundle id.");
            return generatePreconditionFailedResponse("Invalid bundle id.");
        }

        List<JobInfo> jobs = null;

        try {
            jobs = provider.getJobsForBundle(bundleId);
        } catch (EntityNotFoundException e) {
            logger.info("Unable to find bundle " + bundleId);
            // A missing bundle yields 404 while other provider failures go through the generic
            // error mapping.
            return generateErrorResponse(Response.Status.NOT_FOUND, "Failed to bundle " + bundleId);
        } catch (SystemException se) {
            logger.info("Failed to retrieve jobs for the bundle " + bundleId + " Reason: " + se.getMessage());
            return generateErrorResponse(se);
        }
        // The job list is returned under the jobs key just as the provider produced it.
        return generateResponse(Collections.singletonMap("jobs", jobs));
    }

    @GET
    @Path("{bundleId}/recommendations")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBundleRecommendations(@Context HttpHeaders headers, @Context UriInfo uri, @PathParam("bundleId") String bundleId) {
        logger.debug("Called to get recommendations associated with the bundle " + bundleId);

        if (bundleId == null) {
            logger.info("Invalid bundle id.");
            return generatePreconditionFailedResponse("Invalid bundle id.");
        }
        try {
            // The recommendations object from the provider is serialized as the whole response
            // body, with no wrapping key.
            return generateResponse(provider.getBundleRecommendations(bundleId));
        } catch (EntityNotFoundException e) {
            logger.info("Unable to find bundle " + bundleId);
            return generateErrorResponse(Response.Status.NOT_FOUND, "Failed to bundle " + bundleId);
        } catch (SystemException se) {
            logger.info("Failed to retrieve recommendations for the bundle " + bundleId + " Reason: " + se.getMessage());
            return generateErrorResponse(se);
        }
    }

    @DELETE
    @Path("{bundleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBundle(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                 @PathParam("bundleId") String bundleId) {

        logger.debug("Called to delete bundle with id " + bundleId);
        if (bundleId == null) {
            logger.info("Invalid bundle id.");
            return generatePreconditionFailedResponse("Invalid bundle id.");
        }
        try {
            // An unknown id gives 404; on success the response carries a null payload, the same as
            // deleteAllBundles.
            provider.deleteBundle(bundleId);
        } catch (EntityNotFoundException e) {
            logger.info("Unable to find bundle " + bundleId + " to delete.");
            return generateErrorResponse(Response.Status.NOT_FOUND, "Failed to find bundle " + bundleId);
        } catch (SystemException se) {
            logger.error("Failed to delete bundle with id " + bundleId, se);
            return generateErrorResponse(se);

        }
        return generateResponse(null);
    }

    @POST
    @Path("{bundleId}/upload")
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadBundle(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                 @PathParam("bundleId") String bundleId) {
        logger.info("Uploading bundle id: " + bundleId + " to gateway.");
        try {
        	// Steps run in a fixed order: upload preconditions are verified first, then gateway
        	// connectivity, and only then is the upload started, so a failed check never begins an
        	// upload.
        	provider.verifyUploadPreConditions(bundleId);
        	
        	// The inner catch turns a connectivity failure into a precondition-failed response
        	// carrying the provider's message, while failures from the verify or upload calls
        	// reach the outer handlers and go through generateCustomErrorResponse.
        	try {
                provider.testGatewayConnectivity();
            } catch (SystemException se) {
                logger.error("Failed to connect to Gateway.", se);
                return generatePreconditionFailedResponse(se.getMessage());
            }
        	
            provider.uploadBundle(bundleId);
        } catch (SystemException se) {
            logger.error("Failed to upload provided bundle.", se);
            return generateCustomErrorResponse(se);
        } catch (Exception e) {
            logger.error("Failed to upload provided bundle.", e);
            return generateCustomErrorResponse(e);
        }
       
        logger.info("Bundle upload triggered successfully.");
        // 202 is returned once uploadBundle returns, reporting that the upload was started.
        return generateAcceptedResponse();
    }

    /**
     * Resolves the bundle's file path through the provider, answers 404 when the path is null or
     * the file is missing, then builds an octet-stream attachment response whose body comes from
     * the provider, encrypted or plain.
     */
    private Response downloadBundle(String bundleId, boolean isEncrypt) {
        String bundlePath = null;
        try {
            bundlePath = provider.getBundlePath(bundleId);
        } catch (EntityNotFoundException e) {
            logger.info("Unable to find bundle " + bundleId + " to download.");
            return generateErrorResponse(Response.Status.NOT_FOUND, "Download failed, unable to find bundle " + bundleId);
        } catch (SystemException se) {
            logger.info("Failed to find path for bundle with id " + bundleId + " Reason: " + se.getMessage());
            return generateErrorResponse(se);
        }

        if (bundlePath == null) {
            logger.info("Invalid path for bundle " + bundleId);
            return generateErrorResponse(Response.Status.NOT_FOUND, "Invalid path for bundle " + bundleId);
        }
        File path = new File(bundlePath);
        if (!path.exists()) {
            logger.info("Bundle path doesn't exists or not found " + bundlePath);
            return generateErrorResponse(Response.Status.NOT_FOUND, "Bundle path doesn't exists or not found " + bundlePath);
        }
        Response.ResponseBuilder builder = Response.ok();
        builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
        try {
            if (isEncrypt) {
                // Encrypted downloads keep the file's own name with .enc appended, so archive.zip
                // is offered as archive.zip.enc.
                builder.header("Content-Disposition", String.format("attachment; filename=\"%s\"", path.getName() + ".enc"));
 
 
             	//Get encrypted file size
        		logger.debug("size before encryption:" + path.length());
        		// The provider derives the encrypted length from the plain file length;
        		// Content-Length is set only when that result is positive, otherwise the header is
        		// omitted and the client gets no declared length.
        		long encryptedSize = provider.getEncryptedFileSize(path.length());
        		logger.debug("encryptedSize:" + encryptedSize);
            	
            	if (encryptedSize > 0) {
 	               	logger.info("Bundle size in bytes: " + String.valueOf(encryptedSize));
 	               	builder.header("Content-Length", String.valueOf(encryptedSize));
             	}
            } else {
                builder.header("Content-Disposition", String.format("attachment; filename=\"%s\"", path.getName()));
                logger.info("Bundle size in bytes: " + String.valueOf(path.length()));
                // For plain downloads Content-Length is the file's length on disk, taken from
                // File.length.
                builder.header("Content-Length", String.valueOf(path.length()));
            }

            // The entity is whatever the provider returns for this file and encryption flag; a
            // SystemException while preparing it returns an error response instead of the partly
            // built one.
            builder.entity(provider.getStreamingOutput(path, isEncrypt));
        } catch (SystemException se) {
            logger.error("Error occured during downloading bundle. Path=" + path, se);
            return generateErrorResponse(se);
        }

        return builder.build();
    }
    
    /**
     * Sets the static provider shared by every instance of this resource, so it stays in place
     * across the per-request instances that JAX-RS creates by default; call it once during
     * startup, before requests arrive.
     */
    public static void inject(SupportToolResourceProvider resourceProvider) {
        provider = resourceProvider;
    }
}
