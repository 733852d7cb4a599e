/*
 * Boots an embedded Jetty server for the gateway. start() has CertificateManager set up the root
 * certificate and passes the configuration and that manager to the request-handling classes
 * through static inject calls. It then opens two TLS 1.2 connectors on the configured listen
 * address, both backed by one PKCS12 keystore: one demands a client certificate and the other does
 * not. Both connectors feed a single servlet context, where GatewaySecurityFilter sees each
 * request before either Jersey container does. main loads the configuration, starts the server and
 * blocks in join until it stops.
 */
package com.welridor.smartsense.gateway.server;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.welridor.smartsense.commons.server.security.CertificateManager;
import com.welridor.smartsense.gateway.api.CertificateResource;
import com.welridor.smartsense.gateway.api.v1.UploadResource;
import com.welridor.smartsense.gateway.security.GatewayAuthHelper;
import com.welridor.smartsense.gateway.security.GatewaySecurityFilter;
import com.welridor.smartsense.gateway.transfer.provider.SFTPProvider;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Starts the gateway: Jetty with the upload API under /api/v1 on the two-way TLS port (client certificate and masked
 * token required) and the CA's certificate paths on the one-way TLS port.
 */
public class GatewayServer {

  private static final Log logger = LogFactory.getLog(GatewayServer.class);
  private static final String TLS_PROTOCOL = "TLSv1.2";
  private static final String KEYSTORE_TYPE = "PKCS12";

  private final Configuration config;
  /**
   * Null until start() runs, and join() and stop() dereference it, so they may only be called
   * after start().
   */
  private Server server;

  public GatewayServer(Configuration config) {
    this.config = config;
  }

  public void start() throws Exception {
    CertificateManager certificateManager = new CertificateManager(config);
    // Has to run before createConnector, which reads the keystore file and password from this same
    // manager.
    certificateManager.initRootCert();

    // Jersey receives the resource classes, not instances, so configuration reaches them only
    // through these static inject calls. All of them must finish before server.start() lets
    // requests in.
    UploadResource.inject(config);
    SFTPProvider.inject(config);
    GatewayAuthHelper.inject(config);
    // GatewayAuthHelper gets its configuration statically on the line above, before an instance is
    // built here for the filter.
    GatewaySecurityFilter.inject(new GatewayAuthHelper());
    CertificateResource.inject(certificateManager);

    server = new Server();
    // Index 0 is the two-way port and index 1 the one-way registration port, and both listen on
    // the same configured host.
    server.setConnectors(new Connector[] {
        createConnector(certificateManager, config.getGatewayPort(), true),
        createConnector(certificateManager, config.getGatewayRegistrationPort(), false)});

    // Both connectors share this one context, so the servlet mappings below do not, by themselves,
    // keep the upload API off the one-way port.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath("/");
    context.addFilter(new FilterHolder(new GatewaySecurityFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new ServletContainer(createResourceConfig(UploadResource.class))),
        "/api/v1/*");
    context.addServlet(new ServletHolder(new ServletContainer(createResourceConfig(CertificateResource.class))),
        "/*");
    server.setHandler(context);
    server.start();
    logger.info("Gateway started: two-way TLS port " + config.getGatewayPort() + ", one-way TLS port "
        + config.getGatewayRegistrationPort());
  }

  public void join() throws InterruptedException {
    server.join();
  }

  public void stop() throws Exception {
    server.stop();
  }

  private static ResourceConfig createResourceConfig(Class<?> resourceClass) {
    ResourceConfig resourceConfig = new DefaultResourceConfig(resourceClass);
    // Turns off the application.wadl description that Jersey would otherwise generate for this
    // container.
    resourceConfig.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    return resourceConfig;
  }

  private SslSelectChannelConnector createConnector(CertificateManager certificateManager, int port,
      boolean twoWay) throws IOException {
    SslContextFactory sslContextFactory = new SslContextFactory();
    String keystorePath = certificateManager.getKeystoreFile().getAbsolutePath();
    String password = certificateManager.getKeystorePassword();
    sslContextFactory.setKeyStorePath(keystorePath);
    sslContextFactory.setKeyStoreType(KEYSTORE_TYPE);
    sslContextFactory.setKeyStorePassword(password);
    // Only TLSv1.2 is enabled, so a client offering only other protocol versions fails the
    // handshake.
    sslContextFactory.setIncludeProtocols(TLS_PROTOCOL);
    // On the two-way port, the gateway's own keystore doubles as the trust store, so a client
    // certificate is accepted only if it chains to an entry there. setNeedClientAuth then fails
    // any handshake that presents no certificate at all.
    if (twoWay) {
      sslContextFactory.setTrustStore(keystorePath);
      sslContextFactory.setTrustStoreType(KEYSTORE_TYPE);
      sslContextFactory.setTrustStorePassword(password);
      sslContextFactory.setNeedClientAuth(true);
    }
    SslSelectChannelConnector connector = new SslSelectChannelConnector(sslContextFactory);
    connector.setHost(config.getGatewayListenAddress());
    connector.setPort(port);
    return connector;
  }

  public static void main(String[] args) throws Exception {
    // An explicit -Dlog4j.configuration wins; otherwise the bundled gateway-log4j.properties is
    // loaded from the classpath.
    if (System.getProperty("log4j.configuration") == null) {
      PropertyConfigurator.configure(GatewayServer.class.getResource("/gateway-log4j.properties"));
    }
    // The first argument, if given, is passed to Configuration and any further arguments are
    // ignored. With no arguments, the no-argument constructor is used.
    Configuration config = args.length > 0 ? new Configuration(args[0]) : new Configuration();
    GatewayServer gatewayServer = new GatewayServer(config);
    gatewayServer.start();
    // Blocks the main thread until the server is stopped.
    gatewayServer.join();
  }
}
