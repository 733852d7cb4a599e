/*
 * Handles a bundle-create request body. It parses the JSON into a BundleCreateRequest, checks it,
 * and asks the resource provider for a request key. It then returns that key with the server's
 * time and time zone as a JSON string. Each rejection before the provider call returns 412, and
 * provider failures go through the shared exception mapping.
 */
package com.welridor.support.tools.server.api;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.client.BundlesResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.BundleCreateRequest;
import com.welridor.support.tools.server.state.ContextInfo;
import com.welridor.support.tools.server.state.Request;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateBundleResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(BundlesResource.class);
  private final SupportToolResourceProvider provider;

  public CreateBundleResource(SupportToolResourceProvider provider) {
    this.provider = provider;
  }

  public Response execute(String body) {
    // Blank or whitespace-only input is rejected before parsing.
    if (null == body || body.trim().length() == 0) {
      logger.info("Bundle create request is missing input.");
      return generatePreconditionFailedResponse("Bundle create request is missing input.");
    }
    Request request = GsonUtil.fromJson(body, BundleCreateRequest.class);
    if (request == null) {
      logger.info("Bundle create request is missing input or of invalid type.");
      return generatePreconditionFailedResponse("Bundle create request is missing input or of invalid type.");
    }
    logger.debug("Bundle Create request , agent={}, services={}, case={}", request.getAgentId(), request.getServices(), request.getCaseNumber());
    // The command field must equal "create" exactly, and case matters.
    if (!request.isValid() || !"create".equals(request.getCommand())) {
      logger.info("Bundle create request is not valid, one or more required data is invalid or missing.");
      return generatePreconditionFailedResponse("One or more required data is invalid or missing.");
    }    
    String requestKey = null;
    try {
      requestKey = provider.createRequest(request);
      // A blank key counts as failure even though no exception was raised.
      if (StringUtils.isBlank(requestKey)) {
        logger.info("Bundle create request key generation failed.");
        return generatePreconditionFailedResponse("Bundle create request key generation failed.");
      }
    } catch (SystemException e) {
      logger.error("Failed to process bundle create request.", e);
      // Mapped by type in AbstractResource: a not-found or precondition exception gives 412, and
      // anything else gives 500.
      return generateErrorResponse(e);
    }
    Map<String, Object> results = new HashMap<String, Object>();
    results.put("request_key", requestKey);
    // The context is built with null and zero arguments only to read the server's current time and
    // time zone.
    ContextInfo context = new ContextInfo(null, null, null, 0, null);
    results.put("server_time", context.getServerTime());
    results.put("server_timezone", context.getServerTimeZone());
    // The map is serialized to a JSON string before it is wrapped, so the entity is text. HashMap
    // gives no fixed key order.
    return generateResponse(GsonUtil.toJson(results));
  }

}
