/*
 * Stores and queries recommendation history entries, keyed by a composite RecommendationHistoryId
 * whose eventId and recId parts the queries filter on. Lookups are @RequiresSession and writes are
 * @Transactional. Several native queries pair each entry with the newest feedback for the same
 * recId and eventId. They support a text search with a matching count query, so callers can page
 * through results with findAllWithFeedbacks(searchText, startPosition, maxResults) and show a
 * total. create needs a caller-set id. delete and the age-based deleteAll clear the whole
 * second-level cache.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryAndFeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryId;
import com.welridor.support.tools.server.state.RecommendationHistoryAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.eclipse.persistence.jpa.JpaQuery;
import org.eclipse.persistence.queries.ObjectBuildingQuery;

@Singleton
public class RecommendationHistoryDAO {
  @Inject
  private Provider<EntityManager> entityManagerProvider;
  
  @RequiresSession
  public RecommendationHistoryEntity find(RecommendationHistoryId id){
    return entityManagerProvider.get().find(RecommendationHistoryEntity.class, id);
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationHistoryEntity> findAll(Date createdAfter){
    Query query = entityManagerProvider.get().createQuery("select op from RecommendationHistoryEntity op where op.createdTime > :createdTime order by op.createdTime desc");
    // A null bound becomes the epoch, so every entry created after it is returned. The comparison
    // is strict, so an entry created exactly at createdAfter is left out.
    if(createdAfter == null){
      createdAfter = new Date(0);
    }
    query.setParameter("createdTime", createdAfter, TemporalType.TIMESTAMP);
    return (List<RecommendationHistoryEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationHistoryAndFeedbackEntity> findAllWithFeedbacks(){
    // each history entry is joined with its most recent feedback, if any
    Query query = entityManagerProvider.get().createNativeQuery("select h.*, f.id as f_id, f.feedback as f_comment, f.userRating as f_rating from hst_recommendation_history h "
        + "LEFT OUTER JOIN (SELECT f1.* FROM hst_feedback f1 LEFT JOIN hst_feedback f2 ON (f1.recid = f2.recid AND f1.eventid = f2.eventid AND f1.createdtime < f2.createdtime) WHERE  f2.createdtime IS NULL) f ON (h.recId = f.recId and h.eventId = f.eventId)"
        + "order by h.createdTime desc", "RecommendationHistoryAndFeedbackEntity");
    // a row without feedback yields a null feedback entity
    ((ObjectBuildingQuery)((JpaQuery<?>)query).getDatabaseQuery()).setShouldBuildNullForNullPk(true);
    // The derived table keeps, for each recid and eventid pair, only the feedback with no later
    // createdtime. The row at index 0 is the history entry, and index 1 is that feedback or null.
    List<Object[]> entities = (List<Object[]>)query.getResultList();
    List<RecommendationHistoryAndFeedbackEntity> result = new ArrayList<RecommendationHistoryAndFeedbackEntity>();
    for (Object[] entity : entities) {
      RecommendationHistoryEntity history = (RecommendationHistoryEntity)entity[0];
      FeedbackEntity feedback = (FeedbackEntity)(entity.length > 1 ? entity[1]: null);
      result.add(new RecommendationHistoryAndFeedbackEntity(history, feedback));
    }
    return result;
  }

  @RequiresSession
  public Long findAllWithFeedbacksCount(String searchText){
    // The search pattern is the upper-cased text wrapped in %. For example, "fail" becomes
    // "%FAIL%", and null becomes "%%". LIKE wildcards typed into searchText still act as
    // wildcards.
    StringBuffer searchValue = new StringBuffer("%");
    if(searchText != null) {
      searchValue.append(searchText.toUpperCase());
    }
    searchValue.append("%");
    // The filter runs against content, action and the newest feedback text. Because of the outer
    // join, an entry without feedback can still match on its content or action.
    Query query = entityManagerProvider.get().createNativeQuery("select count(h.eventId || '-' || h.recId) from hst_recommendation_history h "
        + "LEFT OUTER JOIN (SELECT f1.* FROM hst_feedback f1 LEFT JOIN hst_feedback f2 ON (f1.recid = f2.recid AND f1.eventid = f2.eventid AND f1.createdtime < f2.createdtime) WHERE  f2.createdtime IS NULL) f ON (h.recId = f.recId and h.eventId = f.eventId) "
        + "WHERE UPPER(h.content) like ?1 or UPPER(h.action) like ?1 or UPPER(f.feedback) like ?1");
    query.setParameter(1, searchValue.toString());
    // The driver chooses the numeric type of a native count, so the value is read through Number
    // and converted to long.
    return ((Number) query.getSingleResult()).longValue();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationHistoryAndFeedbackEntity> findAllWithFeedbacks(String searchText, int startPosition, int maxResults){
    StringBuffer searchValue = new StringBuffer("%");
    if(searchText != null) {
      searchValue.append(searchText.toUpperCase());
    }
    searchValue.append("%");
    // The WHERE clause is the same as in findAllWithFeedbacksCount, so the count there equals the
    // number of rows this query can page through.
    Query query = entityManagerProvider.get().createNativeQuery("select h.*, f.id as f_id, f.feedback as f_comment, f.userRating as f_rating from hst_recommendation_history h "
        + "LEFT OUTER JOIN (SELECT f1.* FROM hst_feedback f1 LEFT JOIN hst_feedback f2 ON (f1.recid = f2.recid AND f1.eventid = f2.eventid AND f1.createdtime < f2.createdtime) WHERE  f2.createdtime IS NULL) f ON (h.recId = f.recId and h.eventId = f.eventId) "
        + "WHERE UPPER(h.content) like ?1 or UPPER(h.action) like ?1 or UPPER(f.feedback) like ?1 "
        + "order by h.createdTime desc", "RecommendationHistoryAndFeedbackEntity");
    ((ObjectBuildingQuery)((JpaQuery<?>)query).getDatabaseQuery()).setShouldBuildNullForNullPk(true);
    query.setParameter(1, searchValue.toString());
    // A startPosition of zero or less starts at the first row, and a maxResults of zero or less
    // applies no limit. For example, the third page of 20 uses startPosition 40 and maxResults 20
    // and returns rows 41 to 60.
    if(startPosition > 0){
      query.setFirstResult(startPosition);
    }
    if(maxResults > 0){
      query.setMaxResults(maxResults);
    }
    List<Object[]> entities = (List<Object[]>)query.getResultList();
    List<RecommendationHistoryAndFeedbackEntity> result = new ArrayList<RecommendationHistoryAndFeedbackEntity>();
    for (Object[] entity : entities) {
      RecommendationHistoryEntity history = (RecommendationHistoryEntity)entity[0];
      // With setShouldBuildNullForNullPk, an entry without feedback gets null at index 1; the
      // length check also covers a one-element row.
      FeedbackEntity feedback = (FeedbackEntity)(entity.length > 1 ? entity[1]: null);
      result.add(new RecommendationHistoryAndFeedbackEntity(history, feedback));
    }
    return result;
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationHistoryEntity> findByEventId(String eventId){
    // Matches on the eventId part of the composite id, newest first.
    Query query = entityManagerProvider.get().createQuery("select op from RecommendationHistoryEntity op where op.id.eventId = :eventId order by op.createdTime desc");
    query.setParameter("eventId", eventId);
    return (List<RecommendationHistoryEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationHistoryEntity> findByRecommendationId(String recId){
    // Matches on the recId part of the composite id, newest first.
    Query query = entityManagerProvider.get().createQuery("select op from RecommendationHistoryEntity op where op.id.recId = :recId order by op.createdTime desc");
    query.setParameter("recId", recId);
    return (List<RecommendationHistoryEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationHistoryEntity> findByRecommendationAppliedAfter(String instanceId, Date lastAppliedTime){
    // The join ties each history entry to its recommendation so the entries can be filtered by
    // instanceId. Only APPLY entries created strictly after lastAppliedTime are kept. A null
    // lastAppliedTime matches no rows, because an SQL comparison with null is never true.
    Query query = entityManagerProvider.get().createQuery("select op from RecommendationHistoryEntity op "
        + "join RecommendationEntity r on (op.id.recId = r.id) "
        + "where op.createdTime > :createdTime and op.action = :action and r.instanceId = :instanceId order by op.createdTime desc");
    query.setParameter("instanceId", instanceId);
    query.setParameter("createdTime", lastAppliedTime, TemporalType.TIMESTAMP);
    query.setParameter("action", RecommendationHistoryAction.APPLY);
    return (List<RecommendationHistoryEntity>) query.getResultList();
  }

  @Transactional
  public void create(RecommendationHistoryEntity entity) throws EntityException {
    // The id is not generated here and must be set by the caller. There is no existence check, so
    // a duplicate id is left to the persistence provider to reject.
    if(entity.getId() == null){
      throw new EntityException("Recommendation history id not set.");
    }  
    if(entity.getCreatedTime() == null){
      entity.setCreatedTime(new Date());
    }
    // A new entry starts with lastModifiedTime equal to createdTime, including a createdTime that
    // the caller supplied.
    entity.setLastModifiedTime(entity.getCreatedTime());
    entityManagerProvider.get().persist(entity);
  }

  @Transactional
  public RecommendationHistoryEntity update(RecommendationHistoryEntity entity) throws EntityException {
    // The entry must be non-null, have an id, and already exist; then lastModifiedTime is set to
    // now before merge.
    if(entity == null || entity.getId() == null || find(entity.getId()) == null){
      throw new EntityException("Recommendation history entry with id " + entity.getId() + " doesn't exists.");
    }
    entity.setLastModifiedTime(new Date());
    return entityManagerProvider.get().merge(entity);
  }

  @Transactional
  public void delete(RecommendationHistoryEntity entity) throws EntityException {
    // The entity is merged first because remove needs a managed instance; then the cache is
    // emptied for every entity type.
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }

  @Transactional
  public void deleteAll(int expiryInDays) throws EntityException {
    // The cutoff is now minus expiryInDays. For example, 7 deletes entries created more than seven
    // days ago. The bulk delete bypasses the cache, so the cache is cleared afterwards.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, -1 * expiryInDays);
    Query query = entityManagerProvider.get().createQuery("delete from RecommendationHistoryEntity history where history.createdTime < :createdTime");
    query.setParameter("createdTime", calendar.getTime(), TemporalType.TIMESTAMP);
    query.executeUpdate();
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }

  
}
