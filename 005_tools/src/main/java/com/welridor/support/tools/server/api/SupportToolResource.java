/*
 * Serves the REST endpoints that support agents and tools call to register, fetch configuration,
 * open data-collection requests, poll for commands, send heartbeats and status reports, and upload
 * or purge bundles. Each handler parses the request body with GsonUtil, hands the work to the
 * static provider, and turns the result into a JSON response through the inherited
 * generate*Response helpers. A SystemException from the provider becomes an error response. The
 * provider is shared by all instances and is null until inject is called, so handlers that use it
 * throw NullPointerException before then. An agent typically creates a request, polls commands
 * until none are left, and sends heartbeats, and a heartbeat can return a cancel command.
 */
package com.welridor.support.tools.server.api;

import com.welridor.support.tools.server.BundleTrigger;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.ContextInfo;
import com.welridor.support.tools.server.state.Request;
import com.welridor.support.tools.server.util.GsonUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class SupportToolResource extends AbstractResource
{
  private static final Logger logger = LoggerFactory.getLogger(SupportToolResource.class);

  /**
   * Static and set only through inject, so every resource instance the container creates uses the
   * same provider, and replacing it affects all of them at once.
   */
  private static SupportToolResourceProvider provider = null;
  
  /*
   * Get all the agents
   */
  @GET
  @Path("agents")
  @Produces(MediaType.APPLICATION_JSON)
  public Response listAgents(@Context HttpHeaders headers, @Context UriInfo ui)
  {
    // Copying into a HashSet drops duplicate agent ids, and the order of the ids in the JSON array
    // is unspecified.
    Set<String> agents = new HashSet<String>();
    try
    {
      agents.addAll(provider.getRegisteredAgents());
      // Produces a body shaped like {"agents": [...]}, with an empty array when no agents are
      // registered.
      return generateResponse(GsonUtil.toJson(Collections.singletonMap("agents", agents)));
    }
    catch (SystemException e)
    {
      logger.error("Failed to retrieve registered agents.", e);
      return generateErrorResponse(e);
    }
  }
  
  @GET
  @Path("agents/{agentId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getAgentInfo(@Context HttpHeaders headers, @Context UriInfo ui, @PathParam("agentId") String agentId)
  {
    try
    {
      // The provider's result is passed straight to generateResponse without a GsonUtil
      // conversion, so its form decides the body.
      return generateResponse(provider.getAgentInfo(agentId));
    }
    catch (SystemException e)
    {
      logger.error("Failed to retrieve agent info.", e);
      return generateErrorResponse(e);
    }
  }
  
  @GET
  @Path("hst_agents/{agentId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response hstGetAgentInfo(@Context HttpHeaders headers, @Context UriInfo ui, @PathParam("agentId") String agentId)
  {
    // Alias route that delegates to getAgentInfo, so both paths share the same response and error
    // handling.
    return getAgentInfo(headers, ui, agentId);
  }
  
  /*
   * Register the agent with its id, IP address and version.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("register")
  public Response registerAgent(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri)
  {
    // The body is read as a raw string map, so a missing "version", "id" or "ip" key yields null,
    // and that null is passed on to the provider unchanged.
    HashMap<String, String> result = GsonUtil.fromJson(body, HashMap.class);
    String currentVersion = result.get("version");
    String agentId = result.get("id");
    String ipAddress = result.get("ip");
    logger.info("Registering agent, id={}, version={}", agentId, currentVersion);
    try
    {
      provider.registerAgent(agentId, ipAddress, currentVersion);
      // The reply reuses the parsed body map, so any extra fields the agent sent are echoed back
      // along with id and status REGISTERED.
      result.put("id", agentId);
      result.put("status", Agent.AgentStatus.REGISTERED.name());
      return generateResponse(GsonUtil.toJson(result));
    }
    catch (SystemException e)
    {
      logger.error("Failed to register agent.", e);
      return generateErrorResponse(e);
    }
  }
  
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("unregister/{agentId}")
  public Response unregisterAgent(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri, @PathParam("agentId") String agentId)
  {
    logger.info("Unregistering agent {}", agentId);
    try
    {
      provider.unregisterAgent(agentId);
      HashMap<String, String> result = new HashMap<>();
      result.put("id", agentId);
      result.put("status", Agent.AgentStatus.UNREGISTERED.name());
      return generateResponse(GsonUtil.toJson(result));
    }
    catch (SystemException e)
    {
      logger.error("Failed to unregister agent.", e);
      return generateErrorResponse(e);
    }
  }
  
  /**
   * Fixed absolute path on the server host, read fresh on each download.
   */
  private static final String AGENT_CONFIG_PATH = "/etc/hst/conf/hst-agent.ini";
  
  @GET
  @Path("config")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response downloadAgentConfig(@Context HttpHeaders headers, @Context UriInfo ui)
  {
    // The builder is created before the file is opened, but on failure an error response is
    // returned instead, so the octet-stream header is only sent when the file opened.
    Response.ResponseBuilder builder = Response.ok();
    builder.header("Content-Type", MediaType.APPLICATION_OCTET_STREAM);
    try
    {
      // The open stream becomes the entity that the JAX-RS runtime writes out. A missing or
      // unreadable file raises an exception caught below as a generic Exception.
      builder.entity(new BufferedInputStream(new FileInputStream(AGENT_CONFIG_PATH)));
    }
    catch (Exception e)
    {
      logger.error("Failed to read agent file " + AGENT_CONFIG_PATH, e);
      return generateErrorResponse(e);
    }
    return builder.build();
  }

  @GET
  @Path("config-patch")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response downloadConfigPatch(@Context HttpHeaders headers, @Context UriInfo ui)
  {
    Response.ResponseBuilder builder = Response.ok();
    builder.header("Content-Type", MediaType.APPLICATION_OCTET_STREAM);
    try
    {
      // The path comes from the provider on every call. Any exception, from the provider or from
      // opening the file, ends in the same error response.
      String configPatchPath = provider.getConfigPatchPath();
      builder.entity(new BufferedInputStream(new FileInputStream(configPatchPath)));
    } catch (Exception e)
    {
      logger.error("Failed to get patch file ", e);
      return generateErrorResponse(e);
    }
    return builder.build();
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("request-status/{agentId}")
  public Response updateRequestStatus(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri, @PathParam("agentId") String agentId)
  {
    // The raw body map gives null for an absent "key" or "status", and the null is passed to the
    // provider as is.
    HashMap<String, String> data = GsonUtil.fromJson(body, HashMap.class);
    String key = data.get("key");
    String status = data.get("status");
    logger.info("Updating agent request status for agentId={}, key={}, status={}" , agentId, key, status);
    try
    {
      provider.updateRequestStatus(agentId, key, status);
    }
    catch (SystemException e)
    {
      logger.error("Failed to update request status for agent.", e);
      return generateErrorResponse(e);
    }
    // Reached only when the provider call did not throw. The reply echoes the agent id, the key
    // and the status that was sent.
    logger.info("Updated agent request status.");
    HashMap<String, String> result = new HashMap<>();
    result.put("agentId", agentId);
    result.put("key", key);
    result.put("updated_request_status", status);
    return generateResponse(GsonUtil.toJson(result));
  }
  
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("request-report/{agentId}")
  public Response updateRequestReport(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri, @PathParam("agentId") String agentId)
  {
    HashMap<String, String> data = GsonUtil.fromJson(body, HashMap.class);
    String key = data.get("key");
    // The report text is passed through as a single string value from the JSON body.
    String report = data.get("report");
    logger.info("Updating agent request report for agentId={}, key={}", agentId, key);
    try
    {
      provider.updateRequestReport(agentId, key, report);
    }
    catch (SystemException e)
    {
      logger.error("Failed to update request report for agent.", e);
      return generateErrorResponse(e);
    }
    // Success is reported as {"status":200} in the body, where 200 is a JSON number.
    return generateResponse(GsonUtil.toJson(Collections.singletonMap("status", 200)));
  }

  
  /*
   * Update the agent information with the latest information
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("updates/{agentId}")
  public Response getUpdates(@Context HttpHeaders headers, @Context UriInfo ui,
      @PathParam("agentId") String agentId, @QueryParam("version") String currentVersion)
  {
    logger.info("Check for updates from agent={}, version={}", agentId, currentVersion);
    try
    {
      // The provider's check is run only for its effect or its exception. Whenever it returns
      // normally, the reply is always status LATEST.
      provider.checkForUpdates(agentId, currentVersion);
    }
    catch (SystemException e)
    {
      logger.error("Failed to update the agent information.", e);
      return generateErrorResponse(e);
    }
    
    return generateResponse(GsonUtil.toJson(Collections.singletonMap("status", Agent.UpdatesResponseType.LATEST.name())));
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("bundle_create_request")
  public Response createBundleRequest(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri) {
    // A new CreateBundleResource is built per call with the shared provider, and its response is
    // returned unchanged.
    CreateBundleResource createBundleResource = new CreateBundleResource(provider);
    return createBundleResource.execute(body);
  }

  /*
   * Create a new data collection request.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("request")
  public Response createRequest(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri)
  {
    // A null or whitespace-only body is rejected with a precondition failure before any JSON
    // parsing is tried.
    if (null == body || body.trim().length() == 0) {
      logger.info("Request is missing input.");
      return generatePreconditionFailedResponse("Request is missing input.");
    }

    Request request = GsonUtil.fromJson(body, Request.class);
    // A null parse result is also treated as missing input.
    if (null == request) {
      logger.info("Request is missing input or of invalid type.");
      return generatePreconditionFailedResponse("Request is missing input or of invalid type.");
    }

    logger.debug("Create request from agent={}, service={}, case={}", request.getAgentId(), request.getServices(), request.getCaseNumber());
    // Besides the Request's own validity check, the command must be exactly "capture", compared
    // case-sensitively.
    if (!request.isValid() || !"capture".equals(request.getCommand()))
    {
      logger.info("Request is not valid, one or more required data is invalid or missing.");
      return generatePreconditionFailedResponse("One or more required data is invalid or missing.");
    }

    String requestKey = null;
    long processingExpiry = 0L;
    long lastSuccessfulBundleTime = 0L;
    // case number "0" marks a bundle that is not tied to a support case
    boolean supportCaseBundle = !"0".equals(request.getCaseNumber());
    try
    {
      // The request is created first, because the timeout lookup needs its key. If a later
      // provider call throws, the request already exists but the caller gets an error response and
      // no key.
      requestKey = provider.createRequest(request);
      processingExpiry = provider.getBundleProcessingTimeout(requestKey);
      // Only bundles not tied to a case fetch the last successful bundle time. Case bundles report
      // 0 for it.
      if (!supportCaseBundle) {
        lastSuccessfulBundleTime = provider.getLastSuccessfulBundleTime();
      }
    }
    catch (SystemException e)
    {
      logger.error("Failed to create request.", e);
      return generateErrorResponse(e);
    }

    Map<String, Object> results = new HashMap<>();
    results.put("request_key", requestKey);
    // A new request always starts with the single COLLECT_DATA command.
    results.put("commands", getInitRequestCommands(request));
    results.put("last_successful_bundle_time", lastSuccessfulBundleTime);
    results.put("session_expiry_time", processingExpiry);
    // A ContextInfo is built with empty arguments only to read the server's current time and time
    // zone for the reply.
    ContextInfo context = new ContextInfo(null, null, null, 0, null);
    results.put("server_time", context.getServerTime());
    results.put("server_timezone", context.getServerTimeZone());
    return generateResponse(GsonUtil.toJson(results));
  }
  
  /*
   * Check commands for request.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("commands")
  public Response checkCommands(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri)
  {
    if (null == body || body.trim().length() == 0) {
      logger.info("Request is missing input.");
      return generatePreconditionFailedResponse("Request is missing input.");
    }

    Request request = GsonUtil.fromJson(body, Request.class);
    if (null == request) {
      logger.info("Request is missing input or of invalid type.");
      return generatePreconditionFailedResponse("Request is missing input or of invalid type.");
    }

    logger.debug("Check commands from agent={}, service={}, case={}", request.getAgentId(), request.getServices(), request.getCaseNumber());
    
    // Starting from an empty list means a null result from the provider yields an empty command
    // list instead of failing.
    List<String> extraCommands = new ArrayList<>();
    try
    {
      List<String> commands = provider.getNextExecutionCommands(request);
      if (null != commands)
      {
        extraCommands.addAll(commands);
      }
    }
    catch (SystemException e)
    {
      logger.error("Failed to create request.", e);
      return generateErrorResponse(e);
    }
    
    // A missing executed list from the agent is treated as empty.
    List<String> executedCommands = request.getExecutedCommands();
    if (executedCommands == null) {
      executedCommands = new ArrayList<>();
    }
    // Drops each command the agent already ran. Example: provider returns [A, B] and executed is
    // [A], so pending becomes [B].
    extraCommands.removeAll(executedCommands);

    // once nothing else is pending, hand out the final commands that have not run yet
    if (extraCommands.isEmpty()) {
      // Gets a new list on each call, so removing executed entries here does not affect later
      // calls.
      List<String> finalCommands = getFinalRequestCommands(request);
      finalCommands.removeAll(executedCommands);
      // After the removeAll, no entry left is in executedCommands, so this is true unless the list
      // is empty. Example: executed [LARGE_FILES, EXCLUDES] leaves four final commands, and all
      // four are added. If all six were executed, nothing is added and the agent gets an empty
      // list.
      if (!executedCommands.containsAll(finalCommands)) {
        extraCommands.addAll(finalCommands);
      }
    }
    
    Map<String, Object> results = new HashMap<>();
    // The request key is echoed from the agent's body, not looked up.
    results.put("request_key", request.getRequestKey());
    results.put("commands", extraCommands);
    return generateResponse(GsonUtil.toJson(results));
  }
  
  /*
   * Handle agent heartbeat.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("heartbeat")
  public Response heartbeat(String body, @Context HttpHeaders requestHeaders, @Context UriInfo requestUri)
  {
    // Only null or blank input is rejected here. The body is then parsed as a string map, and
    // missing ids come through as null.
    if (null == body || body.trim().length() == 0) 
    {
      logger.info("Invalid input.");
      return generatePreconditionFailedResponse("Invalid input.");
    }
    HashMap<String, String> result = GsonUtil.fromJson(body, HashMap.class);
    logger.debug("Heartbeat from agent={}", result.get("agentId"));
    String agentId = result.get("agentId");
    String requestKey = result.get("request_key");
    List<String> commands = new ArrayList<>();
    try {
      // The commands list stays empty unless the provider says to cancel this agent's request, in
      // which case it holds only CANCEL_REQUEST.
      if (provider.shouldCancelAgentProcessing(agentId, requestKey)) {
        commands.add(Agent.Command.CANCEL_REQUEST.toString());
      }
    }
    catch (SystemException e) {
      logger.error("Failed to handle heartbeat.", e);
      return generateErrorResponse(e);
    }
    Map<String, Object> results = new HashMap<>();
    results.put("request_key", requestKey);
    results.put("commands", commands);
    return generateResponse(GsonUtil.toJson(results));
  }
 
  @POST
  @Path("upload-bundle/{bundleId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response uploadBundle(String body, @Context HttpHeaders headers, @Context UriInfo ui, @PathParam(value = "bundleId") String bundleId) {
    logger.info("Uploading bundle id: " + bundleId + " to gateway.");
    try {
      // Any SystemException from the upload is turned into an error response. Only a normal return
      // reaches the success log and the PROCESS_SUCCESS status.
      provider.uploadBundle(bundleId);

    } catch (SystemException e) {
      logger.error("Failed to update request status for agent.", e);
      return generateErrorResponse(e);
    }
    logger.info("Bundle successfully uploaded.");
    return generateResponse(Collections.singletonMap("status", BundleTrigger.PROCESS_SUCCESS.name()));
  }


  @POST
  @Path("purge")
  @Produces(MediaType.APPLICATION_JSON)
  public Response purgeBundles(String body, @Context HttpHeaders headers, @Context UriInfo ui,
                               @QueryParam(value = "retentionDays") int retentionDays,
                               @QueryParam(value = "isHardPurge") String isHardPurge) {

    // retentionDays is a primitive int, so under JAX-RS rules a missing query parameter arrives as
    // 0.
    logger.info("API called to purge bundles older than " + retentionDays + " days with isHardPurge : " + isHardPurge);
    // Negative values are rejected. Zero passes through to the provider.
    if (retentionDays < 0){
      logger.info("Invalid retention days.");
      return generatePreconditionFailedResponse("Invalid retention days.");
    }
    // Commons-lang treats "true", "on" and "yes" (any case) as true, and null or any other text as
    // false, which means a soft purge.
    boolean isHardPurgeBoolean = BooleanUtils.toBoolean(isHardPurge);
    try
    {
      provider.purgeBundles(retentionDays, isHardPurgeBoolean);
    } catch (SystemException e)
    {
      logger.error("Failed to trigger purge bundles job. ", e);
      return generateErrorResponse(e);
    }

    // Success is answered with the accepted response once the provider call returns without an
    // exception.
    return generateAcceptedResponse();
  }

  @POST
  @Path("purge/{bundleId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response purgeBundle(String body, @Context HttpHeaders headers, @Context UriInfo ui,
                              @PathParam(value = "bundleId") String bundleId,
                              @QueryParam(value = "isHardPurge") String isHardPurge){


    logger.info("API called to purge bundle :" + bundleId);
    // Same lenient parsing as purgeBundles, so an absent flag means a soft purge.
    boolean isHardPurgeBoolean = BooleanUtils.toBoolean(isHardPurge);
    try
    {
      provider.purgeBundle(bundleId, isHardPurgeBoolean);
    } catch (EntityNotFoundException e){
      logger.error("Unable to find bundle: " + bundleId, e);
      return generateErrorResponse(e);
    } catch (SystemException e)
    {
      logger.error("Failed to purge bundle: " + bundleId, e);
      return generateErrorResponse(e);
    }

    return generateResponse(Collections.singletonMap("status", "success"));
  }
  
  /**
   * Must run before the first request is handled. Calling it again replaces the provider for every
   * instance.
   */
  public static void inject(SupportToolResourceProvider resourceProvider)
  {
    provider = resourceProvider;
  }

  /**
   * Always returns a new list holding only COLLECT_DATA, whatever the request contains.
   */
  private List<Agent.Command> getInitRequestCommands(Request request) {
    List<Agent.Command> commands = new ArrayList<Agent.Command>();
    commands.add(Agent.Command.COLLECT_DATA);
    return commands;
  }

  /**
   * Builds a new mutable list in fixed order, LARGE_FILES through CLEANUP, because checkCommands
   * removes entries from it in place.
   */
  private List<String> getFinalRequestCommands(Request request) {
    List<String> commands = new ArrayList<String>();
    commands.add(Agent.Command.LARGE_FILES.toString());
    commands.add(Agent.Command.EXCLUDES.toString());
    commands.add(Agent.Command.ANONYMIZE_BUNDLE.toString());
    commands.add(Agent.Command.ARCHIVE_DATA.toString());
    commands.add(Agent.Command.UPLOAD.toString());
    commands.add(Agent.Command.CLEANUP.toString());
    return commands;
  }

}
