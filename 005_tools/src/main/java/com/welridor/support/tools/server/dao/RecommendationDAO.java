/*
 * Stores and queries recommendations through a per-call EntityManager from an injected Guice
 * Provider. Lookups are @RequiresSession and writes are @Transactional. Several lookups are scoped
 * to a bundle and skip recommendations in APPLIED status. One of them uses a native query that
 * pairs each recommendation with its latest feedback and wraps the pair in
 * RecommendationAndFeedbackEntity. create requires a bundle and generates the id. create and
 * update stamp lastModifiedTime. delete clears the whole second-level cache.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationAndFeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationEntity;
import com.welridor.support.tools.server.state.RecommendationStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.persistence.jpa.JpaQuery;
import org.eclipse.persistence.queries.ObjectBuildingQuery;

@Singleton
public class RecommendationDAO {
  @Inject
  private Provider<EntityManager> entityManagerProvider;
  
  /**
   * The method is synchronized on the singleton, so concurrent find calls from any thread run one
   * at a time.
   */
  @RequiresSession
  public synchronized RecommendationEntity find(String id){
    return entityManagerProvider.get().find(RecommendationEntity.class, id);
  }
  
  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationEntity> findByStatus(RecommendationStatus status){
    // The list is ordered by lastModifiedTime, most recent first.
    Query query = entityManagerProvider.get().createQuery("select rec from RecommendationEntity rec where rec.status = :status order by rec.lastModifiedTime desc");
    query.setParameter("status", status);
    return (List<RecommendationEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationEntity> findByBundleId(String bundleId){
    // APPLIED recommendations are excluded, and no ordering is applied, so the row order depends
    // on the database.
    Query query = entityManagerProvider.get().createQuery("select rec from RecommendationEntity rec where rec.bundle.id = :bundleId and rec.status != :status");
    query.setParameter("bundleId", bundleId);
    query.setParameter("status", RecommendationStatus.APPLIED);
    return (List<RecommendationEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<RecommendationAndFeedbackEntity> findByBundleIdWithFeedback(String bundleId){
    // each recommendation is joined with its most recent feedback, if any
    Query query = entityManagerProvider.get().createNativeQuery("select r.*, f.id as f_id, f.feedback as f_comment, f.userRating as f_rating from hst_recommendation r "
        + "LEFT OUTER JOIN (SELECT f1.* FROM hst_feedback f1 LEFT JOIN hst_feedback f2 ON (f1.recid = f2.recid AND f1.createdtime < f2.createdtime) WHERE  f2.createdtime IS NULL) f ON r.id = f.recId "
        + "where r.bundle_id = ?1 and r.status != ?2 order by r.lastModifiedTime desc", "RecommendationAndFeedbackEntity");
    // a row without feedback yields a null feedback entity
    ((ObjectBuildingQuery)((JpaQuery<?>)query).getDatabaseQuery()).setShouldBuildNullForNullPk(true);
    // The derived table keeps a feedback row f1 only when no f2 for the same recid has a later
    // createdtime. This leaves the newest feedback per recommendation. Two feedbacks with equal
    // newest createdtime both survive and give the recommendation two rows.
    query.setParameter(1, bundleId);
    // Native SQL gets no enum conversion, so the status is bound as its name string.
    query.setParameter(2, RecommendationStatus.APPLIED.name());
    // The result-set mapping "RecommendationAndFeedbackEntity" yields one Object[] per row, with
    // the recommendation at index 0 and the feedback at index 1.
    List<Object[]> entities = (List<Object[]>)query.getResultList();
    List<RecommendationAndFeedbackEntity> results = new ArrayList<RecommendationAndFeedbackEntity>();
    for (Object[] entity : entities) {
      RecommendationEntity rec = (RecommendationEntity)entity[0];
      // The length check covers a row array with no second element. With
      // setShouldBuildNullForNullPk, a recommendation without feedback arrives with null at index
      // 1.
      FeedbackEntity feedback = (FeedbackEntity)(entity.length > 1 ? entity[1]: null);
      results.add(new RecommendationAndFeedbackEntity(rec, feedback));
    }
    return results;
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public RecommendationEntity findByBundleAndRuleId(String bundleId, String ruleId){
    // With the bundle fixed, every match shares the same bundle createdTime. So if several
    // recommendations have the same rule id, which one comes back depends on the database. No
    // match gives null.
    Query query = entityManagerProvider.get().createQuery("select rec from RecommendationEntity rec where rec.bundle.id = :bundleId and rec.ruleId = :ruleId order by rec.bundle.createdTime desc");
    query.setParameter("bundleId", bundleId);
    query.setParameter("ruleId", ruleId);
    query.setMaxResults(1);
    List<RecommendationEntity> results = (List<RecommendationEntity>) query.getResultList();
    if(!results.isEmpty()){
      return results.get(0);
    }
    return null;
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public RecommendationEntity findByInstanceId(String instanceId){
    // Ordering by bundle createdTime returns the instance's recommendation from the most recently
    // created bundle, or null if there is none.
    Query query = entityManagerProvider.get().createQuery("select rec from RecommendationEntity rec where rec.instanceId = :instanceId order by rec.bundle.createdTime desc");
    query.setParameter("instanceId", instanceId);
    query.setMaxResults(1);
    List<RecommendationEntity> recommendations = (List<RecommendationEntity>) query.getResultList();
    if(recommendations.isEmpty()){
      return null;
    }else{
      return recommendations.get(0);
    }
  }
  
  @Transactional
  public void create(RecommendationEntity recommendation) throws EntityException {
    // Checks run in order: null entity, then an id that is already stored, then a missing bundle.
    // Each failure throws EntityException before anything is persisted.
    if(recommendation == null){
      throw new EntityException("Invalid entity to create.");
    }
    if(recommendation.getId() != null && find(recommendation.getId()) != null){
      throw new EntityException("Recommendation with id " + recommendation.getId() + " already exists.");
    }
    if(recommendation.getBundle() == null){
      throw new EntityException(recommendation.getClass().getSimpleName() + " not associated with an bundle.");
    }
    // Any id that passed the check is replaced by a fresh random UUID.
    recommendation.setId(UUID.randomUUID().toString());
    recommendation.setLastModifiedTime(new Date());
    entityManagerProvider.get().persist(recommendation);
  }

  @Transactional
  public RecommendationEntity update(RecommendationEntity recommendation) throws EntityException {
    // The recommendation must be non-null, carry an id, and exist; only then is its
    // lastModifiedTime stamped and the recommendation merged.
    if(recommendation == null || recommendation.getId() == null || find(recommendation.getId()) == null){
      throw new EntityException("Recommendation with id " + recommendation.getId() + " doesn't exists.");
    }
    recommendation.setLastModifiedTime(new Date());
    return entityManagerProvider.get().merge(recommendation);
  }

  @Transactional
  public void delete(RecommendationEntity recommendation) throws EntityException {
    // The entity is merged first because remove needs a managed instance; afterwards the cache is
    // emptied for every entity type.
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(recommendation));
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }  
}
