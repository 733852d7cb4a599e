/*
 * Turns a JSON request body into a CaptureInfo, hands it to the shared provider, and answers 202
 * Accepted with the new job id. A blank body, or one that parses to null, gets a
 * precondition-failed response instead. The provider lives in a static field that only inject
 * sets, so inject must run before any runCapture call.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.CaptureInfo;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.Collections;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCaptureResource extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(DataCaptureResource.class);

    /**
     * Shared by every instance of this resource, and null until inject is called.
     */
    private static SupportToolResourceProvider provider = null;

    public Response runCapture(String body, HttpHeaders headers, UriInfo uri) {
        // isBlank covers null, empty and whitespace-only bodies, so a body of "  " is refused
        // before any parsing is tried.
        if (StringUtils.isBlank(body)) {
            logger.info("Capture request is missing input.");
            return generatePreconditionFailedResponse("Capture request is missing input.");
        }
        CaptureInfo captureInfo = GsonUtil.fromJson(body, CaptureInfo.class);
        if (captureInfo == null) {
            logger.info("Capture request is missing input or of invalid type.");
            return generatePreconditionFailedResponse("Capture request is missing input or of invalid type.");
        }
        logger.debug("Capture request, agents={}, services={}, case={}", captureInfo.getAgents(),
                captureInfo.getServices(), captureInfo.getCaseNumber());
        try {
            // On success the job id is handed back as a one-entry map keyed jobId. A
            // SystemException from the provider is logged and turned into an error response by
            // generateErrorResponse.
            String jobId = provider.capture(captureInfo);
            return generateResponse(Response.Status.ACCEPTED, Collections.singletonMap("jobId", jobId));
        } catch (SystemException se) {
            logger.error("Failed to run capture.", se);
            return generateErrorResponse(se);
        }
    }

    public static void inject(SupportToolResourceProvider resourceProvider) {
        provider = resourceProvider;
    }
}
