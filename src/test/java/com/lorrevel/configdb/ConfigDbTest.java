/*
 * Runs configdb end to end: one Host, started once on a free loopback port, serves the configdb
 * endpoints over HTTP on in-memory Derby, and every test reaches it through one shared
 * ConfigDbClient signed with the system token. Raw HTTP calls cover what the client cannot send,
 * such as a missing cookie, query strings, the Location header and bare content. The database
 * lives for the whole class and is never cleared. Each test therefore writes under its own
 * document type. The three "list" documents saved at startup are shared by the listing tests.
 */
package com.lorrevel.configdb;

import com.lorrevel.configdb.client.ConfigDbClient;
import com.lorrevel.configdb.model.Document;
import com.lorrevel.configdb.model.DocumentConflictException;
import com.lorrevel.configdb.model.DocumentException;
import com.lorrevel.configdb.model.DocumentInfo;
import com.lorrevel.configdb.model.DocumentNotFoundException;
import com.lorrevel.configdb.model.DocumentSet;
import com.lorrevel.host.Host;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** configdb through the host stand-in over HTTP, driven by ConfigDbClient, on Derby in memory. */
class ConfigDbTest {
    private static Host host;
    /**
     * Bound to the /configdb base path, so content and metadata come back as JSONObject.
     */
    private static ConfigDbClient<JSONObject> client;
    /**
     * Passed as the auth argument on every client call; saves made with it record createdBy as
     * SYSTEM.
     */
    private static String sys;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port. The socket closes before the host binds
        // it, so another process could take the port in that gap.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The path is relative to the working directory, so the tests must run from the project
        // root; the chosen port replaces whatever the file holds.
        JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/host-settings.json"))).put("port", port);
        // create=true makes a fresh Derby database inside this JVM; configdb and cams get separate
        // database names.
        settings.getJSONObject("configdb").put("url", "jdbc:derby:memory:configdbtest;create=true");
        settings.getJSONObject("cams").put("url", "jdbc:derby:memory:configdbtest-cams;create=true");
        host = new Host(settings);
        sys = host.systemToken;
        client = new ConfigDbClient<>(host.baseUrl + "/configdb", JSONObject.class);
        // a and b are on site s1 with principal names, and c is on s2 with none; the listing tests
        // assert exact sets of these three, so no other test may save type "list".
        save("list", "a", "{}", "{name:'A',site:'s1',principalName:'ann'}");
        save("list", "b", "{}", "{name:'B',site:'s1',principalName:'bob'}");
        save("list", "c", "{}", "{name:'C',site:'s2'}");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * A null state is used where the call looks up by id alone.
     */
    private static DocumentInfo info(String type, String id, String state) {
        DocumentInfo info = new DocumentInfo();
        info.setType(type);
        info.setDocumentId(id);
        info.setState(state);
        return info;
    }

    /**
     * org.json parses content and metadata leniently, so tests write unquoted keys and single
     * quotes. A null version creates the document, and a given version updates that version.
     */
    private static Document<JSONObject> doc(String type, String id, String content, String metadata, String version) {
        Document<JSONObject> doc = new Document<>();
        doc.setDocumentInfo(info(type, id, null));
        doc.setDocumentContent(new JSONObject(content));
        doc.setMetadata(new JSONObject(metadata));
        doc.setVersion(version);
        return doc;
    }

    private static String save(String type, String id, String content, String metadata) {
        // Returns the new version so callers can send it with a later update.
        return client.save(doc(type, id, content, metadata, null), sys).newVersion;
    }

    private static Document<JSONObject> find(String type, String id) {
        // Throws DocumentNotFoundException when no active document has this id, including after a
        // soft delete.
        return client.findDocument(info(type, id, null), sys);
    }

    private static Set<String> ids(Collection<Document<JSONObject>> docs) {
        return docs.stream().map(d -> d.getDocumentInfo().getDocumentId()).collect(Collectors.toSet());
    }

    /**
     * Builds the URL under /configdb/document/. A null token sends no Current-JWT cookie, which is
     * the case checked for 401 below.
     */
    private static HttpResponse<String> http(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl + "/configdb/document/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) {
            request.header("Cookie", "Current-JWT=" + token);
        }
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void createThenReadByIdByStateAndContent() throws Exception {
        ConfigDbClient.SaveResult saved = client.save(doc("read", "a", "{colour:'red'}", "{name:'first'}", null), sys);
        assertEquals("SYSTEM", saved.info.getCreatedBy());
        Document<JSONObject> doc = find("read", "a");
        assertEquals(saved.newVersion, doc.getVersion());
        assertEquals("red", doc.getDocumentContent().getString("colour"));
        assertEquals("first", doc.getMetadata().getString("name"));
        // A lookup by ACTIVE state returns the same version as a lookup by id.
        assertEquals(saved.newVersion, client.findDocumentByState(info("read", "a", "ACTIVE"), sys).getVersion());
        // The content endpoint returns only the content, as compact JSON.
        assertEquals("{\"colour\":\"red\"}", http("GET", "read/id/a/content", sys, null).body());
        assertThrows(DocumentNotFoundException.class, () -> find("read", "none"));
        // orElse("") makes a missing Location header fail the assertion instead of throwing.
        String location = http("POST", "read/id/b", sys, "{}").headers().firstValue("Location").orElse("");
        assertEquals(host.baseUrl + "/configdb/document/read/id/b/version/" + find("read", "b").getVersion(), location);
    }

    @Test
    void updateWithVersionAndConflictOnStaleVersion() {
        // Optimistic locking: the update carries v1 and succeeds, so the stored version becomes
        // v2. Resending the same object still carries v1 and is then rejected with a conflict.
        String v1 = save("update", "a", "{n:1}", "{}");
        Document<JSONObject> update = doc("update", "a", "{n:2}", "{}", v1);
        String v2 = client.save(update, sys).newVersion;
        assertNotEquals(v1, v2);
        assertEquals(v2, find("update", "a").getVersion());
        assertEquals(2, find("update", "a").getDocumentContent().getInt("n"));
        assertThrows(DocumentConflictException.class, () -> client.save(update, sys));
    }

    @Test
    void overlongMetadataIsBadRequestAndUpdateOfMissingDocumentNotFound() {
        // A 129-character metadata key is refused with status 400 on create.
        DocumentException e = assertThrows(DocumentException.class, () -> save("update", "b", "{}", new JSONObject().put("k".repeat(129), "v").toString()));
        assertEquals(400, e.getResponse().getStatus());
        String v = save("update", "b", "{}", "{}");
        // A 513-character metadata value is refused with status 400 on update.
        e = assertThrows(DocumentException.class, () -> client.save(doc("update", "b", "{}", "{k:'" + "v".repeat(513) + "'}", v), sys));
        assertEquals(400, e.getResponse().getStatus());
        // Updating an id that was never saved reports not found, not a conflict, even though it
        // carries a real version.
        assertThrows(DocumentNotFoundException.class, () -> client.save(doc("update", "missing", "{}", "{}", v), sys));
    }

    @Test
    void metadataKeepsPlusAndPercentSigns() throws Exception {
        // Plus, percent and space must survive the round trip in both a plain value and an array.
        save("signs", "a", "{}", "{name:'a+b 50%',tags:['c+d','e f']}");
        JSONObject metadata = find("signs", "a").getMetadata();
        assertEquals("a+b 50%", metadata.getString("name"));
        assertEquals(List.of("c+d", "e f"), metadata.getJSONArray("tags").toList());
        // 50%25 is the URL-encoded 50%. Query parameters on a create become metadata, so the
        // stored name must decode to exactly 50%.
        assertEquals(201, http("POST", "signs/id/b?name=50%25", sys, "{}").statusCode());
        assertEquals("50%", find("signs", "b").getMetadata().getString("name"));
    }

    @Test
    void updateMetadata() {
        save("meta", "a", "{}", "{name:'old',gone:'x'}");
        // The new metadata replaces the old map as a whole, so "gone" disappears rather than being
        // merged.
        client.updateMetaData(info("meta", "a", null), new JSONObject("{name:'new',owner:'me'}"), null, sys);
        JSONObject metadata = find("meta", "a").getMetadata();
        assertEquals(Set.of("name", "owner"), metadata.keySet());
        assertEquals("new", metadata.getString("name"));
    }

    @Test
    void softAndHardDelete() {
        save("delete", "a", "{}", "{}");
        // A soft delete hides the document from lookups by id. It can still be found in state
        // NOT_ACTIVE.
        client.delete(info("delete", "a", null), sys);
        assertThrows(DocumentNotFoundException.class, () -> find("delete", "a"));
        assertEquals("NOT_ACTIVE", client.findDocumentByState(info("delete", "a", "NOT_ACTIVE"), sys).getDocumentInfo().getState());
        save("delete", "b", "{}", "{}");
        save("delete_other", "b", "{}", "{}");
        // The true flag removes every state of delete/b. The same id under delete_other must
        // survive, and the lookup at the end throws if it was removed too.
        client.delete(info("delete", "b", null), null, true, sys);
        for (String state : List.of("ACTIVE", "NOT_ACTIVE")) {
            assertThrows(DocumentNotFoundException.class, () -> client.findDocumentByState(info("delete", "b", state), sys));
        }
        find("delete_other", "b");
    }

    @Test
    void softDeletedDocumentCanBeCreatedAndRestoredAgain() {
        save("recreate", "a", "{n:1}", "{}");
        // The backup is taken while the document is active. The id is then soft-deleted, created
        // again, and deleted again before the restore with false brings it back as ACTIVE.
        List<DocumentSet<JSONObject>> backup = client.backup("recreate", sys);
        client.delete(info("recreate", "a", null), sys);
        save("recreate", "a", "{n:2}", "{}");
        assertEquals(2, find("recreate", "a").getDocumentContent().getInt("n"));
        client.delete(info("recreate", "a", null), sys);
        client.restore("recreate", backup, sys, false);
        assertEquals("ACTIVE", find("recreate", "a").getDocumentInfo().getState());
    }

    @Test
    void metadataListAndByUser() {
        JSONObject site = new JSONObject("{site:'s1'}");
        // Only a and b have site s1. The per-user variant also requires principalName ann, which
        // leaves a alone.
        assertEquals(Set.of("a", "b"), ids(client.listConfigUsingMetadata("list", site, sys)));
        assertEquals(Set.of("a"), ids(client.listConfigUsingMetadataForUser("list", site, sys, "ann")));
    }

    @Test
    void documentIdsAndByUser() {
        assertEquals(Set.of("a", "b", "c"), client.listConfig("list", sys).stream().map(DocumentInfo::getDocumentId).collect(Collectors.toSet()));
        // Only b carries principalName bob; c has no principal name, so it never matches a user.
        assertEquals(List.of("b"), client.listConfigForUser("list", sys, "bob").stream().map(DocumentInfo::getDocumentId).collect(Collectors.toList()));
    }

    @Test
    void documentIdsAndDescriptionsAndByUser() {
        // The "site" argument adds that metadata field to each entry. toMap would throw on a
        // repeated name, but A, B and C are distinct.
        Map<String, String> sites = client.listIdsAndDescriptions("list", sys, "site").stream()
                .collect(Collectors.toMap(j -> j.getString("name"), j -> j.getString("site")));
        assertEquals(Map.of("A", "s1", "B", "s1", "C", "s2"), sites);
        List<JSONObject> ann = client.listIdsAndDescriptionsForUser("list", sys, "ann");
        assertEquals(1, ann.size());
        assertEquals("a", ann.get(0).getString("id"));
    }

    @Test
    void metadataKeyMap() {
        // encoders may be an array or a single string. Document a must be listed under both e1 and
        // e2, and c, which has no encoders, under neither.
        save("keymap", "a", "{}", "{encoders:['e1','e2'],name:'A'}");
        save("keymap", "b", "{}", "{encoders:'e2'}");
        save("keymap", "c", "{}", "{}");
        Map<String, List<Document<JSONObject>>> map = client.getDocsForEncoders("keymap", sys);
        assertEquals(Set.of("e1", "e2"), map.keySet());
        assertEquals(1, map.get("e1").size());
        JSONObject metadata = map.get("e1").get(0).getMetadata();
        assertEquals("A", metadata.getString("name"));
        // The metadata in the map is the full stored metadata, with both encoders, not just the
        // matched key.
        assertEquals(2, metadata.getJSONArray("encoders").length());
        assertEquals(2, map.get("e2").size());
        assertEquals(Set.of("a", "b"), ids(map.get("e2")));
    }

    @Test
    void metadataKeyValueIds() {
        // policyScope, like encoders, may be an array or a single string. Only p1 contains u1, and
        // the result is a list of ids.
        save(ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY, "p1", "{}", "{policyScope:['u1','u2']}");
        save(ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_POLICY, "p2", "{}", "{policyScope:'u2'}");
        assertEquals(List.of("p1"), client.getPolicyDocsForUUID(sys, "u1"));
    }

    @Test
    void domainListHasCurrentVersionsOfActiveDocuments() {
        String type = ConfigDbClient.CONFIG_DB_DOCUMENT_TYPE_ENCODER_SCHEDULE_ACTION;
        // "moved" is updated from domain d1 to d2, so only its current content counts. "gone" is
        // soft-deleted, so d1 must list s1 alone.
        String v = save(type, "moved", "{domain:'d1'}", "{}");
        client.save(doc(type, "moved", "{domain:'d2'}", "{}", v), sys);
        save(type, "s1", "{domain:'d1'}", "{}");
        save(type, "gone", "{domain:'d1'}", "{}");
        client.delete(info(type, "gone", null), sys);
        assertEquals(List.of("s1"), client.getEncoderScheduleActionDocsForDomain(sys, "d1"));
        assertEquals(List.of("moved"), client.getEncoderScheduleActionDocsForDomain(sys, "d2"));
    }

    @Test
    void backupThenRestoreReplacingExisting() {
        String v1 = save("backup", "a", "{n:1}", "{name:'x'}");
        List<DocumentSet<JSONObject>> backup = client.backup("backup", sys);
        assertEquals(1, backup.size());
        client.save(doc("backup", "a", "{n:2}", "{name:'y'}", v1), sys);
        // true overwrites the document updated since the backup; its version goes back to v1 with
        // the old content and metadata.
        client.restore("backup", backup, sys, true);
        Document<JSONObject> restored = find("backup", "a");
        assertEquals(v1, restored.getVersion());
        assertEquals(1, restored.getDocumentContent().getInt("n"));
        assertEquals("x", restored.getMetadata().getString("name"));
    }

    @Test
    void restoreFailingHalfWayChangesNothing() {
        save("rollback", "keep", "{}", "{}");
        List<DocumentSet<JSONObject>> backup = client.backup("rollback", sys);
        // The single backed-up entry is renamed, so a successful restore would create "new". The
        // broken entry appended after it makes the restore fail after that point.
        backup.get(0).info.setDocumentId("new");
        DocumentSet<JSONObject> broken = new DocumentSet<>();
        broken.info = info("rollback", "broken", null); // no state, so its row cannot be stored
        backup.add(broken);
        assertThrows(RuntimeException.class, () -> client.restore("rollback", backup, sys, true));
        // "keep" still exists and "new" was never created, so the failed restore changed nothing.
        find("rollback", "keep");
        assertThrows(DocumentNotFoundException.class, () -> find("rollback", "new"));
    }

    @Test
    void rejectsMissingCookieAndNonSystemSubject() throws Exception {
        assertEquals(401, http("GET", "list/documentIds", null, null).statusCode());
        // A token issued for the subject "admin" is refused with 401, just like the request with
        // no cookie.
        DocumentException e = assertThrows(DocumentException.class, () -> client.listConfig("list", host.token("admin", new JSONArray())));
        assertEquals(401, e.getResponse().getStatus());
    }
}
