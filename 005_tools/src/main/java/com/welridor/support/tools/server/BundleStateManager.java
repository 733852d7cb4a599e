/*
 * Stores one bundle's state in the database and rebuilds an in-memory Bundle from stored rows,
 * passing itself to Bundle.createBundle as the state store. init must be called first: it records
 * the bundle id that every later call uses, then loads the Bundle with its agents marked from
 * their request statuses. setState persists the new state and completion time, then applies side
 * effects to the bundle's agent requests and temp folder. Timeouts are configured in seconds and
 * returned in milliseconds.
 */
package com.welridor.support.tools.server;

import com.google.inject.Inject;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.server.state.Agent;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleStateManager implements BundleStateReference {
  private static Logger logger = LoggerFactory.getLogger(BundleStateManager.class);

  @Inject
  private BundleDAO bundleDAO;
  @Inject
  private AgentDAO agentDAO;
  @Inject
  private RequestDAO requestDAO;
  @Inject
  private Configuration configuration;

  /**
   * Set by init; all lookups below use it.
   */
  private String id;

  public Bundle init(String id) throws EntityNotFoundException {
    this.id = id;
    return loadBundle();
  }

  /**
   * Returns null when no row exists for the id.
   */
  public BundleState getState() {
    BundleEntity bundle = bundleDAO.find(id);
    return bundle == null ? null : bundle.getState();
  }

  /**
   * Creates an unsaved row owned by the current user if none exists. Setting the same non-null
   * state again does nothing. A persist failure is logged and skips the after-change effects.
   */
  public void setState(BundleState state) {
    BundleEntity bundle = bundleDAO.find(id);
    if(bundle == null) {
      bundle = new BundleEntity();
      bundle.setId(id);
      bundle.setOwner(Users.getCurrentUser());
    }

    logger.debug("Changing bundle {} state from {}  to {}.", bundle.getId(), bundle.getState(), state);
    BundleState prevState = bundle.getState();
    if(state != null && state.equals(prevState)) {
      return;
    }

    if (!onBeforeStateChange(bundle, prevState, state)) {
      logger.info("Bundle {} state change from {} to {} is aborted.", bundle.getId(), bundle.getState(), state);
      return;
    }

    bundle.setState(state);
    updateCompletionTime(bundle);
    try {
      // A null created time is taken to mean the row has not been stored yet.
      if(bundle.getCreatedTime() == null) {
        bundleDAO.create(bundle);
      } else {
        bundleDAO.update(bundle);
      }
    } catch (SystemException e) {
      logger.error("Failed to update the bundle {} status to {}", bundle.getId(), state, e);
      return;
    }
    onAfterStateChange(bundle, prevState, state);
  }

  public long getBundleTimeout() {
    // The long literal makes the product a long, so large second values cannot overflow int; 600 s
    // gives 600000 ms.
    return configuration.getAgentRequestProcessingTimeout() * 1000l;
  }

  public long getRequestWindowTimeout() {
    return configuration.getAgentRequestSyncupInterval() * 1000l;
  }

  /**
   * Throws when the row is missing; a null stored state is loaded as INITIATED.
   */
  private Bundle loadBundle() throws EntityNotFoundException {
    BundleEntity entity = bundleDAO.find(id);
    if(entity == null) {
      throw new EntityNotFoundException("Bundle with id "+id + " not found.");
    }

    BundleState state = entity.getState();
    if (state == null) {
      state = BundleState.INITIATED;
    }

    Bundle bundle = Bundle.createBundle(this, state);
    bundle.setId(id);

    loadBundle(bundle, entity);

    return bundle;
  }

  private void loadBundle(Bundle bundle, BundleEntity bundleEntity) {
    // Expects the stored row to have a created time.
    bundle.setInitTime(new Timestamp(bundleEntity.getCreatedTime().getTime()));
    // add all registered agents
    for(AgentEntity agent : agentDAO.findAll()) {
      if(Agent.AgentStatus.REGISTERED.equals(agent.getStatus())) {
        bundle.addAgent(agent.getId());
      }
    }


    // mark agents according to their request status.
    List<RequestEntity> requests = requestDAO.findByKey(bundle.getId());
    for(RequestEntity request : requests) {
      String agentId = request.getAgentId();
      bundle.addAgent(agentId);

      // Any status other than REQUESTED_KEY counts as initiated, so a COMPLETE request marks its
      // agent both initiated and completed.
      if(!Agent.RequestStatus.REQUESTED_KEY.equals(request.getStatus())) {
        bundle.markAgentInitiated(agentId);
      }

      if(Agent.RequestStatus.COMPLETE.equals(request.getStatus())) {
        bundle.markAgentCompleted(agentId);
      } else if(Agent.RequestStatus.CANCELLED.equals(request.getStatus())) {
        bundle.markAgentCanceled(agentId);
      } else if(Agent.RequestStatus.FAILED.equals(request.getStatus())
              || Agent.RequestStatus.UPLOAD_FAILED.equals(request.getStatus())) {
        bundle.markAgentFailed(agentId);
      } else if(Agent.RequestStatus.UPLOADED.equals(request.getStatus())) {
        bundle.markAgentUploaded(agentId);
      } else if(Agent.RequestStatus.TIMED_OUT.equals(request.getStatus())) {
        bundle.markAgentTimedout(agentId);
      }
    }

    logger.debug("Bundle state after loading: {}", bundle.getState());
  }

  /**
   * Always returns true, so no change is ever aborted here.
   */
  private boolean onBeforeStateChange(BundleEntity bundle, BundleState initialState, BundleState finalState) {
    return true;
  }

  private boolean onAfterStateChange(BundleEntity bundle, BundleState initialState, BundleState finalState) {
    // Applies on any change of an overdue bundle, not just TIMED_OUT. With a 600 s timeout and a
    // bundle 601 s old, a switch to FAILED first sets open requests TIMED_OUT, so the CANCELLED
    // pass below then skips them.
    if(BundleState.TIMED_OUT.equals(finalState) || isTimedOut(bundle)) {
      updateRequestStatus(bundle.getId(), Agent.RequestStatus.TIMED_OUT);
    }

    if(BundleState.FAILED.equals(finalState)) {
      updateRequestStatus(bundle.getId(), Agent.RequestStatus.CANCELLED);
    }

    if(BundleState.COMPLETED.equals(finalState)) {
      // Reaching COMPLETED also removes the bundle's temp folder under the tmp directory.
      BundleCleanupTask.cleanupTempFolder(configuration.getTmpDirectory(), bundle.getId());
    }

    return true;
  }

  private boolean isTimedOut(BundleEntity bundle) {
    long requestProcessingTimeout = configuration.getAgentRequestProcessingTimeout() * 1000l;
    return (System.currentTimeMillis() - bundle.getCreatedTime().getTime()) > requestProcessingTimeout;
  }

  /**
   * Requests already FAILED, COMPLETE or TIMED_OUT keep their status; each update failure is
   * logged and the rest continue.
   */
  private void updateRequestStatus(String key, Agent.RequestStatus status) {
    List<RequestEntity> requests = requestDAO.findByKey(key);
    for(RequestEntity request : requests) {
      if(!Agent.RequestStatus.FAILED.equals(request.getStatus())
              && !Agent.RequestStatus.COMPLETE.equals(request.getStatus())
              && !Agent.RequestStatus.TIMED_OUT.equals(request.getStatus())) {
        request.setStatus(status);
        try {
          requestDAO.update(request);
        } catch (EntityException e) {
          logger.info("Failed to update request status for agent {}  to {}.  {}.", request.getAgentId(), status, e.getMessage());
        }
      }
    }
  }

  /**
   * COMPLETED, TIMED_OUT, CANCELED and FAILED stamp the completion time with now, on every change
   * into one of them.
   */
  private void updateCompletionTime(BundleEntity bundle) {
    BundleState state = bundle.getState();
    if(BundleState.COMPLETED.equals(state)
            || BundleState.TIMED_OUT.equals(state)
            || BundleState.CANCELED.equals(state)
            || BundleState.FAILED.equals(state)) {
      bundle.setCompletedTime(new Date());
    }
  }
}
