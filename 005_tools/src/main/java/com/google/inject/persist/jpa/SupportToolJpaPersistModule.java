package com.google.inject.persist.jpa;

import static com.google.inject.matcher.Matchers.annotatedWith;
import static com.google.inject.matcher.Matchers.any;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.persist.PersistModule;
import com.google.inject.persist.PersistService;
import com.google.inject.persist.UnitOfWork;
import com.welridor.support.tools.server.dao.RequiresSession;

import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * JPA persistence for the support tool server: the persistence unit with its
 * properties, {@code @Transactional} methods in a local transaction, and
 * {@link RequiresSession} methods in a unit of work of their own when the
 * calling thread has none (threads that serve no request).
 * Properties named {@code derby.*} are Derby system properties and are set as
 * such, so that the embedded database uses them when it boots.
 */
public final class SupportToolJpaPersistModule extends PersistModule {
  private final String jpaUnit;
  private Map<?, ?> properties;
  private MethodInterceptor transactionInterceptor;

  /**
   * A null or empty unit name fails here rather than when persistence starts.
   */
  public SupportToolJpaPersistModule(String jpaUnit) {
    Preconditions.checkArgument(null != jpaUnit && jpaUnit.length() > 0,
        "JPA unit name must be a non-empty string.");
    this.jpaUnit = jpaUnit;
  }

  /**
   * Kept by reference, not copied. Null is allowed: no Derby properties are set and the provider
   * returns null.
   */
  public SupportToolJpaPersistModule properties(Properties properties) {
    this.properties = properties;
    return this;
  }

  @Override
  protected void configurePersistence() {
    // Set while the module is configured, before the persistence service can start and boot the
    // database. These properties stay set for the whole JVM. Entries with null values are skipped,
    // and other values are stringified.
    if (properties != null) {
      for (Map.Entry<?, ?> entry : properties.entrySet()) {
        String name = String.valueOf(entry.getKey());
        if (name.startsWith("derby.") && entry.getValue() != null) {
          System.setProperty(name, String.valueOf(entry.getValue()));
        }
      }
    }

    bindConstant().annotatedWith(Jpa.class).to(jpaUnit);

    // One singleton acts as the persist service, the unit of work and the EntityManager provider,
    // so all three share the same per-thread state.
    bind(JpaPersistService.class).in(Singleton.class);
    bind(PersistService.class).to(JpaPersistService.class);
    bind(UnitOfWork.class).to(JpaPersistService.class);
    bind(EntityManager.class).toProvider(JpaPersistService.class);
    bind(EntityManagerFactory.class).toProvider(JpaPersistService.EntityManagerFactoryProvider.class);

    // Created here because the parent module reads it through getTransactionInterceptor once
    // configurePersistence returns. Its fields are injected when the injector is built.
    transactionInterceptor = new JpaLocalTxnInterceptor();
    requestInjection(transactionInterceptor);

    MethodInterceptor sessionInterceptor = new SessionInterceptor();
    requestInjection(sessionInterceptor);
    // Covers both placements: every method of an annotated class, and annotated methods in any
    // class.
    bindInterceptor(annotatedWith(RequiresSession.class), any(), sessionInterceptor);
    bindInterceptor(any(), annotatedWith(RequiresSession.class), sessionInterceptor);
  }

  @Override
  protected MethodInterceptor getTransactionInterceptor() {
    return transactionInterceptor;
  }

  @Provides
  @Jpa
  Map<?, ?> provideProperties() {
    return properties;
  }

  private static class SessionInterceptor implements MethodInterceptor {
    @Inject
    private JpaPersistService emProvider;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
      // Joins a unit of work already open on this thread, so nested calls share one EntityManager.
      // Otherwise it opens one and ends it even when the call throws.
      if (emProvider.isWorking()) {
        return invocation.proceed();
      }
      emProvider.begin();
      try {
        return invocation.proceed();
      } finally {
        emProvider.end();
      }
    }
  }
}
