/*
 * Stores and queries job entries through a per-call EntityManager from an injected Guice Provider.
 * Lookups are marked @RequiresSession, and list queries are ordered by lastModifiedTime, newest
 * first. create, update and delete run under @Transactional. create and update check existence
 * through find. delete clears the whole second-level cache afterwards.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.JobEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@Singleton
public class JobDAO {
  @Inject
  private Provider<EntityManager> entityManagerProvider;
  
  /**
   * The method is synchronized on the singleton, so concurrent find calls from any thread run one
   * at a time.
   */
  @RequiresSession
  public synchronized JobEntity find(String id){
    return entityManagerProvider.get().find(JobEntity.class, id);
  }
  
  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<JobEntity> findAll(){
    Query query = entityManagerProvider.get().createQuery("select job from JobEntity job order by job.lastModifiedTime desc");
    return (List<JobEntity>) query.getResultList();
  }

  @RequiresSession
  @SuppressWarnings("unchecked")
  public List<JobEntity> findByKey(String key){
    // Several jobs can share a key, so a list comes back, with the most recently modified job
    // first.
    Query query = entityManagerProvider.get().createQuery("select job from JobEntity job where job.key = :key order by job.lastModifiedTime desc");
    query.setParameter("key", key);
    return (List<JobEntity>) query.getResultList();
  }

  @Transactional
  public void create(JobEntity entity) throws EntityException {
    // An id that is already stored is rejected; otherwise the id is always replaced by a random
    // UUID.
    if(entity.getId() != null && find(entity.getId()) != null){
      throw new EntityException("Job with id " + entity.getId() + " already exists.");
    }
    entity.setId(UUID.randomUUID().toString());
    // Unlike feedback, createdTime is always overwritten with the current time, even if the caller
    // set one.
    entity.setCreatedTime(new Date());
    entityManagerProvider.get().persist(entity);
  }

  @Transactional
  public JobEntity update(JobEntity entity) throws EntityException {
    JobEntity result = find(entity.getId());
    if(result == null){
      throw new EntityException(entity.getId() + " doesn't exists.");
    }
    // The timestamp is set on the caller's object before merge, so the managed copy that is
    // returned carries it.
    entity.setLastModifiedTime(new Date());
    return entityManagerProvider.get().merge(entity);
  }

  @Transactional
  public void delete(JobEntity entity) throws EntityException {
    // The entity is merged first because remove needs a managed instance; then the cache is
    // emptied for every entity type.
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }  
}
