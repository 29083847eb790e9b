package com.lorrevel.ms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppServerConfiguration;
import com.cloudhopper.smpp.SmppServerHandler;
import com.cloudhopper.smpp.SmppServerSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppServer;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.BaseBind;
import com.cloudhopper.smpp.pdu.BaseBindResp;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lorrevel.host.Host;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ms started by the host and reached over HTTP, delivering to SMPP, HTTP and SMTP peers on 127.0.0.1. */
class MsTest {
    /**
     * Pinned to HTTP/1.1 because the JDK client defaults to HTTP/2, which over plain http opens
     * with an upgrade attempt; every request to a host goes through this one client.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Filled on the SMPP session's thread and read by the SMS test with a timed poll; only
     * SubmitSm requests are queued, other PDUs are just answered.
     */
    static final BlockingQueue<SubmitSm> submits = new LinkedBlockingQueue<>();
    /** Each request the HTTP peer got: path, Content-Type, body. */
    static final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    /**
     * Written to the store as object "pic1" and compared byte for byte with the received
     * attachment; it holds a zero and values above 0x7f, so any text recoding on the way would
     * change it.
     */
    static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
    /**
     * One folder for the whole class: every host uses it as object_store_folder, and it also holds
     * the generated keystore.
     */
    @TempDir static Path store;
    static GreenMail smtp;
    static DefaultSmppServer smpp;
    static HttpServer peer;
    static HttpsServer securePeer;
    static Host smppHost, fishHost, offHost;
    /**
     * Counter bumped by host() so each host gets its own in-memory Derby databases.
     */
    static int hosts;

    @BeforeAll
    static void start() throws Exception {
        // Written before any host exists, so the bodyObjectRef "pic1" in email() resolves inside
        // the store folder.
        Files.write(store.resolve("pic1"), PICTURE);
        smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        SmppServerConfiguration smppConfig = new SmppServerConfiguration();
        smppConfig.setHost("127.0.0.1");
        smppConfig.setPort(freePort());
        // An empty sessionBindRequested accepts every bind whatever its credentials, so the hosts'
        // SMPP username and password are never checked here.
        smpp = new DefaultSmppServer(smppConfig, new SmppServerHandler() {
            public void sessionBindRequested(Long id, SmppSessionConfiguration config, BaseBind request) {}

            public void sessionCreated(Long id, SmppServerSession session, BaseBindResp response) {
                // The session processes no PDUs until serverReady hands it this handler.
                session.serverReady(new DefaultSmppSessionHandler() {
                    @Override
                    public PduResponse firePduRequestReceived(PduRequest request) {
                        // Every request gets its default response from createResponse, so the host
                        // sees success; only SubmitSm requests are kept for the assertions.
                        if (request instanceof SubmitSm) submits.add((SubmitSm) request);
                        return request.createResponse();
                    }
                });
            }

            public void sessionDestroyed(Long id, SmppServerSession session) { session.destroy(); }
        }, Executors.newCachedThreadPool());
        smpp.start();
        // Records path, first Content-Type value and body for both HTTP peers. getFirst gives null
        // when the header is absent, which the webhook test expects for an empty type. Length -1
        // in sendResponseHeaders sends the 200 with no body.
        HttpHandler record = exchange -> {
            posts.add(new String[] {exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        };
        // Port 0 lets the system pick the port; host() and the webhook test read it back with
        // getAddress().getPort().
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", record);
        // A TLS peer whose self-signed certificate names another host.
        Path keys = store.resolve("peer.p12");
        char[] password = "secret".toCharArray();
        // keytool is taken from the running JDK's java.home, and waitFor blocks until it has
        // written the store, so the load below finds the file. Store and key share one password,
        // used again by the KeyStore load and KeyManagerFactory init.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-alias", "peer", "-dname", "CN=peer.invalid", "-storetype", "PKCS12", "-keystore", keys.toString(),
                "-storepass", "secret").inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(keys), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its own certificate and the JDK
        // defaults fill in trust and randomness.
        tls.init(keyManagers.getKeyManagers(), null, null);
        securePeer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        securePeer.setHttpsConfigurator(new HttpsConfigurator(tls));
        securePeer.createContext("/", record);
        securePeer.start();
        peer.start();
        // smppHost has SMPP on and the fish provider off, fishHost the reverse; both have SMTP and
        // the webhook on. offHost has everything off. smppHost serves the SMS, e-mail, webhook and
        // validation tests, fishHost the form-post test, and offHost the status and permission
        // tests.
        smppHost = host(true, false, true);
        fishHost = host(false, true, true);
        offHost = host(false, false, false);
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check lets stop run even when start failed before all hosts were built, since
        // JUnit still calls AfterAll then.
        for (Host host : new Host[] {smppHost, fishHost, offHost}) if (host != null) host.stop();
        // A delay of 0 closes the HTTP peers at once without waiting for open exchanges.
        peer.stop(0);
        securePeer.stop(0);
        smpp.destroy();
        smtp.stop();
    }

    /** A host from the shipped settings, its peers moved to this test's ports and configdb to memory. */
    static Host host(boolean smppOn, boolean fishOn, boolean on) throws Exception {
        // The settings path is relative to the working directory, so the tests must run from the
        // project root. Each host gets a fresh free port.
        JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/host-settings.json"))).put("port", freePort());
        // ++hosts increments before concatenating, so the first call uses memory:ms1 and
        // memory:mscams1 and the third uses ms3 and mscams3. create=true makes Derby create each
        // database on first connect, and Host's changelogs then build the tables.
        settings.getJSONObject("configdb").put("url", "jdbc:derby:memory:ms" + ++hosts + ";create=true");
        settings.getJSONObject("cams").put("url", "jdbc:derby:memory:mscams" + hosts + ";create=true");
        JSONObject ms = settings.getJSONObject("ms").put("object_store_folder", store.toString());
        // on switches SMTP and the webhook together, so only offHost has them off.
        ms.getJSONObject("smtp").put("enabled", on).put("port", smtp.getSmtp().getPort());
        // Without SMPP the port is left out, as a settings page would leave it empty.
        ms.getJSONObject("smpp").put("enabled", smppOn).put("port", smppOn ? smpp.getConfiguration().getPort() : null);
        // The fish URL always points at the plain peer's /fish path, even when the provider is
        // off.
        ms.getJSONObject("cardboardfish").put("enabled", fishOn).put("url", "http://127.0.0.1:" + peer.getAddress().getPort() + "/fish");
        ms.getJSONObject("webhook").put("enabled", on);
        // The Host constructor already starts serving, so the returned host can take requests.
        return new Host(settings);
    }

    /**
     * Binds port 0 so the system assigns a port, then closes the socket through try-with-resources
     * and returns the number for a peer or host to bind next.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> post(Host host, String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl + "/ms/" + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        if (token != null) request.header("Cookie", "Current-JWT=" + token);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always uses the host's user token, fails with the body as message unless the status is 200,
     * and parses the body as a JSON object; the webhook route answers 204 with no body, so it goes
     * through post instead.
     */
    static JSONObject send(Host host, String path, String json) throws Exception {
        HttpResponse<String> response = post(host, path, host.userToken, json);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * Two recipients, so each SMS test expects two deliveries, checked in toList order.
     */
    static final String SMS = "{\"toList\":[\"+441\",\"+442\"],\"content\":\"Door opened\"}";

    @Test
    void smsOverSmppIsOneSubmitSmPerRecipient() throws Exception {
        // Delivery is not assumed to be finished when send returns; the loop waits up to 20
        // seconds for each recipient's submit_sm.
        send(smppHost, "sms", SMS);
        for (String to : new String[] {"+441", "+442"}) {
            SubmitSm submit = submits.poll(20, TimeUnit.SECONDS);
            assertNotNull(submit, "no submit_sm for " + to);
            assertEquals(to, submit.getDestAddress().getAddress());
            assertEquals("Lorrevel", submit.getSourceAddress().getAddress());
            // The short message is decoded with the GSM charset, so the host must encode the text
            // in that alphabet for the comparison to hold.
            assertEquals("Door opened", CharsetUtil.decode(submit.getShortMessage(), CharsetUtil.CHARSET_GSM));
        }
    }

    @Test
    void smsThroughCardboardFishPostsItsFormFields() throws Exception {
        send(fishHost, "sms", SMS);
        for (String to : new String[] {"+441", "+442"}) {
            String[] request = posts.poll(20, TimeUnit.SECONDS);
            assertNotNull(request, "no post for " + to);
            assertEquals("/fish", request[0]);
            // startsWith allows a charset parameter after the media type.
            assertTrue(request[1].startsWith("application/x-www-form-urlencoded"), request[1]);
            Map<String, String> form = new HashMap<>();
            // Splits the body on & and each field at its first = only, URL-decoding values but not
            // names.
            for (String field : request[2].split("&")) {
                String[] pair = field.split("=", 2);
                form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            // Map equality demands exactly these six fields with these values, so an extra or
            // missing field fails.
            assertEquals(Map.of("S", "H", "SA", "Lorrevel", "UN", "ms", "P", "ms", "M", "Door opened", "DA", to), form);
        }
    }

    /**
     * Builds a fresh object each call, so tests can remove fields without affecting one another.
     * It holds a plain text part and a templated HTML part. The HTML part carries a $who
     * placeholder filled from replacements and an $IMAGES$ marker. It also holds two attachments,
     * one with its base64 body inline and one read from the store by reference.
     */
    static JSONObject email() {
        JSONObject text = new JSONObject().put("mimeType", "text/plain").put("encoding", "US-ASCII").put("body", "Door opened");
        JSONObject html = new JSONObject().put("mimeType", "text/html").put("encoding", "UTF-8").put("templated", true)
                .put("body", "<p>Door opened by $who</p>$IMAGES$ </body>");
        JSONObject inline = new JSONObject().put("name", "note.txt").put("mimeType", "text/plain").put("encoding", "base64")
                .put("body", Base64.getEncoder().encodeToString("a note".getBytes(StandardCharsets.UTF_8)));
        JSONObject stored = new JSONObject().put("name", "pic.png").put("mimeType", "image/png").put("encoding", "base64")
                .put("bodyObjectRef", "pic1");
        return new JSONObject().put("toList", new JSONArray().put("guard@example.test")).put("subject", "Alert")
                .put("parts", new JSONArray().put(text).put(html)).put("attachments", new JSONArray().put(inline).put(stored))
                .put("replacements", new JSONObject().put("who", "Ada"));
    }

    @Test
    void emailArrivesWithItsPartsATemplateAndBothAttachments() throws Exception {
        // Two identical e-mails, so the ids must differ even for the same content.
        long first = send(smppHost, "email", email().toString()).getLong("id");
        long second = send(smppHost, "email", email().toString()).getLong("id");
        assertNotEquals(first, second, "each e-mail is tracked under its own id");
        // Waits up to 20000 ms for two messages to arrive; both are alike, so checking the first
        // covers either.
        assertTrue(smtp.waitForIncomingEmail(20000, 2));
        MimeMessage message = smtp.getReceivedMessages()[0];
        assertEquals("Alert", message.getSubject());
        assertEquals("guard@example.test", message.getAllRecipients()[0].toString());
        // The expected layout is a related multipart. Its part 0 is an alternative multipart
        // holding text then HTML. The attachments follow at parts 1 and up, in request order.
        MimeMultipart related = (MimeMultipart) message.getContent();
        MimeMultipart alternative = (MimeMultipart) related.getBodyPart(0).getContent();
        assertEquals("Door opened", alternative.getBodyPart(0).getContent());
        String html = (String) alternative.getBodyPart(1).getContent();
        // The placeholder is filled from replacements, and $IMAGES$ becomes an img tag whose cid
        // starts with image.0. Only this prefix is checked, so what follows is free.
        assertTrue(html.startsWith("<p>Door opened by Ada</p><img src=\"cid:image.0."), html);
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the alternative part.
        for (int i = 1; i < related.getCount(); i++) names.add(related.getBodyPart(i).getFileName());
        assertEquals(List.of("note.txt", "pic.png"), names);
        // The inline attachment's base64 body must arrive decoded back to its text.
        assertEquals("a note", new String(related.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        BodyPart picture = related.getBodyPart(2);
        assertTrue(picture.getContentType().startsWith("image/png"), picture.getContentType());
        assertArrayEquals(PICTURE, picture.getInputStream().readAllBytes());
    }

    @Test
    void webhookArrivesWithItsContentTypeOrNoneAndChecksCertificatesOnlyWhenAsked() throws Exception {
        String url = "http://127.0.0.1:" + peer.getAddress().getPort() + "/hook";
        // An empty contentType must reach the peer with no Content-Type header at all, hence the
        // expected null.
        for (String type : new String[] {"application/json", ""}) {
            JSONObject hook = new JSONObject().put("url", url).put("content", "{\"door\":1}").put("contentType", type);
            assertEquals(204, post(smppHost, "webhook", smppHost.userToken, hook.toString()).statusCode());
            String[] request = posts.poll(20, TimeUnit.SECONDS);
            assertNotNull(request, "no webhook with type '" + type + "'");
            assertEquals("/hook", request[0]);
            assertEquals(type.isEmpty() ? null : type, request[1]);
            assertEquals("{\"door\":1}", request[2]);
        }
        String secureUrl = "https://127.0.0.1:" + securePeer.getAddress().getPort() + "/secure";
        // Both requests must answer 204 whether or not the certificate check then fails, so the
        // status says nothing about delivery.
        for (boolean check : new boolean[] {false, true}) {
            JSONObject hook = new JSONObject().put("url", secureUrl).put("content", "check " + check)
                    .put("contentType", "text/plain").put("certificateCheck", check);
            assertEquals(204, post(smppHost, "webhook", smppHost.userToken, hook.toString()).statusCode());
        }
        // The post is made before the request returns, so only the unchecked one can be there.
        assertEquals("check false", posts.poll(1, TimeUnit.SECONDS)[2]);
        // A second empty poll shows the checked request never reached the TLS peer, whose
        // self-signed certificate names another host.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void invalidMessagesAre400() throws Exception {
        // Six invalid e-mails: no toList, no subject, an empty parts array, and the HTML part
        // (index 1) missing in turn its mimeType, encoding and body.
        JSONObject noTo = email();
        noTo.remove("toList");
        JSONObject noSubject = email();
        noSubject.remove("subject");
        JSONObject noParts = email().put("parts", new JSONArray());
        List<JSONObject> bad = new ArrayList<>(List.of(noTo, noSubject, noParts));
        for (String field : new String[] {"mimeType", "encoding", "body"}) {
            JSONObject message = email();
            message.getJSONArray("parts").getJSONObject(1).remove(field);
            bad.add(message);
        }
        for (JSONObject message : bad) {
            assertEquals(400, post(smppHost, "email", smppHost.userToken, message.toString()).statusCode(), message.toString());
        }
        // A webhook without url must also be refused with 400.
        assertEquals(400, post(smppHost, "webhook", smppHost.userToken, "{\"content\":\"x\",\"contentType\":\"text/plain\"}").statusCode());
    }

    @Test
    void disabledProvidersAnswerWithTheirStatus() throws Exception {
        // A disabled provider still answers 200; the outcome is in the status field. With both SMS
        // providers off the status is NO_PROVIDER_CONFIGURED, and with SMTP off the status is
        // EMAIL_PROVIDER_NOT_ENABLED.
        assertEquals("NO_PROVIDER_CONFIGURED", send(offHost, "sms", SMS).getString("status"));
        assertEquals("EMAIL_PROVIDER_NOT_ENABLED", send(offHost, "email", email().toString()).getString("status"));
    }

    @Test
    void eachRouteNeedsTheCookieAndRouteMessages() throws Exception {
        // A token holding only READ_RULES lacks the route permission.
        String other = offHost.token("viewer", new JSONArray().put("READ_RULES"));
        for (String path : new String[] {"sms", "email", "webhook"}) {
            // The body {} would be invalid, so getting 401 without a cookie and 403 with the wrong
            // permission shows these checks answer before the body is validated.
            assertEquals(401, post(offHost, path, null, "{}").statusCode(), path);
            assertEquals(403, post(offHost, path, other, "{}").statusCode(), path);
        }
    }
}
