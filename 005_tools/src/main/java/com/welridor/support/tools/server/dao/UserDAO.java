/*
 * Stores and looks up users through an injected entity manager provider, with RequiresSession on
 * reads and Transactional on writes. Create assigns the identity and timestamps, and update
 * reloads the stored user to keep its user name fixed, so a user name is set only once, at
 * creation.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.UserEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@Singleton
public class UserDAO {
	@Inject
	private Provider<EntityManager> entityManagerProvider;

	@RequiresSession
	public UserEntity find(String id) {
		return entityManagerProvider.get().find(UserEntity.class, id);
	}

	@RequiresSession
	public UserEntity findUserByName(String userName) throws EntityException {
		// Returns null when no user has the name and throws when the name matches more than one
		// row, so it never silently picks one.
		List<UserEntity> entities = null;
		Query query = entityManagerProvider.get().createQuery("select user from UserEntity user where user.userName = :username ");
		query.setParameter("username", userName);
		entities = query.getResultList();
		if (entities == null || entities.isEmpty()) {
			return null;
		}
		if (entities.size() > 1) {
			throw new EntityException("More than one entity found for userName " + userName);
		}
		return entities.get(0);
	}

	@RequiresSession
	public List<UserEntity> findAll() {
		// Sorted by user name ascending.
		Query query = entityManagerProvider.get().createQuery("select user from UserEntity user order by user.userName");
		return query.getResultList();
	}

	@Transactional
	public void create(UserEntity entity) {
		// Any id set by the caller is discarded for a random UUID, so the generated id is the only
		// one a new user gets.
		entity.setId(UUID.randomUUID().toString());
		entity.setCreatedTime(new Date());
		entity.setLastModifiedTime(entity.getCreatedTime());
		entityManagerProvider.get().persist(entity);
	}

	@Transactional
	public UserEntity update(UserEntity entity) throws EntityException {
		// The stored copy is needed both to reject unknown ids and to supply the original user
		// name.
		UserEntity result = find(entity.getId());
		if (result == null) {
			throw new EntityException(entity.getId() + " doesn't exists.");
		}
		// Don't update username.
		entity.setUserName(result.getUserName());
		entity.setLastModifiedTime(new Date());
		return entityManagerProvider.get().merge(entity);
	}

	@Transactional
	public void delete(UserEntity entity) throws EntityException {
		// The entity is merged before removal because remove needs a managed instance. The whole
		// second-level cache is then evicted.
		entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
		entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
	}
}
