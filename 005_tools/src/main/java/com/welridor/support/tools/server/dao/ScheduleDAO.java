/*
 * Keeps a single schedule record, the one row of ScheduleEntity. Both create and update call find
 * first, so the check that at most one schedule exists guards every write.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.ScheduleEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@Singleton
public class ScheduleDAO {
	@Inject
	private Provider<EntityManager> entityManagerProvider;

	@RequiresSession
	public synchronized ScheduleEntity find() throws EntityException {
		Query query = entityManagerProvider.get().createQuery("select sch from ScheduleEntity sch");
		List<ScheduleEntity> entities = query.getResultList();
		if (entities == null || entities.isEmpty()) {
			return null;
		} else if (entities.size() > 1) {
			throw new EntityException("Multiple schedules exists in the system.");
		}
		return entities.get(0);
	}

	@Transactional
	public void create(ScheduleEntity entity) throws EntityException {
		ScheduleEntity existing = find();
		if (existing != null) {
			// Only one schedule may ever exist, so creating a second one fails.
			throw new EntityException("Schdule with id " + existing.getId() + " already exists.");
		}
		// A new random UUID always replaces any id the caller set.
		entity.setId(UUID.randomUUID().toString());
		entity.setLastModifiedTime(new Date());
		entityManagerProvider.get().persist(entity);
	}

	@Transactional
	public ScheduleEntity update(ScheduleEntity entity) throws EntityException {
		// Passes when any schedule exists; the entity's own id is not compared with the stored one
		// before merging.
		ScheduleEntity result = find();
		if (result == null) {
			throw new EntityException(entity.getId() + " doesn't exists.");
		}
		entity.setLastModifiedTime(new Date());
		return entityManagerProvider.get().merge(entity);
	}

}
