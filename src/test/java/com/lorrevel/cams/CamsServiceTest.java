/*
 * End-to-end tests that start a Host from the stub settings file with in-memory Derby databases.
 * GreenMail takes SMTP and a JDK HttpServer plays the SMS and webhook peer. The tests then drive
 * cams over HTTP with JWT cookies. All tests share one host and one cams database, so each uses
 * its own event types, states and rule ids to keep other tests' rows out of its counts.
 * Asynchronous results are checked by polling through await, or by reading SSE streams through
 * listen and next, each giving up after about ten seconds.
 */
package com.lorrevel.cams;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lorrevel.host.Host;
import com.lorrevel.utils.security.JWTManager;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.DriverManagerDataSource;
import com.mchange.v2.c3p0.WrapperConnectionPoolDataSource;
import com.mchange.v2.c3p0.impl.AbstractPoolBackedDataSource;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * cams as the host serves it, over HTTP on Derby in memory, with ms on the same host sending to
 * local SMTP and HTTP peers (SMS through CardboardFish's HTTP interface). Rules carry domains (an
 * empty list for events without one), since a rule without them fails to build.
 */
class CamsServiceTest {
    /**
     * A random domain put on every rule and event by default, so domain-filtered reads see only
     * this run's data.
     */
    static final String DOMAIN = UUID.randomUUID().toString();
    /**
     * The host is given the same URL that sql() connects to, so the test reads the host's
     * in-memory database directly. create=true lets whichever side opens it first create it.
     */
    static final String CAMS_URL = "jdbc:derby:memory:cams-test-cams;create=true";
    /**
     * Shared by every request that send() makes; SSE streams use HttpURLConnection instead.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /** Each request the HTTP peer got, as "path body": CardboardFish SMS posts and webhooks. */
    static final List<String> posts = new CopyOnWriteArrayList<>();
    static Host host;
    static String base;
    static GreenMail mail;
    static HttpServer hookServer;
    /**
     * Kept so a second Host can be started from a copy of the same settings.
     */
    static JSONObject settings;

    @BeforeAll
    static void start() throws Exception {
        // GreenMail listens for SMTP on loopback at a free port, and ms is pointed at that port
        // below.
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
        // Port 0 lets the system pick a port, which peer() reads back. The handler records the
        // path and the URL-decoded body, since the SMS peer gets form-encoded posts. It answers
        // 200 with no body (length -1).
        hookServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hookServer.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        hookServer.start();

        // The object store folder holds one file, img1, which the door_image event refers to.
        Path store = Files.createTempDirectory("cams-objects");
        Files.write(store.resolve("img1"), new byte[] {1, 2, 3});
        settings = new JSONObject(Files.readString(Paths.get("stubs/host-settings.json")));
        // Fresh ports and in-memory database URLs replace whatever the stub file names, so a run
        // does not depend on it.
        settings.put("port", freePort());
        settings.getJSONObject("configdb").put("url", "jdbc:derby:memory:cams-test-configdb;create=true");
        settings.getJSONObject("cams").put("url", CAMS_URL);
        JSONObject ms = settings.getJSONObject("ms").put("object_store_folder", store.toString());
        // The (Object) cast picks put(String, Object), and org.json removes a key whose value is
        // null.
        ms.getJSONObject("smpp").put("enabled", false).put("port", (Object) null);
        // SMS goes only through the HTTP provider, to this peer's /fish path.
        ms.getJSONObject("cardboardfish").put("enabled", true).put("url", peer("/fish"));
        ms.getJSONObject("smtp").put("port", mail.getSmtp().getPort());
        host = new Host(settings);
        // base ends at the cams root. Call paths are appended to it, and postEventIn strips it
        // back off Location headers.
        base = host.baseUrl + "/cams";
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        mail.stop();
        hookServer.stop(0);
    }

    @Test
    void rulesArePutUpdatedListedSwitchedAndDeleted() throws Exception {
        // The rule is put, renamed by id, then read back by id, by type and by tag. An unknown tag
        // answers 404 rather than an empty list.
        JSONObject rule = rule("rules-1", "SingleEventSingleActionRule", "SystemEvent", typeIs("rules_event"),
                notify("tvi", "rules_new", "admin")).put("tag", "rules-tag");
        assertEquals("rules-1", new JSONObject(call("PUT", "/rule", rule, 200)).getString("id"));
        call("PUT", "/rule/rules-1", rule.put("name", "renamed"), 200);
        assertEquals("renamed", new JSONObject(call("GET", "/rule/rules-1", null, 200)).getString("name"));
        assertTrue(call("GET", "/rule?type=SystemEvent", null, 200).contains("\"rules-1\""));
        assertEquals("rules-1", new JSONArray(call("GET", "/rule/byTag/rules-tag", null, 200)).getJSONObject(0).getString("id"));
        call("GET", "/rule/byTag/no-such-tag", null, 404);

        // Disabling twice answers 304 the second time, and an unknown status answers 400.
        call("POST", "/rule/rules-1/status/disabled", null, 200);
        assertEquals(false, new JSONObject(call("GET", "/rule/rules-1", null, 200)).getBoolean("enabled"));
        call("POST", "/rule/rules-1/status/disabled", null, 304);
        call("POST", "/rule/rules-1/status/enabled", null, 200);
        call("POST", "/rule/rules-1/status/sideways", null, 400);
        // reload answers 204 with no body.
        call("GET", "/rule/reload", null, 204);
        assertEquals(3, sql("select count(*) from CAMS.RuleConfigChangeSet where config_id = ?", "rules-1"));

        // After the delete, every call by id answers 404, PUT included, so a PUT by id does not
        // recreate a rule.
        call("DELETE", "/rule/rules-1", null, 200);
        call("GET", "/rule/rules-1", null, 404);
        call("DELETE", "/rule/rules-1", null, 404);
        call("PUT", "/rule/rules-1", rule, 404);
    }

    @Test
    void startDropsRulesWithAnEmptyIdTakesNotificationRulesDisabledAtStartOnceEnabledAndPoolsOneToTwenty() throws Exception {
        // A rule row with an empty id, written straight to the table so no API check sees it.
        // Starting the second Host is expected to remove it, as checked below.
        sql("insert into CAMS.RuleConfig (id, type, triggerType, enabled, encoders) values (?, ?, ?, ?, ?)",
                "", "SingleEventSingleActionRule", "SystemEvent", false, "{}");
        long id = notifications("late", 1).get(0);
        // The rule is put disabled, and both enabling it and the state change go through the
        // second host.
        putRule(rule("late-ack", "SingleEventSingleActionRule", "Notification", new JSONArray().put(new JSONObject()
                .put("type", "NotificationStateChangeMatcher").put("new_state", "late_ack")),
                notify("tvi", "late_fired", "admin").put("subject", "late").put("content", "late")).put("enabled", false));
        // A second Host on a fresh port, built from a copy of the settings. It shares both
        // in-memory databases because the URLs are the same.
        Host second = new Host(new JSONObject(settings.toString()).put("port", freePort()));
        // base is global to the helpers, so it is pointed at the second host and restored in
        // finally even if an assertion fails.
        String first = base;
        base = second.baseUrl + "/cams";
        try {
            assertEquals(200, send("POST", "/rule/late-ack/status/enabled", null, second.userToken).statusCode());
            assertEquals(200, send("PUT", "/notification/" + id, stateChange("late_new", "late_ack"), second.userToken).statusCode());
        } finally {
            base = first;
            second.stop();
        }
        // Read through the first host once base is restored. The firing rule's id is in the
        // notification's rule field.
        assertEquals("late-ack", await(() -> details("late_fired").optJSONObject(0)).getString("rule"));
        assertEquals(0, sql("select count(*) from CAMS.RuleConfig where id = ?", ""));
        // Walks c3p0's registered pools down to their JDBC URL and expects two on CAMS_URL, one
        // per Host, each sized 1 to 20.
        int pools = 0;
        for (Object source : C3P0Registry.getPooledDataSources()) {
            WrapperConnectionPoolDataSource pool = (WrapperConnectionPoolDataSource) ((AbstractPoolBackedDataSource) source).getConnectionPoolDataSource();
            if (CAMS_URL.equals(((DriverManagerDataSource) pool.getNestedDataSource()).getJdbcUrl())) {
                assertEquals("1..20", pool.getMinPoolSize() + ".." + pool.getMaxPoolSize());
                pools++;
            }
        }
        assertEquals(2, pools);
    }

    @Test
    void systemEventIsStoredProcessedAndRead() throws Exception {
        // The returned path is the Location header minus base, e.g. /systemevent/42.
        String path = postEvent("plain_event", "cam", System.currentTimeMillis());
        assertTrue(path.matches("/systemevent/[0-9]+"), path);
        // Polls until the state reads STATE_PROCESSED, because processing goes on after the 201.
        JSONObject event = await(() -> {
            JSONObject e = new JSONObject(call("GET", path, null, 200));
            return "STATE_PROCESSED".equals(e.getString("state")) ? e : null;
        });
        assertEquals("plain_event", event.getString("type"));
        assertEquals(DOMAIN, event.getString("domain"));
        call("GET", "/systemevent/999999", null, 404);
    }

    @Test
    void notificationActionStoresTheNotificationAndSendsItThroughEachNotifier() throws Exception {
        // Subscribes before the rules and events exist so the tvi notification's broadcast cannot
        // be missed.
        BlockingQueue<String> sse = listen("/notification/broadcast");
        putRule(rule("n-sms", "SingleEventSingleActionRule", "SystemEvent", typeIs("door_open"), notify("sms", "n_sms", "+447700900123")));
        putRule(rule("n-email", "SingleEventSingleActionRule", "SystemEvent", typeIs("door_image"), notify("email", "n_email", "ops@example.com")));
        putRule(rule("n-webhook", "SingleEventSingleActionRule", "SystemEvent", typeIs("door_open"), notify("webhook", "n_webhook", peer("/hook"))));
        putRule(rule("n-tvi", "SingleEventSingleActionRule", "SystemEvent", typeIs("door_open"), notify("tvi", "n_tvi", "admin")));
        // door_open matches the sms, webhook and tvi rules, each making its own notification,
        // while door_image matches only the e-mail rule.
        postEvent("door_open", "gate", 1_700_000_000_000L);
        // An attachment's id is the image reference, so one image can go with one notification only.
        postEvent("door_image", "gate", 1_700_000_000_000L, "image", "OBJREF:img1");

        JSONObject tvi = new JSONObject(next(sse, "Notification"));
        // The rule's $TYPE$ and $ENCODER_NAME$ placeholders are expected to become the event's
        // type and source.
        assertEquals("Event door_open from gate", tvi.getString("content"));
        assertEquals("n-tvi", tvi.getString("rule"));
        JSONObject stored = new JSONObject(call("GET", "/notification/" + tvi.getLong("id"), null, 200));
        assertEquals("n_tvi", stored.getString("state"));
        assertEquals("[\"" + DOMAIN + "\"]", stored.getJSONArray("domains").toString());
        assertEquals("n-tvi", stored.getJSONObject("meta_data").getString("rule_title"));

        // The SMS peer gets form fields: M carries the text followed by " Alert:", and DA carries
        // the number.
        assertTrue(await(() -> received("/fish")).contains("M=Event door_open from gate Alert:&DA=+447700900123"));
        assertTrue(await(() -> received("/hook")).contains("Event door_open from gate"));
        // Waits up to 10 s for one message. Only the e-mail rule sends mail, so message 0 is the
        // door_image one, and its raw text must name the attachment file.
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        MimeMessage email = mail.getReceivedMessages()[0];
        assertEquals("Subject door_image", email.getSubject());
        assertEquals("ops@example.com", email.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getWholeMessage(email).contains("image1.jpg"));
    }

    @Test
    void multipleEventsRuleFiresOnTwoEventsWithinItsPeriod() throws Exception {
        // Two matchers, fence_cut and motion. typeIs(...).get(0) lifts the single matcher object
        // out so both sit in one array.
        JSONObject rule = rule("multi", "MultipleEventsSingleActionRule", "SystemEvent",
                typeIs("fence_cut").put(typeIs("motion").get(0)), notify("tvi", "multi_new", "admin"));
        // The period is given as a string of milliseconds, here 60 s.
        putRule(rule.put("config", rule.getJSONObject("config").put("period", "60000")));
        long now = System.currentTimeMillis();
        postEvent("fence_cut", "fence", now);
        // The motion event at +120 s lies outside the 60 s window, and the one at +1 s lies
        // inside. So exactly one firing, with two events, is expected.
        postEvent("motion", "yard", now + 120_000);
        postEvent("motion", "yard", now + 1_000);
        JSONObject fired = await(() -> {
            JSONArray details = details("multi_new");
            return details.isEmpty() ? null : details.getJSONObject(0);
        });
        assertEquals(2, fired.getJSONArray("events").length());
        // Gives time for any extra firing to appear before checking there is still only one.
        Thread.sleep(500);
        assertEquals(1, details("multi_new").length());

        // Same set-up but with an empty domains list, and events posted with no domain, to cover
        // events that have none.
        JSONObject open = rule("multi-open", "MultipleEventsSingleActionRule", "SystemEvent",
                typeIs("gate_forced").put(typeIs("siren").get(0)), notify("tvi", "multi_open", "admin")).put("domains", new JSONArray());
        putRule(open.put("config", open.getJSONObject("config").put("period", "60000")));
        postEventIn(null, "gate_forced", "gate", now);
        postEventIn(null, "siren", "yard", now + 1_000);
        assertEquals(2, await(() -> details("multi_open").optJSONObject(0)).getJSONArray("events").length());
    }

    @Test
    void notificationsAreReadByIdStateSummaryAndCount() throws Exception {
        // Two notifications in reads_new, made by the helper's rule and events.
        List<Long> ids = notifications("reads", 2);
        JSONObject one = new JSONObject(call("GET", "/notification/" + ids.get(0), null, 200));
        assertEquals("Event reads_event from source", one.getString("content"));
        assertEquals("[\"admin\"]", one.getJSONArray("to_list").toString());
        call("GET", "/notification/999999", null, 404);
        // pageSize=1 against two matching notifications leaves a second page, so has_more_pages is
        // true.
        JSONObject page = new JSONObject(call("GET", "/notification/state?state=reads_new&pageSize=1", null, 200));
        assertEquals(1, page.getJSONArray("details").length());
        assertTrue(page.getBoolean("has_more_pages"));
        // summary and count are both expected to hold the same state and count object.
        assertTrue(call("GET", "/notification/summary", null, 200).contains("{\"state\":\"reads_new\",\"count\":2}"));
        assertTrue(call("GET", "/notification/count", null, 200).contains("{\"state\":\"reads_new\",\"count\":2}"));
    }

    @Test
    void stateChangesAreStoredInHistoryAndBroadcast() throws Exception {
        List<Long> ids = notifications("changes", 3);
        // Subscribes after the notifications exist, so only updates are awaited; next skips events
        // with other names.
        BlockingQueue<String> sse = listen("/notification/broadcast");
        JSONObject change = stateChange("changes_new", "changes_seen");
        assertEquals("changes_seen", new JSONObject(call("PUT", "/notification/" + ids.get(0), change, 200)).getString("state"));
        assertEquals(ids.get(0).longValue(), new JSONObject(next(sse, "NotificationUpdated")).getLong("id"));
        // Repeating the same change answers 409, because the state is no longer changes_new.
        call("PUT", "/notification/" + ids.get(0), change, 409);
        long historyId = new JSONArray(call("GET", "/notification/historylist/" + ids.get(0), null, 200)).getLong(0);
        JSONObject history = new JSONObject(call("GET", "/notification/history/" + historyId, null, 200));
        assertEquals("changes_seen", history.getJSONObject("new_values").getString("state"));
        assertEquals("admin", history.getString("editor"));

        // The multiple update takes currentState, newState and ids, and returns the ids it
        // refused, here only the unknown 999999.
        JSONObject multiple = new JSONObject().put("currentState", "changes_new").put("newState", "changes_seen")
                .put("ids", new JSONArray().put(ids.get(1)).put(999999));
        JSONArray refused = new JSONArray(call("PUT", "/notification", multiple, 200));
        assertEquals(1, refused.length());
        assertEquals(999999, refused.getJSONObject(0).getLong("id"));
        assertEquals(ids.get(1).longValue(), new JSONObject(next(sse, "NotificationUpdated")).getLong("id"));

        // The range runs from ids.get(2) to ids.get(0). After the two changes above, only
        // ids.get(2) is still in changes_new, so it alone moves. The body "" sends an empty JSON
        // request body.
        call("PUT", "/notification/bulkUpdateNotifications?start_id=" + ids.get(2) + "&end_id=" + ids.get(0)
                + "&current_state=changes_new&new_state=changes_done", "", 200);
        JSONObject bulk = new JSONObject(next(sse, "BulkStateUpdate"));
        assertEquals("changes_done", bulk.getString("to_state"));
        assertEquals("[" + ids.get(2) + "]", bulk.getJSONArray("contact_notifications").getJSONObject(0)
                .getJSONArray("updated_notifications").toString());
        // That leaves one notification done and two seen.
        assertEquals(1, details("changes_done").length());
        assertEquals(2, details("changes_seen").length());
    }

    @Test
    void notificationRuleCommandActionReachesTheCommandBroadcast() throws Exception {
        BlockingQueue<String> commands = listen("/command/broadcast");
        // The command action's keys are capitalised, while the broadcast command is read with
        // lower-case params.
        JSONObject command = new JSONObject().put("type", "CommandAction").put("CommandName", "lock_gate")
                .put("Destination", "gate").put("CommandType", "io").put("Params", new JSONObject().put("output", 1));
        putRule(rule("on-ack", "SingleEventSingleActionRule", "Notification", new JSONArray().put(new JSONObject()
                .put("type", "NotificationStateChangeMatcher").put("new_state", "command_ack")), command));
        long id = notifications("command", 1).get(0);
        // This state change to command_ack is what fires the Notification-triggered rule.
        call("PUT", "/notification/" + id, stateChange("command_new", "command_ack"), 200);
        String sent = next(commands, "Command");
        assertTrue(sent.contains("lock_gate"));
        assertEquals(1, new JSONObject(sent).getJSONObject("params").getInt("output"));
    }

    @Test
    void cleanDatabaseDeletesOldRowsAndKeepsItsTimer() throws Exception {
        // 31 days back; rows of that age are expected to be removed and current ones kept.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
        String oldEvent = postEvent("aged", "old", old);
        String newEvent = postEvent("aged", "new", System.currentTimeMillis());
        List<Long> ids = notifications("clean", 2);
        // Ages one notification by writing its time_stamp directly in the database.
        sql("update CAMS.CAMSNotification set time_stamp = ? where id = ?", old, ids.get(0));
        call("GET", "/maintenance/cleandatabase", null, 200);
        call("GET", oldEvent, null, 404);
        call("GET", newEvent, null, 200);
        call("GET", "/notification/" + ids.get(0), null, 404);
        call("GET", "/notification/" + ids.get(1), null, 200);
        // Reaches the host's private Grizzly server by reflection to get each handler's HK2
        // service locator and its Timer.
        Field server = Host.class.getDeclaredField("server");
        server.setAccessible(true);
        // The cast assumes every handler is a Jersey Grizzly container, and handlers with no Timer
        // service are skipped.
        for (HttpHandler handler : ((org.glassfish.grizzly.http.server.HttpServer) server.get(host)).getServerConfiguration().getHttpHandlers().keySet()) {
            Timer timer = ((GrizzlyHttpContainer) handler).getApplicationHandler().getServiceLocator().getService(Timer.class);
            if (timer != null) {
                timer.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 0); // throws once the timer is cancelled
            }
        }
    }

    @Test
    void ownRightsReachTheNotificationsThatNameTheUser() throws Exception {
        JSONArray own = new JSONArray().put("READ_OWN_NOTIFICATIONS").put("MODIFY_OWN_NOTIFICATIONS");
        // Two users who hold only the rights over their own notifications.
        String zed = host.token("zed", own), guard = host.token("guard", own);
        // The rule's to_list is replaced so the notification names both zed and guard.
        putRule(rule("own-rights", "SingleEventSingleActionRule", "SystemEvent", typeIs("own_rights_event"),
                notify("tvi", "own_rights_new", "zed").put("to_list", new JSONArray().put("zed").put("guard"))));
        postEvent("own_rights_event", "s", System.currentTimeMillis());
        // Read as zed, waiting until the shared notification is listed.
        long shared = await(() -> new JSONObject(send("GET", "/notification/state?state=own_rights_new", null, zed).body())
                .getJSONArray("details").optJSONObject(0)).getLong("id");
        long others = notifications("own_rights_admin", 1).get(0);
        // guard may not change a notification addressed only to admin (403), but may change the
        // one that names guard (200).
        assertEquals(403, send("PUT", "/notification/" + others, stateChange("own_rights_admin_new", "seen"), guard).statusCode());
        assertEquals(200, send("PUT", "/notification/" + shared, stateChange("own_rights_new", "seen"), guard).statusCode());
    }

    @Test
    void requestsNeedTheCookieAndThePermission() throws Exception {
        String none = host.token("nobody", new JSONArray());
        // No cookie answers 401, and a token with an empty permission list answers 403 at each
        // endpoint.
        assertEquals(401, send("POST", "/systemevent", new JSONObject(), null).statusCode());
        assertEquals(401, send("GET", "/notification/summary", null, null).statusCode());
        assertEquals(403, send("POST", "/systemevent", new JSONObject(), none).statusCode());
        assertEquals(403, send("GET", "/rule/any", null, none).statusCode());
        assertEquals(403, send("PUT", "/rule", rule("x", "SingleEventSingleActionRule", "SystemEvent", typeIs("x"),
                notify("tvi", "x", "admin")), none).statusCode());
        assertEquals(403, send("GET", "/maintenance/cleandatabase", null, none).statusCode());
    }

    @Test
    void domainCallersReadTheEventsAndHistoryOfTheirDomain() throws Exception {
        // A fresh domain, so only this test's event and history belong to it.
        String domain = UUID.randomUUID().toString();
        putRule(rule("own", "SingleEventSingleActionRule", "SystemEvent", typeIs("own_event"), notify("tvi", "own_new", "admin"))
                .put("domains", new JSONArray().put(domain)));
        String event = postEventIn(domain, "own_event", "s", System.currentTimeMillis());
        long id = await(() -> details("own_new").optJSONObject(0)).getLong("id");
        // Two state changes leave history entries to check.
        for (String[] states : new String[][] {{"own_new", "own_seen"}, {"own_seen", "own_done"}}) {
            call("PUT", "/notification/" + id, stateChange(states[0], states[1]), 200);
        }
        JSONArray history = new JSONArray(call("GET", "/notification/historylist/" + id, null, 200));
        // Both tokens carry only READ_DOMAIN_NOTIFICATIONS and a domain. The token for the event's
        // domain may read the event and each history entry, and the other gets 403.
        String own = domainToken(domain), other = domainToken(DOMAIN);
        assertEquals(200, send("GET", event, null, own).statusCode());
        assertEquals(403, send("GET", event, null, other).statusCode());
        for (int i = 0; i < history.length(); i++) {
            assertEquals(200, send("GET", "/notification/history/" + history.getLong(i), null, own).statusCode());
            assertEquals(403, send("GET", "/notification/history/" + history.getLong(i), null, other).statusCode());
        }
    }

    /**
     * Body for a single-notification PUT: one change of the state key from the old value to the
     * new one.
     */
    static JSONObject stateChange(String from, String to) {
        return new JSONObject().put("changes", new JSONArray().put(new JSONObject()
                .put("key", "state").put("old_value", from).put("new_value", to)));
    }

    static String domainToken(String domain) {
        // Map.of is immutable, so its claims are copied into a HashMap before being passed on.
        return host.jwtManager.createJWTFromClaims(new HashMap<>(Map.of("jwt_domain", domain,
                "jwt_permissions", List.of("READ_DOMAIN_NOTIFICATIONS"))), "watcher", JWTManager.NON_EXPIRING);
    }

    /** Puts a tvi rule for PREFIX_event and posts count such events; returns the notification ids. */
    static List<Long> notifications(String prefix, int count) throws Exception {
        // The rule's id is the prefix itself, and its action puts new notifications in PREFIX_new
        // for admin.
        putRule(rule(prefix, "SingleEventSingleActionRule", "SystemEvent", typeIs(prefix + "_event"),
                notify("tvi", prefix + "_new", "admin")));
        for (int i = 0; i < count; i++) {
            postEvent(prefix + "_event", "source", System.currentTimeMillis());
        }
        // Waits until PREFIX_new holds exactly count notifications, so one already holding more
        // would time out.
        JSONArray details = await(() -> {
            JSONArray d = details(prefix + "_new");
            return d.length() == count ? d : null;
        });
        List<Long> ids = new CopyOnWriteArrayList<>();
        // Reversed from the order in details, so ids.get(0) is the last entry of details.
        for (int i = count - 1; i >= 0; i--) {
            ids.add(details.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    static JSONArray details(String state) throws Exception {
        return new JSONObject(call("GET", "/notification/state?state=" + state, null, 200)).getJSONArray("details");
    }

    static JSONObject rule(String id, String type, String trigger, JSONArray matchers, JSONObject action) {
        // Every rule is enabled, named after its id and tied to DOMAIN, unless the caller replaces
        // these keys.
        return new JSONObject().put("id", id).put("type", type).put("trigger_type", trigger).put("name", id)
                .put("enabled", true).put("domains", new JSONArray().put(DOMAIN))
                .put("config", new JSONObject().put("matchers", matchers).put("action", action));
    }

    static JSONArray typeIs(String type) {
        return new JSONArray().put(new JSONObject().put("type", "SystemEventPropertyMatcher").put("key", "type").put("value", type));
    }

    static JSONObject notify(String kind, String state, String to) {
        // Subject and content carry the $TYPE$ and $ENCODER_NAME$ placeholders that the tests
        // check after sending.
        return new JSONObject().put("type", "NotificationAction").put("notification_type", kind).put("initial_state", state)
                .put("to_list", new JSONArray().put(to)).put("subject", "Subject $TYPE$").put("content", "Event $TYPE$ from $ENCODER_NAME$");
    }

    static void putRule(JSONObject rule) throws Exception {
        call("PUT", "/rule", rule, 200);
    }

    static String postEvent(String type, String source, long time, String... params) throws Exception {
        return postEventIn(DOMAIN, type, source, time, params);
    }

    /** Posts an armed event in the domain (none if null); returns the path of its Location under the cams base. */
    static String postEventIn(String domain, String type, String source, long time, String... params) throws Exception {
        JSONObject p = new JSONObject();
        // params alternate keys and values; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        // putOpt skips a null domain, so such an event has no domain key at all.
        HttpResponse<String> response = send("POST", "/systemevent", new JSONObject().put("type", type).put("source", source)
                .put("time", time).putOpt("domain", domain).put("alarms_armed", true).put("params", p), host.userToken);
        assertEquals(201, response.statusCode(), response.body());
        // A missing Location gives "", and substring then throws because base is longer.
        return response.headers().firstValue("Location").orElse("").substring(base.length());
    }

    /** Runs SQL with its values on the cams database: a query's first number, or an update's count. */
    static long sql(String sql, Object... values) throws Exception {
        // Opens a new connection on each call, closed together with the statement.
        try (Connection db = DriverManager.getConnection(CAMS_URL, "app", "app"); PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute() returns false for an update, whose count is returned. For a query the
            // first column of the first row is read, e.g. count(*), and an empty result throws
            // from getLong.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            ResultSet result = statement.getResultSet();
            result.next();
            return result.getLong(1);
        }
    }

    static String call(String method, String path, Object body, int status) throws Exception {
        HttpResponse<String> response = send(method, path, body, host.userToken);
        // The message carries the method, path and body, and the body is returned for parsing.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body();
    }

    static HttpResponse<String> send(String method, String path, Object body, String jwt) throws Exception {
        // A null body sends no body and no Content-Type. Anything else is sent as its toString,
        // e.g. a JSONObject as JSON text, or "" as an empty body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // The token goes in the Current-JWT cookie. A null jwt sends none, which is how the 401
        // checks are made.
        if (jwt != null) {
            request.header("Cookie", "Current-JWT=" + jwt);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Subscribes to an SSE stream; each event arrives as "name data". */
    static BlockingQueue<String> listen(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestProperty("Cookie", "Current-JWT=" + host.userToken);
        connection.setRequestProperty("Accept", "text/event-stream");
        // getInputStream sends the request and waits for the response headers before the reader
        // thread starts.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            // Each data line is tagged with the last event name seen, or with "" if none has come
            // yet.
            String name = "";
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("event:")) {
                        name = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        events.add(name + " " + line.substring(5).trim());
                    }
                }
            } catch (Exception e) {
                // the stream ends with the host
            }
        });
        // A daemon thread, so an open stream does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        return events;
    }

    static String next(BlockingQueue<String> events, String name) throws Exception {
        // Waits up to 10 s for each event and throws away events with other names, restarting the
        // wait after each.
        for (String event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (event.startsWith(name + " ")) {
                return event.substring(name.length() + 1);
            }
        }
        // fail always throws; its generic return type only satisfies the compiler.
        return fail("no " + name + " event");
    }

    static <T> T await(Callable<T> check) throws Exception {
        // Up to 100 checks 100 ms apart, about 10 s in all; a null result means not yet.
        for (int i = 0; i < 100; i++) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return fail("timed out");
    }

    static String peer(String path) {
        return "http://127.0.0.1:" + hookServer.getAddress().getPort() + path;
    }

    static String received(String path) {
        // The first recorded request whose path is exactly path, or null so that await keeps
        // polling.
        return posts.stream().filter(p -> p.startsWith(path + " ")).findFirst().orElse(null);
    }

    static int freePort() throws Exception {
        // Binding port 0 reveals a free port; the socket closes at once so the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
