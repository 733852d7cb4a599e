/*
 * Serves REST calls under /agents to list agents, delete one, change one agent's status and
 * unregister several, delegating each operation to a SupportToolResourceProvider kept in a static
 * field. That provider must be set through inject before any request arrives, because every
 * handler calls it directly. Each handler first checks its path id or JSON body, rejecting bad
 * input with a bad-request or precondition-failed reply. It then calls the provider and turns a
 * SystemException into an error response through the inherited AbstractResource helpers.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/agents")
public class AgentsResource extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(AgentsResource.class);
    /**
     * Static and shared by every instance the JAX-RS runtime creates; it stays null until inject
     * runs.
     */
    private static SupportToolResourceProvider provider = null;

    public static void inject(SupportToolResourceProvider resourceProvider)
    {
        provider = resourceProvider;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgents(@Context HttpHeaders headers, @Context UriInfo uri)
    {
        try {
            // The provider's result is wrapped under a single "agents" key in the response body.
            return generateResponse(Collections.singletonMap("agents", provider.getRegisteredAgentsInfo()));
        }catch (SystemException e)
        {
            logger.error("Failed to retrieve registered agents.", e);
            return generateErrorResponse(e);
        }
    }

    @DELETE
    @Path("{agentId}")
    public Response deleteAgent(String body, @Context HttpHeaders headers,
                                    @Context UriInfo uri, @PathParam("agentId") String agentId)
    {
        // A whitespace-only id such as "  " is rejected here with 400, before trimming.
        if(agentId == null || agentId.trim().length() == 0)
        {
            logger.info("Invalid agent id to delete.");
            return generateErrorResponse(Response.Status.BAD_REQUEST, "Invalid agent id to delete.");
        }
        // Trimmed so " a1 " and "a1" name the same agent for the provider.
        agentId = agentId.trim();

        try {
            provider.deleteAgent(agentId);
        } catch (SystemException e) {
            logger.error("Failed to delete agent.", e);
            String msg = e.getMessage();
            // When the inherited check sees a constraint violation, the raw message is replaced
            // with guidance about deleting referencing entities first.
            if(isConstraintViolation(e))
            {
                msg = "This agent has been referenced by other entities and it cannot be deleted. Delete the referenced entity before deleting the agent.";
            }

            return generateErrorResponse(msg);
        }
        return generateResponse(null);
    }

    @PUT
    @Path("{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAgentStatus(String body, @Context HttpHeaders headers,
                                    @Context UriInfo uri, @PathParam("agentId") String agentId)
    {
        // Unlike delete, an invalid id here yields a precondition-failed response rather than 400.
        if(agentId == null || agentId.trim().length() == 0)
        {
            logger.info("Invalid agent id to update.");
            return generatePreconditionFailedResponse("Invalid agent id to update.");
        }

        // Expects a body like {"status":"disabled"}; an empty body or a missing key leaves status
        // null and is rejected below.
        Map<String, String> input = GsonUtil.fromJson(body, HashMap.class);
        String status = input != null ? input.get("status") : null;
        logger.debug("Updating agent status - id={}, version={}", agentId, status);
        if(status == null)
        {
            logger.info("Invalid agent status to update.");
            return generatePreconditionFailedResponse("Invalid agent status to update.");
        }

        Agent.AgentStatus agentStatus;
        try {
            // Upper-casing makes the match case-insensitive: "disabled" becomes "DISABLED" and
            // must equal a constant name exactly. An unknown name throws IllegalArgumentException,
            // which is mapped to null so the check below rejects it.
            agentStatus = Agent.AgentStatus.valueOf(status.toUpperCase());
        } catch (IllegalArgumentException e) {
            agentStatus = null;
        }
        if(agentStatus == null)
        {
            logger.info("Invalid agent status {} to update.", status);
            return generatePreconditionFailedResponse("Invalid agent status to update.");
        }

        agentId = agentId.trim();

        try {
            provider.updateAgentStatus(agentId, agentStatus);
        } catch (EntityNotFoundException e) {
            logger.info("Unable to find agent " + agentId + " to update status.");
            return generateErrorResponse(Response.Status.NOT_FOUND, "Failed to find agent " + agentId);
        } catch (SystemException e) {
            logger.error("Failed to update agent status.", e);
            return generateErrorResponse(e);
        }
        // Echoes the trimmed id that was actually updated.
        return generateResponse(Collections.singletonMap("agent", agentId));
    }

    @POST
    @Path("unregister")
    @Produces(MediaType.APPLICATION_JSON)
    public Response unregisterAgents(String body, @Context HttpHeaders headers,
                                    @Context UriInfo uri)
    {
        Map<String, Object> input = GsonUtil.fromJson(body, HashMap.class);
        // Requires a body like {"agents":["a1","a2"]}; Gson reads an untyped JSON array as a List,
        // so the Collection check holds.
        if(input == null || !(input.get("agents") instanceof Collection))
        {
            logger.info("Invalid input to unregister agents");
            return generatePreconditionFailedResponse("Invalid input to unregister agents.");
        }

        Collection<?> agents = (Collection<?>) input.get("agents");
        logger.debug("Unregister agents {}", agents);

        // An empty list, or any non-string element such as 5, rejects the whole request before any
        // agent is touched.
        if(agents.isEmpty() || !agents.stream().allMatch(String.class::isInstance))
        {
            logger.info("One or more agents expected to unregister.");
            return generatePreconditionFailedResponse("One or more agents expected to unregister.");
        }

        // Maps each trimmed id to its outcome; ids that are equal after trimming overwrite each
        // other, and the last one wins.
        Map<String, String> status = new HashMap<>();
        for(Object agent : agents)
        {
            String agentId = ((String) agent).trim();
            // A failure for one agent does not stop the loop. Its entry holds the exception
            // message instead of a status, e.g. {"a1":"<status>","a2":"<error message>"}.
            try {
                provider.unregisterAgent(agentId);
                // The status is read back after unregistering, so the reply shows the state the
                // provider now holds.
                status.put(agentId, provider.getAgentInfo(agentId).getStatus().toString());
            } catch (SystemException e) {
                logger.info("Failed to unregister agent {}. Reason: {}.", agentId, e.getMessage());
                status.put(agentId, e.getMessage());
            }
        }
        // Returned as a success response even when some entries hold error messages.
        return generateResponse(Collections.singletonMap("status", status));
    }
}
