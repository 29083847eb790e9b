/*
 * Starts the service inside a host process. start builds CamsModule from the JSON database config,
 * creates the object graph and gives it back to the module, wraps both in a CamsApplication,
 * starts the RuleEngine taken from the graph, and returns the application.
 */
package com.lorrevel.cams;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.cams.rule.engine.RuleEngine;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.lorrevel.cams.web.CamsApplication;

import dagger.ObjectGraph;

import java.security.interfaces.RSAPublicKey;
import java.util.function.Supplier;

import liquibase.exception.DatabaseException;

import org.apache.velocity.app.Velocity;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {

    private static Logger log = LoggerFactory.getLogger(Main.class);

    public static final int PORT_NUMBER = 8080;

    public static void main(String[] args) {
        System.out.println("This release of cams cannot be configured to run out of process");
    }

    public static CamsApplication start(String jwt, String messaging_server_url_prefix, RSAPublicKey public_key, JSONObject cams_db_config, Supplier<EdgeVisServerSettings> serverSettingsSupplier, MetricRegistry metricRegistry) throws DatabaseException, JSONException {
        Velocity.init();
        // Set before CamsModule is built, because its constructor starts Hibernate, which logs
        // through JBoss Logging; this routes that output to SLF4J.
        System.setProperty(
                "org.jboss.logging.provider",
                "slf4j");

        // cams_db_config must hold string values for type, url, username, password and db_name;
        // getString throws JSONException for any missing key.
        CamsModule module = new CamsModule(jwt, messaging_server_url_prefix, cams_db_config.getString("type"), cams_db_config.getString("url"), cams_db_config.getString("username"), cams_db_config.getString("password"), cams_db_config.getString("db_name"), serverSettingsSupplier, metricRegistry);
        ObjectGraph deps = ObjectGraph.create(module);

        module.setGlobalDeps(deps);

        CamsApplication camsApp = new CamsApplication(deps, public_key, module.getServerSettings());
        camsApp.setModule(module);

        RuleEngine rule_engine = deps.get(RuleEngine.class);
        rule_engine.start();

        return camsApp;
    }
}
