/*
 * Lets the Dagger linker build a DocumentRepositoryClobImpl. attach asks the Linker for bindings
 * of Connection and MetricRegistry, getDependencies reports those two bindings, and get passes one
 * value from each binding to the constructor. attach must run before get, because both binding
 * fields stay null until it does.
 */
package com.lorrevel.configdb.repository;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.sql.Connection;
import java.util.Set;

import javax.inject.Provider;

public final class DocumentRepositoryClobImpl$$InjectAdapter extends Binding<DocumentRepositoryClobImpl> implements Provider<DocumentRepositoryClobImpl> {
  private Binding<Connection> connection;
  private Binding<MetricRegistry> metricRegistry;

  public DocumentRepositoryClobImpl$$InjectAdapter() {
    super("com.lorrevel.configdb.repository.DocumentRepositoryClobImpl", "members/com.lorrevel.configdb.repository.DocumentRepositoryClobImpl", false, DocumentRepositoryClobImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    connection = (Binding<Connection>) linker.requestBinding("java.sql.Connection", DocumentRepositoryClobImpl.class, getClass().getClassLoader());
    metricRegistry = (Binding<MetricRegistry>) linker.requestBinding("com.codahale.metrics.MetricRegistry", DocumentRepositoryClobImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(connection);
    getBindings.add(metricRegistry);
  }

  @Override
  public DocumentRepositoryClobImpl get() {
    // A new repository is constructed on every call, and it takes whatever values the two bindings
    // return at that moment.
    DocumentRepositoryClobImpl result = new DocumentRepositoryClobImpl(connection.get(), metricRegistry.get());
    return result;
  }
}
