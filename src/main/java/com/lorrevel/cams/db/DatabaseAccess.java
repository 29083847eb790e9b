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
   * Runs r in one transaction; any exception, including one from commit, rolls back and is
   * rethrown wrapped.
   */
  protected void doTransaction(Runnable r) {
    entityManager.getTransaction().begin();
    try{
      r.run();
      entityManager.getTransaction().commit();
    } catch( Exception e ) {
      entityManager.getTransaction().rollback();
      throw new RuntimeException( e );
    }

  }
}
