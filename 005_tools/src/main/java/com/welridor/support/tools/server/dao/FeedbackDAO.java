/*
 * Stores and queries feedback entries through a JPA EntityManager that an injected Guice Provider
 * supplies on each call. Read methods are marked @RequiresSession, and every list query returns
 * the newest entries first by createdTime. Write methods run under Guice @Transactional. create
 * and update call find to check whether the row already exists. delete and deleteAll clear the
 * whole shared second-level cache after changing rows, so later reads do not return removed
 * entities from the cache.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.FeedbackEntity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TemporalType;

@Singleton
public class FeedbackDAO {
  /**
   * The provider is asked for a manager on every call instead of keeping one, so each call uses
   * the manager bound to the current session or transaction.
   */
  @Inject
  private Provider<EntityManager> entityManagerProvider;
  
  @RequiresSession
  public synchronized FeedbackEntity find(String id){
    return entityManagerProvider.get().find(FeedbackEntity.class, id);
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<FeedbackEntity> findAll(int maxResults){
    Query query = entityManagerProvider.get().createQuery("select feedback from FeedbackEntity feedback order by feedback.createdTime desc");
    // A maxResults of zero or less leaves the query unbounded, so every matching row is returned.
    if(maxResults > 0){
      query.setMaxResults(maxResults);
    }
    return (List<FeedbackEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<FeedbackEntity> findFeedbacksToSend(int maxResults){
    // Matches only entries whose sent flag is false, newest first; a positive maxResults keeps
    // only that many of the newest.
    Query query = entityManagerProvider.get().createQuery("select feedback from FeedbackEntity feedback where feedback.sent = FALSE order by feedback.createdTime desc");
    if(maxResults > 0){
      query.setMaxResults(maxResults);
    }
    return (List<FeedbackEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<FeedbackEntity> findByRuleId(String ruleId){
    Query query = entityManagerProvider.get().createQuery("select feedback from FeedbackEntity feedback where feedback.ruleId = :ruleId order by feedback.createdTime desc");
    query.setParameter("ruleId", ruleId);
    return (List<FeedbackEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public FeedbackEntity findByRecommendationId(String recId){
    Query query = entityManagerProvider.get().createQuery("select feedback from FeedbackEntity feedback where feedback.recommendationHistory.id.recId = :recId order by feedback.createdTime desc");
    query.setParameter("recId", recId);
    // Only the newest matching row is fetched. An empty result gives null, where getSingleResult
    // would have thrown NoResultException.
    query.setMaxResults(1);
    List<FeedbackEntity> feedbacks = (List<FeedbackEntity>) query.getResultList();
    if(feedbacks.isEmpty()){
      return null;
    }else{
      return feedbacks.get(0);
    }
  }

  @Transactional
  public void create(FeedbackEntity entity) throws EntityException {
    // An id that is already stored is rejected. Any other caller-supplied id, and a null one, is
    // replaced by a random UUID below.
    if(entity.getId() != null && find(entity.getId()) != null){
      throw new EntityException("Feedback entry with id " + entity.getId() + " already exists.");
    }
    entity.setId(UUID.randomUUID().toString());
    // A preset createdTime is kept; only a null one is filled with the current time.
    if(entity.getCreatedTime() == null){
      entity.setCreatedTime(new Date());
    }
    entityManagerProvider.get().persist(entity);
  }

  @Transactional
  public FeedbackEntity update(FeedbackEntity entity) throws EntityException {
    // update requires an existing row. merge returns the managed copy, and the caller's object
    // stays detached.
    FeedbackEntity result = find(entity.getId());
    if(result == null){
      throw new EntityException(entity.getId() + " doesn't exists.");
    }
    return entityManagerProvider.get().merge(entity);
  }

  @Transactional
  public void delete(FeedbackEntity entity) throws EntityException {
    // remove only accepts a managed instance, so a detached entity is first attached with merge.
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
    // evictAll empties the cache for every entity type, not only feedback.
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }

  @Transactional
  public void deleteAll(int expiryInDays) throws EntityException {
    // The cutoff is now minus expiryInDays. For example, 30 gives the time thirty days ago, and
    // only rows created strictly before it are deleted. A value of 0 deletes everything created
    // before now.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, -1 * expiryInDays);
    Query query = entityManagerProvider.get().createQuery("delete from FeedbackEntity feedback where feedback.createdTime < :createdTime");
    query.setParameter("createdTime", calendar.getTime(), TemporalType.TIMESTAMP);
    query.executeUpdate();
    // A bulk JPQL delete bypasses the persistence context and the cache, so the cache is cleared
    // to keep deleted rows from being served.
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }
  
}
