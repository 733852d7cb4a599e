/*
 * Accepts a JSON body holding currentPassword and newPassword, passes both to the injected Users
 * instance and reports the outcome as a one-entry map.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.Collections;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/modifyPassword")
public class ModifyPasswordResource extends AbstractResource {

  private static final Logger logger = LoggerFactory.getLogger(ModifyPasswordResource.class);

  /**
   * Static and set only through inject; changePassword uses it directly, so inject must run first.
   */
  private static Users users;

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response changePassword(String body) {
    // Absent keys read as null and are passed on unchanged to modifyPassword.
    HashMap<String, String> data = GsonUtil.fromJson(body, HashMap.class);
    String currentPassword = data.get("currentPassword");
    String newPassword = data.get("newPassword");
    String error = null;
    try {
      users.modifyPassword(currentPassword, newPassword);
    } catch (Exception e) {
      error = e.getMessage();
      logger.info("Modify password failed. " + error);
    }

    return generateResponse(Collections.singletonMap("error", error));
  }

  public static void inject(Users usersInstance) {
    users = usersInstance;
  }

}
