/*
 * Supplies NotificationsAccess instances to a Dagger object graph. attach looks up two bindings:
 * the EntityManager binding and the members binding of DatabaseAccess. get builds the object with
 * the EntityManager and then lets the supertype binding inject whatever members DatabaseAccess
 * declares. attach must run before get or injectMembers, because both binding fields stay null
 * until it does.
 */
package com.lorrevel.cams.db;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;
import javax.persistence.EntityManager;

/**
 * Dagger binding that constructs {@link NotificationsAccess} and injects its members.
 */
public final class NotificationsAccess$$InjectAdapter extends Binding<NotificationsAccess> implements Provider<NotificationsAccess>, MembersInjector<NotificationsAccess> {
  private Binding<EntityManager> em;
  private Binding<DatabaseAccess> supertype;

  public NotificationsAccess$$InjectAdapter() {
    // The first key is the one this binding provides and the second is its members-injection key;
    // false means it is not kept as a singleton.
    super("com.lorrevel.cams.db.NotificationsAccess", "members/com.lorrevel.cams.db.NotificationsAccess", false, NotificationsAccess.class);
  }

  @Override
  public void attach(Linker linker) {
    em = (Binding<EntityManager>) linker.requestBinding("javax.persistence.EntityManager", NotificationsAccess.class, getClass().getClassLoader());
    // The members key of DatabaseAccess is requested rather than its provide key, because only
    // field injection is reused here and construction happens in get.
    supertype = (Binding<DatabaseAccess>) linker.requestBinding("members/com.lorrevel.cams.db.DatabaseAccess", NotificationsAccess.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(em);
    // The EntityManager is listed as needed to construct the object, while the supertype is needed
    // only for member injection.
    injectMembersBindings.add(supertype);
  }

  @Override
  public NotificationsAccess get() {
    NotificationsAccess result = new NotificationsAccess(em.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NotificationsAccess object) {
    supertype.injectMembers(object);
  }
}
