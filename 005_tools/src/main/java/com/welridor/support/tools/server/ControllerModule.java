/*
 * Builds the Guice bindings for the support-tool server as one shared module. configure wires a
 * hash-based Jetty session manager, eager singletons for the server and upload filter, pre-built
 * task and servlet instances, a password encoder that accepts two hash formats, a Spring security
 * filter proxy and two Gson bindings. Persistence and resource wiring run through the protected
 * hooks configurePersistence and configureResources, which call further configure hooks on the
 * base module, so a subclass can replace either group and keep the rest.
 */
package com.welridor.support.tools.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.welridor.support.tools.server.api.SupportToolResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.controller.SupportToolResourceProviderImpl;
import com.welridor.support.tools.server.recommendation.FeedbackPushTask;
import com.welridor.support.tools.server.recommendation.RecommendationAutoDownloadTask;
import com.welridor.support.tools.server.security.SecurityFilter;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.servlet.ChangePasswordServlet;
import com.welridor.support.tools.servlet.FileUploadServlet;
import com.welridor.support.tools.servlet.LogoutServlet;
import com.welridor.support.tools.servlet.ReportServlet;
import com.welridor.support.tools.servlet.SupportToolPersistFilter;
import com.welridor.support.tools.servlet.UploadFileFilter;

import java.security.SecureRandom;

import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.StandardPasswordEncoder;
import org.springframework.web.filter.DelegatingFilterProxy;

public class ControllerModule extends BaseControllerModule {
  private final Gson prettyGson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

  /**
   * Created when the class loads, and the constructor is private, so getInstance is the only way
   * to obtain the module.
   */
  private static final ControllerModule instance = new ControllerModule();

  private ControllerModule() {
  }

  public static ControllerModule getInstance() {
    return instance;
  }

  @Override
  protected void configure() {
    SessionIdManager sessionIdManager = new HashSessionIdManager();
    SessionManager sessionManager = new HashSessionManager();
    // Session path "/" scopes the session cookie to the whole server. The ID manager is linked
    // before both objects are bound, so every injection point gets this same pair.
    sessionManager.setSessionPath("/");
    sessionManager.setSessionIdManager(sessionIdManager);
    bind(SessionManager.class).toInstance(sessionManager);
    bind(SessionIdManager.class).toInstance(sessionIdManager);

    // Eager singletons are constructed when the injector is built, not on first use.
    bind(UploadFileFilter.class).asEagerSingleton();
    bind(SupportToolServer.class).asEagerSingleton();
    
    // Objects bound with toInstance are created while the module is configured. Guice injects
    // their members when the injector is built and hands the same object to every injection point.
    bind(BundleMonitor.class).toInstance(new BundleMonitor());
    bind(BundleCleanupTask.class).toInstance(new BundleCleanupTask());
    bind(CleanupTask.class).toInstance(new CleanupTask());
    bind(RecommendationAutoDownloadTask.class).toInstance(new RecommendationAutoDownloadTask());
    bind(FeedbackPushTask.class).toInstance(new FeedbackPushTask());

    configurePersistence();
    configureResources();
    configureBundleCache();

    // Stored hashes beginning with $2a$ go to the bcrypt check, and any other value, including
    // null, goes to the StandardPasswordEncoder check. encode is not overridden, so newly encoded
    // passwords take the bcrypt form.
    bind(PasswordEncoder.class).toInstance(new BCryptPasswordEncoder() {
      private final PasswordEncoder standard = new StandardPasswordEncoder();

      @Override
      public boolean matches(CharSequence rawPassword, String encodedPassword) {
        if (encodedPassword != null && encodedPassword.startsWith("$2a$")) {
          return super.matches(rawPassword, encodedPassword);
        }
        return standard.matches(rawPassword, encodedPassword);
      }
    });
    bind(DelegatingFilterProxy.class).toInstance(new DelegatingFilterProxy() {
      {
        // Instance initializer: the proxy forwards filter calls to the Spring bean named
        // springSecurityFilterChain.
        setTargetBeanName("springSecurityFilterChain");
      }
    });
    // Injections annotated @Named("prettyGson") get indented output that also writes null fields.
    // Plain Gson injections get one singleton that Guice builds through Gson's no-argument
    // constructor.
    bind(Gson.class).annotatedWith(Names.named("prettyGson")).toInstance(prettyGson);
    bind(Gson.class).in(Scopes.SINGLETON);
    bind(SecureRandom.class).in(Scopes.SINGLETON);
  }

  protected void configurePersistence() {
    installDefaultPersistenceModule();
  }

  protected void configureResources() {
    bind(SupportToolResource.class).asEagerSingleton();
    bind(SupportToolResourceProvider.class).to(SupportToolResourceProviderImpl.class);
    bind(FileUploadServlet.class).toInstance(new FileUploadServlet());
    bind(ReportServlet.class).toInstance(new ReportServlet());
    bind(LogoutServlet.class).toInstance(new LogoutServlet());
    bind(ChangePasswordServlet.class).toInstance(new ChangePasswordServlet());
    bind(SecurityFilter.class).toInstance(new SecurityFilter());
    configureSecurityResources();
    configurePersistenceResources();
    bind(Users.class).asEagerSingleton();
    configureHelperResources();
    bind(SupportToolPersistFilter.class).asEagerSingleton();
  }

}
