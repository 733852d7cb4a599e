/*
 * Stores and queries agent records through JPA, fetching the EntityManager from a Guice provider
 * on each call. Reads run under @RequiresSession and writes under @Transactional. create and
 * update first look the row up by id, throwing EntityException on a duplicate or a missing row
 * respectively. delete merges, removes and clears the shared cache.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.state.Agent;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@Singleton
public class AgentDAO {

  /**
   * A provider rather than a held EntityManager, so this singleton fetches the current manager on
   * every call.
   */
  @Inject
  private Provider<EntityManager> entityManagerProvider;

  @RequiresSession
  public synchronized AgentEntity find(String id) {
    return entityManagerProvider.get().find(AgentEntity.class, id);
  }

  @RequiresSession
  public List<AgentEntity> findAll() {
    // Most recently modified agents come first.
    Query query = entityManagerProvider.get()
        .createQuery("select agent from AgentEntity agent order by agent.lastModifiedTime desc");
    return query.getResultList();
  }

  @RequiresSession
  public List<AgentEntity> findAllById(String id) {
    // Both sides are upper-cased, so "agent1" and "AGENT1" match; a list is returned because
    // stored ids could differ only in case.
    Query query = entityManagerProvider.get().createQuery("select agent from AgentEntity agent where UPPER(agent.id) = UPPER(:id)");
    query.setParameter("id", id);
    return query.getResultList();
  }

  @RequiresSession
  public Long findNumberOfAgents(Agent.AgentStatus status) {
    Query query = entityManagerProvider.get()
        .createQuery("select count(agent.id) from AgentEntity agent where agent.status = :status");
    query.setParameter("status", status);
    // A JPQL count yields a Long, hence the cast; no matching agents gives 0, not null.
    return (Long) query.getSingleResult();
  }


  @Transactional
  public void create(AgentEntity entity) throws EntityException {
    // A duplicate id raises EntityException before persist is reached.
    if (find(entity.getId()) != null) {
      throw new EntityException("Agent with id " + entity.getId() + " already exists.");
    }
    entityManagerProvider.get().persist(entity);
  }

  @Transactional
  public AgentEntity update(AgentEntity entity) throws EntityException {
    AgentEntity result = find(entity.getId());
    if (result == null) {
      throw new EntityException(entity.getId() + " doesn't exists.");
    }
    // The timestamp is set on the caller's entity before merge; the merged copy returned is the
    // managed one to use afterwards.
    entity.setLastModifiedTime(new Date());
    return entityManagerProvider.get().merge(entity);
  }

  @Transactional
  public void delete(AgentEntity entity) throws EntityException {
    // merge first turns a detached entity into a managed one, since remove accepts only managed
    // instances.
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
    // Clears the whole second-level cache, not just this agent's entries.
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }
}
