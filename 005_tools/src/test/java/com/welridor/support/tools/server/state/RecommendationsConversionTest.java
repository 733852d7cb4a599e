/*
 * Parses request bodies the UI posts through GsonUtil.fromJson and checks the resulting
 * Recommendations and BundleCreateRequest objects. Malformed or mistyped JSON is expected to give
 * null rather than throw, and a create request is expected to be valid without an agent id.
 */
package com.welridor.support.tools.server.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welridor.support.tools.server.util.GsonUtil;

import java.util.List;

import org.junit.Test;

public class RecommendationsConversionTest {

  @Test
  public void recommendationsPostedByTheUiConvertThroughGson() {
    // One recommendation with a rating written as 4.0, a millisecond timestamp and one
    // configuration entry for hdfs-site.
    String body = "{\"recommendations\":[{\"id\":\"r1\",\"bundleId\":\"b1\",\"status\":\"DEFERRED\","
        + "\"userRating\":4.0,\"userComment\":\"ok\",\"lastModifiedTime\":1500000000000,"
        + "\"configurations\":[{\"property\":\"p\",\"configFile\":\"hdfs-site\",\"recommended\":\"2\"}],"
        + "\"tagLine\":\"t\"}]}";
    Recommendations recommendations = GsonUtil.fromJson(body, Recommendations.class);

    List<Recommendation> list = recommendations.getRecommendationList();

    assertEquals(1, list.size());
    Recommendation rec = list.get(0);
    assertEquals("r1", rec.getId());
    assertEquals(RecommendationStatus.DEFERRED, rec.getStatus());
    // The JSON rating 4.0 must come back equal to the int 4.
    assertEquals(4, rec.getUserRating());
    assertEquals("ok", rec.getFeedback());
    // Compared in whole seconds: 1500000000000 / 1000 = 1500000000 on both sides, so any
    // sub-second part of the parsed date is ignored.
    assertEquals(1500000000000L / 1000, rec.getLastModifiedTime().getTime() / 1000);
    assertEquals("hdfs-site", rec.getConfigurations().get(0).getConfigFile());
    // The content string carries its own configurations, yarn-site here, which
    // loadConfigurationsFromContent reads independently of the hdfs-site list set from the body.
    rec.setContent("{\"configurations\":[{\"property\":\"p\",\"configFile\":\"yarn-site\"}]}");
    assertEquals("yarn-site", rec.loadConfigurationsFromContent().get(0).getConfigFile());
  }

  @Test
  public void invalidJsonGivesNull() {
    // The first body is truncated and the second has an array where a case number is expected;
    // both must give null.
    assertNull(GsonUtil.fromJson("{\"recommendations\": 5", Recommendations.class));
    assertNull(GsonUtil.fromJson("{\"caseNumber\": [1, 2]}", BundleCreateRequest.class));
  }

  @Test
  public void bundleCreateRequestIsValidWithoutAgent() {
    Request create = GsonUtil.fromJson("{\"caseNumber\":\"123.1\"}", BundleCreateRequest.class);
    assertTrue(create.isValid());
    assertEquals("create", create.getCommand());
    // The case number "123.1" is read back as "123", the part before the dot.
    assertEquals("123", create.getCaseNumber());
    assertNull(create.getAgentId());
    // A command without a case number is not valid.
    assertFalse(GsonUtil.fromJson("{\"command\":\"create\"}", BundleCreateRequest.class).isValid());
  }
}
