/*
 * Dagger module that lazily opens one JDBC Connection from the injected DataSource and hands that
 * same connection to every caller until close releases it.
 */
package com.lorrevel.configdb.repository;

import com.lorrevel.configdb.ConfigDbModule;

import dagger.Module;
import dagger.Provides;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.sql.DataSource;

/**
 * A way to inject a Database Connection.
 */
@Module(
        addsTo = ConfigDbModule.class,
        injects = {DocumentRepositoryClobImpl.class})
public class DatabaseRepositoryModule implements Closeable {
  private Connection m_connection;
  private DataSource m_dataSource;

  @Inject
  public DatabaseRepositoryModule(final DataSource dataSource) {
    m_dataSource = dataSource;
  }

  @Provides
  public synchronized Connection providesConnection() {
    // synchronized with this null check means concurrent first calls open only one connection; a
    // SQLException is wrapped unchecked because this method declares no checked exceptions.
    if (m_connection == null) {
      try {
        m_connection = m_dataSource.getConnection();
      } catch (final SQLException e) {
        throw new RuntimeException(e);
      }
    }
    return m_connection;
  }

  @Override
  public void close() throws IOException {
    if (m_connection != null) {
      try {
        m_connection.close();
        // Clearing the field lets a later providesConnection open a fresh connection; if close
        // throws, the field keeps the old connection.
        m_connection = null;
      } catch (final SQLException ignored) {

      }
    }
  }
}
