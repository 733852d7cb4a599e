/*
 * Serves GET /checkconfig by running a new ConfigValidator over the configuration from the
 * statically injected provider and returning the validation errors under the errors key.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.ValidationException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.util.ConfigValidator;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/checkconfig")
public class CheckConfigResource extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger( CheckConfigResource.class );

    private static SupportToolResourceProvider provider = null;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkConfig(String body, @Context HttpHeaders headers, @Context UriInfo uri) {
        logger.debug("Called to validate configuration.");

        // Stays null when validate returns normally, so a configuration that passes is reported
        // with a null errors value.
        Map<String, String> validationErrors = null;
        try {
        	ConfigValidator validator = new ConfigValidator();
            validator.validate(provider.getConfig());
        } catch (ValidationException ve ) {
            // Validation failures are returned through the normal generateResponse path with their
            // error map, not as an error response; only a SystemException produces one.
            validationErrors = ve.getErrors();
        } catch (SystemException se) {
            logger.info("Failed to validate config.  Reason: " + se.getMessage());
            return generateErrorResponse(se);
        }
        return generateResponse(Collections.singletonMap("errors", validationErrors));
    }
    
    /**
     * Must be called before the first request, because checkConfig dereferences the static
     * provider without a null check.
     */
    public static void inject(SupportToolResourceProvider resourceProvider) {
        provider = resourceProvider;
    }
}
