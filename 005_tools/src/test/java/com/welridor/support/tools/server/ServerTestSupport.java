/*
 * Starts one support-tool server for the whole test JVM and hands it to every subclass through
 * static fields. Its ini file asks for port 0, so a free port is chosen and read back with
 * getPort. The folders live in a temporary home, and the in-memory database module overrides the
 * controller's bindings. call() sends plain HTTP with optional basic auth and returns status and
 * body.
 */
package com.welridor.support.tools.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.persist.jpa.InMemoryDatabaseModule;
import com.google.inject.util.Modules;
import com.welridor.support.tools.server.keygen.MaskKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;

/**
 * Starts one support-tool server per test JVM, as SupportToolServer.main does, on a free port, with its folders in a
 * temporary directory and its database in memory; gives plain HTTP calls to it.
 */
public abstract class ServerTestSupport {
  protected static final String ADMIN = "admin";
  protected static String adminPassword = "admin";
  protected static Injector injector;
  protected static SupportToolServer server;
  protected static File home;

  /**
   * A guard on the static server makes later test classes reuse the running instance; synchronized
   * keeps two classes from starting it at once.
   */
  @BeforeClass
  public static synchronized void startServer() throws Exception {
    if (server != null) {
      return;
    }
    home = Files.createTempDirectory("hst-server").toFile();
    File settings = new File(home, "hst-server.ini");
    FileUtils.writeStringToFile(settings, "[server]\nport=0\n"
        + "tmp.dir=" + new File(home, "tmp") + "\nstorage.dir=" + new File(home, "data") + "\n"
        + "[bundle]\nmonitor.interval=1\n"
        + "[agent]\nrequest.syncup.interval=5\n"
        + "[management]\nupdates.dir=" + new File(home, "updates") + "\n"
        + "[security]\nanonymization.private.key=" + new File(home, "anonymization/private.key") + "\n",
        StandardCharsets.UTF_8);
    System.setProperty(Configuration.CONFIG_FILE_PROPERTY, settings.getPath());
    // The agent settings sit at a fixed system path; the shipped copy is placed there only if none
    // exists, so that path must be writable.
    File agentSettings = new File("/etc/hst/conf/hst-agent.ini");
    if (!agentSettings.exists()) {
      FileUtils.copyFile(new File("conf/hst-agent.ini"), agentSettings);
    }
    // The scripts folder to copy into is read from that agent ini.
    FileUtils.copyFileToDirectory(new File("../stubs/hst-agent/scripts/hdfs.xml"),
        new File(Configuration.readConfigFile(agentSettings).getProperty("agent.scripts_dir")));
    MaskKeyGenerator.main();
    // Modules.override lets the in-memory database bindings replace those of the controller
    // module.
    injector = Guice.createInjector(Modules.override(ControllerModule.getInstance()).with(new InMemoryDatabaseModule()));
    server = injector.getInstance(SupportToolServer.class);
    server.run();
  }

  /**
   * Sends a JSON body when one is given and adds basic auth only when a user is given.
   */
  protected static Response call(String method, String path, String body, String user, String password)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
        .openConnection();
    connection.setRequestMethod(method);
    if (user != null) {
      String credentials = user + ":" + password;
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      OutputStream out = connection.getOutputStream();
      out.write(body.getBytes(StandardCharsets.UTF_8));
      out.close();
    }
    int status = connection.getResponseCode();
    // Statuses of 400 and above are read from the error stream, which may be null; in that case
    // the body becomes an empty string.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    return new Response(status, text);
  }

  protected static Response asAdmin(String method, String path, String body) throws IOException {
    return call(method, path, body, ADMIN, adminPassword);
  }

  /**
   * Sends no credentials, as an agent call does.
   */
  protected static Response asAgent(String method, String path, String body) throws IOException {
    return call(method, path, body, null, null);
  }

  protected static class Response {
    public final int status;
    public final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }
}
