package com.lorrevel.configdb.repository;

/**
 * Used for config db to know who is the currently logged in user as at the moment that info
 * is needed.
 */
@FunctionalInterface
public interface LoginNameProvider {
  /**
   * Functional interface, so a lambda can supply the name.
   */
  String getLoginName();
}
