/*
 * Exposes one HTTP endpoint that reports a fixed API version and another that streams an uploaded
 * octet-stream body to a transfer provider. The upload reads the target name from the FILE_NAME
 * header and URL-decodes it as UTF-8. Names that are absolute, empty or escape upward are rejected
 * before anything is transferred. The provider is chosen through the factory singleton, using the
 * upload provider type from the static configuration, so inject must be called before the first
 * upload. Failures become a 500 response carrying the message, and success returns 200 with a
 * status line naming the file.
 */
package com.welridor.smartsense.gateway.api.v1;

import com.google.inject.Inject;
import com.welridor.smartsense.commons.gateway.GatewayHeaders;
import com.welridor.smartsense.gateway.GatewayException;
import com.welridor.smartsense.gateway.api.AbstractResource;
import com.welridor.smartsense.gateway.server.Configuration;
import com.welridor.smartsense.gateway.transfer.GatewayTransferProvider;
import com.welridor.smartsense.gateway.transfer.TransferProviderFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("upload")
public class UploadResource extends AbstractResource {

  private static final Log logger = LogFactory.getLog(UploadResource.class);
  /**
   * Shared by every instance; inject sets it and uploadFile reads it on each upload.
   */
  @Inject
  private static Configuration config;
  private static final String API_VERSION = "V1";
  
  @GET
  @Path("/version")
  @Produces(MediaType.TEXT_HTML)
  public Response returnVersion() {
    logger.info("Calling version API");
    String version = "Version: " + API_VERSION;
    return Response.status(Response.Status.OK).entity(version).build();
  }

  @POST
  @Path("/bundle")
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Produces(MediaType.TEXT_HTML)
  public Response uploadFile(@Context HttpServletRequest request, InputStream fileInputStream) {
    logger.info("Calling upload API.");
    String filename = null;
    String status = null;
    try {
      if (request == null || request.getHeader(GatewayHeaders.FILE_NAME.name()) == null) {
        throw new GatewayException("Mandatory FILE_NAME header not provided.");
      }
      filename = URLDecoder.decode(request.getHeader(GatewayHeaders.FILE_NAME.name()), "UTF-8");
      if (!isRelativeName(filename)) {
        throw new GatewayException("Invalid FILE_NAME header provided.");
      }
      status = "Following file has been uploaded : " + filename;
      logger.info("Processing upload for bundle : " + filename);
      TransferProviderFactory providerFactory = TransferProviderFactory.getInstance();
      GatewayTransferProvider transferProvider = providerFactory
          .getTransferProvider(config.getSmartSenseUploadProviderType());
      // Here a false result from the provider, not an exception, signals a failed transfer and
      // leads to a 500 response.
      if (transferProvider.uploadFromStream(fileInputStream, filename)) {
        logger.info(status);
      } else {
        logger.error("Error occurred while uploading : " + filename);
        return generateErrorResponse("Error occurred while uploading : " + filename);
      }
    } catch (UnsupportedEncodingException e) {
      logger.error("Error occurred during Decoding Headers. ", e);
      return generateErrorResponse(e);
    } catch (GatewayException ex) {
      logger.error("Unable to upload file: " + filename, ex);
      return generateErrorResponse(ex);
    }
    return Response.status(Response.Status.OK).entity(status).build();
  }

  public static void inject(Configuration conf) {
    config = conf;
  }

  /**
   * Accepts only names that stay below the upload location after normalising. For example,
   * "a/../b" becomes "b" and passes, "../x" starts with ".." and fails, "/etc/x" has a root and
   * fails, and "." normalises to an empty path and fails. Names containing NUL, or strings the
   * platform cannot parse as a path, are rejected too.
   */
  private static boolean isRelativeName(String name) {
    if (name.isEmpty() || name.indexOf('\0') >= 0) {
      return false;
    }
    try {
      java.nio.file.Path normalized = Paths.get(name).normalize();
      return normalized.getRoot() == null && !normalized.toString().isEmpty()
          && !normalized.startsWith("..");
    } catch (InvalidPathException e) {
      return false;
    }
  }
}
