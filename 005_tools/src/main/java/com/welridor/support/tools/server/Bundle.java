package com.welridor.support.tools.server;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Func;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.welridor.support.tools.gateway.UploadActionHelper;
import com.welridor.support.tools.server.state.BundleStats;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing a bundle.
 */
public class Bundle {

  private static final Logger logger = LoggerFactory.getLogger(Bundle.class);

  /**
   * Base class for FuncBoolean checks on the bundle
   */
  private abstract static class FuncBundleChecks implements FuncBoolean{

    protected Bundle bundle = null;
    protected boolean invert = false;

    /**
     * Constructor
     *
     * @param bundle
     */
    public FuncBundleChecks(Bundle bundle) {
      this.bundle = bundle;
    }

    /**
     * Constructor
     *
     * @param bundle
     * @param invert
     */
    public FuncBundleChecks(Bundle bundle, boolean invert) {
      this.bundle = bundle;
      this.invert = invert;
    }

    @Override
    public final boolean call() {
      // invert lets one predicate serve both a permitIf and the complementary ignoreIf, as for
      // PING in INITIATED, so exactly one of the pair holds.
      if (invert) {
        return !evaluate();
      } else {
        return evaluate();
      }
    }

    /**
     * Method to be implemented by the subclass
     *
     * @return
     */
    public abstract boolean evaluate();
  }

  /**
   * Call back to ask whether the bundle can be force completed
   */
  private static class FuncCanForceCompleteBundle extends FuncBundleChecks {

    public FuncCanForceCompleteBundle(Bundle bundle) {
      super(bundle);
    }

    public FuncCanForceCompleteBundle(Bundle bundle, boolean invert) {
      super(bundle, invert);
    }

    @Override
    public boolean evaluate() {
      return bundle.canForceComplete();
    }
  }

  /**
   * Call back to ask whether the bundle is captured
   */
  private static class FuncIsBundleCaptured extends FuncBundleChecks {

    public FuncIsBundleCaptured(Bundle bundle) {
      super(bundle);
    }

    public FuncIsBundleCaptured(Bundle bundle, boolean invert) {
      super(bundle, invert);
    }

    @Override
    public boolean evaluate() {
      // Captured when every added agent has completed, or when every initiated agent has completed
      // and the request window (3 minutes by default) has passed. Example: 4 added, 3 initiated
      // and all 3 completed gives captured only once the request window closes.
      return bundle.areAllAgentsCompleted() ||
          (bundle.areAllInitiatedAgentsCompleted() &&
              (bundle.requestWindowExpired()));
    }
  }

  /**
   * Call back to ask whether the bundle is deemed failed
   */
  private static class FuncIsBundleFailed extends FuncBundleChecks {

    public FuncIsBundleFailed(Bundle bundle) {
      super(bundle);
    }

    public FuncIsBundleFailed(Bundle bundle, boolean invert) {
      super(bundle, invert);
    }

    @Override
    public boolean evaluate() {
      return bundle.isFailed();
    }
  }

  /**
   * Call back to ask whether the bundle is deemed timed out
   */
  private static class FuncIsBundleTimedout extends FuncBundleChecks {

    public FuncIsBundleTimedout(Bundle bundle) {
      super(bundle);
    }

    public FuncIsBundleTimedout(Bundle bundle, boolean invert) {
      super(bundle, invert);
    }

    @Override
    public boolean evaluate() {
      return bundle.isTimedout();
    }
  }

  /**
   * Call back to ask whether the bundle is waiting for a few more agents to
   * send the data
   */
  private static class FuncIsBundleWaiting extends FuncBundleChecks {

    public FuncIsBundleWaiting(Bundle bundle) {
      super(bundle);
    }

    public FuncIsBundleWaiting(Bundle bundle, boolean invert) {
      super(bundle, invert);
    }

    @Override
    public boolean evaluate() {
      return bundle.isWaiting();
    }
  }

  /**
   * Call back to ask whether the bundle is still being captured. Waiting is to
   * wait for a few stragglers, and capturing is until the timeout window has
   * expired.
   *
   * If this returns false, it may still be because it is waiting, so account
   * for that.
   */
  private static class FuncIsBundleCapturing extends FuncBundleChecks {

    public FuncIsBundleCapturing(Bundle bundle) {
      super(bundle);
    }

    public FuncIsBundleCapturing(Bundle bundle, boolean invert) {
      super(bundle, invert);
    }

    @Override
    public boolean evaluate() {
    // Used only as an ignore guard: an agent event is still pending, the bundle window is open,
    // and the bundle is not waiting.
    return bundle.isAwaitingAgentEvent()
          && !bundle.isTimeoutWindowExpired() && !bundle.isWaiting();
    }
  }

  /**
   * Action to capturing the bundle's previous state for the bundle report
   */
  private static class PreviousStateCaptureAction implements Action {

    Bundle bundle = null;
    BundleState previousState = null;

    /**
     * Constructor
     *
     * @param bundle
     * @param previousState
     */
    public PreviousStateCaptureAction(Bundle bundle, BundleState previousState) {
      this.bundle = bundle;
      this.previousState = previousState;
    }

    @Override
    public void doIt() {
      // Each state's onExit registers this with its own state, so after any transition
      // previousState is the state just left.
      bundle.setPreviousState(previousState);
    }
  }

  /**
   * Action to upload the bundle when it is ready to be uploaded
   */
  private static class BundleUploadAction implements Action1<Transition<BundleState, BundleTrigger>> {

    Bundle bundle = null;

    /**
     * Constructor
     *
     * @param bundle
     */
    public BundleUploadAction(Bundle bundle) {
      this.bundle = bundle;
    }

    @Override
    public void doIt(Transition<BundleState, BundleTrigger> transition) {
      // COMPLETED is re-entered from UPLOADING on CANCEL, so this entry action also runs then.
      // That source and trigger pair means cancel the running upload instead of starting a new
      // one.
      if (transition.getSource().equals(BundleState.UPLOADING) && transition.getTrigger().equals(BundleTrigger.CANCEL)) {
        // When the system property testMode reads as true to BooleanUtils, the upload call is
        // skipped and only logged. The state change has already happened regardless.
        if(BooleanUtils.toBoolean(System.getProperty("testMode", "false"))) {
          logger.info("Skipping CancelUploadAction as testMode=true");
          return;
        }

        UploadActionHelper uploadActionHelper = new UploadActionHelper();
        uploadActionHelper.cancelUploadBundle(bundle);
      } else {
        if (BooleanUtils.toBoolean(System.getProperty("testMode", "false"))) {
          logger.info("Skipping UploadAction as testMode=true");
          return;
        }

        logger.debug("Starting UploadAction");
        UploadActionHelper uploadActionHelper = new UploadActionHelper();
        uploadActionHelper.uploadBundle(bundle);
      }
    }
  }

  /**
   * Action to put the remaining yet-to-be-reported (or partially reported)
   * agents into the "timed out" state
   */
  private static class IncompleteAgentsTimeoutAction implements Action {

    Bundle bundle = null;

    /**
     * Constructor
     *
     * @param bundle
     */
    public IncompleteAgentsTimeoutAction(Bundle bundle) {
      this.bundle = bundle;
    }

    @Override
    public void doIt() {
      // Initiated agents with no outcome yet become timed out. This runs on entry to both
      // TIMED_OUT and FAILED, so on failure the stragglers are recorded as timed out, not failed.
      // Agents never initiated stay only in the unreported set.
      Set<String> timeOutAgents = new HashSet<String>();
      timeOutAgents.addAll(bundle.agentsInitiated);
      timeOutAgents.removeAll(bundle.agentsCompleted);
      timeOutAgents.removeAll(bundle.agentsFailed);
      timeOutAgents.removeAll(bundle.agentsUploaded);
      timeOutAgents.removeAll(bundle.agentsCanceled);

      bundle.agentsTimedout.addAll(timeOutAgents);
    }
  }

  /**
   * Action to put the remaining yet-to-be-reported (or partially reported)
   * agents into the "cancelled" state
   */
  private static class CancelIncompleteAgentsAction implements Action {

    Bundle bundle = null;

    /**
     * Constructor
     *
     * @param bundle
     */
    public CancelIncompleteAgentsAction(Bundle bundle) {
      this.bundle = bundle;
    }

    @Override
    public void doIt() {
      // Same subtraction as the timeout action, run on entry to CANCELED. Agents that already
      // timed out keep that outcome, and agents never initiated are not marked.
      Set<String> canceledAgents = new HashSet<String>();
      canceledAgents.addAll(bundle.agentsInitiated);
      canceledAgents.removeAll(bundle.agentsCompleted);
      canceledAgents.removeAll(bundle.agentsFailed);
      canceledAgents.removeAll(bundle.agentsUploaded);
      canceledAgents.removeAll(bundle.agentsTimedout);

      bundle.agentsCanceled.addAll(canceledAgents);
    }
  }

  /**
   * Method for creating a new bundle
   * @return
   */
  public static Bundle createBundle() {

    // In-memory state holder with the default windows. 7200000 ms is 2 hours for the bundle and
    // 180000 ms is 3 minutes for the request window.
    return createBundle(
        new BundleStateManager() {

          private BundleState state;

          @Override
          public BundleState getState() {
            return this.state;
          }

          @Override
          public void setState(BundleState state) {
            this.state = state;
          }

          @Override
          public long getBundleTimeout() {
            return 7200000L;
          }

          @Override
          public long getRequestWindowTimeout() {
            return 180000L;
          }

        }, BundleState.INITIATED);

  }

  /**
   * Method for creating a new bundle
   * @param reference
   * @param initialState
   * @return
   */
  public static Bundle createBundle(
      BundleStateReference reference, BundleState initialState) {

    // The guards registered below for one trigger in one state must be mutually exclusive and,
    // together with the ignore guards, must cover every case. stateless4j throws when more than
    // one guard for a trigger holds, and when none holds the trigger has no handler, so fire
    // throws too. Triggers not configured for a state also make fire throw, which fireEvent logs
    // and rethrows. Examples are AGENT_FAILED or AGENT_UPLOADED in WAITING, and AGENT_COMPLETED in
    // INITIATED while the bundle has not timed out.
    StateMachineConfig<BundleState, BundleTrigger> config =
        new StateMachineConfig<BundleState, BundleTrigger>();

    // The bundle is created before the states are configured because every guard and action below
    // needs a reference to it. The config object is shared, so states configured afterwards are
    // still in effect when triggers fire.
    Bundle bundle = new Bundle(initialState, reference, config);

    /**
     * Initiated (start)
     */
    config.configure(BundleState.INITIATED)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.INITIATED))
      .permit(BundleTrigger.AGENT_INITIATED, BundleState.CAPTURING)
      .permit(BundleTrigger.CANCEL, BundleState.CANCELED)
      .permit(BundleTrigger.PROCESS_FAILURE, BundleState.FAILED)

      /**
       * Timed out
       */
      .permitIf(BundleTrigger.PING, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))

      /**
       * Ignore trigger events for timed out
       */
      .ignoreIf(BundleTrigger.PING, new FuncIsBundleTimedout(bundle, true));

    /**
     * Capturing (waiting for agents to capture)
     */
    config.configure(BundleState.CAPTURING)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.CAPTURING))

      /**
       * Completed
       */
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.COMPLETED,
          new FuncIsBundleCaptured(bundle))
      .permitIf(BundleTrigger.PING, BundleState.COMPLETED,
          new FuncIsBundleCaptured(bundle))


      /**
       * Timed out
       */
      .permitIf(BundleTrigger.PING, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))

      /**
       * Failed
       */
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.FAILED,
          new FuncIsBundleFailed(bundle))
      .permitIf(BundleTrigger.PING, BundleState.FAILED,
          new FuncIsBundleFailed(bundle))

      /**
       * Waiting (for remaining agents)
       */
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.WAITING,
          new FuncIsBundleWaiting(bundle))
      .permitIf(BundleTrigger.PING, BundleState.WAITING,
          new FuncIsBundleWaiting(bundle))

      /**
       * Agent failed
       */
      .permitIf(BundleTrigger.AGENT_FAILED, BundleState.WAITING,
          new FuncIsBundleWaiting(bundle))
      .permitIf(BundleTrigger.AGENT_FAILED, BundleState.FAILED,
          new FuncIsBundleFailed(bundle))
      .ignoreIf(BundleTrigger.AGENT_FAILED, new FuncIsBundleCapturing(bundle))

      /**
       * Agent times out
       */
      .permitIf(BundleTrigger.AGENT_TIMED_OUT, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))
      .permitIf(BundleTrigger.AGENT_TIMED_OUT, BundleState.FAILED,
          new FuncIsBundleFailed(bundle))
      .permitIf(BundleTrigger.AGENT_TIMED_OUT, BundleState.WAITING,
          new FuncIsBundleWaiting(bundle))
      .ignoreIf(BundleTrigger.AGENT_TIMED_OUT, new FuncIsBundleCapturing(bundle))

      /**
       * Allowed state changes while capturing
       */
      .permit(BundleTrigger.PROCESS_FAILURE, BundleState.FAILED)
      .permit(BundleTrigger.CANCEL, BundleState.CANCELED)

      /**
       * Ignore trigger events while still capturing
       */
      .ignoreIf(BundleTrigger.AGENT_COMPLETED, new FuncIsBundleCapturing(bundle))
      .ignoreIf(BundleTrigger.PING, new FuncIsBundleCapturing(bundle))      
      .ignore(BundleTrigger.AGENT_INITIATED)
      .ignore(BundleTrigger.AGENT_UPLOADED);

     /**
      * Waiting (for remaining stragglers)
      */
     config.configure(BundleState.WAITING)
       .onExit(new PreviousStateCaptureAction(bundle, BundleState.WAITING))

       /**
        * Completed
        */
       .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.COMPLETED,
           new FuncIsBundleCaptured(bundle))
       .permitIf(BundleTrigger.PING, BundleState.COMPLETED,
           new FuncIsBundleCaptured(bundle))

       /**
        * Failed
        */
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.FAILED,
          new FuncIsBundleFailed(bundle))
      .permitIf(BundleTrigger.PING, BundleState.FAILED,
          new FuncIsBundleFailed(bundle))

      /**
       * Timed out
       */
      .permitIf(BundleTrigger.AGENT_COMPLETED, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))
      .permitIf(BundleTrigger.PING, BundleState.TIMED_OUT,
          new FuncIsBundleTimedout(bundle))

       /**
        * Allowed state changes in waiting
        */
           .permit(BundleTrigger.PROCESS_FAILURE, BundleState.FAILED)
           .permit(BundleTrigger.CANCEL, BundleState.CANCELED)
           .permit(BundleTrigger.AGENT_INITIATED, BundleState.CAPTURING)

       /**
        * Ignore trigger events while waiting
        */
       .ignoreIf(BundleTrigger.AGENT_COMPLETED, new FuncIsBundleWaiting(bundle))
       .ignoreIf(BundleTrigger.PING, new FuncIsBundleWaiting(bundle));


    /**
     * Completed (awaiting upload)
     */
    config.configure(BundleState.COMPLETED)
      .onEntry(new BundleUploadAction(bundle))
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.COMPLETED))
      .permit(BundleTrigger.UPLOAD_STARTED, BundleState.UPLOADING)

      /**
       * Ignore trigger events while completed
       */
      .ignore(BundleTrigger.PING);


    /**
     * Uploading
     */
    config.configure(BundleState.UPLOADING)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.UPLOADING))
      .permit(BundleTrigger.PROCESS_SUCCESS, BundleState.UPLOADED)
      .permit(BundleTrigger.PROCESS_FAILURE, BundleState.UPLOAD_FAILED)
      .permit(BundleTrigger.CANCEL, BundleState.COMPLETED)

      /**
       * Ignore trigger events during upload
       */
      .ignore(BundleTrigger.PING);

    /**
     * Upload failed
     */
    config.configure(BundleState.UPLOAD_FAILED)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.UPLOAD_FAILED))
      .permit(BundleTrigger.UPLOAD_STARTED, BundleState.UPLOADING)

      /**
       * Ignore trigger events if upload failed
       */
      .ignore(BundleTrigger.PROCESS_FAILURE)
      .ignore(BundleTrigger.PING);


    /**
     * Timeout
     */
    config.configure(BundleState.TIMED_OUT)
      .onEntry(new IncompleteAgentsTimeoutAction(bundle))
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.TIMED_OUT))
      .permitIf(BundleTrigger.FORCE_COMPLETE, BundleState.COMPLETED,
          new FuncCanForceCompleteBundle(bundle))

      /**
       * Ignore trigger events if timed out
       */
      .ignore(BundleTrigger.PING);

    /**
     * Failed
     */
    config.configure(BundleState.FAILED)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.FAILED))
      .onEntry(new IncompleteAgentsTimeoutAction(bundle))
      .permitIf(BundleTrigger.FORCE_COMPLETE, BundleState.COMPLETED,
          new FuncCanForceCompleteBundle(bundle))

      /**
       * Ignore trigger events if failed
       */
      .ignore(BundleTrigger.PING);

    /**
     * Uploaded
     */
    config.configure(BundleState.UPLOADED)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.UPLOADED))
      .ignore(BundleTrigger.PING)
      .permit(BundleTrigger.UPLOAD_STARTED, BundleState.UPLOADING)

      /**
       * Recommendation phase
       */
      .permit(BundleTrigger.RECOMMENDATIONS_RECEIVED, BundleState.ANALYZED);

    /**
     * Cancelled
     */
    config.configure(BundleState.CANCELED)
      .onEntry(new CancelIncompleteAgentsAction(bundle))
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.CANCELED))
      .ignore(BundleTrigger.PING);


    /**
     * Analyzed
     */
    config.configure(BundleState.ANALYZED)
      .onExit(new PreviousStateCaptureAction(bundle, BundleState.ANALYZED))
      .ignore(BundleTrigger.PING);

    return bundle;
  }

  /**
   * Each set is backed by a ConcurrentHashMap, so agents can be added and removed from several
   * threads without a lock. A null agent id throws NullPointerException. The mark methods keep the
   * outcome sets (completed, failed, timed out, canceled, uploaded) disjoint.
   */
  private Set<String> agentsCompleted =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private Set<String> agentsFailed =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private Set<String> agentsInitiated =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private Set<String> agentsTimedout =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private Set<String> agentsCanceled =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private Set<String> agentsUploaded =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  private Set<String> allAgents =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  private long bundleTimeout = 7200000L;

  private String id;

  private Timestamp initTime;

  private BundleState previousState = null;

  private long requestWindowTimeout = 180000L;

  StateMachine<BundleState, BundleTrigger> stateMachine;

  private Set<String> agentsUnreported =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  private String uploadProgress;

  /**
   * Constructor
   * @param initialState
   * @param reference
   * @param config
   */
  private Bundle(
      BundleState initialState,
      BundleStateReference reference,
      StateMachineConfig<BundleState, BundleTrigger> config) {

    // The machine reads and writes its state only through the reference, so the current state
    // lives there, not in this object.
    stateMachine = new StateMachine<BundleState, BundleTrigger>(initialState,
      new BundleStateAccessor(reference),
      new BundleStateMutator(reference),
      config);

    // These replace the field defaults with the reference's values.
    this.bundleTimeout = reference.getBundleTimeout();
    this.requestWindowTimeout = reference.getRequestWindowTimeout();
  }

  /**
   * Method to add an agent's id into the bundle
   * @param id
   */
  public void addAgent(String id) {
    this.allAgents.add(id);
    this.agentsUnreported.add(id);
  }

  /**
   * Method to return true if all agents have captured
   * @return
   */
  public boolean areAllAgentsCompleted() {
    // Set equality: with no agents added and none completed, both sets are empty and this returns
    // true.
    if (this.allAgents != null && this.agentsCompleted != null) {
      return this.allAgents.equals(this.agentsCompleted);
    } else {
      return false;
    }
  }

  /**
   * Method to return true if all agents that have initiated have also
   * completed. Will be false if no agent has initiated.
   */
  public boolean areAllInitiatedAgentsCompleted() {
    // Needs at least one initiated agent. A completed agent that was never initiated makes the
    // sets differ, so this is false then as well.
    if (this.agentsInitiated != null && this.agentsCompleted != null &&
        this.agentsInitiated.size() > 0) {
      return this.agentsInitiated.equals(this.agentsCompleted);
    } else {
      return false;
    }
  }

  /**
   * Method to return true if all agents have reached the exit end state
   * @return
   */
  public boolean areAllAgentsEnded() {
    // Ended means canceled, completed, failed or timed out. Uploaded agents are not part of that
    // union.
    Set<String> allEndedAgents = getAllEndedAgents();
    if (this.allAgents != null && allEndedAgents != null) {
      return this.allAgents.equals(allEndedAgents);
    } else {
      return false;
    }
  }

  /**
   * Method to return true if all agents that have initiated have reached
   * the exit end state
   */
  public boolean areAllInitiatedAgentsEnded() {
    Set<String> endedAgents = getAllEndedAgents();
    if (this.agentsInitiated != null && endedAgents != null &&
        this.agentsInitiated.size() > 0) {
      return this.agentsInitiated.equals(endedAgents);
    } else {
      return false;
    }
  }

  /**
   * Method to return true if we can delete this bundle
   * @return
   */
  public boolean canDelete() {
    if ( ! getState().equals(BundleState.COMPLETED) &&
         ! getState().equals(BundleState.CANCELED) &&
         ! getState().equals(BundleState.UPLOADED) &&
         ! getState().equals(BundleState.FAILED) &&
         ! getState().equals(BundleState.TIMED_OUT) &&
         ! getState().equals(BundleState.UPLOAD_FAILED) &&
         ! getState().equals(BundleState.ANALYZED)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Method to return true if the UI is allowed to download the bundle.
   * Keep in mind this is different from "canUpload" which is used to determine
   * whether the bundle can be uploaded.
   */
  public boolean canDownload() {
    if ( ! getState().equals(BundleState.COMPLETED) &&
         ! getState().equals(BundleState.UPLOADED) &&
         ! getState().equals(BundleState.UPLOADING) &&
         ! getState().equals(BundleState.UPLOAD_FAILED) &&
         ! getState().equals(BundleState.ANALYZED)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Method to return true if we can force complete this bundle
   * @return
   */
  public boolean canForceComplete() {
    // By operator precedence this reads as (not FAILED and not TIMED_OUT) or no completed agents.
    // So it is true only in FAILED or TIMED_OUT with at least one completed agent, which is also
    // the FORCE_COMPLETE guard in those two states.
    if(! getState().equals(BundleState.FAILED)
        && ! getState().equals(BundleState.TIMED_OUT)
        || this.agentsCompleted.size() <= 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Method to return true if the UI can ask to upload this bundle.
   * Keep in mind this is different from "canDownload" which is used to
   * determine whether the bundle can be downloaded.
   */
  public boolean canUpload() {
    if ( ! getState().equals(BundleState.COMPLETED) &&
         ! getState().equals(BundleState.UPLOAD_FAILED) &&
         ! getState().equals(BundleState.UPLOADED)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Method to return true if the UI can ask to cancel this bundle.
   */
  public boolean canCancel() {
    // UPLOADING counts as cancelable, but CANCEL there returns the bundle to COMPLETED rather than
    // CANCELED.
    if ( ! getState().equals(BundleState.INITIATED) &&
         ! getState().equals(BundleState.CAPTURING) &&
         ! getState().equals(BundleState.WAITING) &&
         ! getState().equals(BundleState.UPLOADING)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Method to return the bundle's ID
   * @return
   */
  public String getId() {
    return id;
  }

  /**
   * Method to return the current progress of the bundle upload
   * @return
   */
  public String getUploadProgress() {
    return uploadProgress;
  }

  /**
   * Method to return the initiation time of the bundle
   * @return
   */
  public Timestamp getInitTime() {
    return initTime;
  }

  /**
   * Method to return the previous state of the bundle
   * @return
   */
  public BundleState getPreviousState() {
    return previousState;
  }

  /**
   * Method to return the current state of the bundle
   * @return
   */
  public BundleState getState() {
    return stateMachine.getState();
  }

  /**
   * Method to return true if the bundle is deemed failed
   * @return
   */
  public boolean isFailed() {
    // Failed needs at least one failed agent, and either the bundle window (2 hours by default)
    // has passed or no initiated agent is still pending.
    if (this.agentsFailed.size() > 0
        && (isTimeoutWindowExpired() || ! isAwaitingAgentEvent())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return true if the bundle is waiting, or some agent that has initiated
   * has not yet reached a finish agent state (timedout, completed, failed,
   * canceled)
   */
  public boolean isAwaitingAgentEvent() {
    // Pending when waiting, or when more agents initiated than have an outcome. Example: 5
    // initiated, 2 completed, 1 failed, none canceled or timed out gives 5 > 3, so still awaiting.
    // Uploaded agents are not subtracted.
    return isWaiting() ||
      agentsInitiated.size() >
          (agentsCanceled.size() +
           agentsCompleted.size()) +
           agentsFailed.size() +
           agentsTimedout.size();
  }

  /**
   * Method to return true if the bundle is deemed timed out
   * @return
   */
  public boolean isTimedout() {

    // Never true while any agent has failed, while isFailed needs a failed agent, so the two
    // guards never hold together. Otherwise it is true in three cases. First, no agent initiated
    // within the request window (3 minutes by default). Second, the bundle window has passed with
    // fewer completions than initiations, unless canceled. Third, nothing is pending and at least
    // one agent has timed out, unless canceled.
    if (this.agentsFailed.size() == 0 &&
        ( (this.agentsInitiated.size() == 0 && requestWindowExpired()) ||
          (isTimeoutWindowExpired() &&
            this.agentsCompleted.size() < this.agentsInitiated.size() &&
            ! BundleState.CANCELED.equals(getState())) ||
           (! isAwaitingAgentEvent() &&
            ! BundleState.CANCELED.equals(getState()) &&
              this.agentsTimedout.size() > 0))
      ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Method to return true if the bundle is waiting for remaining agents
   * @return
   */
  public boolean isWaiting() {
    // Waiting means some added agent has not ended and no agent is mid-capture: either none
    // initiated or every initiated one has ended. It also needs the request window to be open, so
    // once that window closes this is always false.
    if ( !areAllAgentsEnded() && (this.agentsInitiated.size() == 0 || areAllInitiatedAgentsEnded()) && !requestWindowExpired()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return true if we have waited the bundle
   * timeout period
   */
  public boolean isTimeoutWindowExpired() {
    // initTime must be set before any guard runs, or this and requestWindowExpired throw
    // NullPointerException. The comparison is strictly greater than, so at exactly the timeout the
    // window has not expired.
    if ((System.currentTimeMillis() - this.initTime.getTime()) >
              this.bundleTimeout) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Method to mark an agent as completed
   * @param agent
   */
  protected void markAgentCompleted(String agent) {
    // Removes the agent from every other outcome set before adding it, so each agent has one
    // outcome. It stays in agentsInitiated and allAgents.
    this.agentsUnreported.remove(agent);
    this.agentsUploaded.remove(agent);
    this.agentsTimedout.remove(agent);
    this.agentsFailed.remove(agent);
    this.agentsCanceled.remove(agent);
    this.agentsCompleted.add(agent);
  }

  /**
   * Method to mark an agent as failed
   * @param agent
   */
  protected void markAgentFailed(String agent) {
    this.agentsUnreported.remove(agent);
    this.agentsUploaded.remove(agent);
    this.agentsCompleted.remove(agent);
    this.agentsTimedout.remove(agent);
    this.agentsCanceled.remove(agent);
    this.agentsFailed.add(agent);
  }

  /**
   * Method to mark an agent as initiated
   * @param agent
   */
  protected void markAgentInitiated(String agent) {
    // Does not clear an earlier outcome, so an agent initiated again keeps whatever outcome it
    // already had.
    this.agentsInitiated.add(agent);
    this.agentsUnreported.remove(agent);
  }

  /**
   * Method to mark an agent as timed out
   * @param agent
   */
  protected void markAgentTimedout(String agent) {
    this.agentsUnreported.remove(agent);
    this.agentsUploaded.remove(agent);
    this.agentsCompleted.remove(agent);
    this.agentsFailed.remove(agent);
    this.agentsCanceled.remove(agent);
    this.agentsTimedout.add(agent);
  }

  /**
   * Method to mark an agent as canceled
   * @param agent
   */
  protected void markAgentCanceled(String agent) {
    this.agentsUnreported.remove(agent);
    this.agentsUploaded.remove(agent);
    this.agentsCompleted.remove(agent);
    this.agentsFailed.remove(agent);
    this.agentsTimedout.remove(agent);
    this.agentsCanceled.add(agent);
  }

  /**
   * Method to mark an agent as uploaded
   * @param agent
   */
  protected void markAgentUploaded(String agent) {

    // Moving an agent to uploaded removes it from agentsCompleted. It then stops counting toward
    // areAllAgentsCompleted and the force-complete check.
    this.agentsUnreported.remove(agent);
    this.agentsCompleted.remove(agent);
    this.agentsTimedout.remove(agent);
    this.agentsCanceled.remove(agent);
    this.agentsFailed.remove(agent);
    this.agentsUploaded.add(agent);
  }

  /**
   * @return true if the request time has expired
   */
  private boolean requestWindowExpired() {
    if ((System.currentTimeMillis() - this.initTime.getTime()) >
              this.requestWindowTimeout) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Method to set the bundle's ID
   *
   * @param id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Method to set the current progess of the bundle upload
   * @param progress
   */
  public void setUploadProgress(String progress) {
    uploadProgress = progress;
  }

  /**
   * Method to set the initiation time of the bundle
   *
   * @param initTime
   */
  protected void setInitTime(Timestamp initTime) {
    this.initTime = initTime;
  }

/**
  * Method to set the previous state
  *
  * @param state
  */
  private void setPreviousState(BundleState state) {
    this.previousState = state;
  }

  /**
   * Method to send a Ping event
   */
  public void firePing() {
    fireEvent(BundleTrigger.PING);
  }

  /**
   * Method to send a process success event
   */
  public void fireProcessSuccess() {
    fireEvent(BundleTrigger.PROCESS_SUCCESS);
  }

  /**
   * Method to send a process failure event
   */
  public void fireProcessFailure() {
    fireEvent(BundleTrigger.PROCESS_FAILURE);
  }

  public void fireAgentInitiated(Set<String> agents) {
    // Agents are marked before the trigger fires so the guards see the updated sets. The marks
    // stay even if fire throws.
    for (String agent: agents) {
      markAgentInitiated(agent);
    }
    fireEvent(BundleTrigger.AGENT_INITIATED);
  }

  public void fireAgentInitiated(String agent) {
    fireAgentInitiated(Collections.singleton(agent));
  }

  /**
   * Method to send a uploaded event from the agent, for this bundle
   */
  public void fireAgentUploaded(Set<String> agents) {
    for (String agent: agents) {
      markAgentUploaded(agent);
    }
    fireEvent(BundleTrigger.AGENT_UPLOADED);
  }

  public void fireAgentUploaded(String agent) {
    fireAgentUploaded(Collections.singleton(agent));
  }

  /**
   * Method to send a capture completed event from the agent for this bundle
   */
  public void fireAgentCompleted(Set<String> agents) {
    for (String agent: agents) {
      markAgentCompleted(agent);
    }
    fireEvent(BundleTrigger.AGENT_COMPLETED);
  }

  public void fireAgentCompleted(String agent) {
    fireAgentCompleted(Collections.singleton(agent));
  }

  /**
   * Method to send an agent has failed the bundle capture event for this bundle
   */
  public void fireAgentFailed(Set<String> agents) {
    for (String agent: agents) {
      markAgentFailed(agent);
    }
    fireEvent(BundleTrigger.AGENT_FAILED);
  }

  public void fireAgentFailed(String agent) {
    fireAgentFailed(Collections.singleton(agent));
  }

  /**
   * Method to send an agent has timed out the bundle capture event for this
   * bundle
   */
  public void fireAgentTimedout(Set<String> agents) {
    for (String agent: agents) {
      markAgentTimedout(agent);
    }
    fireEvent(BundleTrigger.AGENT_TIMED_OUT);
  }

  public void fireAgentTimedout(String agent) {
    fireAgentTimedout(Collections.singleton(agent));
  }

  /**
   * Method to send a upload started event
   */
  public void fireUploadStarted() {
    // Progress is reset only after the transition succeeds. If UPLOAD_STARTED is not permitted in
    // the current state, fire throws and the previous progress remains.
    fireEvent(BundleTrigger.UPLOAD_STARTED);
    setUploadProgress("0");
  }

  /**
   * Method to send a bundle cancel event
   */
  public void fireCancelation() {
    fireEvent(BundleTrigger.CANCEL);
  }

  /**
   * Method to send a force complete event
   */
  public void fireForceComplete() {
    fireEvent(BundleTrigger.FORCE_COMPLETE);
  }

  /**
   * Method to send an recommendation received event
   */
  public void fireRecommendationsReceived() {
    fireEvent(BundleTrigger.RECOMMENDATIONS_RECEIVED);
  }

  /**
   * Method to fire a trigger event
   * @param trigger
   */
  private void fireEvent(BundleTrigger trigger) {
    // stateless4j throws for a trigger with no handler or with more than one true guard. This
    // dumps the state and every agent set, then rethrows the same exception so callers still see
    // the failure.
    try {
      stateMachine.fire(trigger);
    } catch (Exception e) {
      logger.error("Failed to fire event", e);
      logger.info("Bundle state: " + getState());
      logger.info("Trigger: " + trigger);
      logger.info("agentsCanceled:" + this.agentsCanceled);
      logger.info("agentsCompleted:" + this.agentsCompleted);
      logger.info("agentsFailed:" + this.agentsFailed);
      logger.info("agentsInitiated:" + this.agentsInitiated);
      logger.info("agentsTimedout:" + this.agentsTimedout);
      logger.info("agentsUnreported:" + this.agentsUnreported);
      logger.info("agentsUploaded:" + this.agentsUploaded);
      // fire throws only unchecked exceptions, so rethrowing the caught Exception compiles without
      // a throws clause.
      throw e;
    }
  }

  /**
   * Method to return all agents that have ended dealing with this bundle
   */
  private Set<String> getAllEndedAgents() {
    return consolidateAgents(this.agentsCanceled, this.agentsCompleted,
      this.agentsFailed, this.agentsTimedout);
  }

  /**
   * Method to perform set union operation on all passed in sets of agents
   */
  private Set<String> consolidateAgents(Set<String>... agentSets) {
    // Builds a new set each call, so changing the result does not touch the bundle's sets.
    Set<String> consolidatedAgents = new HashSet<String>();

    for (Set<String> agentSet: agentSets) {
      consolidatedAgents.addAll(agentSet);
    }
    return consolidatedAgents;
  }

  /**
   * Accessor that reads the bundle's state from its reference
   */
  private static class BundleStateAccessor implements Func<BundleState> {

    private BundleStateReference reference;

    private BundleStateAccessor(BundleStateReference reference) {
      this.reference = reference;
    }

    @Override
    public BundleState call() {
      return reference.getState();
    }
  }

  /**
   * Mutator that writes the bundle's state to its reference
   */
  private static class BundleStateMutator implements Action1<BundleState> {

    private BundleStateReference reference;

    private BundleStateMutator(BundleStateReference reference) {
      this.reference = reference;
    }

    @Override
    public void doIt(BundleState s) {
      reference.setState(s);
    }
  }

  /**
   * Method to return the bundle's stats
   * @return
   */
  public BundleStats getStats() {
    BundleStats stats = new BundleStats();

    stats.setCompletedAgents(this.agentsCompleted);
    stats.setFailedAgents(this.agentsFailed);
    stats.setInitiatedAgents(this.agentsInitiated);
    stats.setTimedoutAgents(this.agentsTimedout);
    stats.setUnreportedAgents(this.agentsUnreported);
    stats.setUploadedAgents(this.agentsUploaded);
    stats.setCancelledAgents(this.agentsCanceled);

    // Capturing agents are those initiated minus every outcome set, uploaded included.
    Set<String> capturingAgents = new HashSet<String>(this.agentsInitiated);
    capturingAgents.removeAll(this.agentsCompleted);
    capturingAgents.removeAll(this.agentsFailed);
    capturingAgents.removeAll(this.agentsTimedout);
    capturingAgents.removeAll(this.agentsUploaded);
    capturingAgents.removeAll(this.agentsCanceled);

    stats.setCapturingAgents(capturingAgents);

    stats.setDeleteAllowed(canDelete());
    stats.setDownloadAllowed(canDownload());
    stats.setUploadAllowed(canUpload());
    stats.setForceCompleteAllowed(canForceComplete());
    stats.setCancelAllowed(canCancel());

    return stats;
  }

  /**
   * Method to ask whether a bundle can fire a trigger
   */
  public boolean canFire(BundleTrigger trigger) {
    return stateMachine.canFire(trigger);
  }

  /**
   * These getters return the live sets, so changes made by callers alter the bundle's bookkeeping
   * directly.
   */
  protected Set<String> getAgentsCompleted() {
    return this.agentsCompleted;
  }

  protected Set<String> getAgentsFailed() {
    return this.agentsFailed;
  }

  protected Set<String> getAgentsInitiated() {
    return this.agentsInitiated;
  }

  protected Set<String> getAgentsTimedout() {
    return this.agentsTimedout;
  }

  protected Set<String> getAgentsCanceled() {
    return this.agentsCanceled;
  }

  protected Set<String> getAgentsUploaded() {
    return this.agentsUploaded;
  }

  protected Set<String> getAllAgents() {
    return this.allAgents;
  }

  protected Set<String> getAgentsUnreported() {
    return this.agentsUnreported;
  }
}
