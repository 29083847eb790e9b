// Stand-in for the host program that loads these services and cannot be had: it reads its
// settings, mints the tokens, runs the changelogs, calls each service's start and serves the
// returned ResourceConfigs with Jersey's Grizzly container on 127.0.0.1.
package com.lorrevel.host;

import com.codahale.metrics.MetricRegistry;
import com.evs.utils.data.objectstore.ObjectStore;
import com.lorrevel.cams.Main;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.lorrevel.configdb.ConfigDbConfiguration;
import com.lorrevel.configdb.ConfigDbMain;
import com.lorrevel.ms.MsApplication;
import com.lorrevel.ms.email.JavaMailEmailProvider;
import com.lorrevel.ms.sms.CardboardFishConfig;
import com.lorrevel.ms.sms.SMSConfig;
import com.lorrevel.ms.sms.SmppConfig;
import com.lorrevel.ms.webhook.WebhookService;
import com.lorrevel.utils.rest.filters.RequiresPermissionFilter;
import com.lorrevel.utils.security.JWTManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

public class Host {
    public final String baseUrl;
    public final JWTManager jwtManager;
    public final String systemToken;
    public final String userToken;
    private final HttpServer server;
    private final ConfigDbMain configDb = new ConfigDbMain();

    public Host(JSONObject settings) throws Exception {
        baseUrl = "http://127.0.0.1:" + settings.getInt("port");
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublicKey();
        jwtManager = new JWTManager("host", issuer -> publicKey, key);
        systemToken = jwtManager.createJWTFromClaims("SYSTEM", JWTManager.NON_EXPIRING);
        JSONObject user = settings.getJSONObject("user");
        userToken = token(user.getString("name"), user.getJSONArray("permissions"));
        MetricRegistry metrics = new MetricRegistry();

        JSONObject configDbSettings = settings.getJSONObject("configdb");
        runChangelog(configDbSettings, com.lorrevel.configdb.LiquibaseConstants.MASTER_PATH);
        ResourceConfig configDbApp = configDb.start(new ConfigDbConfiguration(configDbSettings.getString("driver"),
                configDbSettings.getString("url"), configDbSettings.getString("username"),
                configDbSettings.getString("password"), configDbSettings.getString("db_name")), publicKey, metrics);

        server = GrizzlyHttpServerFactory.createHttpServer(URI.create(baseUrl), false);
        serve("/configdb", configDbApp);

        // ms: its providers pointed at the peers named in the settings, attachments from a folder.
        JSONObject ms = settings.getJSONObject("ms");
        JSONObject smpp = ms.getJSONObject("smpp"), fish = ms.getJSONObject("cardboardfish"), smtp = ms.getJSONObject("smtp");
        serve("/ms", new MsApplication(new SMSConfig(
                new SmppConfig(smpp.getBoolean("enabled"), smpp.optString("from", null),
                        smpp.optString("username", null), smpp.optString("password", null), smpp.getString("host"),
                        smpp.has("port") ? smpp.getInt("port") : null),
                new CardboardFishConfig(fish.getBoolean("enabled"), fish.optString("from", null),
                        fish.optString("username", null), fish.optString("password", null), fish.getString("url"))),
                new JavaMailEmailProvider.Config(smtp.getBoolean("enabled"), false, null, null,
                        smtp.getString("host"), smtp.getInt("port"), false, smtp.optString("from", null)),
                new WebhookService.Config(ms.getJSONObject("webhook").getBoolean("enabled")),
                new ObjectStore(Paths.get(ms.getString("object_store_folder"))), publicKey, metrics));

        // cams: its changelog, then its start with the db_api_jwt token and ms under the same base.
        JSONObject camsSettings = settings.getJSONObject("cams");
        runChangelog(camsSettings, com.lorrevel.cams.db.LiquibaseConstants.CAMS_MASTER_PATH);
        JSONObject ev = settings.getJSONObject("edgevis");
        EdgeVisServerSettings serverSettings = new EdgeVisServerSettings(
                ev.getString("server_name"), UUID.fromString(ev.getString("server_uuid")), ev.getString("server_url"),
                ev.getString("launch_url"), ev.getInt("events_db_days_record"), ev.getInt("events_db_days_record_batch"));
        serve("/cams", Main.start(token("cams", new JSONArray().put("ROUTE_MESSAGES")), baseUrl + "/ms",
                publicKey, camsSettings, () -> serverSettings, metrics));
        server.start();
    }

    /** A token for the subject with the given permissions, as the host's sign-in would mint it. */
    public String token(String subject, JSONArray permissions) {
        Map<String, Object> claims = new HashMap<>();
        List<Object> names = new ArrayList<>(permissions.toList());
        claims.put(RequiresPermissionFilter.JWT_PERMISSIONS_KEY, names);
        return jwtManager.createJWTFromClaims(claims, subject, JWTManager.NON_EXPIRING);
    }

    private void serve(String path, ResourceConfig app) {
        server.getServerConfiguration().addHttpHandler(
                ContainerFactory.createContainer(GrizzlyHttpContainer.class, app), path);
    }

    private static void runChangelog(JSONObject db, String changelog) throws Exception {
        try (Connection connection = DriverManager.getConnection(db.getString("url"), db.getString("username"), db.getString("password"))) {
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase(changelog, new ClassLoaderResourceAccessor(), database).update(new Contexts());
            database.close(); // ends Liquibase's open transaction, or closing fails on a database already up to date
        }
    }

    public void stop() {
        server.shutdownNow();
        configDb.releaseResources();
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/host-settings.json";
        Host host = new Host(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        System.out.println("Serving on " + host.baseUrl + " (/configdb, /ms, /cams)");
        System.out.println("SYSTEM token: " + host.systemToken);
        System.out.println("User token: " + host.userToken);
        Thread.currentThread().join();
    }
}
