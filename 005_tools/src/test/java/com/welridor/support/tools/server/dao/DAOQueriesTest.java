/*
 * Runs the DAO queries against an embedded Derby database in a fresh temporary directory. The
 * database is booted once through a Guice injector that holds only the persistence setup. Every
 * test shares that injector and database, so each test works on its own ids and case numbers. The
 * class start and stop steps point derby.system.home elsewhere and shut the engine down around the
 * boot. This lets the location test show that the path comes from the properties handed to the
 * module, and lets the temporary files be deleted at the end.
 */
package com.welridor.support.tools.server.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.persist.PersistService;
import com.welridor.support.tools.server.BaseControllerModule;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.BundleServiceEntity;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationAndFeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryAndFeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryId;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.entity.ScheduleEntity;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.RecommendationHistoryAction;
import com.welridor.support.tools.server.state.RecommendationStatus;
import com.welridor.support.tools.servlet.SupportToolPersistFilter;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.persistence.PersistenceException;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DAOQueriesTest {
  /**
   * This temporary directory holds the test database and is deleted after the class.
   */
  private static File derbyHome;
  /**
   * Holds derby.system.home as it was before the class, so it can be restored; null means it was
   * unset.
   */
  private static String previousDerbyHome;
  /**
   * One injector and one database serve every test, so rows from one test stay visible to the
   * others.
   */
  private static Injector injector;

  /**
   * Reuses the controller module's persistence setup; its configure makes only the two persistence
   * calls, with the given properties.
   */
  private static class PersistenceModule extends BaseControllerModule {
    private final Properties properties;

    PersistenceModule(Properties properties) {
      this.properties = properties;
    }

    @Override
    protected void configure() {
      installPersistenceModule(DEFAULT_PERSISTENCE_UNIT, properties);
      configurePersistenceResources();
    }
  }

  @BeforeClass
  public static void startPersistence() throws Exception {
    previousDerbyHome = System.getProperty("derby.system.home");
    derbyHome = new File(FileUtils.getTempDirectory(), "hst-dao-test-" + System.nanoTime());
    // The JVM-wide property points to a different folder. A database then appearing under
    // derbyHome shows that its location comes from the properties passed to the module.
    System.setProperty("derby.system.home", new File(derbyHome, "previous").getAbsolutePath());
    // An engine already booted in this JVM would keep its old settings, so it is shut down first.
    shutdownDerby();
    Properties properties = new Properties();
    properties.put("derby.system.home", derbyHome.getAbsolutePath());
    injector = Guice.createInjector(new PersistenceModule(properties));
    // Persistence must be started before any DAO call, and every test relies on this one start.
    injector.getInstance(PersistService.class).start();
  }

  @AfterClass
  public static void stopPersistence() throws Exception {
    try {
      if (injector != null) {
        // Stopping persistence closes its connections. The engine shutdown in finally then
        // releases the files so deleteQuietly can remove them.
        injector.getInstance(PersistService.class).stop();
      }
    } finally {
      shutdownDerby();
      // The property is cleared, not set, when it had no value before the class.
      if (previousDerbyHome == null) {
        System.clearProperty("derby.system.home");
      } else {
        System.setProperty("derby.system.home", previousDerbyHome);
      }
      FileUtils.deleteQuietly(derbyHome);
    }
  }

  /**
   * Shuts down the whole embedded engine rather than one database, because the URL names none.
   */
  private static void shutdownDerby() {
    try {
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {
      // XJ015 on a clean shutdown, or no engine running
    }
  }

  @Test
  public void databaseIsCreatedUnderDerbySystemHome() {
    // Any query makes the unit connect. Derby writes service.properties into each database
    // directory, here the hst database under derbyHome.
    injector.getInstance(MetainfoDAO.class).findVersion();
    assertTrue(new File(derbyHome, "hst/service.properties").isFile());
  }

  @Test
  public void agentLookupByIdIgnoresCase() throws Exception {
    AgentDAO agentDAO = injector.getInstance(AgentDAO.class);
    // The id is stored with its mixed case.
    agentDAO.create(agent("Node-1.Example.COM", Agent.AgentStatus.REGISTERED));

    // findAllById matches regardless of case. find needs the exact id and returns null for the
    // lower-case form.
    List<AgentEntity> found = agentDAO.findAllById("node-1.example.com");
    assertEquals(1, found.size());
    assertEquals("Node-1.Example.COM", found.get(0).getId());
    assertNull(agentDAO.find("node-1.example.com"));
    try {
      // A second agent with the same id is refused with EntityException.
      agentDAO.create(agent("Node-1.Example.COM", Agent.AgentStatus.REGISTERED));
      fail("duplicate agent accepted");
    } catch (EntityException e) {
      // expected
    }
  }

  @Test
  public void bundleSearchFiltersAndPages() throws Exception {
    BundleDAO bundleDAO = injector.getInstance(BundleDAO.class);
    List<String> ids = new ArrayList<String>();
    // Each id is inserted at the front, leaving the list newest first, from paged-5 down to
    // paged-1. That is the order search returns.
    for (int i = 1; i <= 5; i++) {
      ids.add(0, "paged-" + i);
      bundleDAO.create(bundle("paged-" + i, "PAGING-CASE", "HDFS,YARN", BundleState.COMPLETED));
      // The 5 ms pause keeps creation times distinct, so the newest-first order is fixed.
      Thread.sleep(5);
    }
    bundleDAO.create(bundle("other-1", "OTHER-CASE", "KAFKA", BundleState.CAPTURING));

    // paging matches the case number PAGING-CASE regardless of case. search takes an offset and a
    // page size: offset 2 with size 2 gives paged-3 and paged-2, and offset 4 gives only paged-1.
    assertEquals(5L, bundleDAO.findSearchMatchCount("paging", false).longValue());
    assertEquals(ids.subList(0, 2), idsOf(bundleDAO.search("paging", 0, 2)));
    assertEquals(ids.subList(2, 4), idsOf(bundleDAO.search("paging", 2, 2)));
    assertEquals(ids.subList(4, 5), idsOf(bundleDAO.search("paging", 4, 2)));
    // A page size of 0 still returns the match. The term is matched against the service list here
    // and against the state on the next line.
    assertEquals("other-1", bundleDAO.search("kafka", 0, 0).get(0).getId());
    assertEquals(1L, bundleDAO.findSearchMatchCount("capturing", false).longValue());

    // markAsDeleted hides paged-5 from search and from counts, unless the count is asked to
    // include deleted bundles. The first page becomes paged-4 and paged-3.
    bundleDAO.markAsDeleted(bundleDAO.find("paged-5"));
    assertEquals(4L, bundleDAO.findSearchMatchCount("paging", false).longValue());
    assertEquals(5L, bundleDAO.findSearchMatchCount("paging", true).longValue());
    assertEquals(ids.subList(1, 3), idsOf(bundleDAO.search("paging", 0, 2)));
  }

  @Test
  public void recommendationsComeWithTheirLatestFeedback() throws Exception {
    BundleDAO bundleDAO = injector.getInstance(BundleDAO.class);
    RecommendationDAO recommendationDAO = injector.getInstance(RecommendationDAO.class);
    RecommendationHistoryDAO historyDAO = injector.getInstance(RecommendationHistoryDAO.class);
    FeedbackDAO feedbackDAO = injector.getInstance(FeedbackDAO.class);

    BundleEntity bundle = bundle("rec-bundle", "REC-CASE", "HDFS", BundleState.ANALYZED);
    bundleDAO.create(bundle);
    RecommendationEntity rated = recommendation(bundle, "instance-1", RecommendationStatus.OPEN);
    recommendationDAO.create(rated);
    RecommendationEntity unrated = recommendation(bundle, "instance-2", RecommendationStatus.DEFERRED);
    recommendationDAO.create(unrated);
    // The APPLIED recommendation is left out of the feedback query, which returns only the other
    // two.
    recommendationDAO.create(recommendation(bundle, "instance-3", RecommendationStatus.APPLIED));

    RecommendationHistoryEntity history = new RecommendationHistoryEntity();
    // A history row is keyed by event id and recommendation id together.
    history.setId(new RecommendationHistoryId("event-1", rated.getId()));
    history.setContent("{\"ruleId\":\"rule-1\"}");
    history.setAction(RecommendationHistoryAction.APPLY);
    history.setBundleId(bundle.getId());
    historyDAO.create(history);
    // Two feedbacks are created, at 1000 and 2000 ms. Only the later one, works well rated 5, is
    // paired with the recommendation.
    feedbackDAO.create(feedback(history, "first thoughts", 2, new Date(1000L)));
    feedbackDAO.create(feedback(history, "works well", 5, new Date(2000L)));

    List<RecommendationAndFeedbackEntity> results = recommendationDAO.findByBundleIdWithFeedback(bundle.getId());
    assertEquals(2, results.size());
    for (RecommendationAndFeedbackEntity result : results) {
      // The unrated recommendation comes back with a null feedback rather than being dropped.
      if (result.getRecommendation().getId().equals(rated.getId())) {
        assertEquals("works well", result.getFeedback().getFeedback());
        assertEquals(5, result.getFeedback().getUserRating());
      } else {
        assertEquals(unrated.getId(), result.getRecommendation().getId());
        assertNull(result.getFeedback());
      }
      assertEquals(bundle.getId(), result.getRecommendation().getBundle().getId());
    }

    // The count matches feedback text regardless of case, against the latest feedback only. WORKS
    // finds one, and the earlier first thoughts finds none.
    assertEquals(1L, historyDAO.findAllWithFeedbacksCount("WORKS").longValue());
    assertEquals(0L, historyDAO.findAllWithFeedbacksCount("first thoughts").longValue());
    // Searching for rule-1 returns the one history, paired with its latest feedback, in a page of
    // up to 10.
    List<RecommendationHistoryAndFeedbackEntity> history1 = historyDAO.findAllWithFeedbacks("rule-1", 0, 10);
    assertEquals(1, history1.size());
    assertEquals("works well", history1.get(0).getFeedback().getFeedback());
    assertEquals("event-1", history1.get(0).getHistory().getId().getEventId());
  }

  @Test
  public void bundlesAreDeletedWithTheirServicesRequestsAndRecommendations() throws Exception {
    BundleDAO bundleDAO = injector.getInstance(BundleDAO.class);
    RecommendationDAO recommendationDAO = injector.getInstance(RecommendationDAO.class);
    RequestDAO requestDAO = injector.getInstance(RequestDAO.class);
    AgentEntity agent = agent("purge-agent", Agent.AgentStatus.REGISTERED);
    injector.getInstance(AgentDAO.class).create(agent);
    // Each bundle gets the agent, a service row for all components and one for NAMENODE, a request
    // keyed by the bundle id and one recommendation. Deleting the bundle must take all of these
    // away.
    for (String id : new String[] {"purge-old", "purge-new", "purge-one"}) {
      BundleEntity bundle = bundle(id, "PURGE-CASE", "HDFS", BundleState.ANALYZED);
      bundle.getAgents().add(agent);
      bundleDAO.create(bundle);
      for (String component : new String[] {"*", "NAMENODE"}) {
        BundleServiceEntity service = new BundleServiceEntity();
        service.setBundle(bundle);
        service.setName("HDFS");
        service.setComponent(component);
        service.getAgents().add(agent);
        bundleDAO.createOrUpdateService(service);
      }
      RequestEntity request = new RequestEntity();
      request.setId(id + "-request");
      request.setRequestKey(id);
      request.setAgent(agent);
      requestDAO.create(request);
      recommendationDAO.create(recommendation(bundle, id + "-instance", RecommendationStatus.OPEN));
    }
    // A second HDFS NAMENODE row for the same bundle breaks the uniqueness of bundle, service and
    // component, and fails with PersistenceException.
    BundleServiceEntity twin = new BundleServiceEntity();
    twin.setBundle(bundleDAO.find("purge-one"));
    twin.setName("HDFS");
    twin.setComponent("NAMENODE");
    try {
      bundleDAO.createOrUpdateService(twin);
      fail("second HDFS NAMENODE service accepted for one bundle");
    } catch (PersistenceException e) {
      // expected
    }
    BundleEntity old = bundleDAO.find("purge-old");
    // Backdates purge-old by 40 days. 40L keeps the product long, since 40 days is 3,456,000,000
    // ms, past the int maximum.
    old.setCreatedTime(new Date(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000));
    bundleDAO.update(old);

    // purge-one is deleted directly first, so deleteBundles(30) finds only purge-old older than 30
    // days and returns 1; purge-new is kept.
    bundleDAO.delete(bundleDAO.find("purge-one"));
    assertEquals(1, bundleDAO.deleteBundles(30));
    assertNull(bundleDAO.find("purge-old"));
    // The old bundle's request and recommendation go with it, while those of purge-new remain.
    assertTrue(requestDAO.findByKey("purge-old").isEmpty());
    assertNull(recommendationDAO.findByInstanceId("purge-old-instance"));
    assertEquals(1, requestDAO.findByKey("purge-new").size());
    assertEquals(1, recommendationDAO.findByBundleId("purge-new").size());

    // Other tests leave bundles behind, so deleteAll returns at least 1. findAll(true) then finds
    // none, deleted-marked ones included.
    assertTrue(bundleDAO.deleteAll() >= 1);
    assertTrue(bundleDAO.findAll(true).isEmpty());
    assertTrue(requestDAO.findByKey("purge-new").isEmpty());
    assertNull(recommendationDAO.findByInstanceId("purge-new-instance"));
  }

  @Test
  public void onlyOneScheduleIsKept() throws Exception {
    ScheduleDAO scheduleDAO = injector.getInstance(ScheduleDAO.class);
    // Only one schedule row may exist: the second create throws EntityException and the first row
    // remains.
    scheduleDAO.create(new ScheduleEntity());
    try {
      scheduleDAO.create(new ScheduleEntity());
      fail("second schedule accepted");
    } catch (EntityException e) {
      // expected
    }
    assertTrue(scheduleDAO.find() != null);
  }

  @Test
  public void threadsOutsideRequestsSeeCommittedChanges() throws Exception {
    final AgentDAO agentDAO = injector.getInstance(AgentDAO.class);
    agentDAO.create(agent("monitor-agent", Agent.AgentStatus.REGISTERED));
    // The single-thread executor runs DAO calls on a thread outside any request.
    ExecutorService monitor = Executors.newSingleThreadExecutor();
    try {
      // The other thread sees the registered status, and after update the new one, so a change is
      // committed by the time update returns.
      assertEquals(Agent.AgentStatus.REGISTERED, monitor.submit(() -> agentDAO.find("monitor-agent").getStatus()).get());

      AgentEntity agent = agentDAO.find("monitor-agent");
      agent.setStatus(Agent.AgentStatus.UNREGISTERED);
      agentDAO.update(agent);

      assertEquals(Agent.AgentStatus.UNREGISTERED, monitor.submit(() -> agentDAO.find("monitor-agent").getStatus()).get());
      // An update made on the other thread is likewise visible to this one.
      monitor.submit(() -> {
        AgentEntity entity = agentDAO.find("monitor-agent");
        entity.setVersion("2.0");
        return agentDAO.update(entity);
      }).get();
      assertEquals("2.0", agentDAO.find("monitor-agent").getVersion());
    } finally {
      monitor.shutdownNow();
    }
  }

  @Test
  public void persistFilterKeepsOneUnitOfWorkPerRequest() throws Exception {
    final AgentDAO agentDAO = injector.getInstance(AgentDAO.class);
    agentDAO.create(agent("filtered-agent", Agent.AgentStatus.REGISTERED));
    final List<AgentEntity> seen = new ArrayList<AgentEntity>();
    // Null request and response are enough because the chain lambda ignores them. Inside the
    // filter, both finds run in one unit of work.
    injector.getInstance(SupportToolPersistFilter.class).doFilter(null, null, (request, response) -> {
      seen.add(agentDAO.find("filtered-agent"));
      seen.add(agentDAO.find("filtered-agent"));
    });
    // Getting the same instance twice inside the request shows a shared persistence context. A
    // different instance afterwards shows that the context ended with the request.
    assertSame(seen.get(0), seen.get(1));
    assertNotSame(seen.get(0), agentDAO.find("filtered-agent"));
  }

  private static List<String> idsOf(List<BundleEntity> bundles) {
    List<String> ids = new ArrayList<String>();
    for (BundleEntity bundle : bundles) {
      ids.add(bundle.getId());
    }
    return ids;
  }

  /**
   * Builds an unsaved agent with a fixed address and version, and the current time as last
   * modified.
   */
  private static AgentEntity agent(String id, Agent.AgentStatus status) {
    AgentEntity agent = new AgentEntity();
    agent.setId(id);
    agent.setStatus(status);
    agent.setIpAddress("127.0.0.1");
    agent.setVersion("1.0");
    agent.setLastModifiedTime(new Date());
    return agent;
  }

  /**
   * service holds a comma-separated list, such as HDFS,YARN.
   */
  private static BundleEntity bundle(String id, String caseNumber, String service, BundleState state) {
    BundleEntity bundle = new BundleEntity();
    bundle.setId(id);
    bundle.setCaseNumber(caseNumber);
    bundle.setService(service);
    bundle.setState(state);
    return bundle;
  }

  /**
   * The content is a small JSON object naming the instance.
   */
  private static RecommendationEntity recommendation(BundleEntity bundle, String instanceId, RecommendationStatus status) {
    RecommendationEntity recommendation = new RecommendationEntity();
    recommendation.setBundle(bundle);
    recommendation.setInstanceId(instanceId);
    recommendation.setStatus(status);
    recommendation.setContent("{\"instanceId\":\"" + instanceId + "\"}");
    return recommendation;
  }

  /**
   * The feedback copies the action name and bundle id from its history; its instance and rule ids
   * are fixed to instance-1 and rule-1.
   */
  private static FeedbackEntity feedback(RecommendationHistoryEntity history, String comment, int rating, Date createdTime) {
    FeedbackEntity feedback = new FeedbackEntity();
    feedback.setRecommendationHistory(history);
    feedback.setInstanceId("instance-1");
    feedback.setRuleId("rule-1");
    feedback.setAction(history.getAction().name());
    feedback.setFeedback(comment);
    feedback.setUserRating(rating);
    feedback.setBundleId(history.getBundleId());
    feedback.setCreatedTime(createdTime);
    return feedback;
  }
}
