/*
 * Exercises the bundle REST endpoints over real HTTP against the one server shared by the JVM.
 * State is seeded directly through the DAOs, except in the captured-download test, which drives a
 * real agent. bundle() writes a one-entry .tgz into the storage folder and a matching
 * BundleEntity. request() adds a new agent holding one request and evicts the bundle from the
 * server's cache. fresh() ends the current unit of work before handing out a DAO, so reads see
 * what has been committed. Asynchronous outcomes such as purges and job completion are awaited
 * with poll(), which retries a check until it returns non-null or about 20 seconds pass.
 */
package com.welridor.support.tools.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.persist.UnitOfWork;
import com.welridor.smartsense.anonymization.AnonymizerFactory;
import com.welridor.smartsense.anonymization.RSAKeyGenerator;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.JobDAO;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.purge.BundlePurgeTask;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.util.Job;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The UI's bundle endpoints (list, get, download, cancel, force complete, jobs, delete, state/trigger/evict), purge and
 * the bundle timer tasks, on bundles made through the server's own DAOs with a .tgz in the storage folder.
 */
public class BundleManagementTest extends ServerTestSupport {
  /**
   * One day in milliseconds; bundle() multiplies it by the requested age to backdate createdTime.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Shared by uniqueCase, bundle and agent, each of which increments it, so every generated case
   * number, bundle id and agent host differs within the JVM.
   */
  private static int counter;

  @Test
  public void listsBundlesByFilterAndPage() throws Exception {
    // Three bundles on one fresh case number, so the filter matches exactly these three whatever
    // else the shared database holds.
    String caseNumber = uniqueCase();
    String first = bundle(caseNumber, BundleState.COMPLETED, 0);
    bundle(caseNumber, BundleState.COMPLETED, 0);
    String third = bundle(caseNumber, BundleState.COMPLETED, 0);

    // The assertions expect newest-first order: with pageSize 2, page 0 holds third and the middle
    // bundle, page 1 holds only first, and page 2 is empty while totalMatched stays 3.
    JsonNode page0 = json(asAdmin("GET", "/api/v1/bundles?filter=" + caseNumber + "&page=0&pageSize=2", null));
    assertEquals(3, page0.get("meta").get("totalMatched").asInt());
    assertEquals(2, page0.get("bundles").size());
    assertEquals(third, page0.get("bundles").get(0).get("bundleId").asText());
    JsonNode page1 = json(asAdmin("GET", "/api/v1/bundles?filter=" + caseNumber + "&page=1&pageSize=2", null));
    assertEquals(1, page1.get("bundles").size());
    assertEquals(first, page1.get("bundles").get(0).get("bundleId").asText());
    assertEquals(0, json(asAdmin("GET", "/api/v1/bundles?filter=" + caseNumber + "&page=2&pageSize=2", null))
        .get("bundles").size());
    // A case number never used matches nothing and yields an empty list rather than an error.
    assertEquals(0, json(asAdmin("GET", "/api/v1/bundles?filter=" + uniqueCase(), null)).get("bundles").size());

    // After one delete the default listing drops that bundle (2 left), while includeDeleted=true
    // still returns all 3.
    assertEquals(204, asAdmin("DELETE", "/api/v1/bundles/" + first, null).status);
    assertEquals(2, json(asAdmin("GET", "/api/v1/bundles?filter=" + caseNumber, null)).get("bundles").size());
    assertEquals(3, json(asAdmin("GET", "/api/v1/bundles?filter=" + caseNumber + "&includeDeleted=true", null))
        .get("bundles").size());

    JsonNode one = json(asAdmin("GET", "/api/v1/bundles/" + third, null)).get("bundles").get(0);
    assertEquals(third, one.get("bundleId").asText());
    assertEquals(caseNumber, one.get("caseNumber").asText());
    assertEquals("COMPLETED", one.get("status").asText());
    // The reported size must equal the length of the .tgz on disk.
    assertEquals(new File(path(third)).length(), one.get("size").asLong());
    assertEquals(404, asAdmin("GET", "/api/v1/bundles/no-such-bundle", null).status);
  }

  @Test
  public void downloadsTheBundleAsIsAndEncrypted() throws Exception {
    String id = bundle(uniqueCase(), BundleState.COMPLETED, 0);
    // Original bytes are kept to compare against both the plain download and the decrypted one.
    byte[] original = FileUtils.readFileToByteArray(new File(path(id)));

    HttpURLConnection plain = download("/api/v1/bundles/" + id + "?format=download");
    assertEquals(200, plain.getResponseCode());
    assertEquals("attachment; filename=\"" + id + ".tgz\"", plain.getHeaderField("Content-Disposition"));
    assertArrayEquals(original, IOUtils.toByteArray(plain.getInputStream()));

    // A fresh RSA key pair is generated in a temp folder under the server home; public.key and
    // private.key are read from it below.
    File keys = Files.createTempDirectory(home.toPath(), "keys").toFile();
    new RSAKeyGenerator().generate(keys.getPath());
    // The server's live Properties are changed so the running server encrypts with the new public
    // key; the finally block restores the old value so later tests are unaffected.
    Properties settings = injector.getInstance(Configuration.class).getProperties();
    String publicKey = settings.getProperty("security.encryption.public.key");
    File enc = new File(keys, id + ".tgz.enc");
    settings.setProperty("security.encryption.public.key", new File(keys, "public.key").getPath());
    try {
      HttpURLConnection encrypted = download("/api/v1/bundles/" + id + "?format=download&encrypt=true");
      assertEquals(200, encrypted.getResponseCode());
      assertEquals("attachment; filename=\"" + id + ".tgz.enc\"", encrypted.getHeaderField("Content-Disposition"));
      FileUtils.writeByteArrayToFile(enc, IOUtils.toByteArray(encrypted.getInputStream()));
    } finally {
      settings.setProperty("security.encryption.public.key", publicKey);
    }
    // The encrypted download must differ from the plain bytes; it is then decrypted with a
    // separate AnonymizerFactory that is given only the private key path, and must match the
    // original exactly.
    assertFalse(Arrays.equals(original, FileUtils.readFileToByteArray(enc)));

    Properties properties = new Properties();
    properties.setProperty("security.encryption.private.key", new File(keys, "private.key").getPath());
    File decrypted = new File(keys, id + ".tgz");
    new AnonymizerFactory(new com.welridor.smartsense.anonymization.Configuration(properties)).getFileDecryptor()
        .decrypt(enc, decrypted);
    assertArrayEquals(original, FileUtils.readFileToByteArray(decrypted));

    // With the file gone but the entity still present, download answers 404.
    FileUtils.forceDelete(new File(path(id)));
    assertEquals(404, download("/api/v1/bundles/" + id + "?format=download").getResponseCode());
  }

  @Test
  public void downloadsACapturedBundle() throws Exception {
    String caseNumber = uniqueCase();
    // The agent host name embeds the unique case number, so each run registers a new agent.
    String agent = "dl-" + caseNumber + ".example.com";
    String key;
    String state;
    // The unregister in finally runs whether capture succeeds or fails, and it must still answer
    // 200.
    try {
      key = AgentDriver.capture(caseNumber, agent);
      state = AgentDriver.awaitState(key, 30000, "COMPLETED", "UPLOADING", "UPLOADED", "UPLOAD_FAILED");
    } finally {
      assertEquals(200, asAgent("POST", "/api/v1/unregister/" + agent, null).status);
    }
    // Any of the four end states is accepted; the assertion message shows the state actually
    // reached.
    assertTrue(state, Arrays.asList("COMPLETED", "UPLOADING", "UPLOADED", "UPLOAD_FAILED").contains(state));
    HttpURLConnection download = download("/api/v1/bundles/" + key + "?format=download");
    assertEquals(200, download.getResponseCode());
    List<String> names = new ArrayList<>();
    // Only entry names are read, streaming through gzip and tar without extracting anything.
    TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(download.getInputStream()));
    try {
      for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
        names.add(entry.getName());
      }
    } finally {
      tar.close();
    }
    // The downloaded archive must hold a metadata file and the agent's own bundle, both under a
    // folder named after the request key.
    assertTrue(names.toString(), names.contains(key + "/meta/metadata.json"));
    assertTrue(names.toString(), names.contains(key + "/" + agent + "-bundle-" + key + ".tgz"));
  }

  @Test
  public void cancelIsAllowedOnlyWhileTheBundleIsOpen() throws Exception {
    String caseNumber = uniqueCase();
    String initiated = bundle(caseNumber, BundleState.INITIATED, 0);
    String capturing = bundle(caseNumber, BundleState.CAPTURING, 0);
    // The capturing bundle gets one pending CREATED request, so cancelling it can be checked to
    // cancel that request too.
    String agent = request(capturing, Agent.RequestStatus.CREATED);

    assertEquals(202, asAdmin("POST", "/api/v1/bundles/" + initiated + "/cancel", null).status);
    assertEquals("CANCELED", status(initiated));
    assertEquals(202, asAdmin("POST", "/api/v1/bundles/" + capturing + "/cancel", null).status);
    assertEquals("CANCELED", status(capturing));
    assertEquals(Agent.RequestStatus.CANCELLED, fresh(RequestDAO.class).findByAgentAndKey(agent, capturing).getStatus());

    // Every closed state refuses cancel with 412 and keeps its state.
    for (BundleState state : new BundleState[] {BundleState.COMPLETED, BundleState.CANCELED, BundleState.FAILED,
        BundleState.TIMED_OUT, BundleState.UPLOADED, BundleState.UPLOAD_FAILED}) {
      String id = bundle(caseNumber, state, 0);
      Response refused = asAdmin("POST", "/api/v1/bundles/" + id + "/cancel", null);
      assertEquals(state + ": " + refused.body, 412, refused.status);
      assertEquals(state.name(), status(id));
    }
  }

  @Test
  public void forceCompleteIsAllowedOnlyForFailedOrTimedOutBundlesWithACompletedAgent() throws Exception {
    String caseNumber = uniqueCase();
    // Each of FAILED and TIMED_OUT gets one COMPLETE request and one pending CREATED one.
    // Completing is then accepted, and the pending request ends up CANCELLED.
    for (BundleState state : new BundleState[] {BundleState.FAILED, BundleState.TIMED_OUT}) {
      String id = bundle(caseNumber, state, 0);
      request(id, Agent.RequestStatus.COMPLETE);
      String pending = request(id, Agent.RequestStatus.CREATED);
      Response accepted = asAdmin("POST", "/api/v1/bundles/" + id + "/complete", null);
      assertEquals(accepted.body, 202, accepted.status);
      // Several states are accepted because the bundle may already have moved past COMPLETED by
      // the time status is read.
      assertTrue(status(id), Arrays.asList("COMPLETED", "UPLOADING", "UPLOAD_FAILED", "UPLOADED").contains(status(id)));
      assertEquals(Agent.RequestStatus.CANCELLED, fresh(RequestDAO.class).findByAgentAndKey(pending, id).getStatus());

      // With only a FAILED request there is no completed agent, so complete is refused with 412
      // and the state stays as it was.
      String noAgentDone = bundle(caseNumber, state, 0);
      request(noAgentDone, Agent.RequestStatus.FAILED);
      assertEquals(412, asAdmin("POST", "/api/v1/bundles/" + noAgentDone + "/complete", null).status);
      assertEquals(state.name(), status(noAgentDone));
    }
    // Even with a completed agent, these states refuse complete with 412.
    for (BundleState state : new BundleState[] {BundleState.INITIATED, BundleState.CAPTURING, BundleState.COMPLETED,
        BundleState.CANCELED}) {
      String id = bundle(caseNumber, state, 0);
      request(id, Agent.RequestStatus.COMPLETE);
      request(id, Agent.RequestStatus.CREATED);
      assertEquals(state.name(), 412, asAdmin("POST", "/api/v1/bundles/" + id + "/complete", null).status);
    }
  }

  @Test
  public void listsTheJobsOfABundle() throws Exception {
    String id = bundle(uniqueCase(), BundleState.CAPTURING, 0);
    // The shell command writes one line to stdout and 20000 numbered lines to stderr; the job is
    // run directly, not through an endpoint.
    final Job job = new Job(injector.getInstance(JobDAO.class), id, Arrays.asList("/bin/sh", "-c", "echo captured; seq 20000 >&2"),
        Collections.<String>emptyList());
    job.start();
    // join waits at most 10 seconds, so the endpoint is then polled until it lists exactly one
    // COMPLETE job.
    job.join(10000);
    final String path = "/api/v1/bundles/" + id + "/jobs";
    JsonNode jobs = poll(new Callable<JsonNode>() {
      @Override
      public JsonNode call() throws Exception {
        JsonNode jobs = json(asAdmin("GET", path, null)).get("jobs");
        return jobs.size() == 1 && "COMPLETE".equals(jobs.get(0).get("status").asText()) ? jobs : null;
      }
    });
    assertEquals(job.getJobId(), jobs.get(0).get("id").asText());
    assertEquals("captured", jobs.get(0).get("stdout").asText().trim());
    // Only the last stderr line is checked, so the end of the large output must survive storage.
    assertTrue(jobs.get(0).get("stderr").asText().trim().endsWith("\n20000"));
    // An unknown bundle id gives an empty jobs list, not a 404.
    assertEquals(0, json(asAdmin("GET", "/api/v1/bundles/" + uniqueCase() + "/jobs", null)).get("jobs").size());
  }

  @Test
  public void deletesABundleOrAllBundlesMarkingThemDeleted() throws Exception {
    String caseNumber = uniqueCase();
    String one = bundle(caseNumber, BundleState.COMPLETED, 0);
    assertEquals(204, asAdmin("DELETE", "/api/v1/bundles/" + one, null).status);
    // Delete is soft: the row stays with its deleted flag set, but the .tgz file is removed. An
    // unknown id answers 404.
    assertTrue(fresh(BundleDAO.class).find(one).isMarkAsDeleted());
    assertFalse(new File(path(one)).exists());
    assertEquals(404, asAdmin("DELETE", "/api/v1/bundles/no-such-bundle", null).status);

    String open = bundle(caseNumber, BundleState.CAPTURING, 0);
    request(open, Agent.RequestStatus.CREATED);
    // A bundle with a pending request cannot be deleted: the server answers 500 and the flag stays
    // false.
    assertEquals(500, asAdmin("DELETE", "/api/v1/bundles/" + open, null).status);
    assertFalse(fresh(BundleDAO.class).find(open).isMarkAsDeleted());

    List<String> done = Arrays.asList(bundle(caseNumber, BundleState.CANCELED, 0),
        bundle(caseNumber, BundleState.FAILED, 0), bundle(caseNumber, BundleState.UPLOADED, 0));
    // Delete-all covers every bundle in the shared database. It answers 500 and names the open
    // bundle in its body, yet still deletes the closed ones, so the failure is reported per bundle
    // rather than aborting the batch.
    Response all = asAdmin("DELETE", "/api/v1/bundles", null);
    assertEquals(all.body, 500, all.status);
    assertTrue(all.body, all.body.contains(open));
    for (String id : done) {
      assertTrue(id, fresh(BundleDAO.class).find(id).isMarkAsDeleted());
      assertFalse(id, new File(path(id)).exists());
    }
    assertFalse(fresh(BundleDAO.class).find(open).isMarkAsDeleted());
    assertTrue(new File(path(open)).exists());
  }

  @Test
  public void setsStateFiresTriggersAndEvicts() throws Exception {
    String caseNumber = uniqueCase();
    String id = bundle(caseNumber, BundleState.INITIATED, 0);
    // The agent request starts in REQUESTED_KEY; the lower-case trigger name agent_initiated is
    // accepted and moves INITIATED to CAPTURING.
    String agent = request(id, Agent.RequestStatus.REQUESTED_KEY);
    Response agentTrigger = asAdmin("POST", "/api/v1/bundles/" + id + "/agents/" + agent
        + "/trigger/agent_initiated", null);
    assertEquals(agentTrigger.body, 202, agentTrigger.status);
    assertEquals("CAPTURING", status(id));
    assertEquals(202, asAdmin("POST", "/api/v1/bundles/" + id + "/trigger/CANCEL", null).status);
    assertEquals("CANCELED", status(id));
    // An unknown trigger name gives 412, while a known trigger that does not apply to a CANCELED
    // bundle gives 500.
    assertEquals(412, asAdmin("POST", "/api/v1/bundles/" + id + "/trigger/NO_SUCH_TRIGGER", null).status);
    assertEquals(500, asAdmin("POST", "/api/v1/bundles/" + id + "/trigger/AGENT_COMPLETED", null).status);

    // PUT sets the state directly, even out of CANCELED, taking a lower-case state name; an
    // unknown name gives 412.
    Response state = asAdmin("PUT", "/api/v1/bundles/" + id + "/failed", null);
    assertEquals(state.body, 200, state.status);
    assertEquals("FAILED", json(state).get("status").asText());
    assertEquals(412, asAdmin("PUT", "/api/v1/bundles/" + id + "/no_such_state", null).status);

    String other = bundle(caseNumber, BundleState.CAPTURING, 0);
    String capturing = request(other, Agent.RequestStatus.CREATED);
    // completedAgents comes from the server's cached bundle state. A request set to COMPLETE
    // straight in the database is therefore not shown until evict rebuilds the cache.
    assertEquals("[]", stats(other).get("completedAgents").toString());
    RequestDAO requests = fresh(RequestDAO.class);
    RequestEntity request = requests.findByAgentAndKey(capturing, other);
    request.setStatus(Agent.RequestStatus.COMPLETE);
    requests.update(request);
    // Ending the unit of work commits the update before the server is asked again.
    injector.getInstance(UnitOfWork.class).end();
    assertEquals("[]", stats(other).get("completedAgents").toString());
    Response evicted = asAdmin("POST", "/api/v1/bundles/" + other + "/evict", null);
    assertEquals(200, evicted.status);
    assertEquals("EVICTED", json(evicted).get("status").asText());
    assertEquals("[\"" + capturing + "\"]", stats(other).get("completedAgents").toString());
  }

  @Test
  public void purgesBundlesOlderThanTheRetention() throws Exception {
    String caseNumber = uniqueCase();
    // Ages 5, 40 and 100 days are checked against a 30-day retention; the open bundle has a
    // pending request.
    String young = bundle(caseNumber, BundleState.COMPLETED, 5);
    String old = bundle(caseNumber, BundleState.COMPLETED, 40);
    String ancient = bundle(caseNumber, BundleState.FAILED, 100);
    String open = bundle(caseNumber, BundleState.CAPTURING, 0);
    request(open, Agent.RequestStatus.CREATED);

    // A negative retention is refused with 412 before any purge starts.
    assertEquals(412, asAdmin("POST", "/api/v1/purge?retentionDays=-1", null).status);
    assertEquals(202, asAdmin("POST", "/api/v1/purge?retentionDays=30", null).status);
    // The expectations differ by bundle: old (40 days, COMPLETED) is only marked deleted, while
    // ancient (100 days, FAILED) disappears from the table.
    awaitMarkedDeleted(old);
    awaitRemoved(ancient);
    assertFalse(new File(path(old)).exists());
    assertFalse(fresh(BundleDAO.class).find(young).isMarkAsDeleted());
    assertTrue(new File(path(young)).exists());
    assertFalse(fresh(BundleDAO.class).find(open).isMarkAsDeleted());

    // A hard purge removes the already-marked old row entirely, while young stays untouched.
    assertEquals(202, asAdmin("POST", "/api/v1/purge?retentionDays=30&isHardPurge=true", null).status);
    awaitRemoved(old);
    assertFalse(fresh(BundleDAO.class).find(young).isMarkAsDeleted());

    // A single purge ignores retention: young is marked deleted and its file removed. A hard purge
    // of it then deletes the row, and a third purge of the now missing id gives 412.
    Response single = asAdmin("POST", "/api/v1/purge/" + young, null);
    assertEquals(single.body, 200, single.status);
    assertTrue(fresh(BundleDAO.class).find(young).isMarkAsDeleted());
    assertFalse(new File(path(young)).exists());
    assertEquals(200, asAdmin("POST", "/api/v1/purge/" + young + "?isHardPurge=true", null).status);
    assertNull(fresh(BundleDAO.class).find(young));
    assertEquals(412, asAdmin("POST", "/api/v1/purge/" + young, null).status);
    // A bundle with a pending request cannot be purged and answers 500.
    assertEquals(500, asAdmin("POST", "/api/v1/purge/" + open, null).status);
  }

  @Test
  public void purgeTaskAppliesTheConfiguredRetention() throws Exception {
    String caseNumber = uniqueCase();
    // The ages 31 and 29 days bracket the retention the task reads from configuration. The task is
    // constructed directly and run once on this thread.
    String old = bundle(caseNumber, BundleState.COMPLETED, 31);
    String young = bundle(caseNumber, BundleState.COMPLETED, 29);
    new BundlePurgeTask().run();
    awaitMarkedDeleted(old);
    assertFalse(new File(path(old)).exists());
    assertFalse(fresh(BundleDAO.class).find(young).isMarkAsDeleted());
  }

  @Test
  public void cleanupTaskRemovesTheTemporaryFoldersOfEndedBundles() throws Exception {
    String caseNumber = uniqueCase();
    // The ended bundle is COMPLETED and one day old, the recent one was just created, and the open
    // one is UPLOADING though one day old.
    String ended = bundle(caseNumber, BundleState.COMPLETED, 1);
    String recent = bundle(caseNumber, BundleState.COMPLETED, 0);
    String open = bundle(caseNumber, BundleState.UPLOADING, 1);
    File tmp = new File(injector.getInstance(Configuration.class).getTmpDirectory());
    List<File> endedFolders = new ArrayList<>();
    // Each bundle may own three temp folders, named id, id_upload and id_assembler; a host1 child
    // makes each folder non-empty.
    for (String suffix : new String[] {"", "_upload", "_assembler"}) {
      endedFolders.add(new File(tmp, ended + suffix + "/host1"));
    }
    List<File> kept = Arrays.asList(new File(tmp, recent + "/host1"), new File(tmp, open + "_upload/host1"));
    for (File folder : endedFolders) {
      folder.mkdirs();
    }
    for (File folder : kept) {
      folder.mkdirs();
    }
    injector.getInstance(BundleCleanupTask.class).run();
    for (File folder : endedFolders) {
      // The parent, the bundle's own folder, must be gone, not just its host1 child.
      assertFalse(folder.getParent(), folder.getParentFile().exists());
    }
    for (File folder : kept) {
      assertTrue(folder.getPath(), folder.exists());
    }
  }

  /**
   * The timestamp keeps at most 8 digits, and the counter separates calls in the same millisecond.
   * For example, at millis ending 00123456 with counter 6 the result is c123456x7.
   */
  private static synchronized String uniqueCase() {
    return "c" + System.currentTimeMillis() % 100000000 + "x" + (++counter);
  }

  /**
   * Synchronized on the class with uniqueCase, so the counter gives distinct ids even if callers
   * run concurrently.
   */
  private static synchronized String bundle(String caseNumber, BundleState state, int ageInDays) throws Exception {
    String id = "bundle_" + caseNumber + "_" + (++counter);
    File storage = new File(injector.getInstance(Configuration.class).getStorageDirectory());
    File tgz = new File(storage, id + ".tgz");
    writeBundle(tgz, id);
    BundleDAO dao = fresh(BundleDAO.class);
    BundleEntity entity = new BundleEntity();
    entity.setId(id);
    entity.setCaseNumber(caseNumber);
    entity.setService("HDFS,YARN");
    entity.setOwner(ADMIN);
    entity.setState(state);
    entity.setPath(tgz.getAbsolutePath());
    dao.create(entity);
    // Backdating is a second step on the stored row. For 40 days the time is now − 40×86,400,000 −
    // 60,000 ms; the extra minute puts the bundle past the exact day boundary. The int age times
    // the long DAY is computed as a long, so it cannot overflow.
    if (ageInDays > 0) {
      entity = dao.find(id);
      entity.setCreatedTime(new Date(System.currentTimeMillis() - ageInDays * DAY - 60000L));
      dao.update(entity);
    }
    // Ends the unit of work so the rows are committed before any HTTP call reads them.
    injector.getInstance(UnitOfWork.class).end();
    return id;
  }

  /**
   * Creates an UNREGISTERED agent row whose host name embeds the case number and the counter.
   */
  private static String agent(String caseNumber) throws Exception {
    String id = "host-" + caseNumber + "-" + (++counter) + ".example.com";
    AgentEntity agent = new AgentEntity();
    agent.setId(id);
    agent.setIpAddress("127.0.0.1");
    agent.setVersion("1.0.0");
    agent.setStatus(Agent.AgentStatus.UNREGISTERED);
    agent.setLastModifiedTime(new Date());
    fresh(AgentDAO.class).create(agent);
    injector.getInstance(UnitOfWork.class).end();
    return id;
  }

  /**
   * Each call creates a new agent, so the returned agent id, together with the bundle id as
   * request key, finds exactly this request.
   */
  private static String request(String bundleId, Agent.RequestStatus status) throws Exception {
    String agentId = agent(fresh(BundleDAO.class).find(bundleId).getCaseNumber());
    RequestEntity request = new RequestEntity();
    request.setId(UUID.randomUUID().toString());
    request.setRequestKey(bundleId);
    request.setAgent(fresh(AgentDAO.class).find(agentId));
    request.setCaseNumber(fresh(BundleDAO.class).find(bundleId).getCaseNumber());
    request.setService("HDFS");
    request.setCommand("capture");
    request.setStatus(status);
    fresh(RequestDAO.class).create(request);
    injector.getInstance(UnitOfWork.class).end();
    // The evict makes the server rebuild the bundle's cached state, so it sees the new request.
    injector.getInstance(BundleCacheManager.class).evict(bundleId);
    return agentId;
  }

  /**
   * Ending the current unit of work discards the entity manager's cached entities, so the returned
   * DAO reads rows as now stored, including changes made by the server.
   */
  private static <T> T fresh(Class<T> dao) {
    injector.getInstance(UnitOfWork.class).end();
    return injector.getInstance(dao);
  }

  /**
   * Rebuilds the same absolute path that bundle() stored, from the configured storage folder.
   */
  private static String path(String id) {
    return new File(injector.getInstance(Configuration.class).getStorageDirectory(), id + ".tgz").getAbsolutePath();
  }

  /**
   * Writes one tar entry, id/host1/hdfs/namenode.log, holding a line that names the bundle.
   */
  private static void writeBundle(File tgz, String id) throws Exception {
    tgz.getParentFile().mkdirs();
    TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)));
    try {
      byte[] content = ("namenode log of " + id + "\n").getBytes(StandardCharsets.UTF_8);
      TarArchiveEntry entry = new TarArchiveEntry(id + "/host1/hdfs/namenode.log");
      // A tar header records the size before the data, so it must be set before putArchiveEntry.
      entry.setSize(content.length);
      tar.putArchiveEntry(entry);
      tar.write(content);
      tar.closeArchiveEntry();
    } finally {
      tar.close();
    }
  }

  /**
   * Reads the first bundle of the single-bundle GET; json() fails first if the answer is not 200.
   */
  private static String status(String id) throws Exception {
    return json(asAdmin("GET", "/api/v1/bundles/" + id, null)).get("bundles").get(0).get("status").asText();
  }

  private static JsonNode stats(String id) throws Exception {
    return json(asAdmin("GET", "/api/v1/bundles/" + id, null)).get("bundles").get(0).get("bundleStats");
  }

  private static JsonNode json(Response response) throws Exception {
    // Checking 200 first makes a failed call report its response body instead of a JSON parse
    // error.
    assertEquals(response.body, 200, response.status);
    return JSON.readTree(response.body);
  }

  /**
   * Returns an unsent GET connection with basic auth, so callers can read the status, headers and
   * raw binary body themselves; the request goes out on the first getResponseCode or
   * getInputStream.
   */
  private static HttpURLConnection download(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
        .openConnection();
    connection.setRequestProperty("Authorization", "Basic "
        + Base64.encodeBase64String((ADMIN + ":" + adminPassword).getBytes(StandardCharsets.UTF_8)));
    return connection;
  }

  private static void awaitMarkedDeleted(final String id) throws Exception {
    poll(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        BundleEntity entity = fresh(BundleDAO.class).find(id);
        // Returning null rather than false tells poll to keep waiting.
        return entity != null && entity.isMarkAsDeleted() ? Boolean.TRUE : null;
      }
    });
  }

  private static void awaitRemoved(final String id) throws Exception {
    poll(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return fresh(BundleDAO.class).find(id) == null ? Boolean.TRUE : null;
      }
    });
  }

  /**
   * Runs the check at least once and returns its first non-null result. After each null it fails
   * with "timed out" once 20 seconds have passed; otherwise it sleeps 100 ms and tries again.
   */
  private static <T> T poll(Callable<T> check) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    while (true) {
      T result = check.call();
      if (result != null) {
        return result;
      }
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }
}
