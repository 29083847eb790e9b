/*
 * Builds the dependency graph for the config service and hands it to a new ConfigDbApplication.
 * The module is kept in a field so that releaseResources can later close its connection pool.
 */
package com.lorrevel.configdb;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.configdb.resource.ConfigDbApplication;

import dagger.ObjectGraph;

import java.security.interfaces.RSAPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigDbMain {

    private static Logger log = LoggerFactory.getLogger(ConfigDbMain.class);
    private ConfigDbModule module;

    public ConfigDbApplication start(ConfigDbConfiguration appConfig, RSAPublicKey public_key,
                                     MetricRegistry metricRegistry)
            throws Exception {

        module = new ConfigDbModule(appConfig, metricRegistry);
        ObjectGraph deps = ObjectGraph.create(module);
        // The graph can only be created after the module exists, so the module learns of its own
        // graph here. Until this call, getGlobalDeps returns null.
        module.setGlobalDeps(deps);
        ConfigDbApplication configDbApp = new ConfigDbApplication(deps, public_key);
        configDbApp.setModule(module);
        return configDbApp;
    }

    public void releaseResources() {
        if (module != null) {
            module.releaseResources();
        }
    }
}
