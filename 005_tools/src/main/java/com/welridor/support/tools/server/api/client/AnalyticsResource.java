/*
 * Accepts JSON objects posted to /analytics and writes each one, stamped with the server time, as
 * a single JSON line to the logger named "analytics". The body is first checked to look like an
 * object and is then parsed into a map. fixNumericTypes turns whole-valued doubles back into longs
 * before the timestamp is added and the entry is logged. The reply is 202 Accepted and carries the
 * same timestamp and the status code.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/analytics")
public class AnalyticsResource  extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(AnalyticsResource.class);

    /**
     * A named logger separate from the class logger, so logging configuration can route analytics
     * records to their own output.
     */
    private static final Logger analyticsLogger = LoggerFactory.getLogger("analytics");

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response log(String body, @Context HttpHeaders headers, @Context UriInfo uri)
    {
        // A cheap pre-check: blank bodies and arrays or scalars such as "[1,2]" are rejected
        // before parsing.
        if (StringUtils.isBlank(body) || !body.trim().startsWith("{")) {
            logger.info("Invalid analytics data to log.");
            return generatePreconditionFailedResponse("Invalid analytics data.");
        }
        Map<String, Object> input = GsonUtil.fromJson(body, HashMap.class);

        if(input == null || input.isEmpty())
        {
            logger.info("Invalid JSON input to log.");
            return generatePreconditionFailedResponse("Invalid JSON input.");
        }
        // Gson parses untyped numbers as Double, so without this step a count of 5 would be logged
        // as 5.0.
        fixNumericTypes(input);
        // Milliseconds since the epoch; this replaces any "timestamp" key the client sent.
        input.put("timestamp", System.currentTimeMillis());
        analyticsLogger.info(GsonUtil.toJson(input));

        Map<String, Object> result = new HashMap<>();
        result.put("timestamp", input.get("timestamp"));
        result.put("status", Response.Status.ACCEPTED.getStatusCode());
        // Built directly instead of through the inherited helpers so that the status can be 202
        // Accepted.
        return Response.status(Response.Status.ACCEPTED).entity(result).build();
    }

    // Turns whole-valued numbers (e.g. "5.0") back into longs, recursing into nested maps.
    private void fixNumericTypes(Map<String, Object> input) {
        if(input == null || input.isEmpty())
        {
            return;
        }
        // Replacing the value of an existing key is not a structural change to a HashMap, so the
        // put below does not break this iteration.
        for(String key : input.keySet())
        {
            Object value = input.get(key);
            if(value instanceof Map)
            {
                // Nested JSON objects parsed by Gson come back as maps with string keys, so they
                // are fixed recursively in place.
                fixNumericTypes((Map<String, Object>) value);
            } else if(value instanceof Number)
            {
                // For example, 5.0 prints as "5.0" and becomes 5L, while 5.5 is left as a double.
                if(String.valueOf(value).endsWith(".0"))
                {
                    input.put(key, ((Number) value).longValue());
                }
            }
        }
    }
}
