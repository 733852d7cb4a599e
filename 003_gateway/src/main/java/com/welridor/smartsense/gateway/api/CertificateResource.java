/*
 * Exposes the CertificateManager over REST. A GET on cert/ca returns the CA certificate as plain
 * text, and a POST on certs/{hostname} takes a JSON body with csr and passphrase fields and
 * returns the manager's SignCertResponse as JSON. The manager sits in a static field that inject
 * fills, and every resource instance uses that one shared manager.
 */
package com.welridor.smartsense.gateway.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.welridor.smartsense.commons.server.security.CertificateManager;
import com.welridor.smartsense.commons.server.security.SignCertResponse;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The gateway's certificate authority on the one-way port: its CA certificate, and signing a host's certificate.
 */
@Path("/")
public class CertificateResource extends AbstractResource {

  private static final Log logger = LogFactory.getLog(CertificateResource.class);
  /**
   * Static, so inject must have set it before any request arrives; otherwise both endpoints hit a
   * NullPointerException.
   */
  @Inject
  private static CertificateManager certificateManager;

  @GET
  @Path("cert/ca")
  @Produces(MediaType.TEXT_PLAIN)
  public Response getCACertificate() {
    logger.info("Calling CA certificate API");
    try {
      // The certificate file is read afresh on every request, so a CA created later by
      // initRootCert is served without a restart.
      return Response.status(Response.Status.OK).entity(certificateManager.getCACertificateAsString()).build();
    } catch (IOException e) {
      logger.error("Unable to read the CA certificate", e);
      return generateErrorResponse(e);
    }
  }

  /**
   * @param body a SignRequest: {"csr": "PEM certificate request", "passphrase": "..."}
   */
  @POST
  @Path("certs/{hostname}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response signCertificate(@PathParam("hostname") String hostname, String body) {
    logger.info("Calling sign certificate API for host: " + hostname);
    // Gson throws on a malformed body, and getAsJsonObject throws IllegalStateException when the
    // body is not a JSON object; neither is caught in this method.
    JsonObject signRequest = new JsonParser().parse(body).getAsJsonObject();
    SignCertResponse response = certificateManager.signAgentCrt(hostname,
        getString(signRequest, "csr"), getString(signRequest, "passphrase"));
    // The status is 200 even when signing is refused; callers must check the result field for OK
    // or ERROR.
    return Response.status(Response.Status.OK).entity(new Gson().toJson(response)).build();
  }

  public static void inject(CertificateManager manager) {
    certificateManager = manager;
  }

  private static String getString(JsonObject json, String name) {
    JsonElement element = json.get(name);
    // A missing field and an explicit JSON null both become null, and signAgentCrt refuses a null
    // passphrase.
    return element == null || element.isJsonNull() ? null : element.getAsString();
  }
}
