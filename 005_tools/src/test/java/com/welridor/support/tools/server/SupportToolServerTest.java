/*
 * Checks that API and report requests without valid admin credentials get 401, that the admin
 * reaches both the bundle list and the HTML report, and that an agent can register.
 */
package com.welridor.support.tools.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SupportToolServerTest extends ServerTestSupport {

  @Test
  public void uiAsksForAUserWhileAgentsStayOpen() throws Exception {
    Response anonymous = call("GET", "/api/v1/bundles", null, null, null);
    assertEquals(401, anonymous.status);
    assertEquals(401, call("GET", "/api/v1/bundles", null, ADMIN, "wrong").status);
    // Even a path that starts under updates but climbs back out with dot segments is answered 401
    // when no credentials are sent.
    assertEquals(401, call("GET", "/api/v1/updates/x/../../../../report", null, null, null).status);

    Response bundles = asAdmin("GET", "/api/v1/bundles", null);
    assertEquals(bundles.body, 200, bundles.status);
    assertTrue(bundles.body, bundles.body.contains("\"bundles\""));

    Response report = asAdmin("GET", "/report", null);
    assertEquals(200, report.status);
    assertTrue(report.body.contains("<html"));

    Response register = asAgent("POST", "/api/v1/register",
        "{\"id\":\"host1.example.com\",\"ip\":\"127.0.0.1\",\"version\":\"1.0.0\"}");
    assertEquals(register.body, 200, register.status);
  }
}
