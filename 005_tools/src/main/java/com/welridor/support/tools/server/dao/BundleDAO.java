/*
 * Reads and writes bundle records and their per-bundle service rows through JPA, fetching the
 * EntityManager from a Guice provider per call. Bundles carry a soft-delete flag, and the listing,
 * search and latest-bundle queries add a markAsDeleted = FALSE condition via
 * getIncludeMarkAsDeletedQuery. That condition is dropped only when includeMarkAsDeleted is true,
 * and the short overloads pass false. Deletion comes in three scopes: one bundle, all bundles, or
 * bundles older than a number of days. Each scope removes services, requests and recommendations
 * before the bundles, then clears the shared cache.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.BundleServiceEntity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TemporalType;

@Singleton
public class BundleDAO {

  @Inject
  private Provider<EntityManager> entityManagerProvider;

  @RequiresSession
  public BundleEntity find(String id) {
    // A primary-key lookup with no soft-delete filter, so bundles marked as deleted are still
    // returned.
    return entityManagerProvider.get().find(BundleEntity.class, id);
  }

  @RequiresSession
  public List<BundleEntity> find(int maxEntities, BundleState ... status) {
    // Defaults to leaving out bundles marked as deleted.
    return find(maxEntities, false, status);
  }

  @RequiresSession
  public List<BundleEntity> find(int maxEntities, boolean includeMarkAsDeleted, BundleState ... status) {
    // With no states nothing can match, so an empty list is returned without querying, which also
    // keeps an empty IN list out of the JPQL.
    if(status.length == 0) {
      return Collections.emptyList();
    }
    // Newest first. With includeMarkAsDeleted false the tail reads "in :states  AND
    // bundle.markAsDeleted = FALSE order by bundle.createdTime desc".
    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle where bundle.state in :states " + getIncludeMarkAsDeletedQuery("AND", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    query.setParameter("states", Arrays.asList(status));
    // Zero or a negative maxEntities means no row limit.
    if (maxEntities > 0) {
      query.setMaxResults(maxEntities);
    }
    return query.getResultList();
  }

  @RequiresSession
  public List<BundleEntity> find(int maxEntities, String caseNumber, BundleState ... status) {
    return find(maxEntities, caseNumber, false, status);
  }

  @RequiresSession
  public List<BundleEntity> find(int maxEntities, String caseNumber, boolean includeMarkAsDeleted, BundleState ... status) {
    if(status.length == 0) {
      return Collections.emptyList();
    }
    // The case number is compared exactly, unlike the upper-cased search methods.
    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle where bundle.state in :states and bundle.caseNumber = :caseNumber " + getIncludeMarkAsDeletedQuery("AND", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    query.setParameter("states", Arrays.asList(status));
    query.setParameter("caseNumber", caseNumber);
    if (maxEntities > 0) {
      query.setMaxResults(maxEntities);
    }
    return query.getResultList();
  }

  @RequiresSession
  public List<BundleEntity> findByStatus(int createdWithinDays, BundleState ... status) {
    return findByStatus(createdWithinDays, false, status);
  }

  @RequiresSession
  public List<BundleEntity> findByStatus(int createdWithinDays, boolean includeMarkAsDeleted, BundleState ... status) {
    if(status.length == 0) {
      return Collections.emptyList();
    }
    Calendar calendar = Calendar.getInstance();
    // The cutoff is now minus createdWithinDays days at the current time of day. With 7, a bundle
    // created 6 days ago matches and one created 8 days ago does not; 0 keeps only bundles created
    // from this instant on. No row limit is applied.
    calendar.add(Calendar.DATE, -1 * createdWithinDays);

    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle where bundle.state in :states and bundle.createdTime >= :createdTime " + getIncludeMarkAsDeletedQuery("AND", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    query.setParameter("states", Arrays.asList(status));
    query.setParameter("createdTime", calendar.getTime(), TemporalType.TIMESTAMP);
    return query.getResultList();
  }

  @RequiresSession
  public List<BundleEntity> findAll() {
    return findAll(false);
  }

  @RequiresSession
  public List<BundleEntity> findAll(boolean includeMarkAsDeleted) {
    // The helper's output starts with a space, so joining it to "bundle" stays valid. With false
    // this reads "...BundleEntity bundle where bundle.markAsDeleted = FALSE order by...", and with
    // true "...BundleEntity bundle order by...".
    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle" + getIncludeMarkAsDeletedQuery("where", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    return query.getResultList();
  }

  @RequiresSession
  public BundleEntity getLatestBundle() {
    return getLatestBundle(false);
  }

  @RequiresSession
  public BundleEntity getLatestBundle(boolean includeMarkAsDeleted) {
    // The prefix is "where" because no other condition comes before it. Only the single newest
    // bundle is fetched, and null is returned when none exists.
    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle " + getIncludeMarkAsDeletedQuery("where", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    query.setMaxResults(1);
    List<BundleEntity> bundles = query.getResultList();
    if (bundles != null && !bundles.isEmpty()) {
      return bundles.get(0);
    }
    return null;
  }

  @RequiresSession
  public BundleEntity findLastActiveBundle(String caseNumber, Date minCreatedTime) {
    return findLastActiveBundle(caseNumber, minCreatedTime, false);
  }

  @RequiresSession
  public BundleEntity findLastActiveBundle(String caseNumber, Date minCreatedTime, boolean includeMarkAsDeleted) {
    // Only open states count: INITIATED, CAPTURING or WAITING. The newest such bundle for the case
    // created at or after minCreatedTime is returned, or null.
    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle where bundle.caseNumber = :caseNumber and bundle.createdTime >= :minCreatedTime and bundle.state in :openStates " + getIncludeMarkAsDeletedQuery("AND", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    query.setMaxResults(1);
    query.setParameter("caseNumber", caseNumber);
    query.setParameter("minCreatedTime", minCreatedTime, TemporalType.TIMESTAMP);
    query.setParameter("openStates", Arrays.asList(BundleState.INITIATED, BundleState.CAPTURING, BundleState.WAITING));
    List<BundleEntity> bundles = query.getResultList();
    if (bundles != null && !bundles.isEmpty()) {
      return bundles.get(0);
    }
    return null;
  }

  @RequiresSession
  public Long findSearchMatchCount(String searchText, boolean includeMarkAsDeleted) {
    // The text is upper-cased and wrapped in wildcards, so "abc" becomes "%ABC%" and matches
    // service, case number, id or state without regard to case. A null text gives "%%", which
    // matches any non-null value.
    StringBuffer searchValue = new StringBuffer("%");
    if (searchText != null) {
      searchValue.append(searchText.toUpperCase());
    }
    searchValue.append("%");
    // Uses the same filter as search, so the count equals the rows search can return across all
    // pages; ordering is left out since only the count is needed.
    Query query = entityManagerProvider.get().createQuery("select count(bundle.id) from BundleEntity bundle where (UPPER(bundle.service) like :text or UPPER(bundle.caseNumber) like :text or UPPER(bundle.id) like :text or UPPER(bundle.state) like :text)" + getIncludeMarkAsDeletedQuery("AND", includeMarkAsDeleted));
    query.setParameter("text", searchValue.toString());
    return (Long) query.getSingleResult();
  }

  @RequiresSession
  public List<BundleEntity> search(String searchText, int startPosition, int maxResults) {
    return search(searchText, startPosition, maxResults, false);
  }

  @RequiresSession
  public List<BundleEntity> search(String searchText, int startPosition, int maxResults, boolean includeMarkAsDeleted) {
    StringBuffer searchValue = new StringBuffer("%");
    if (searchText != null) {
      searchValue.append(searchText.toUpperCase());
    }
    searchValue.append("%");
    Query query = entityManagerProvider.get().createQuery("select bundle from BundleEntity bundle where (UPPER(bundle.service) like :text or UPPER(bundle.caseNumber) like :text or UPPER(bundle.id) like :text or UPPER(bundle.state) like :text) " + getIncludeMarkAsDeletedQuery("AND", includeMarkAsDeleted) + "order by bundle.createdTime desc");
    query.setParameter("text", searchValue.toString());
    // Zero or a negative startPosition skips nothing, and zero or a negative maxResults means no
    // limit. For example, startPosition 40 with maxResults 20 returns rows 41 to 60 of the
    // newest-first order.
    if (startPosition > 0) {
      query.setFirstResult(startPosition);
    }
    if (maxResults > 0) {
      query.setMaxResults(maxResults);
    }
    return query.getResultList();
  }

  @RequiresSession
  public BundleServiceEntity findService(BundleEntity bundle, String serviceName, String component) throws EntityException {
    // Name and component are upper-cased and compared with upper-cased columns, so matching
    // ignores case. Both arguments must be non-null, or toUpperCase throws.
    Query query = entityManagerProvider.get().createQuery("select service from BundleServiceEntity service where service.bundle = :bundle and UPPER(service.name) = :name and UPPER(service.component) = :component ");
    query.setParameter("bundle", bundle);
    query.setParameter("name", serviceName.toUpperCase());
    query.setParameter("component", component.toUpperCase());
    List<BundleServiceEntity> entities = query.getResultList();
    // More than one row for the same bundle, name and component is rejected with EntityException;
    // no row returns null.
    if (entities.size() > 1) {
      throw new EntityException("More than one service record with name " + serviceName + " found for bundle " + bundle.getId());
    }
    return entities.isEmpty() ? null : entities.get(0);
  }

  @RequiresSession
  public List<BundleServiceEntity> findServices(BundleEntity bundle) throws EntityException {
    // Returns every service row of the bundle, with no case or soft-delete filtering.
    Query query = entityManagerProvider.get().createQuery("select service from BundleServiceEntity service where service.bundle = :bundle");
    query.setParameter("bundle", bundle);
    return query.getResultList();
  }

  @Transactional
  public void createOrUpdateService(BundleServiceEntity service) {
    // A service with an id is merged only if a row with that id exists. Otherwise, including when
    // the given id is not found, it gets a fresh random UUID and creation time and is persisted as
    // new.
    if (service.getId() != null) {
      BundleServiceEntity entity = entityManagerProvider.get().find(BundleServiceEntity.class, service.getId());
      if (entity != null) {
        // Update existing service
        entityManagerProvider.get().merge(service);
        return;
      }
    }
    Date createdTime = new Date();
    service.setId(UUID.randomUUID().toString());
    service.setCreatedTime(createdTime);
    entityManagerProvider.get().persist(service);
  }

  @Transactional
  public void create(BundleEntity entity) {
    // Created and last-modified times start equal, both taken from one Date.
    Date createdTime = new Date();
    entity.setCreatedTime(createdTime);
    entity.setLastModifiedTime(createdTime);
    entityManagerProvider.get().persist(entity);
  }

  @Transactional
  public BundleEntity update(BundleEntity entity) throws EntityException {
    // A missing bundle raises EntityException here instead of letting merge insert it as a new
    // row.
    BundleEntity result = find(entity.getId());
    if (result == null) {
      throw new EntityException(entity.getId() + " doesn't exists.");
    }
    // The timestamp goes on the caller's entity before merge; the returned merged copy is the
    // managed one.
    entity.setLastModifiedTime(new Date());
    return entityManagerProvider.get().merge(entity);
  }


  @Transactional
  public BundleEntity updateLastModifiedTime(BundleEntity entity, Date lastModifiedTime) throws EntityException {
    BundleEntity result = find(entity.getId());
    if (result == null) {
      throw new EntityException(entity.getId() + " doesn't exists.");
    }
    // Only the loaded row's timestamp is changed, so other edits on the passed entity are not
    // saved.
    result.setLastModifiedTime(lastModifiedTime);
    return entityManagerProvider.get().merge(result);
  }

  @Transactional
  public BundleEntity markAsDeleted(BundleEntity entity) throws EntityException {
    BundleEntity result = find(entity.getId());
    if (result == null) {
      throw new EntityException(entity.getId() + " doesn't exists.");
    }
    // Soft delete: the row stays, but the default queries above stop returning it; find by id
    // still does.
    result.setMarkAsDeleted(true);
    return entityManagerProvider.get().merge(result);
  }

  /**
   * Children go first, so no service, request or recommendation row still refers to the bundle
   * when it is removed. Bulk JPQL deletes skip the persistence context, so the whole second-level
   * cache is cleared at the end.
   */
  @Transactional
  public void delete(BundleEntity entity) {
    // Remove associated services
    Query query = entityManagerProvider.get().createQuery("delete from BundleServiceEntity service where service.bundle = :bundle");
    query.setParameter("bundle", entity);
    query.executeUpdate();

    // Remove requests
    query = entityManagerProvider.get().createQuery("delete from RequestEntity request where request.requestKey = :requestKey");
    // Requests are tied to the bundle by a requestKey equal to the bundle id, not by a relation.
    query.setParameter("requestKey", entity.getId());
    query.executeUpdate();

    // Remove recommendations
    query = entityManagerProvider.get().createQuery("delete from RecommendationEntity rec where rec.bundle = :bundle");
    query.setParameter("bundle", entity);
    query.executeUpdate();

    // Remove bundle
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));

    // Evict cache
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }

  /**
   * Removes every service and recommendation row, the requests whose key matches a bundle id, then
   * every bundle. Requests whose key matches no bundle are kept, and the returned count covers
   * bundle rows only.
   */
  @Transactional
  public int deleteAll() {
    Query query = entityManagerProvider.get().createQuery("delete from BundleServiceEntity");
    query.executeUpdate();
    // This subquery has to run before bundles are deleted, because it finds request keys among the
    // existing bundle ids.
    query = entityManagerProvider.get().createQuery("delete from RequestEntity request where request.requestKey in (select bundle.id from BundleEntity bundle)");
    query.executeUpdate();
    query = entityManagerProvider.get().createQuery("delete from RecommendationEntity");
    query.executeUpdate();
    query = entityManagerProvider.get().createQuery("delete from BundleEntity");
    int numRowsDeleted = query.executeUpdate();
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
    return numRowsDeleted;
  }

  /**
   * Purges by age regardless of the soft-delete flag.
   */
  @Transactional
  public int deleteBundles(int expiryDays) {
    Calendar calendar = Calendar.getInstance();
    // The cutoff is now minus expiryDays, and only bundles created strictly before it go. With 30,
    // a bundle 31 days old is removed and one 29 days old is kept. The calendar is not changed
    // again, so all four queries bind the same cutoff and agree on which bundles expire.
    calendar.add(Calendar.DATE, -1 * expiryDays);

    // Remove associated services
    Query query = entityManagerProvider.get().createQuery("delete from BundleServiceEntity service where service.bundle.createdTime < :expiredTime ");
    query.setParameter("expiredTime", calendar.getTime(), TemporalType.TIMESTAMP);
    query.executeUpdate();

    // Remove requests
    query = entityManagerProvider.get().createQuery("delete from RequestEntity request where request.requestKey in (select bundle.id from BundleEntity bundle where bundle.createdTime < :expiredTime)");
    query.setParameter("expiredTime", calendar.getTime(), TemporalType.TIMESTAMP);
    query.executeUpdate();

    // Remove recommendations
    query = entityManagerProvider.get().createQuery("delete from RecommendationEntity rec where rec.bundle.createdTime < :expiredTime");
    query.setParameter("expiredTime", calendar.getTime(), TemporalType.TIMESTAMP);
    query.executeUpdate();

    // Remove bundles
    query = entityManagerProvider.get().createQuery("delete from BundleEntity bundle where bundle.createdTime < :expiredTime");
    query.setParameter("expiredTime", calendar.getTime(), TemporalType.TIMESTAMP);
    int numBundlesDeleted = query.executeUpdate();

    // Evict cache
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
    // The count covers bundle rows only, not the child rows removed before them.
    return numBundlesDeleted;
  }

  /**
   * With false this returns " AND bundle.markAsDeleted = FALSE " or the same with "where", and
   * with true a single space. The surrounding spaces keep query fragments apart, and callers pass
   * "where" only when no condition precedes it.
   */
  private String getIncludeMarkAsDeletedQuery(String prefix, boolean includeMarkAsDeleted) {
    if(!includeMarkAsDeleted) {
      return String.format(" %s bundle.markAsDeleted = FALSE ", prefix);
    }
    return " ";
  }
}
