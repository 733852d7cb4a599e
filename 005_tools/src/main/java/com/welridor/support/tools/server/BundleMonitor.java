/*
 * Background thread that, on a fixed interval, pings every bundle stored as CAPTURING, INITIATED
 * or WAITING, then assembles the agent uploads recorded for each non-terminal bundle key with a
 * BundleAssembler aimed at key.tgz under the storage directory. For each key it builds metadata
 * from the stored bundle row and its agents' requests, and feeds valid uploaded paths to the
 * assembler. Assembler hooks write an error report and a capture report into the meta folder. It
 * then saves bundle info and marks assembled requests COMPLETE. The anonymizer built once in init
 * is handed to every assembler.
 */
package com.welridor.support.tools.server;

import com.google.inject.Inject;
import com.welridor.smartsense.anonymization.Anonymizer;
import com.welridor.smartsense.anonymization.AnonymizerFactory;
import com.welridor.support.tools.server.api.client.ServicesResource;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.ApplicationInfo;
import com.welridor.support.tools.server.state.BundleStats;
import com.welridor.support.tools.server.state.Diagnostics;
import com.welridor.support.tools.server.util.BundleHelper;
import com.welridor.support.tools.server.util.GsonUtil;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side bundle assembler. It assembles the bundle from the uploaded items
 * from the agent, and update the status in db.
 */
public class BundleMonitor extends Thread {
  private static Logger logger = LoggerFactory.getLogger(BundleMonitor.class);
  private static String HST_AGENT_CONFIG = "/etc/hst/conf/hst-agent.ini";
  /**
   * Volatile so that a shutdown call from another thread is seen by the loop in run.
   */
  private volatile boolean isRunning = false;
  /**
   * Stays null if init fails to build it, and is then passed to every assembler as null.
   */
  private Anonymizer anonymizer = null;

  @Inject
  Configuration config;
  @Inject
  RequestDAO requestDAO;
  @Inject
  BundleDAO bundleDAO;
  @Inject
  AgentDAO agentDAO;
  @Inject
  BundleHelper bundleHelper;

  /**
   * Calls init once, then loops: one monitor pass, then a sleep. An interrupt during the sleep
   * ends the loop; any other Throwable is logged and the loop goes on, so one bad pass does not
   * end the thread.
   */
  public void run() {
    init();
    isRunning = true;
    while (isRunning) {
      try {
        monitor();

        // The interval is in seconds; for example, 30 gives a 30000 ms sleep.
        Thread.sleep(config.getBundleMonitorInterval() * 1000);
      } catch (InterruptedException e) {
        logger.error("Received interupt, stopping bundle monitor thread.");
        isRunning = false;
      } catch(Throwable e) {
        logger.error("Problem with monitor bundle. " + e.getMessage(), e);
      }
    }
  }

  /**
   * Only clears the flag without interrupting, so the thread exits after its current pass and
   * sleep end.
   */
  public void shutdown() {
    isRunning = false;
  }

  /**
   * Reads anonymization settings from the fixed agent config path; a failure is only logged, so
   * assembly later runs with a null anonymizer.
   */
  private void init() {
    com.welridor.smartsense.anonymization.Configuration agentConfig = new com.welridor.smartsense.anonymization.Configuration(HST_AGENT_CONFIG);
    try {
      anonymizer = new AnonymizerFactory(agentConfig).createAnonymizer(true);
    } catch (Throwable e) {
      logger.error("Failed to create anonymizer. Reason: {}", e.getMessage());
    }
  }

  /**
   * Pings run before uploads are processed; if the ping step throws, the upload step is skipped
   * for this pass, and the error is logged rather than thrown.
   */
  private void monitor() throws EntityException {
    StopWatch stopwatch = new StopWatch();
    stopwatch.start();

    try {
      processNonTerminalStateBundles();
      processUploadedBundles();
    } catch(Throwable e) {
      logger.error("Failed to process non-terminal bundles. {}", e.getMessage());
    }

    stopwatch.stop();
    logger.trace("Monitor took {} ms", stopwatch.getTime());
  }

  /**
   * Each matching row is loaded as a Bundle through the helper and sent a ping event.
   */
  private void processNonTerminalStateBundles() throws SystemException {
    List<BundleEntity> bundleEntities = bundleDAO.find(-1,
            BundleState.CAPTURING, BundleState.INITIATED, BundleState.WAITING);
    for(BundleEntity entity : bundleEntities) {
      Bundle bundle = bundleHelper.getBundle(entity.getId());
      bundle.firePing();
    }
  }

  /**
   * Uploaded requests come grouped by bundle key. Keys whose bundle is already terminal are only
   * logged, and their requests are left as they are, so they show up again on every pass.
   */
  private void processUploadedBundles() throws SystemException {
    Map<String, List<RequestEntity>> uploadedItems = requestDAO.searchUploadedRequests();

    for(String key : uploadedItems.keySet()) {
      List<RequestEntity> entities = uploadedItems.get(key);

      if(bundleHelper.isTerminalState(key)) {
        logger.debug("Bundle {} already in terminal state. Ignoring {} uploaded file(s) by agents.", key, entities.size());
      } else {
        createOrUpdateBundle(key, entities);
      }
    }
  }

  /**
   * Builds metadata and an error reporter for the key, walks its requests to collect agents,
   * service, case number, uploaded items and reports, then runs the assembler. It then saves
   * bundle info and marks requests whose items came back COMPLETE. An assembly failure fires a
   * process failure and returns before any of that.
   */
  private void createOrUpdateBundle(final String key, List<RequestEntity> requests) throws SystemException {
    BundleAssembler.Metadata metadata = createMetadata(key);
    final BundleErrorReporter reporter = new BundleErrorReporter();

    // The anonymous subclass hooks into assembly: after the bundle is expanded it loads the error
    // report from the meta folder into the shared reporter. Before compression it writes the
    // capture report and saves the reporter there.
    BundleAssembler assembler = new BundleAssembler(getTempDir(key), metadata, anonymizer) {
      @Override
      protected void onProcessAfterExpandBundle(File bundleDir) throws BundleException {
        File metaDir = metadata.getMetaDir(bundleDir);
        reporter.load(metaDir);
      }

      @Override
      protected void onProcessBeforeCompressBundle(File bundleDir) throws BundleException {
        File metaDir = metadata.getMetaDir(bundleDir);
        writeCaptureReport(key, metaDir);

        BundleMonitor.logger.debug("Saving error report for bundle {} under {}", key, metaDir);
        reporter.save(metaDir);
      }
    };

    assembler.setKeepUploadedFile(config.isKeepUploaded());
    assembler.setMergeBundles(config.isMergeBundles());

    // Service is consolidated across all requests, while caseNumber ends up as the last request's
    // value.
    String service = null;
    String caseNumber = null;
    Bundle bundle = bundleHelper.getBundle(key);

    int timeoutInSeconds = config.getAgentRequestProcessingTimeout();
    for(RequestEntity entity : requests) {
      metadata.addAgent(entity.getAgentId());

      service = BundleHelper.consolidateService(service, entity.getService());
      caseNumber = entity.getCaseNumber();

      // Diagnostics are only filled for non-analytics bundles whose metadata kept a diagnostics
      // entry; createMetadata drops it when application capture is set. setServices overwrites, so
      // the last matching request's services win.
      if(!isAnalyticsBundle(caseNumber)
              && !entity.getDiagnosticsServicesSet().isEmpty()
              && metadata.getCaptureData() != null
              && metadata.getCaptureData().getDiagnostics() != null) {
        metadata.getCaptureData().getDiagnostics().addHost(entity.getAgentId());
        metadata.getCaptureData().getDiagnostics().setServices(entity.getDiagnosticsServicesSet());
      }

      // Age is truncated to whole seconds. With a 600 s timeout, a request 650 s old is timed out,
      // but one 600.9 s old is not (600 > 600 is false).
      boolean timedOut = (System.currentTimeMillis() - entity.getCreatedTime().getTime()) / 1000 > timeoutInSeconds;

      // Only UPLOADED requests within the timeout become items; every request still adds its
      // agent, service, case number and report.
      if(Agent.RequestStatus.UPLOADED.equals(entity.getStatus()) && !timedOut) {
        bundle.fireAgentUploaded(entity.getAgentId());

        // ignore bundle on any validation failures.
        if(validateUploadedPath(entity.getPath())) {
          assembler.addItem(new BundleAssembler.BundleItem(entity.getId(), entity.getPath()));
        } else {
          // A bad path marks just this request UPLOAD_FAILED and fires an agent failure; other
          // items are still assembled.
          markRequestUploadFailed(entity);
          bundle.fireAgentFailed(entity.getAgentId());
        }
      }

      reporter.update(entity.getAgentId(), entity.getReport());
    }

    BundleAssembler.AgentsInfo agentsInfo = metadata.getAgentsInfo();
    BundleStats stats = bundle.getStats();
    int initiatedNodes = stats.getInitiatedAgents().size();
    // Uploaded agents count as completed, so 2 completed plus 1 uploaded gives 3.
    int completedNodes = stats.getCompletedAgents().size() + stats.getUploadedAgents().size();
    agentsInfo.setNodesInitiated(initiatedNodes);
    agentsInfo.setNodesCompleted(completedNodes);
    agentsInfo.setNodesRegistered(bundleHelper.getRegisteredAgents().size());


    Set<BundleAssembler.BundleItem> items = null;
    try {
      items = assembler.process();
    } catch(BundleException e) {
      logger.error("Failed to assemble bundle: " + e.getMessage(), e);
      bundle.fireProcessFailure();
      return;
    }

    // Bundle info is saved only when some request gave a service and the last request's case
    // number is non-null; a save failure is logged and request updates still run.
    if(service != null && caseNumber != null) {
      try {
        updateBundleInfo(metadata, service, caseNumber);
      } catch (SystemException e) {
        logger.error("Failed to update bundle info", e);
      }
    }

    // Each item the assembler returns COMPLETE has its request row reloaded, set COMPLETE and
    // stamped; if that update fails the completion event for that agent is not fired.
    for(BundleAssembler.BundleItem item : items) {
      if(Agent.RequestStatus.COMPLETE.equals(item.getStatus())) {
        try {
          RequestEntity entity = requestDAO.find(item.getId());
          entity.setStatus(Agent.RequestStatus.COMPLETE);
          entity.setLastModifiedTime(new Date());
          requestDAO.update(entity);

          bundle.fireAgentCompleted(entity.getAgentId());
        } catch(EntityException e) {
          logger.info("Failed to update status for request id {}", item.getId());
        }
      }
    }
  }

  /**
   * The archive path is storageDir/key.tgz and the date comes from the stored row, or now if there
   * is none. Without a stored row there is no capture data. Otherwise the first agent request with
   * application services sets the application info, and requests with diagnostics services add
   * hosts.
   */
  private BundleAssembler.Metadata createMetadata(String key) throws SystemException {
    BundleAssembler.Customer customer = new BundleAssembler.Customer(config.getSmartSenseId(), config.getAccountName(), config.getNotificationEmail(),config.getFlexSubscriptionId());
    File bundle = new File(config.getStorageDirectory(), key + ".tgz");
    BundleEntity bundleEntity = bundleDAO.find(key);
    Date bundleDate = bundleEntity != null ? bundleEntity.getCreatedTime() : new Date();
    BundleAssembler.Metadata metadata = new BundleAssembler.Metadata(bundle, key, config.getServerVersion(), config.getBundleVersion(), config.getClusterName(), bundleDate);
    metadata.setCustomer(customer);

    if(bundleEntity != null) {
      BundleAssembler.CaptureData captureData = new BundleAssembler.CaptureData(bundleEntity.getService(), bundleEntity.getCaseNumber());
      metadata.setCaptureData(captureData);
      if(!isAnalyticsBundle(bundleEntity.getCaseNumber())) {
        captureData.setDiagnostics(new Diagnostics());
      }

      if(bundleEntity.getAgents()!=null) {
        for (AgentEntity agent : bundleEntity.getAgents()) {
          metadata.addAgent(agent.getId());

          // Analytics bundles still register every agent but skip the request lookup.
          if(isAnalyticsBundle(bundleEntity.getCaseNumber()))
            continue;

          RequestEntity request = requestDAO.findByAgentAndKey(agent.getId(), key);
          if (request == null)
            continue;

          if (captureData.getApplication() == null
                  && !request.getApplicationServicesSet().isEmpty()) {
            captureData.setApplication(new ApplicationInfo());
            captureData.getApplication().setServices(request.getApplicationServicesSet());
            captureData.getApplication().setAppId(request.getAppId());
          }

          if (!request.getDiagnosticsServicesSet().isEmpty() && captureData.getDiagnostics() != null) {
            captureData.getDiagnostics().addHost(request.getAgentId());
            captureData.getDiagnostics().setServices(request.getDiagnosticsServicesSet());
          }
        }
      }

      // drop the diagnostics entry when application capture is selected.
      if(captureData.getApplication()!=null) {
        captureData.setDiagnostics(null);
      }
    }

    return metadata;
  }

  /**
   * A missing row is created as INITIATED, owned by the current user, with this service and case
   * number. An existing row keeps its case number, merges the service, and gets a fresh path,
   * metadata JSON and agents.
   */
  private void updateBundleInfo(BundleAssembler.Metadata metadata, String service, String caseNumber) throws SystemException {
    BundleEntity bundle = bundleDAO.find(metadata.getKey());
    if(bundle == null) {
      bundle = new BundleEntity();
      bundle.setOwner(Users.getCurrentUser());
      bundle.setId(metadata.getKey());
      bundle.setState(BundleState.INITIATED);
      bundle.setService(service);
      bundle.setCaseNumber(caseNumber);
      bundle.setPath(metadata.getBundle().getAbsolutePath());
      bundle.setMetadata(GsonUtil.toJson(metadata));
      addBundleAgents(bundle, metadata.getAgents());

      bundleDAO.create(bundle);
    } else {
      bundle.setService(BundleHelper.consolidateService(bundle.getService(), service));
      bundle.setPath(metadata.getBundle().getAbsolutePath());
      bundle.setMetadata(GsonUtil.toJson(metadata));
      addBundleAgents(bundle, metadata.getAgents());

      bundleDAO.update(bundle);
    }
  }

  /**
   * Skips when the meta folder is missing or a capture report already exists, so a bundle
   * directory gets at most one. The report map comes from the services report response entity, and
   * write errors are logged, not thrown, so assembly continues.
   */
  private void writeCaptureReport(String key, File metaDir) {
    if(!metaDir.exists()) {
      logger.warn("Meta folder {} does not exists. Skipping writing capture report.", metaDir);
      return;
    }

    File captureReport = new File(metaDir, "capture_report.json");
    if(captureReport.exists()) {
      return;
    }

    logger.debug("Writing capture report for bundle {} under {}", key, captureReport);
    Map<String, Object> report = (Map<String, Object>) new ServicesResource().getServicesReport().getEntity();
    if(report != null) {
      try {
        FileUtils.writeStringToFile(captureReport, GsonUtil.toJson(report));
      } catch(Exception e) {
        logger.error("Failed to write capture report.  Reason: {}", e.getMessage());
      }
    }
  }

  /**
   * Looks up each agent id one by one and adds it as a one-element set.
   */
  private void addBundleAgents(BundleEntity bundle, Set<String> agents) throws SystemException {
    for(String agentId : agents) {
      bundle.addAgents(Collections.singleton(agentDAO.find(agentId)));
    }
  }

  /**
   * The folder is tmpDir/key_assembler and is created when absent, so passes for the same key
   * reuse it.
   */
  private File getTempDir(String key) {
    String tmpDir = config.getTmpDirectory();
    File tempFolder = new File(tmpDir, key + "_assembler");
    if(!tempFolder.exists()) {
      tempFolder.mkdirs();
    }
    return tempFolder;
  }

  /**
   * Rejects a null or empty path, or a file that does not exist on this host.
   */
  private boolean validateUploadedPath(String path) {
    if(StringUtils.isEmpty(path)) {
      logger.info("Invalid uploaded path.");
      return false;
    }

    File uploadedFile = new File(path);
    if(!uploadedFile.exists()) {
      logger.info("Uploaded archive {} doesn't exists.", path);
      return false;
    }

    return true;
  }

  /**
   * An update failure is only logged; the caller still fires the agent failure.
   */
  private void markRequestUploadFailed(RequestEntity entity) {
    try {
      entity.setStatus(Agent.RequestStatus.UPLOAD_FAILED);
      requestDAO.update(entity);
    } catch (EntityException e) {
      logger.info("Failed to update status for request id {}", entity.getId());
    }
  }

  /**
   * Only the exact string "0" counts; null or any other case number does not.
   */
  private boolean isAnalyticsBundle(String caseNumber) {
    return "0".equals(caseNumber);
  }
}
