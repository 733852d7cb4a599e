/*
 * Starts the web server and its background tasks. main builds a Guice injector whose field
 * injection fills the injector, config, provider, userDAO and passwordEncoder fields. run then
 * starts persistence, prepares the database and the default user, passes shared objects to classes
 * that keep them in static fields, and starts a Jetty server whose filters and servlets come from
 * the injector. Once Jetty is up, run starts the bundle monitor and schedules periodic tasks on
 * one daemon timer, and join blocks until Jetty stops.
 */
package com.welridor.support.tools.server;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.persist.PersistService;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.welridor.support.tools.gateway.UploadActionHelper;
import com.welridor.support.tools.gateway.UploadExecutors;
import com.welridor.support.tools.gateway.UploadRunnable;
import com.welridor.support.tools.gateway.UploadRunnableManager;
import com.welridor.support.tools.server.api.ScheduleResource;
import com.welridor.support.tools.server.api.SupportToolResource;
import com.welridor.support.tools.server.api.client.AgentsResource;
import com.welridor.support.tools.server.api.client.BundlesResource;
import com.welridor.support.tools.server.api.client.CheckConfigResource;
import com.welridor.support.tools.server.api.client.DataCaptureResource;
import com.welridor.support.tools.server.api.client.JobResource;
import com.welridor.support.tools.server.api.client.ModifyPasswordResource;
import com.welridor.support.tools.server.api.client.RecommendationHistoryResource;
import com.welridor.support.tools.server.api.client.RecommendationsResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.dao.UserDAO;
import com.welridor.support.tools.server.entity.UserEntity;
import com.welridor.support.tools.server.keygen.EncryptionKeyPairManager;
import com.welridor.support.tools.server.purge.BundlePurgeTask;
import com.welridor.support.tools.server.recommendation.FeedbackPushTask;
import com.welridor.support.tools.server.recommendation.RecommendationAutoDownloadTask;
import com.welridor.support.tools.server.security.SecurityFilter;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.server.util.BundleHelper;
import com.welridor.support.tools.servlet.ChangePasswordServlet;
import com.welridor.support.tools.servlet.FileUploadServlet;
import com.welridor.support.tools.servlet.LogoutServlet;
import com.welridor.support.tools.servlet.ReportServlet;
import com.welridor.support.tools.servlet.ShowTableServlet;
import com.welridor.support.tools.servlet.SupportToolPersistFilter;
import com.welridor.support.tools.servlet.UploadFileFilter;

import java.util.Arrays;
import java.util.Timer;

import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class SupportToolServer {
  private static final Logger logger = LoggerFactory.getLogger(SupportToolServer.class);

  @Inject
  Injector injector;
  @Inject
  Configuration config;
  @Inject
  SupportToolResourceProvider provider;
  @Inject
  UserDAO userDAO;
  @Inject
  PasswordEncoder passwordEncoder;

  private Server server;
  /**
   * The daemon thread alone does not keep the JVM alive, and all scheduled tasks share this one
   * thread, so a slow task delays the others.
   */
  private final Timer timer = new Timer("hst-server-tasks", true);

  public static void main(String[] args) throws Exception {
    Injector injector = Guice.createInjector(ControllerModule.getInstance());
    SupportToolServer server = injector.getInstance(SupportToolServer.class);
    server.run();
    // Blocks the main thread for as long as the server runs.
    server.join();
  }

  public void run() throws Exception {
    // Persistence has to start before the provider and userDAO use the database in the next two
    // calls.
    injector.getInstance(PersistService.class).start();
    provider.initMetainfoTable();
    createDefaultUser();
    // Runs before Jetty starts, so the statically held objects are set before any request or task
    // can use them.
    injectResources();

    // server.port must be set: a missing or non-numeric value makes Integer.parseInt throw, and
    // startup stops here.
    server = new Server(Integer.parseInt(config.getProperty("server.port")));
    server.setSessionIdManager(injector.getInstance(SessionIdManager.class));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.setSessionHandler(new SessionHandler(injector.getInstance(SessionManager.class)));

    // A minimal Spring context that holds only the security filter chain bean. It is stored under
    // the root attribute, which is where Spring's web support, including DelegatingFilterProxy,
    // looks up its WebApplicationContext.
    GenericWebApplicationContext springContext = new GenericWebApplicationContext();
    springContext.getBeanFactory().registerSingleton("springSecurityFilterChain", securityFilterChain());
    springContext.refresh();
    context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, springContext);

    // For a request that matches several filters, Jetty runs them in the order they were added:
    // persistence first, then the Spring chain, then SecurityFilter, with UploadFileFilter only
    // for /fileupload.
    addFilter(context, injector.getInstance(SupportToolPersistFilter.class), "/*");
    addFilter(context, injector.getInstance(DelegatingFilterProxy.class), "/*");
    addFilter(context, injector.getInstance(SecurityFilter.class), "/*");
    addFilter(context, injector.getInstance(UploadFileFilter.class), "/fileupload");

    // Jersey scans this package for resource classes, maps POJOs to JSON and leaves out the WADL;
    // every resource it finds is served under /api/v1/.
    PackagesResourceConfig resourceConfig = new PackagesResourceConfig(SupportToolResource.class.getPackage().getName());
    resourceConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
    resourceConfig.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/api/v1/*");
    context.addServlet(new ServletHolder(injector.getInstance(FileUploadServlet.class)), "/fileupload");
    context.addServlet(new ServletHolder(injector.getInstance(ReportServlet.class)), "/report");
    context.addServlet(new ServletHolder(injector.getInstance(ShowTableServlet.class)), "/show");
    context.addServlet(new ServletHolder(injector.getInstance(LogoutServlet.class)), "/logout");
    context.addServlet(new ServletHolder(injector.getInstance(ChangePasswordServlet.class)), "/changePassword");
    server.setHandler(context);
    server.start();

    // Background work starts only after Jetty is up.
    injector.getInstance(BundleMonitor.class).start();
    // Each task first runs one minute after startup and then repeats with the delay from its
    // setting, e.g. server.task.bundle.cleanup.interval.minutes=5 gives 5 * 60000 = 300000 ms.
    long minute = 60 * 1000L;
    timer.schedule(injector.getInstance(BundleCleanupTask.class), minute, interval("bundle.cleanup.interval") * minute);
    timer.schedule(injector.getInstance(CleanupTask.class), minute, interval("cleanup.interval") * minute);
    // This setting is in seconds, hence * 1000L rather than * minute.
    timer.schedule(injector.getInstance(RecommendationAutoDownloadTask.class), minute,
        config.getRecommendationAutoDownloadTaskInterval() * 1000L);
    timer.schedule(injector.getInstance(FeedbackPushTask.class), minute, interval("feedback.push.interval") * minute);
    // Created directly rather than by the injector; it gets its provider from the static
    // BundlePurgeTask.inject call in injectResources.
    timer.schedule(new BundlePurgeTask(), minute, interval("bundle.purge.interval") * minute);
    logger.info("Support tool server started on port {}", getPort());
  }

  /**
   * Reads the bound port of the first connector; a call before run has set server throws
   * NullPointerException.
   */
  public int getPort() {
    return server.getConnectors()[0].getLocalPort();
  }

  public void join() throws InterruptedException {
    server.join();
  }

  /**
   * Reads server.task.<key>.minutes; an unset key makes Long.parseLong throw
   * NumberFormatException, which ends run.
   */
  private long interval(String key) {
    return Long.parseLong(config.getProperty("server.task." + key + ".minutes"));
  }

  private void createDefaultUser() throws EntityException {
    // Creates the user only when none with that name exists, so a changed password survives
    // restarts; the password is encoded with the same encoder that the login check uses.
    if (userDAO.findUserByName(Users.DEFAULT_USER) == null) {
      UserEntity admin = new UserEntity();
      admin.setUserName(Users.DEFAULT_USER);
      admin.setPassword(passwordEncoder.encode(config.getProperty("server.admin.default.password")));
      userDAO.create(admin);
    }
  }

  private void injectResources() {
    SupportToolResource.inject(provider);
    ScheduleResource.inject(provider);
    AgentsResource.inject(provider);
    BundlesResource.inject(provider);
    CheckConfigResource.inject(provider);
    DataCaptureResource.inject(provider);
    JobResource.inject(provider);
    RecommendationHistoryResource.inject(provider);
    RecommendationsResource.inject(provider);
    BundlePurgeTask.inject(provider);
    // ModifyPasswordResource gets Users rather than the provider.
    ModifyPasswordResource.inject(injector.getInstance(Users.class));
    EncryptionKeyPairManager.inject(injector.getInstance(BundleHelper.class));
    UploadActionHelper.inject(config, injector.getInstance(BundleHelper.class));
    // UploadExecutors and UploadRunnable share this one UploadRunnableManager.
    UploadRunnableManager uploadRunnableManager = injector.getInstance(UploadRunnableManager.class);
    UploadExecutors.inject(uploadRunnableManager);
    UploadRunnable.inject(uploadRunnableManager);
  }

  private FilterChainProxy securityFilterChain() {
    // Logins look users up through userDAO and check passwords with passwordEncoder.
    DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider();
    authenticationProvider.setUserDetailsService(new UserDetailsService() {
      @Override
      public UserDetails loadUserByUsername(String userName) {
        UserEntity user;
        try {
          user = userDAO.findUserByName(userName);
        } catch (EntityException e) {
          // A lookup failure becomes AuthenticationServiceException, which keeps it apart from a
          // wrong user name or password.
          throw new AuthenticationServiceException(e.getMessage(), e);
        }
        if (user == null) {
          throw new UsernameNotFoundException(userName);
        }
        // Every user who authenticates gets the single authority ROLE_USER.
        return new User(user.getUserName(), user.getPassword(), AuthorityUtils.createAuthorityList("ROLE_USER"));
      }
    });
    authenticationProvider.setPasswordEncoder(passwordEncoder);
    BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
    entryPoint.setRealmName(SecurityFilter.REALM);
    // Applies to every request: the security context persistence filter runs first, then HTTP
    // Basic authentication, whose entry point answers a failed login with a challenge for realm
    // SecurityFilter.REALM.
    SecurityFilterChain chain = new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
        new SecurityContextPersistenceFilter(),
        new BasicAuthenticationFilter(new ProviderManager(Arrays.<AuthenticationProvider>asList(authenticationProvider)), entryPoint));
    return new FilterChainProxy(chain);
  }

  /**
   * Maps the filter to the path with Jetty's default dispatch setting.
   */
  private static void addFilter(ServletContextHandler context, Filter filter, String path) {
    context.addFilter(new FilterHolder(filter), path, FilterMapping.DEFAULT);
  }
}
