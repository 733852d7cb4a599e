/*
 * Reads and writes metadata entries keyed by a string, through a per-call EntityManager from an
 * injected Guice Provider. findVersion is find with the fixed key "version". create stamps
 * lastModifiedTime and persists without an existence check, so a duplicate key is left to the
 * persistence provider to reject. update requires the key to exist. delete clears the whole
 * second-level cache.
 */
package com.welridor.support.tools.server.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.entity.MetainfoEntity;

import java.util.Date;

import javax.persistence.EntityManager;

@Singleton
public class MetainfoDAO {
  /**
   * This is the primary key of the entry that findVersion reads.
   */
  public static final String METAINFO_VERSION = "version";
  @Inject
  private Provider<EntityManager> entityManagerProvider;
  
  @RequiresSession
  public MetainfoEntity findVersion(){
    return entityManagerProvider.get().find(MetainfoEntity.class, METAINFO_VERSION);
  }

  @RequiresSession
  public MetainfoEntity find(String key){
    return entityManagerProvider.get().find(MetainfoEntity.class, key);
  }

  @Transactional
  public void create(MetainfoEntity entity) {
    // Only lastModifiedTime is set here. The key comes from the caller and is not generated.
    entity.setLastModifiedTime(new Date());
    entityManagerProvider.get().persist(entity);
  }

  @Transactional
  public MetainfoEntity update(MetainfoEntity entity) throws EntityException {
    // The lookup goes by the caller's key. A missing entry is an error rather than an insert,
    // because merge would otherwise create it.
    MetainfoEntity result = find(entity.getKey());
    if(result == null){
      throw new EntityException(entity.getKey() + " doesn't exists.");
    }
    entity.setLastModifiedTime(new Date());
    return entityManagerProvider.get().merge(entity);
  }

  @Transactional
  public void delete(MetainfoEntity entity) throws EntityException {
    entityManagerProvider.get().remove(entityManagerProvider.get().merge(entity));
    entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
  }    
}
