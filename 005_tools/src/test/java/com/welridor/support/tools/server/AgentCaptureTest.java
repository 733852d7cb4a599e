package com.welridor.support.tools.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.welridor.smartsense.commons.util.TarArchive;
import com.welridor.support.tools.server.dao.BundleDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class AgentCaptureTest extends ServerTestSupport {

  @Test
  public void agentsRegisterAndAreManagedFromTheUi() throws Exception {
    Response register = asAgent("POST", "/api/v1/register",
        "{\"id\":\"reg1.example.com\",\"ip\":\"10.0.0.1\",\"version\":\"1.0.0\"}");
    assertEquals(register.body, 200, register.status);
    assertTrue(register.body, register.body.contains("\"status\":\"REGISTERED\""));
    AgentDriver.register("reg2.example.com");

    Response updates = asAgent("GET", "/api/v1/updates/reg1.example.com?version=1.0.1", null);
    assertTrue(updates.body, updates.body.contains("LATEST"));
    Response config = asAgent("GET", "/api/v1/config", null);
    assertEquals(200, config.status);
    assertTrue(config.body, config.body.contains("anonymization.shared.key"));
    File patch = new File(home, "updates/upload/config-update.tgz");
    FileUtils.writeStringToFile(patch, "patch", StandardCharsets.UTF_8);
    assertEquals("patch", asAgent("GET", "/api/v1/config-patch", null).body);

    Response agents = asAdmin("GET", "/api/v1/agents", null);
    assertTrue(agents.body, agents.body.contains("reg1.example.com") && agents.body.contains("reg2.example.com"));
    assertEquals(200, asAdmin("PUT", "/api/v1/agents/reg1.example.com", "{\"status\":\"unregistered\"}").status);
    assertFalse(asAdmin("GET", "/api/v1/agents", null).body.contains("reg1.example.com"));
    assertEquals(404, asAdmin("PUT", "/api/v1/agents/nobody.example.com", "{\"status\":\"registered\"}").status);

    Response unregister = asAdmin("POST", "/api/v1/agents/unregister", "{\"agents\":[\"reg2.example.com\"]}");
    assertTrue(unregister.body, unregister.body.contains("\"reg2.example.com\":\"UNREGISTERED\""));
    Response agentUnregister = asAgent("POST", "/api/v1/unregister/reg1.example.com", "");
    assertTrue(agentUnregister.body, agentUnregister.body.contains("UNREGISTERED"));

    assertEquals(204, asAdmin("DELETE", "/api/v1/agents/reg2.example.com", null).status);
    assertFalse(asAdmin("GET", "/api/v1/agents", null).body.contains("reg2.example.com"));
  }

  @Test
  public void twoAgentsCaptureABundleThatIsAssembled() throws Exception {
    File productInfo = new File("/etc/hst/conf/productinfo.json");
    if (!productInfo.exists()) {
      FileUtils.copyFile(new File("conf/productinfo.json"), productInfo);
    }
    String key = AgentDriver.capture("1001", "cap1.example.com", "cap2.example.com");
    String state = AgentDriver.awaitState(key, 30000, "COMPLETED", "UPLOADING", "UPLOADED", "UPLOAD_FAILED");
    assertTrue(state, state.matches("COMPLETED|UPLOADING|UPLOADED|UPLOAD_FAILED"));

    File bundle = new File(home, "data/" + key + ".tgz");
    assertTrue(bundle.getPath(), bundle.isFile());
    File out = Files.createTempDirectory("hst-bundle").toFile();
    new TarArchive(bundle).extract(out);
    File dir = new File(out, key);
    assertTrue(new File(dir, "cap1.example.com-bundle-" + key + ".tgz").isFile());
    assertTrue(new File(dir, "cap2.example.com-bundle-" + key + ".tgz").isFile());
    String metadata = FileUtils.readFileToString(new File(dir, "meta/metadata.json"), StandardCharsets.UTF_8);
    assertTrue(metadata, metadata.contains(key));
    assertFalse(metadata, metadata.contains("admin@example.com"));
    assertTrue(metadata, metadata.contains("##"));
    assertTrue(new File(dir, "meta/capture_report.json").isFile());
    assertTrue(new File(dir, "meta/productinfo.json").isFile());
    Collection<File> keys = FileUtils.listFiles(new File(dir, "meta/keys"), null, true);
    assertFalse(keys.isEmpty());
    for (File file : keys) {
      assertFalse(file.getName(), file.getName().contains("private"));
    }
    assertNotNull(injector.getInstance(BundleDAO.class).find(key).getPrivateKey());

    Response info = asAdmin("GET", "/api/v1/bundles/" + key, null);
    assertTrue(info.body, info.body.contains("cap1.example.com") && info.body.contains("cap2.example.com"));
  }

  @Test
  public void aRequestOfTheSameCaseJoinsTheOpenBundle() throws Exception {
    AgentDriver.register("join1.example.com", "join2.example.com", "join3.example.com");
    String key = AgentDriver.request("join1.example.com", "2002", "HDFS");
    assertEquals(key, AgentDriver.request("join2.example.com", "2002", "YARN"));
    assertFalse(key.equals(AgentDriver.request("join3.example.com", "2003", "HDFS")));

    Response created = asAdmin("POST", "/api/v1/bundles", "{\"caseNumber\":\"2004\",\"command\":\"create\"}");
    assertEquals(created.body, 200, created.status);
    String uiKey = (String) new Gson().fromJson(created.body, Map.class).get("request_key");
    assertEquals(uiKey, AgentDriver.request("join1.example.com", "2004", "HDFS"));
    Response agentCreated = asAgent("POST", "/api/v1/bundle_create_request",
        "{\"caseNumber\":\"2004\",\"command\":\"create\"}");
    assertTrue(agentCreated.body, agentCreated.body.contains(uiKey));
    assertEquals(412, asAgent("POST", "/api/v1/bundle_create_request", "{\"command\":\"create\"}").status);
  }

  @Test
  public void theFinalCommandsAnAgentHasRunAreNotSentAgain() throws Exception {
    AgentDriver.register("final1.example.com");
    String key = AgentDriver.request("final1.example.com", "5005", "HDFS");
    assertEquals(Arrays.asList("ANONYMIZE_BUNDLE", "ARCHIVE_DATA", "UPLOAD", "CLEANUP"),
        AgentDriver.commands("final1.example.com", key, "5005", Arrays.asList("LARGE_FILES", "EXCLUDES")));
  }

  @Test
  public void aCancelledOrFailedBundleTellsItsAgentsToCancelOnHeartbeat() throws Exception {
    AgentDriver.register("cancel1.example.com");
    String key = AgentDriver.request("cancel1.example.com", "3003", "HDFS");
    assertEquals(Collections.emptyList(), AgentDriver.heartbeat("cancel1.example.com", key));
    Response cancel = asAdmin("POST", "/api/v1/bundles/" + key + "/cancel", null);
    assertEquals(cancel.body, 202, cancel.status);
    assertEquals(Collections.singletonList("CANCEL_REQUEST"), AgentDriver.heartbeat("cancel1.example.com", key));

    AgentDriver.register("fail1.example.com");
    String failing = AgentDriver.request("fail1.example.com", "3005", "HDFS");
    assertEquals(500, AgentDriver.status("fail1.example.com", failing, "NO_SUCH_STATUS"));
    assertEquals(200, AgentDriver.status("fail1.example.com", failing, "FAILED"));
    assertEquals("FAILED", AgentDriver.awaitState(failing, 20000, "FAILED"));
    assertEquals(Collections.singletonList("CANCEL_REQUEST"), AgentDriver.heartbeat("fail1.example.com", failing));
  }

  @Test
  public void anUploadWithAnUnknownKeyIsRefused() throws Exception {
    AgentDriver.register("upload1.example.com");
    File archive = AgentDriver.agentArchive("upload1.example.com", "nokey");
    assertEquals(400, AgentDriver.upload("upload1.example.com", "no_such_key", archive));
    String key = AgentDriver.request("upload1.example.com", "4004", "HDFS");
    assertEquals(400, AgentDriver.upload("other.example.com", key, archive));
  }
}
