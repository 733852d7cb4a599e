package com.google.inject.persist.jpa;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.Collections;
import java.util.Map;

/**
 * Points the persistence unit at an in-memory Derby database, for tests that start the whole server.
 */
public class InMemoryDatabaseModule extends AbstractModule {
  @Override
  protected void configure() {
  }

  /**
   * create=true makes Derby create the database on the first connect. A memory database lasts only
   * as long as the JVM does.
   */
  @Provides
  @Jpa
  Map<?, ?> provideProperties() {
    return Collections.singletonMap("javax.persistence.jdbc.url", "jdbc:derby:memory:hst-server;create=true");
  }
}
