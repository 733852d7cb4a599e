/*
 * Hosts the view's resources in Jetty, driven by view.xml from the classpath. Each resource
 * element names a service class, which is built with its no-argument constructor and given members
 * by a Guice injector that binds ViewContext to a single HttpViewContext shared by every resource.
 * The services are kept in a map by resource name and handed to one ViewInstance, which Jersey
 * serves at the Ambari-style path and which picks a service from the URL. The system property for
 * the Ambari URL must be set before start, since the context is created inside it.
 */
package com.welridor.support.tools.view;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ambari.view.HttpViewContext;
import org.apache.ambari.view.ViewContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does Ambari's part for the view that view.xml describes: injects a ViewContext (the stubs' HttpViewContext, which
 * calls the Ambari REST API at -Dambari.server.url) into the view's resources and serves them where Ambari does,
 * at /api/v1/views/{view}/versions/{version}/instances/{instance}/resources/{resource}/...
 * Usage: AmbariViewHost [port]
 */
public class AmbariViewHost {

  public static void main(String[] args) throws Exception {
    // Defaults to port 8081; join blocks until the server stops.
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    server.join();
  }

  static Server start(int port) throws Exception {
    Document view;
    // view.xml must sit at the classpath root.
    try (InputStream in = AmbariViewHost.class.getResourceAsStream("/view.xml")) {
      view = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    Injector injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        // HttpViewContext reads the Ambari URL when it is constructed here, during createInjector.
        bind(ViewContext.class).toInstance(new HttpViewContext());
      }
    });
    Map<String, Object> resources = new HashMap<>();
    // Searches the whole document in document order.
    NodeList resourceElements = view.getElementsByTagName("resource");
    for (int i = 0; i < resourceElements.getLength(); i++) {
      Element resource = (Element) resourceElements.item(i);
      // Needs an accessible no-argument constructor; injectMembers then fills the injected fields
      // and methods, so constructor injection is not used.
      Object service = Class.forName(text(resource, "service-class")).getDeclaredConstructor().newInstance();
      injector.injectMembers(service);
      // A resource name repeated in view.xml replaces the earlier service.
      resources.put(text(resource, "name"), service);
    }

    DefaultResourceConfig config = new DefaultResourceConfig();
    // POJO mapping lets resource methods return plain Java objects, which Jersey writes as JSON.
    config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
    config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    // Registered as a singleton, so this one instance and its map serve every request.
    config.getSingletons().add(
        new ViewInstance(text(view.getDocumentElement(), "name"), text(view.getDocumentElement(), "version"), resources));
    ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    server.setHandler(handler);
    server.start();
    return server;
  }

  /**
   * Takes the first matching element anywhere below parent, in document order; a missing tag gives
   * null from item(0) and so a NullPointerException.
   */
  private static String text(Element parent, String tag) {
    return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  /**
   * The instance name in the path is accepted whatever it is.
   */
  @Path("/api/v1/views/{viewName}/versions/{version}/instances/{instanceName}")
  public static class ViewInstance {
    private final String name;
    private final String version;
    private final Map<String, Object> resources;

    ViewInstance(String name, String version, Map<String, Object> resources) {
      this.name = name;
      this.version = version;
      this.resources = resources;
    }

    @Path("resources/{resourceName}")
    public Object resource(@PathParam("viewName") String viewName, @PathParam("version") String viewVersion,
                           @PathParam("resourceName") String resourceName) {
      Object resource = resources.get(resourceName);
      // Any mismatch in view name or version, or an unknown resource name, gives 404.
      if (!name.equals(viewName) || !version.equals(viewVersion) || resource == null) {
        throw new WebApplicationException(Status.NOT_FOUND);
      }
      return resource;
    }
  }
}
