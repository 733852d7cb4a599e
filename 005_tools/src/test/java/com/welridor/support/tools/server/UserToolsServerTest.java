/*
 * Drives the running server over HTTP and checks its JSON replies, its HTML pages and the log
 * output the server writes. Response bodies are parsed by Gson into raw maps, so JSON numbers come
 * back as Double and are compared as 2.0 or 0.0. Each capture test first registers a uniquely
 * named agent and unregisters it in a finally block. It then polls the returned job through
 * awaitJob until the job ends. The password test changes the admin password and puts it back in a
 * finally block. The adminPassword field must always hold the current password, or later sign-ins
 * fail.
 */
package com.welridor.support.tools.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.inject.persist.UnitOfWork;
import com.welridor.support.tools.server.dao.UserDAO;
import com.welridor.support.tools.server.entity.UserEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.crypto.password.StandardPasswordEncoder;

/**
 * Schedules, captures over SSH and their jobs, services, config check, analytics, password change and the HTML
 * pages, driven over HTTP as a signed-in user drives them.
 */
public class UserToolsServerTest extends ServerTestSupport {
  /**
   * A single parser is shared by every response body; reading into Map.class yields nested maps,
   * lists, strings and Double numbers.
   */
  private static final Gson GSON = new Gson();
  /**
   * This is the absolute path where the capture command expects the helper script. The stub is
   * copied here before the tests, and the job's command and the job page are checked for it.
   */
  private static final File PARALLEL_SH = new File("/usr/hdp/share/hst/parallel-sh.py");

  @BeforeClass
  public static void installParallelSh() throws IOException {
    // The stub path is relative to the working directory, and the copy overwrites any script
    // already at the target. If the target directory cannot be written, the class fails before any
    // test runs.
    FileUtils.copyFile(new File("../stubs/hst/parallel-sh.py"), PARALLEL_SH);
  }

  @Test
  public void schedulesAreSetDescribedAndRead() throws Exception {
    // Daily fields become a five-field cron expression with the minute first: hour 2 and minute 30
    // give "30 2 * * *".
    Response daily = asAdmin("POST", "/api/v1/schedule", "{\"period\":\"DAILY\",\"hour\":2,\"minute\":30}");
    assertEquals(daily.body, 200, daily.status);
    Map<?, ?> schedule = schedule(daily);
    assertEquals("30 2 * * *", schedule.get("schedule"));
    assertEquals("ACTIVE", schedule.get("status"));
    // A request with no status reads back as ACTIVE, and the message names the period and ends
    // with the time in 12-hour form.
    assertTrue(daily.body, message(daily).startsWith("Successfully scheduled capture: DAILY"));
    assertTrue(daily.body, message(daily).endsWith("At 2:30 AM"));

    // A weekly schedule puts dow in the last field, so 4:05 on day 3 gives "5 4 * * 3". PAUSED
    // changes the verb in the message to paused.
    Response weekly = asAdmin("POST", "/api/v1/schedule",
        "{\"period\":\"WEEKLY\",\"dow\":3,\"hour\":4,\"minute\":5,\"status\":\"PAUSED\"}");
    assertEquals("5 4 * * 3", schedule(weekly).get("schedule"));
    assertTrue(weekly.body, message(weekly).startsWith("Successfully paused capture: WEEKLY"));
    // Reading the schedule back returns the stored period and status, plus the name of the user
    // who set it.
    Response read = asAdmin("GET", "/api/v1/schedule", null);
    assertEquals(read.body, 200, read.status);
    assertEquals("5 4 * * 3", schedule(read).get("schedule"));
    assertEquals("WEEKLY", schedule(read).get("period"));
    assertEquals("PAUSED", schedule(read).get("status"));
    assertEquals("admin", schedule(read).get("user"));

    // Monthly adds the week of month after a hash: day 1 in week 2 at 23:00 gives "0 23 * * 1#2".
    Response monthly = asAdmin("POST", "/api/v1/schedule",
        "{\"period\":\"MONTHLY\",\"dow\":1,\"wom\":2,\"hour\":23,\"minute\":0}");
    assertEquals("0 23 * * 1#2", schedule(monthly).get("schedule"));
    read = asAdmin("GET", "/api/v1/schedule", null);
    assertEquals("MONTHLY", schedule(read).get("period"));
    // Gson reads a JSON number in a raw map as a Double, hence 2.0.
    assertEquals(2.0, schedule(read).get("wom"));

    // A custom schedule keeps the given cron string as it is and reads back with period CUSTOM.
    Response custom = asAdmin("POST", "/api/v1/schedule", "{\"custom\":true,\"schedule\":\"15 1 * * 1-5\"}");
    assertEquals(custom.body, 200, custom.status);
    read = asAdmin("GET", "/api/v1/schedule", null);
    assertEquals("CUSTOM", schedule(read).get("period"));
    assertEquals("15 1 * * 1-5", schedule(read).get("schedule"));

    // Status REMOVED deletes the schedule, so a later read returns only the message.
    Response removed = asAdmin("POST", "/api/v1/schedule",
        "{\"custom\":true,\"schedule\":\"15 1 * * 1-5\",\"status\":\"REMOVED\"}");
    assertTrue(removed.body, message(removed).startsWith("Successfully removed capture: "));
    assertEquals("No schedule available.", message(asAdmin("GET", "/api/v1/schedule", null)));
  }

  @Test
  public void invalidSchedulesAreRefusedWithTheirError() throws Exception {
    // A minute of 61 fails cron validation, and the 400 message quotes the whole expression.
    Response cron = asAdmin("POST", "/api/v1/schedule", "{\"custom\":true,\"schedule\":\"61 1 * * *\"}");
    assertEquals(400, cron.status);
    assertEquals("Invalid schedule '61 1 * * *'", message(cron));

    // With no wom given, the monthly schedule fails the 1 to 4 check, so an absent week counts as
    // out of range.
    Response monthly = asAdmin("POST", "/api/v1/schedule", "{\"period\":\"MONTHLY\",\"dow\":1,\"hour\":1}");
    assertEquals(400, monthly.status);
    assertEquals("Schedule week of month value should be between 1 and 4.", message(monthly));

    Response weekly = asAdmin("POST", "/api/v1/schedule", "{\"period\":\"WEEKLY\",\"dow\":8,\"hour\":1}");
    assertEquals("Schedule day of week value should be between 0 and 7.", message(weekly));
    // Hour 24 and minute 60 are each one past the top of their range, so the bounds are inclusive
    // at 23 and 59.
    Response hour = asAdmin("POST", "/api/v1/schedule", "{\"period\":\"DAILY\",\"hour\":24}");
    assertEquals("Schedule hour of the day value should be between 0 and 23.", message(hour));
    Response minute = asAdmin("POST", "/api/v1/schedule", "{\"period\":\"DAILY\",\"minute\":60}");
    assertEquals("Schedule minute value should be between 0 and 59.", message(minute));

    // A body that cannot be bound, here a string for a numeric hour, gets 412 rather than the 400
    // used for range errors.
    assertEquals(412, asAdmin("POST", "/api/v1/schedule", "{\"hour\":\"two\"}").status);
  }

  @Test
  public void captureRunsParallelShAsAJob() throws Exception {
    // A random agent name keeps this test apart from agents that other tests leave in the same
    // server.
    String agent = "capture-" + UUID.randomUUID() + ".example.com";
    register(agent);
    String caseNumber = String.valueOf(System.nanoTime());
    Response capture;
    // The agent is unregistered in finally so that a failed capture call does not leave it
    // registered. The job is only polled after that.
    try {
      // The case number holds a space and double quotes. With nanoTime 123 the JSON value is 123
      // "A", and the stub output must show it as -c "123 \"A\"", with the inner quotes
      // backslash-escaped.
      capture = asAdmin("POST", "/api/v1/bundles/capture", "{\"caseNumber\":\"" + caseNumber
          + " \\\"A\\\"\",\"services\":[\"HDFS\"],\"agents\":[\"" + agent + "\"]}");
    } finally {
      unregister(agent);
    }
    assertEquals(capture.body, 202, capture.status);
    // A 202 means the capture runs in the background; the returned jobId is what awaitJob polls.
    String jobId = (String) json(capture.body).get("jobId");

    Map<?, ?> job = awaitJob(jobId);
    assertEquals(job.toString(), "COMPLETE", job.get("status"));
    // The command runs through /bin/sh -c, calling python with the copied stub and then -n.
    assertTrue(job.toString(), ((String) job.get("command")).startsWith("/bin/sh -c python " + PARALLEL_SH + " -n "));
    assertEquals(0.0, job.get("exitCode"));
    // The stub echoes each host, the connection mode and the remote hst capture command, with the
    // services after -d and the case number after -c.
    assertTrue(job.toString(), ((String) job.get("stdout"))
        .contains(agent + " [passwordless ssh]: hst capture -d \"HDFS\" -c \"" + caseNumber + " \\\"A\\\"\""));

    // Deleting a job answers 204 and the job is then gone. Deleting it a second time is answered
    // 500, not 404.
    assertEquals(204, asAdmin("DELETE", "/api/v1/jobs/" + jobId, null).status);
    assertEquals(404, asAdmin("GET", "/api/v1/jobs/" + jobId, null).status);
    assertEquals(500, asAdmin("DELETE", "/api/v1/jobs/" + jobId, null).status);
  }

  @Test
  public void servicesAndTheirReportsComeFromTheCaptureSpecs() throws Exception {
    Response services = asAdmin("GET", "/api/v1/services", null);
    assertEquals(services.body, 200, services.status);
    // Services are matched by key here but by name in the reports list below. The alias list
    // prints as [hadoop] through its toString.
    Map<?, ?> hdfs = find((List<?>) json(services.body).get("services"), "key", "HDFS");
    // trim makes the check ignore any whitespace around the spec's description text.
    assertEquals("Collect data for HDFS issues", ((String) hdfs.get("description")).trim());
    assertEquals("[hadoop]", String.valueOf(hdfs.get("alias")));

    Response reports = asAdmin("GET", "/api/v1/services/reports", null);
    assertEquals(reports.body, 200, reports.status);
    hdfs = find((List<?>) json(reports.body).get("services"), "name", "HDFS");
    // This check assumes hdfs-fsck is the first report listed for HDFS.
    Map<?, ?> fsck = (Map<?, ?>) ((List<?>) hdfs.get("reports")).get(0);
    assertEquals("hdfs-fsck", fsck.get("name"));
    assertEquals("reports", fsck.get("category"));
    assertEquals("File system check report", ((String) fsck.get("description")).trim());
    assertEquals("[NAMENODE]", String.valueOf(fsck.get("applicableComponentNames")));
  }

  @Test
  public void configIsCheckedAndAnalyticsAreLogged() throws Exception {
    Response check = asAdmin("GET", "/api/v1/checkconfig", null);
    assertEquals(check.body, 200, check.status);
    // A clean check returns the errors key with a JSON null. containsKey tells that apart from a
    // missing key, which get alone cannot.
    assertTrue(check.body, json(check.body).containsKey("errors"));
    assertNull(check.body, json(check.body).get("errors"));

    final StringBuilder logged = new StringBuilder();
    // The appender collects the rendered text of every event sent to the analytics logger. It
    // needs no layout because only the message is kept.
    AppenderSkeleton appender = new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent event) {
        logged.append(event.getRenderedMessage());
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }

      @Override
      public void close() {
      }
    };
    // The appender is attached only around this request and removed in finally, so it does not
    // keep collecting for later tests.
    Logger.getLogger("analytics").addAppender(appender);
    try {
      Response analytics = asAdmin("POST", "/api/v1/analytics", "{\"page\":\"bundles\",\"clicks\":3}");
      assertEquals(analytics.body, 202, analytics.status);
      // Everything captured is parsed as a single JSON object, whose page and timestamp must match
      // the request and the response.
      Map<?, ?> logEntry = json(logged.toString());
      assertEquals("bundles", logEntry.get("page"));
      assertEquals(json(analytics.body).get("timestamp"), logEntry.get("timestamp"));
      // A click count of 3 read into a raw Gson map would print as 3.0; the check asserts that
      // form never reaches the log.
      assertFalse(logged.toString(), logged.toString().contains("3.0"));
    } finally {
      Logger.getLogger("analytics").removeAppender(appender);
    }
    // A JSON array where an object is expected is refused with 412.
    assertEquals(412, asAdmin("POST", "/api/v1/analytics", "[1]").status);
  }

  @Test
  public void passwordChangesOnlyWithTheCurrentPassword() throws Exception {
    // The page helpers and the later admin calls sign in with adminPassword. It is therefore
    // updated right after each change and put back in finally.
    String original = adminPassword;
    UserDAO users = injector.getInstance(UserDAO.class);
    UserEntity admin = users.findUserByName(ADMIN);
    // The stored hash is reset with the older salted SHA-256 encoder, so the test starts from that
    // format and can check that sign-in still accepts it.
    admin.setPassword(new StandardPasswordEncoder().encode(original));
    users.update(admin);
    assertEquals(200, asAdmin("GET", "/api/v1/checkconfig", null).status);
    Response wrong = asAdmin("POST", "/api/v1/modifyPassword",
        "{\"currentPassword\":\"not-it\",\"newPassword\":\"other\"}");
    // A wrong current password is refused with an error message, and the old password keeps
    // working.
    assertEquals("Current password is incorrect.", json(wrong.body).get("error"));
    assertEquals(200, asAdmin("GET", "/api/v1/checkconfig", null).status);

    Response changed = asAdmin("POST", "/api/v1/modifyPassword",
        "{\"currentPassword\":\"" + original + "\",\"newPassword\":\"rest-secret\"}");
    // Success is signalled by an error key that is present but null.
    assertTrue(changed.body, json(changed.body).containsKey("error"));
    assertNull(changed.body, json(changed.body).get("error"));
    adminPassword = "rest-secret";
    try {
      // Ending the unit of work drops the persistence context. The next lookup then reads the row
      // the server just wrote, not the admin entity loaded above.
      injector.getInstance(UnitOfWork.class).end();
      // The new hash carries the BCrypt $2a$ prefix, so a change re-encodes the password with
      // BCrypt.
      assertTrue(users.findUserByName(ADMIN).getPassword().startsWith("$2a$"));
      assertEquals(401, call("GET", "/api/v1/checkconfig", null, ADMIN, original).status);
      assertEquals(200, asAdmin("GET", "/api/v1/checkconfig", null).status);

      // The HTML form path gives the same refusal, as a 400 page.
      Page refused = page("POST", "/changePassword", "currentPassword=not-it&newPassword=x", null);
      assertEquals(400, refused.status);
      assertTrue(refused.body, refused.body.contains("Current password is incorrect."));

      // The original password goes into a form body, so it is URL-encoded in case it holds
      // characters that have meaning there.
      Page form = page("POST", "/changePassword",
          "currentPassword=rest-secret&newPassword=" + URLEncoder.encode(original, "UTF-8"), null);
      assertEquals(form.body, 200, form.status);
      assertTrue(form.body, form.body.contains("Password changed."));
      adminPassword = original;
      assertEquals(401, call("GET", "/api/v1/checkconfig", null, ADMIN, "rest-secret").status);
      assertEquals(200, asAdmin("GET", "/api/v1/checkconfig", null).status);
    } finally {
      // If the test stopped between the two changes, the password is set back through the REST
      // call, signed in with whatever adminPassword holds.
      if (!adminPassword.equals(original)) {
        asAdmin("POST", "/api/v1/modifyPassword",
            "{\"currentPassword\":\"" + adminPassword + "\",\"newPassword\":\"" + original + "\"}");
        adminPassword = original;
      }
    }
  }

  @Test
  public void reportShowAndLogoutPages() throws Exception {
    // The agent stays registered across all three captures so the request page can be checked for
    // it.
    String agent = "pages-" + UUID.randomUUID() + ".example.com";
    register(agent);
    String first;
    String second;
    String third;
    try {
      // Each capture gets its own case number, so the filtered bundle lookup finds exactly one
      // bundle.
      first = captureBundle("pages-a-" + System.nanoTime());
      second = captureBundle("pages-b-" + System.nanoTime());
      third = captureBundle("pages-c-" + System.nanoTime());
    } finally {
      unregister(agent);
    }

    Page report = page("GET", "/report", null, null);
    assertEquals(200, report.status);
    // The report template puts a line break between the Key label and the bundle id.
    assertTrue(report.body, report.body.contains("Key: \n" + first));
    assertTrue(report.body, report.body.contains("value=\"remove_all\""));

    for (String type : new String[] {"agent", "request", "bundle", "job"}) {
      Page table = page("GET", "/show?type=" + type, null, null);
      assertEquals(200, table.status);
      // The title is the capitalised type followed by a line break: type agent expects Agent, a
      // newline, then " Records".
      assertTrue(table.body, table.body.contains(Character.toUpperCase(type.charAt(0)) + type.substring(1)
          + "\n Records"));
    }
    assertTrue(page("GET", "/show?type=agent", null, null).body.contains("<td>" + agent + "</td>"));
    assertTrue(page("GET", "/show?type=request", null, null).body.contains("<td>" + agent + "</td>"));
    assertTrue(page("GET", "/show?type=bundle", null, null).body.contains(">" + first + "</a>"));
    assertTrue(page("GET", "/show?type=job", null, null).body.contains("python " + PARALLEL_SH));

    // Right after capture, the bundle's state blocks removal. Cancelling each bundle, answered
    // 202, lets the remove actions below succeed.
    Page capturing = page("POST", "/report", "action=remove&bundleid=" + first, null);
    assertTrue(capturing.body, capturing.body.contains("does not allow it to be removed"));
    for (String bundle : new String[] {first, second, third}) {
      assertEquals(202, asAdmin("POST", "/api/v1/bundles/" + bundle + "/cancel", null).status);
    }
    Page removed = page("POST", "/report", "action=remove&bundleid=" + first, null);
    assertEquals(200, removed.status);
    assertFalse(removed.body, removed.body.contains(first));
    assertTrue(removed.body, removed.body.contains(second));
    // remove_all clears the two remaining bundles from the page.
    Page removedAll = page("POST", "/report", "action=remove_all", null);
    assertFalse(removedAll.body, removedAll.body.contains(second));
    assertFalse(removedAll.body, removedAll.body.contains(third));

    // The first signed-in page sets a session cookie. The five-argument calls then send only that
    // cookie, with no password.
    Page signedIn = page("GET", "/report", null, null);
    assertNotNull(signedIn.cookie);
    assertEquals(200, page("GET", "/report", null, signedIn.cookie, null).status);
    // Logout redirects to the report, and the same cookie is refused afterwards, so logout ends
    // the session.
    Page logout = page("GET", "/logout", null, signedIn.cookie, null);
    assertEquals(302, logout.status);
    assertTrue(logout.location, logout.location.endsWith("/report"));
    assertEquals(401, page("GET", "/report", null, signedIn.cookie, null).status);
  }

  private static void register(String agent) throws IOException {
    Response register = asAgent("POST", "/api/v1/register",
        "{\"id\":\"" + agent + "\",\"ip\":\"127.0.0.1\",\"version\":\"1.0.0\"}");
    assertEquals(register.body, 200, register.status);
  }

  private static void unregister(String agent) throws IOException {
    assertEquals(200, asAgent("POST", "/api/v1/unregister/" + agent, null).status);
  }

  /**
   * Starts a capture with no service or agent list and waits for its job. It then looks the bundle
   * up by its case number, expects exactly one match, and returns its id.
   */
  private static String captureBundle(String caseNumber) throws Exception {
    Response capture = asAdmin("POST", "/api/v1/bundles/capture", "{\"caseNumber\":\"" + caseNumber + "\"}");
    assertEquals(capture.body, 202, capture.status);
    awaitJob((String) json(capture.body).get("jobId"));
    Response bundles = asAdmin("GET", "/api/v1/bundles?filter=" + caseNumber, null);
    List<?> list = (List<?>) json(bundles.body).get("bundles");
    assertEquals(bundles.body, 1, list.size());
    return (String) ((Map<?, ?>) list.get(0)).get("bundleId");
  }

  /**
   * Polls every 50 ms and returns on COMPLETE or ERROR. After 20 seconds it returns the job in
   * whatever state it is in, leaving the caller's status assertion to report the timeout.
   */
  private static Map<?, ?> awaitJob(String jobId) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      Response response = asAdmin("GET", "/api/v1/jobs/" + jobId, null);
      assertEquals(response.body, 200, response.status);
      Map<?, ?> job = json(response.body);
      if ("COMPLETE".equals(job.get("status")) || "ERROR".equals(job.get("status"))
          || System.currentTimeMillis() > end) {
        return job;
      }
      Thread.sleep(50);
    }
  }

  private static Map<?, ?> schedule(Response response) {
    // Returns null if the body has no schedule key.
    return (Map<?, ?>) json(response.body).get("schedule");
  }

  private static String message(Response response) {
    return (String) json(response.body).get("message");
  }

  private static Map<?, ?> json(String text) {
    return GSON.fromJson(text, Map.class);
  }

  /**
   * Returns the first map whose value under key equals value. If none matches, the AssertionError
   * fails the test and shows the whole list.
   */
  private static Map<?, ?> find(List<?> list, String key, String value) {
    for (Object item : list) {
      if (value.equals(((Map<?, ?>) item).get(key))) {
        return (Map<?, ?>) item;
      }
    }
    throw new AssertionError(value + " not in " + list);
  }

  /**
   * Signs in as the admin with the current adminPassword.
   */
  private static Page page(String method, String path, String form, String cookie) throws IOException {
    return page(method, path, form, cookie, adminPassword);
  }

  /** An HTML page as a browser gets it: a form body, the session cookie, basic sign-in unless password is null. */
  private static Page page(String method, String path, String form, String cookie, String password)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
        .openConnection();
    // Redirects are not followed, so a 302 and its Location header reach the caller.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    if (password != null) {
      connection.setRequestProperty("Authorization", "Basic "
          + Base64.encodeBase64String((ADMIN + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    // A form body turns the request into a URL-encoded form post; without one, nothing is written.
    if (form != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.getOutputStream();
      out.write(form.getBytes(StandardCharsets.UTF_8));
      out.close();
    }
    int status = connection.getResponseCode();
    // For status 400 and above getInputStream throws, so the body comes from the error stream.
    // That stream can be null, which gives an empty body.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    String setCookie = connection.getHeaderField("Set-Cookie");
    // Only the name=value part before the first semicolon is kept as the cookie. If the response
    // sets no new cookie, the one sent is passed on, so a chain of calls keeps the session.
    return new Page(status, body, setCookie == null ? cookie : setCookie.split(";")[0],
        connection.getHeaderField("Location"));
  }

  /**
   * Holds the status, body, session cookie and redirect target of one page response.
   */
  private static class Page {
    final int status;
    final String body;
    final String cookie;
    final String location;

    Page(int status, String body, String cookie, String location) {
      this.status = status;
      this.body = body;
      this.cookie = cookie;
      this.location = location;
    }
  }
}
