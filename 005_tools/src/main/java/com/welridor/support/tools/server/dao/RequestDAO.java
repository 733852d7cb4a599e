/*
 * Reads and writes request entities through an injected entity manager provider, resolving a fresh
 * manager on each call. Read methods carry RequiresSession and write methods carry Transactional.
 * The write methods stamp createdTime and lastModifiedTime themselves, so the time-window and
 * ordering queries rely on requests being saved only through create and update. Two finders group
 * their results into maps keyed by request key, so several agents' requests for the same key sit
 * in one list.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.state.Agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TemporalType;

@Singleton
public class RequestDAO {
	@Inject
	private Provider<EntityManager> entityManagerProvider;

	@RequiresSession
	public RequestEntity find(String id) {
		// Returns null when no request has this primary key; update relies on that null to detect
		// a missing entity.
		return entityManagerProvider.get().find(RequestEntity.class, id);
	}

	@RequiresSession
	public List<RequestEntity> findAll() {
		// Newest modification first.
		Query query = entityManagerProvider.get().createQuery("select request from RequestEntity request order by request.lastModifiedTime desc");
		return query.getResultList();
	}

	@RequiresSession
	public List<RequestEntity> findLastOpenRequests(String caseNumber, int agentSyncupIntervalInSeconds) {
		Query query = entityManagerProvider
				.get()
				.createQuery(
						"select request from RequestEntity request where request.caseNumber = :caseNumber and request.lastModifiedTime >= :modifiedTime order by request.lastModifiedTime desc");
		query.setParameter("caseNumber", caseNumber);
		// Only requests modified within the last agent sync up interval.
		long modifiedTime = System.currentTimeMillis() - (agentSyncupIntervalInSeconds * 1000);
		query.setParameter("modifiedTime", new Date(modifiedTime), TemporalType.TIMESTAMP);
		return query.getResultList();
	}

	@RequiresSession
	public Long getRequestsCountWithStatus(String key, Agent.RequestStatus status) {
		Query query = entityManagerProvider.get().createQuery("select count(request) from RequestEntity request where request.requestKey = :requestKey and request.status = :status");
		query.setParameter("requestKey", key);
		query.setParameter("status", status);
		Long count = (Long) query.getSingleResult();
		// Turns a null single result into 0, so callers always get a number.
		return count == null ? 0L : count;
	}

	@RequiresSession
	public RequestEntity findByAgentAndKey(String agentId, String key) {
		RequestEntity entity = null;
		Query query = entityManagerProvider.get().createQuery("select request from RequestEntity request where request.agent.id = :agentId and request.requestKey = :key");
		query.setParameter("agentId", agentId);
		query.setParameter("key", key);
		List<RequestEntity> entities = query.getResultList();
		// Agent id and key must identify at most one request; a duplicate throws instead of
		// picking one at random.
		if (entities.size() > 1) {
			throw new RuntimeException("More than one request found for agent and key.");
		}
		// Returns null when no request matches.
		if (!entities.isEmpty()) {
			entity = entities.iterator().next();
		}
		return entity;
	}

	@RequiresSession
	public List<RequestEntity> findByKey(String key) {
		Query query = entityManagerProvider.get().createQuery("select request from RequestEntity request where request.requestKey = :key");
		query.setParameter("key", key);
		return query.getResultList();
	}

	@RequiresSession
	public Map<String, List<RequestEntity>> searchUploadedRequests() {
		List<RequestEntity> entities = null;
		Query query = entityManagerProvider.get().createQuery("select request from RequestEntity request where request.status = :uploaded");
		query.setParameter("uploaded", Agent.RequestStatus.UPLOADED);
		entities = query.getResultList();
		// Groups UPLOADED requests by request key; for example three requests with keys A, A and B
		// give {A: [r1, r2], B: [r3]}, in query order within each list.
		Map<String, List<RequestEntity>> results = new HashMap<>();
		for (RequestEntity entity : entities) {
			List<RequestEntity> requests = results.get(entity.getRequestKey());
			if (requests == null) {
				requests = new ArrayList<>();
				results.put(entity.getRequestKey(), requests);
			}
			requests.add(entity);
		}
		return results;
	}

	@RequiresSession
	public Map<String, List<RequestEntity>> findInitiatedOnlyRequests() {
		List<RequestEntity> entities = null;
		Query query = entityManagerProvider
				.get()
				.createQuery(
						"select request from RequestEntity request where request.status = :created and request.requestKey not in (select bundle.id from BundleEntity bundle)");
		query.setParameter("created", Agent.RequestStatus.CREATED);
		entities = query.getResultList();
		Map<String, List<RequestEntity>> results = new HashMap<>();
		for (RequestEntity entity : entities) {
			List<RequestEntity> requests = results.get(entity.getRequestKey());
			if (requests == null) {
				requests = new ArrayList<>();
				results.put(entity.getRequestKey(), requests);
			}
			requests.add(entity);
		}
		return results;
	}

	@Transactional
	public void create(RequestEntity entity) {
		// Both timestamps get the same instant, so a new request has equal created and modified
		// times.
		entity.setCreatedTime(new Date());
		entity.setLastModifiedTime(entity.getCreatedTime());
		entityManagerProvider.get().persist(entity);
	}
	
	@Transactional
	public RequestEntity update(RequestEntity entity) throws EntityException {
		// The lookup only confirms the row exists; the passed entity, not the loaded one, is
		// merged, so its field values overwrite the stored ones.
		RequestEntity result = find(entity.getId());
		if (result == null) {
			throw new EntityException(entity.getId() + " doesn't exists.");
		}
		entity.setLastModifiedTime(new Date());
		return entityManagerProvider.get().merge(entity);
	}
	
	@Transactional
	public void delete(RequestEntity entity) {
		// Merging first gives a managed instance, which remove requires, so detached entities can
		// be deleted too. Afterwards the whole second-level cache is cleared, not just this
		// request.
		entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
		entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
	}
}
