/*
 * End-to-end tests of the recommendation endpoints on the running server that ServerTestSupport
 * provides, called through asAdmin as the admin user. Each test creates UPLOADED bundles through
 * BundleDAO, writes a recommendations file named after the bundle id, and calls check, or runs the
 * download task, to turn the file into stored recommendations and move the bundle to ANALYZED.
 * Later calls drive status changes, history events, revert, reopen and feedback, and read the
 * results back through the REST API or the DAOs. The helpers put the bundle id in front of each
 * rule id, so tests that share one database and one recommendations directory do not pick up each
 * other's rows. Every written file is tracked and deleted after each test.
 */
package com.welridor.support.tools.server.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.CleanupTask;
import com.welridor.support.tools.server.ServerTestSupport;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.FeedbackDAO;
import com.welridor.support.tools.server.dao.RecommendationHistoryDAO;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryId;
import com.welridor.support.tools.server.state.RecommendationHistoryAction;
import com.welridor.support.tools.server.state.RecommendationStatus;
import com.welridor.support.tools.server.util.GsonUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

/**
 * The vendor's recommendations on the running server: download from /tmp/recommendations/&lt;bundleId&gt;.json,
 * review, apply, defer, ignore, history with revert and reopen, feedback, and the tasks around them.
 */
public class RecommendationsServerTest extends ServerTestSupport {
  /**
   * A fixed absolute directory that the server reads from. It is shared across tests, so files are
   * kept apart only by their random bundle ids.
   */
  private static final File RECOMMENDATIONS_DIR = new File("/tmp/recommendations");

  private final List<File> files = new ArrayList<>();

  /**
   * deleteQuietly skips files that are already gone without throwing, so cleanup cannot hide the
   * real test failure.
   */
  @After
  public void deleteRecommendationFiles() {
    for (File file : files) {
      FileUtils.deleteQuietly(file);
    }
  }

  @Test
  public void checkDownloadsTheLatestUploadedBundleToAnalyzed() throws Exception {
    // This bundle has no private key. When it is the newest uploaded bundle, check refuses with
    // 412 and the message names captureAndUpload.
    BundleEntity keyless = new BundleEntity();
    keyless.setId("rec-" + UUID.randomUUID());
    keyless.setState(BundleState.UPLOADED);
    injector.getInstance(BundleDAO.class).create(keyless);
    Response noKey = asAdmin("POST", "/api/v1/recommendations/check", "{}");
    assertEquals(noKey.body, 412, noKey.status);
    assertTrue(noKey.body, noKey.body.contains("captureAndUpload"));

    // A newer bundle with a key but no recommendations file yet makes check answer 503, and the
    // bundle stays UPLOADED.
    String bundleId = createUploadedBundle();
    Response refused = asAdmin("POST", "/api/v1/recommendations/check", "{}");
    assertEquals(refused.body, 503, refused.status);
    assertEquals(BundleState.UPLOADED, bundle(bundleId).getState());

    // Once the file exists, the same check call analyzes the newest uploaded bundle and stores
    // both recommendations.
    writeRecommendations(bundleId, recommendation(bundleId, "r1", "High", true, null),
        recommendation(bundleId, "r2", "Low", false, null));
    Response check = asAdmin("POST", "/api/v1/recommendations/check", "{}");
    assertEquals(check.body, 200, check.status);
    assertTrue(check.body, check.body.contains("ANALYZED"));
    assertEquals(BundleState.ANALYZED, bundle(bundleId).getState());

    // The plain listing returns the latest bundle's recommendations; both start as OPEN.
    List<Map<String, Object>> latest = recommendations(asAdmin("GET", "/api/v1/recommendations", null));
    assertEquals(2, latest.size());
    assertEquals(bundleId, latest.get(0).get("bundleId"));
    assertEquals("OPEN", latest.get(0).get("status"));
    assertEquals(2, recommendations(asAdmin("GET", "/api/v1/bundles/" + bundleId + "/recommendations", null)).size());
    Response json = asAdmin("GET", "/api/v1/recommendations?format=json", null);
    assertEquals(json.body, 200, json.status);
    assertTrue(json.body, json.body.contains("\"bundleId\":\"" + bundleId + "\""));

    // A check after the bundle is already analyzed still returns 200, and the body reports
    // latestAsOf.
    Response again = asAdmin("POST", "/api/v1/recommendations/check", "{}");
    assertEquals(again.body, 200, again.status);
    assertTrue(again.body, again.body.contains("latestAsOf"));
  }

  @Test
  public void autoDownloadTaskAnalyzesUploadedBundlesWithTheirFile() throws Exception {
    // Three bundles: one with its own file, one with no file, and one whose file is then given to
    // another owner.
    String withFile = createUploadedBundle();
    String withoutFile = createUploadedBundle();
    String othersFile = createUploadedBundle();
    writeRecommendations(withFile, recommendation(withFile, "r1", "Medium", true, null));
    writeRecommendations(othersFile, recommendation(othersFile, "r1", "Medium", true, null));
    // The assertions below expect the task to skip a file owned by "nobody". Changing a file's
    // owner usually needs superuser rights on POSIX systems, so this step depends on the user the
    // tests run as.
    Files.setOwner(new File(RECOMMENDATIONS_DIR, othersFile + ".json").toPath(),
        FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));

    // The task is run directly instead of waiting for any schedule, so its effects can be asserted
    // straight away.
    injector.getInstance(RecommendationAutoDownloadTask.class).run();

    assertEquals(BundleState.ANALYZED, bundle(withFile).getState());
    assertEquals(BundleState.UPLOADED, bundle(withoutFile).getState());
    assertEquals(BundleState.UPLOADED, bundle(othersFile).getState());
    assertEquals(1, recommendations(asAdmin("GET", "/api/v1/bundles/" + withFile + "/recommendations", null)).size());
  }

  @Test
  public void appliedRecommendationIsRevertedThroughHistory() throws Exception {
    // A null bundle id leaves the rule ids bare, so analyzedBundle can prefix them once the bundle
    // exists.
    String bundleId = analyzedBundle(recommendation(null, "r1", "High", true, null),
        recommendation(null, "r2", "Low", false, null));
    Map<String, Object> r1 = byRule(bundleId, "r1");
    String recId = (String) r1.get("id");

    // beforeApply carries the value the client saw; it matches the file's configured value "1".
    String applyBody = "{\"recommendations\":[{\"id\":\"" + recId + "\",\"configurations\":[{\"configFile\":\"hdfs-site\","
        + "\"property\":\"dfs.r1\",\"configured\":\"1\",\"recommended\":\"2\",\"beforeApply\":\"1\"}]}]}";
    // Replacing beforeApply with "3" makes it differ from the captured "1", so validation fails
    // with 412 and the "changed since bundle was captured" message.
    Response changed = asAdmin("POST", "/api/v1/recommendations/validate_apply", applyBody.replace("\"beforeApply\":\"1\"",
        "\"beforeApply\":\"3\""));
    assertEquals(changed.body, 412, changed.status);
    assertTrue(changed.body, changed.body.contains("has been changed since bundle was captured"));
    Response valid = asAdmin("POST", "/api/v1/recommendations/validate_apply", applyBody);
    assertEquals(valid.body, 200, valid.status);
    Response apply = asAdmin("POST", "/api/v1/recommendations/apply", applyBody);
    assertEquals(apply.body, 200, apply.status);
    // apply answers with the new history event: its id, action APPLY and canRevert true.
    Map<String, Object> applied = GsonUtil.fromJson(apply.body, HashMap.class);
    String eventId = (String) applied.get("id");
    assertEquals("APPLY", applied.get("action"));
    assertEquals(Boolean.TRUE, applied.get("canRevert"));
    assertEquals(RecommendationStatus.APPLIED.name(), status(recId));
    // An applied recommendation no longer shows in the bundle's listing, so byRule returns null
    // for it.
    assertNull(byRule(bundleId, "r1"));

    Response history = asAdmin("GET", "/api/v1/recommendation_history?filter=" + bundleId + "&page=0&pageSize=5", null);
    assertEquals(history.body, 200, history.status);
    assertTrue(history.body, history.body.contains(eventId));
    Response event = asAdmin("GET", "/api/v1/recommendation_history/" + eventId, null);
    assertEquals(event.body, 200, event.status);
    assertTrue(event.body, event.body.contains("historyEvent"));
    // The event keeps its own copy of the recommendation, including beforeApply "1", and the same
    // tagLine and ruleId as the listing.
    Response eventRec = asAdmin("GET", "/api/v1/recommendation_history/" + eventId + "/recommendations/" + recId, null);
    assertEquals(eventRec.body, 200, eventRec.status);
    assertTrue(eventRec.body, eventRec.body.contains("\"beforeApply\":\"1\""));
    Map<String, Object> historyRec = (Map<String, Object>) GsonUtil.fromJson(eventRec.body, HashMap.class)
        .get("recommendation");
    assertEquals(r1.get("tagLine"), historyRec.get("tagLine"));
    assertEquals(r1.get("ruleId"), historyRec.get("ruleId"));

    // beforeRevert "2" is the recommended value that the apply put in place.
    String revertBody = "{\"recommendations\":[{\"id\":\"" + recId + "\",\"configurations\":[{\"configFile\":\"hdfs-site\","
        + "\"property\":\"dfs.r1\",\"beforeRevert\":\"2\"}]}]}";
    Response validRevert = asAdmin("POST", "/api/v1/recommendation_history/" + eventId + "/validate_revert", revertBody);
    assertEquals(validRevert.body, 200, validRevert.status);
    Response revert = asAdmin("POST", "/api/v1/recommendation_history/" + eventId + "/revert", revertBody);
    assertEquals(revert.body, 200, revert.status);
    Map<String, Object> reverted = GsonUtil.fromJson(revert.body, HashMap.class);
    assertEquals("REVERT", reverted.get("action"));
    assertEquals(RecommendationStatus.REVERTED.name(), status(recId));

    // After the revert, the APPLY event is marked wasPreviouslyReverted, and a second revert of it
    // fails with 500.
    Response appliedEvent = asAdmin("GET", "/api/v1/recommendation_history/" + eventId, null);
    assertTrue(appliedEvent.body, appliedEvent.body.contains("wasPreviouslyReverted"));
    Response twice = asAdmin("POST", "/api/v1/recommendation_history/" + eventId + "/revert", revertBody);
    assertEquals(twice.body, 500, twice.status);

    // Feedback on one recommendation of the REVERT event returns 204 with no body. It can then be
    // found under the rule id bundleId-r1.
    Response feedback = asAdmin("POST", "/api/v1/recommendation_history/" + reverted.get("id") + "/recommendations/"
        + recId + "/feedback", "{\"userRating\":4,\"userComment\":\"worked\"}");
    assertEquals(feedback.body, 204, feedback.status);
    Response feedbacks = asAdmin("GET", "/api/v1/recommendations/feedbacks?rule=" + bundleId + "-r1", null);
    assertTrue(feedbacks.body, feedbacks.body.contains("worked"));

    // With pageSize 1 and two events (APPLY, then REVERT), page 1 must hold the APPLY event. With
    // page numbers starting at 0, as in the call above, the newer REVERT event is on page 0.
    String historyPath = "/api/v1/recommendation_history?filter=" + bundleId + "&pageSize=1&page=";
    Map<String, Object> page = GsonUtil.fromJson(asAdmin("GET", historyPath + 1, null).body, HashMap.class);
    // Gson turns JSON numbers in an untyped HashMap into Double, so the count is compared as 2.0.
    assertEquals(2.0, ((Map<String, Object>) page.get("meta")).get("totalMatched"));
    List<Map<String, Object>> events = (List<Map<String, Object>>) page.get("historyEvents");
    assertEquals(1, events.size());
    assertEquals(eventId, events.get(0).get("id"));
    // Page 3 lies past the two events; the server answers with an empty list, not an error.
    Map<String, Object> beyond = GsonUtil.fromJson(asAdmin("GET", historyPath + 3, null).body, HashMap.class);
    assertTrue(((List<?>) beyond.get("historyEvents")).isEmpty());
  }

  @Test
  public void xlsxExportHoldsOneRowPerRecommendation() throws Exception {
    String bundleId = analyzedBundle(recommendation(null, "r1", "Low", true, null),
        recommendation(null, "r2", "Critical", false, null));

    // A raw HttpURLConnection is used because the body is a binary workbook. The Basic auth header
    // is built by hand from the support class's ADMIN name and adminPassword.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
        + "/api/v1/recommendations?format=xlsx").openConnection();
    connection.setRequestProperty("Authorization",
        "Basic " + Base64.encodeBase64String((ADMIN + ":" + adminPassword).getBytes(StandardCharsets.UTF_8)));
    assertEquals(200, connection.getResponseCode());
    assertTrue(connection.getHeaderField("Content-Disposition").endsWith(".xlsx"));
    try (InputStream in = connection.getInputStream(); Workbook workbook = new XSSFWorkbook(in)) {
      Sheet sheet = workbook.getSheetAt(0);
      // Row index 2 is the header row, so rows 0 and 1 come before it. A last row index of 4
      // leaves rows 3 and 4, one per recommendation.
      assertEquals("Priority", sheet.getRow(2).getCell(0).getStringCellValue());
      assertEquals(4, sheet.getLastRowNum());
      Row first = sheet.getRow(3);
      // r2 (Critical) comes before r1 (Low) even though r1 is first in the file, so the rows are
      // expected in that priority order.
      assertEquals("Critical", first.getCell(0).getStringCellValue());
      assertEquals("Tag " + bundleId + "-r2", first.getCell(1).getStringCellValue());
      assertEquals("Tag " + bundleId + "-r1", sheet.getRow(4).getCell(1).getStringCellValue());
    }
  }

  @Test
  public void statusRulesForDeferIgnoreApplyAndReopen() throws Exception {
    String bundleId = analyzedBundle(recommendation(null, "r1", "High", true, null),
        recommendation(null, "r2", "High", true, null));
    String r1 = (String) byRule(bundleId, "r1").get("id");
    String r2 = (String) byRule(bundleId, "r2").get("id");

    // A second defer fails with 500 because DEFERRED cannot move to DEFERRED, as statusTransitions
    // also checks.
    Response defer = asAdmin("POST", "/api/v1/recommendations/defer", ids(r1));
    assertEquals(defer.body, 200, defer.status);
    String deferEvent = (String) GsonUtil.fromJson(defer.body, HashMap.class).get("id");
    assertEquals(500, asAdmin("POST", "/api/v1/recommendations/defer", ids(r1)).status);
    // Reopening the DEFER event puts r1 back to OPEN, and the same event cannot be reopened twice.
    Response reopen = asAdmin("POST", "/api/v1/recommendation_history/" + deferEvent + "/reopen", "{}");
    assertEquals(reopen.body, 200, reopen.status);
    assertEquals(RecommendationStatus.OPEN.name(), status(r1));
    // Feedback here goes to the event itself, with no recommendation id, and its comment shows up
    // in the event's details.
    Response rateDefer = asAdmin("POST", "/api/v1/recommendation_history/" + deferEvent + "/feedback",
        "{\"userRating\":2,\"userComment\":\"not now\"}");
    assertEquals(rateDefer.body, 204, rateDefer.status);
    assertTrue(asAdmin("GET", "/api/v1/recommendation_history/" + deferEvent, null).body.contains("not now"));
    assertEquals(500, asAdmin("POST", "/api/v1/recommendation_history/" + deferEvent + "/reopen", "{}").status);

    // IGNORED may move to DEFERRED, so the PUT both changes the status and stores the rating and
    // comment.
    assertEquals(200, asAdmin("POST", "/api/v1/recommendations/ignore", ids(r2)).status);
    assertEquals(RecommendationStatus.IGNORED.name(), status(r2));
    Response update = asAdmin("PUT", "/api/v1/recommendations/" + r2,
        "{\"recommendation\":{\"status\":\"DEFERRED\",\"userRating\":3,\"userComment\":\"later\"}}");
    assertEquals(update.body, 200, update.status);
    assertEquals(RecommendationStatus.DEFERRED.name(), status(r2));
    Response get = asAdmin("GET", "/api/v1/recommendations/" + r2, null);
    assertTrue(get.body, get.body.contains("\"userComment\":\"later\""));

    // r1 is OPEN at this point, and OPEN cannot move to REVERTED, so the update fails with
    // "Invalid status".
    Response revertOpen = asAdmin("PUT", "/api/v1/recommendations/" + r1, "{\"recommendation\":{\"status\":\"REVERTED\"}}");
    assertEquals(revertOpen.body, 500, revertOpen.status);
    assertTrue(revertOpen.body, revertOpen.body.contains("Invalid status"));

    // r1 is OPEN and r2 is DEFERRED here; both may move to APPLIED, so one call applies both.
    String applyBoth = "{\"recommendations\":[{\"id\":\"" + r1 + "\"},{\"id\":\"" + r2 + "\"}]}";
    assertEquals(200, asAdmin("POST", "/api/v1/recommendations/apply", applyBoth).status);
    assertEquals(RecommendationStatus.APPLIED.name(), status(r2));
    Response deferApplied = asAdmin("POST", "/api/v1/recommendations/defer", ids(r1));
    assertEquals(deferApplied.body, 500, deferApplied.status);
    assertTrue(deferApplied.body, deferApplied.body.contains("Invalid state transition from Applied to Deferred"));
    // Applying r1 again fails because APPLIED cannot move to APPLIED.
    assertEquals(500, asAdmin("POST", "/api/v1/recommendations/apply", ids(r1)).status);
  }

  @Test
  public void downloadingAgainKeepsStatusesAndRevertNeedsEveryRecommendation() throws Exception {
    String bundleId = analyzedBundle(recommendation(null, "r1", "High", true, null),
        recommendation(null, "r2", "High", true, null));
    String r1 = (String) byRule(bundleId, "r1").get("id");
    String r2 = (String) byRule(bundleId, "r2").get("id");
    // Setting the bundle back to UPLOADED and running check again loads the same file a second
    // time; r1's DEFERRED status must survive this.
    assertEquals(200, asAdmin("POST", "/api/v1/recommendations/defer", ids(r1)).status);
    assertEquals(200, asAdmin("PUT", "/api/v1/bundles/" + bundleId + "/UPLOADED", null).status);
    assertEquals(200, asAdmin("POST", "/api/v1/recommendations/check", "{}").status);
    assertEquals("DEFERRED", byRule(bundleId, "r1").get("status"));
    assertEquals("OPEN", byRule(bundleId, "r2").get("status"));

    // The ids are looked up again after the second download, so the test does not depend on
    // whether they were kept.
    r1 = (String) byRule(bundleId, "r1").get("id");
    r2 = (String) byRule(bundleId, "r2").get("id");
    Response apply = asAdmin("POST", "/api/v1/recommendations/apply", ids(r1, r2));
    assertEquals(apply.body, 200, apply.status);
    String eventId = (String) GsonUtil.fromJson(apply.body, HashMap.class).get("id");
    // Reverting the event with only r2 named fails with 500, and both recommendations stay
    // APPLIED, so a revert must name every recommendation of the event.
    assertEquals(500, asAdmin("POST", "/api/v1/recommendation_history/" + eventId + "/revert", ids(r2)).status);
    assertEquals(RecommendationStatus.APPLIED.name(), status(r1));
    assertEquals(RecommendationStatus.APPLIED.name(), status(r2));
  }

  @Test
  public void statusTransitions() {
    // Every status except APPLIED may move to APPLIED. Only APPLIED may move to REVERTED. DEFERRED
    // is reachable from every status but itself and APPLIED. Of the two cases checked below for
    // OPEN, DEFERRED may return to it and REVERTED may not.
    RecommendationStatus[] applicable = {RecommendationStatus.OPEN, RecommendationStatus.DEFERRED,
        RecommendationStatus.IGNORED, RecommendationStatus.REVERTED};
    for (RecommendationStatus status : applicable) {
      assertTrue(status.name(), status.canTransitionTo(RecommendationStatus.APPLIED));
    }
    assertFalse(RecommendationStatus.APPLIED.canTransitionTo(RecommendationStatus.APPLIED));
    assertTrue(RecommendationStatus.APPLIED.canTransitionTo(RecommendationStatus.REVERTED));
    for (RecommendationStatus status : Arrays.asList(RecommendationStatus.OPEN, RecommendationStatus.DEFERRED,
        RecommendationStatus.IGNORED, RecommendationStatus.REVERTED)) {
      assertFalse(status.name(), status.canTransitionTo(RecommendationStatus.REVERTED));
    }
    assertTrue(RecommendationStatus.OPEN.canTransitionTo(RecommendationStatus.DEFERRED));
    assertTrue(RecommendationStatus.IGNORED.canTransitionTo(RecommendationStatus.DEFERRED));
    assertTrue(RecommendationStatus.REVERTED.canTransitionTo(RecommendationStatus.DEFERRED));
    assertFalse(RecommendationStatus.DEFERRED.canTransitionTo(RecommendationStatus.DEFERRED));
    assertFalse(RecommendationStatus.APPLIED.canTransitionTo(RecommendationStatus.DEFERRED));
    assertTrue(RecommendationStatus.DEFERRED.canTransitionTo(RecommendationStatus.OPEN));
    assertFalse(RecommendationStatus.REVERTED.canTransitionTo(RecommendationStatus.OPEN));
  }

  @Test
  public void validationErrors() throws Exception {
    // r1 has autoApply false, so it has to be applied by hand. g1 and g2 share dependency group
    // "group1", so neither can be applied alone.
    String bundleId = analyzedBundle(recommendation(null, "r1", "High", false, null),
        recommendation(null, "g1", "High", true, "group1"), recommendation(null, "g2", "High", true, "group1"));
    String r1 = (String) byRule(bundleId, "r1").get("id");
    String g1 = (String) byRule(bundleId, "g1").get("id");

    // An empty recommendations list and a body with no list are both rejected with 412.
    assertEquals(412, asAdmin("POST", "/api/v1/recommendations/validate_apply", "{\"recommendations\":[]}").status);
    assertEquals(412, asAdmin("POST", "/api/v1/recommendations/apply", "{}").status);
    Response manual = asAdmin("POST", "/api/v1/recommendations/validate_apply", ids(r1));
    assertEquals(manual.body, 412, manual.status);
    assertTrue(manual.body, manual.body.contains("needs to be manually applied"));
    Response group = asAdmin("POST", "/api/v1/recommendations/validate_apply", ids(g1));
    assertEquals(group.body, 412, group.status);
    assertTrue(group.body, group.body.contains("is missing in the group 'group1'"));
    // Only the message is asserted for an unknown id, not the status code.
    Response unknown = asAdmin("POST", "/api/v1/recommendations/validate_apply", ids("nope"));
    assertTrue(unknown.body, unknown.body.contains("not found in the system"));

    // A rating of 9 is out of range and an empty body has no recommendation; both give 412.
    assertEquals(412, asAdmin("PUT", "/api/v1/recommendations/" + r1, "{\"recommendation\":{\"userRating\":9}}").status);
    assertEquals(412, asAdmin("PUT", "/api/v1/recommendations/" + r1, "{}").status);
    // new char[256] is filled with '\0'. Replacing it gives 256 'x' characters, which the server
    // rejects as a comment on both PUT and ignore.
    String longComment = new String(new char[256]).replace('\0', 'x');
    assertEquals(412, asAdmin("PUT", "/api/v1/recommendations/" + r1,
        "{\"recommendation\":{\"userComment\":\"" + longComment + "\"}}").status);
    assertEquals(412, asAdmin("POST", "/api/v1/recommendations/ignore",
        "{\"recommendations\":[{\"id\":\"" + r1 + "\",\"userComment\":\"" + longComment + "\"}]}").status);
    // Applying an unknown id fails with 500, while validate_apply only reports it in its message.
    assertEquals(500, asAdmin("POST", "/api/v1/recommendations/apply", ids("nope")).status);

    // With no recommendations in the body, validate_revert gives 412 even for an event id that
    // does not exist. With a recommendation given, it reports the unknown event id instead.
    assertEquals(412, asAdmin("POST", "/api/v1/recommendation_history/x/validate_revert", "{}").status);
    Response revertUnknown = asAdmin("POST", "/api/v1/recommendation_history/nope/validate_revert", ids(r1));
    assertEquals(revertUnknown.body, 412, revertUnknown.status);
    assertTrue(revertUnknown.body, revertUnknown.body.contains("Invalid event id 'nope'"));
    // A rating of 0 is refused with 412, while a rating of 2 gets past that check and fails with
    // 500 on the unknown event.
    assertEquals(412, asAdmin("POST", "/api/v1/recommendation_history/nope/feedback", "{\"userRating\":0}").status);
    assertEquals(500, asAdmin("POST", "/api/v1/recommendation_history/nope/feedback", "{\"userRating\":2}").status);
    assertEquals(412, asAdmin("GET", "/api/v1/recommendation_history/nope", null).status);
  }

  @Test
  public void feedbackStaysUnsentWithoutGatewayAndCleanupRemovesExpiredHistory() throws Exception {
    String bundleId = analyzedBundle(recommendation(null, "r1", "High", true, null));
    String r1 = (String) byRule(bundleId, "r1").get("id");
    // Rating a recommendation creates a feedback row; unsentFeedback then finds it among the rows
    // still to send.
    Response rate = asAdmin("PUT", "/api/v1/recommendations/" + r1, "{\"recommendation\":{\"userRating\":5}}");
    assertEquals(rate.body, 200, rate.status);

    FeedbackDAO feedbackDAO = injector.getInstance(FeedbackDAO.class);
    FeedbackEntity unsent = unsentFeedback(feedbackDAO, r1);
    assertNotNull(unsent);
    // After the push task runs, the row is still among those to send, so this run sent nothing.
    injector.getInstance(FeedbackPushTask.class).run();
    assertNotNull(unsentFeedback(feedbackDAO, r1));

    RecommendationHistoryDAO historyDAO = injector.getInstance(RecommendationHistoryDAO.class);
    // 400 * 24 * 60 * 60 * 1000 = 34,560,000,000 ms, which is more than an int can hold, so the
    // 400L keeps the multiplication in long.
    Date old = new Date(System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000);
    // An old history event and its feedback are created straight through the DAOs, backdated 400
    // days, to give the cleanup task something expired.
    RecommendationHistoryEntity expired = new RecommendationHistoryEntity();
    expired.setId(new RecommendationHistoryId(UUID.randomUUID().toString(), r1));
    expired.setBundleId(bundleId);
    expired.setAction(RecommendationHistoryAction.DEFER);
    expired.setContent("{}");
    expired.setCreatedTime(old);
    historyDAO.create(expired);
    FeedbackEntity expiredFeedback = new FeedbackEntity();
    expiredFeedback.setRecommendationHistory(expired);
    expiredFeedback.setInstanceId("old");
    expiredFeedback.setRuleId("old");
    expiredFeedback.setAction("Deferred");
    expiredFeedback.setBundleId(bundleId);
    expiredFeedback.setCreatedTime(old);
    feedbackDAO.create(expiredFeedback);

    // Cleanup must remove both expired rows while keeping the unsent feedback and the recent
    // history of r1.
    injector.getInstance(CleanupTask.class).run();

    assertNull(historyDAO.find(expired.getId()));
    assertNull(feedbackDAO.find(expiredFeedback.getId()));
    assertNotNull(feedbackDAO.find(unsent.getId()));
    assertFalse(historyDAO.findByRecommendationId(r1).isEmpty());
  }

  /**
   * Scans the feedback rows that findFeedbacksToSend returns and gives back the first whose
   * history row belongs to recId, or null if there is none.
   */
  private static FeedbackEntity unsentFeedback(FeedbackDAO feedbackDAO, String recId) {
    for (FeedbackEntity feedback : feedbackDAO.findFeedbacksToSend(0)) {
      if (recId.equals(feedback.getRecommendationHistory().getId().getRecId())) {
        return feedback;
      }
    }
    return null;
  }

  /**
   * The maps are changed in place. instanceId is built before ruleId is rewritten, and tagLine
   * after it, so "r1" becomes "rec-<uuid>-r1" in both ids and "Tag rec-<uuid>-r1". The final check
   * only analyzes this bundle if it is the newest uploaded one.
   */
  private String analyzedBundle(Map<String, Object>... recommendations) throws Exception {
    String bundleId = createUploadedBundle();
    for (Map<String, Object> recommendation : recommendations) {
      recommendation.put("instanceId", bundleId + "-" + recommendation.get("ruleId"));
      recommendation.put("ruleId", bundleId + "-" + recommendation.get("ruleId"));
      recommendation.put("tagLine", "Tag " + recommendation.get("ruleId"));
    }
    writeRecommendations(bundleId, recommendations);
    Response check = asAdmin("POST", "/api/v1/recommendations/check", "{}");
    assertEquals(check.body, 200, check.status);
    return bundleId;
  }

  /**
   * With a null bundle id the rule id stays bare, for analyzedBundle to prefix later. The
   * description and the property "dfs.<ruleId>" always use the bare id. Each recommendation gets
   * one hdfs-site configuration, configured "1" and recommended "2", inside a mutable list.
   */
  private static Map<String, Object> recommendation(String bundleId, String ruleId, String priority, boolean autoApply,
      String group) {
    Map<String, Object> rec = new HashMap<>();
    String rule = bundleId == null ? ruleId : bundleId + "-" + ruleId;
    rec.put("instanceId", rule);
    rec.put("ruleId", rule);
    rec.put("tagLine", "Tag " + rule);
    rec.put("priority", priority);
    rec.put("service", "HDFS");
    rec.put("component", "NAMENODE");
    rec.put("type", "Performance");
    rec.put("description", "Description of " + ruleId);
    rec.put("hosts", Arrays.asList("host1.example.com", "host2.example.com"));
    rec.put("autoApply", autoApply);
    if (group != null) {
      rec.put("dependencyGroup", group);
    }
    Map<String, Object> config = new HashMap<>();
    config.put("configFile", "hdfs-site");
    config.put("property", "dfs." + ruleId);
    config.put("configured", "1");
    config.put("recommended", "2");
    rec.put("configurations", new ArrayList<>(Arrays.asList(config)));
    return rec;
  }

  /**
   * Writes {"recommendations":[...]} as UTF-8 JSON under the bundle's id. The file is recorded
   * before writing so cleanup still finds a file that was only partly written.
   */
  private void writeRecommendations(String bundleId, Map<String, Object>... recommendations) throws Exception {
    File file = new File(RECOMMENDATIONS_DIR, bundleId + ".json");
    files.add(file);
    Map<String, Object> content = new HashMap<>();
    content.put("recommendations", Arrays.asList(recommendations));
    FileUtils.writeStringToFile(file, GsonUtil.toJson(content), StandardCharsets.UTF_8);
  }

  /**
   * The random "rec-" id keeps bundles from different tests apart. The private key is set because
   * check refuses a bundle without one.
   */
  private static String createUploadedBundle() {
    BundleEntity bundle = new BundleEntity();
    bundle.setId("rec-" + UUID.randomUUID());
    bundle.setCaseNumber("0");
    bundle.setState(BundleState.UPLOADED);
    bundle.setPrivateKey("private-key");
    injector.getInstance(BundleDAO.class).create(bundle);
    return bundle.getId();
  }

  /**
   * Reads the bundle's current row straight from the DAO, bypassing the REST API.
   */
  private static BundleEntity bundle(String bundleId) {
    return injector.getInstance(BundleDAO.class).find(bundleId);
  }

  /**
   * Builds {"recommendations":[{"id":"a"},{"id":"b"}]}; the comma goes only before entries after
   * the first, and no ids give an empty array.
   */
  private static String ids(String... recIds) {
    StringBuilder body = new StringBuilder("{\"recommendations\":[");
    for (int i = 0; i < recIds.length; i++) {
      body.append(i == 0 ? "" : ",").append("{\"id\":\"").append(recIds[i]).append("\"}");
    }
    return body.append("]}").toString();
  }

  /**
   * Fails the test unless the single-recommendation GET returns 200, then returns its status name.
   */
  private static String status(String recId) throws Exception {
    Response response = asAdmin("GET", "/api/v1/recommendations/" + recId, null);
    assertEquals(response.body, 200, response.status);
    Map<String, Object> recommendation = (Map<String, Object>) GsonUtil.fromJson(response.body, HashMap.class)
        .get("recommendation");
    return (String) recommendation.get("status");
  }

  /**
   * A linear scan of the bundle's listing by the prefixed rule id. It returns null when the
   * recommendation is not listed, for example once it has been applied.
   */
  private static Map<String, Object> byRule(String bundleId, String ruleId) throws Exception {
    for (Map<String, Object> rec : recommendations(asAdmin("GET", "/api/v1/bundles/" + bundleId + "/recommendations",
        null))) {
      if ((bundleId + "-" + ruleId).equals(rec.get("ruleId"))) {
        return rec;
      }
    }
    return null;
  }

  /**
   * Fails unless the response is 200, then returns the recommendations list parsed as untyped
   * maps.
   */
  private static List<Map<String, Object>> recommendations(Response response) {
    assertEquals(response.body, 200, response.status);
    return (List<Map<String, Object>>) GsonUtil.fromJson(response.body, HashMap.class).get("recommendations");
  }
}
