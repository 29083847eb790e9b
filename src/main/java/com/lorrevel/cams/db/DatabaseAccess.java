package com.lorrevel.cams.db;

import javax.persistence.EntityManager;

/**
 * Base class for data access.
 */
public abstract class DatabaseAccess {

  protected final EntityManager entityManager;

  public DatabaseAccess(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  /**
   * Runs r in one transaction; any exception, including one from commit, rolls back what is still
   * active and is rethrown wrapped.
   */
  protected void doTransaction(Runnable r) {
    entityManager.getTransaction().begin();
    try{
      r.run();
      entityManager.getTransaction().commit();
    } catch( Exception e ) {
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      throw new RuntimeException( e );
    }

  }
}
