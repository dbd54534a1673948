/*
 * Runs RESTHelper against an in-process HTTP server that records each request's method, URI and
 * body, and points the helper at that server through the SERVICE_PROPERTY system property.
 * serviceUrl replaces the scheme, host and port of a fixed address with the property's value and
 * keeps its path and query, so calls written for remote hosts reach the local server. serve sets
 * the property only after the server has started, because the port is known only then. tearDown
 * clears the property and stops the server, so no test inherits another test's address.
 */
package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** RESTHelper against a local server through the one address setting, and with nothing there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RESTHelperTest {

    private HttpServer server;
    /**
     * Appended on the server's handler thread, hence the synchronized add; each entry is "METHOD
     * URI body" in the order of arrival.
     */
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        // Cleared first, so a later test that never calls serve sees URLs unchanged.
        System.clearProperty(RESTHelper.SERVICE_PROPERTY);
        if (server != null) server.stop(0);
    }

    private void serve(final int status, final String reply) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the property
        // value.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request body before replying, so the recorded entry holds the full JSON
        // that was posted.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) != -1) body.write(b, 0, n);
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count as the length sends a fixed-length body that matches
            // what is written next.
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        System.setProperty(RESTHelper.SERVICE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void callsReachTheServiceAddressAndReturnTheBody() throws Exception {
        serve(200, "{\"RESULT_CODE\":0,\"EXAM_CONFIG\":{}}");
        RESTHelper rest = new RESTHelper(RuntimeEnvironment.getApplication());
        JSONObject data = new JSONObject().put("API_KEY", "k").put("OS", "ANDROID");

        assertEquals("{\"RESULT_CODE\":0,\"EXAM_CONFIG\":{}}", rest.examConfig(data));
        // The upload address goes through serviceUrl by hand, so this second request also lands on
        // the local server and becomes seen.get(1).
        rest.__sendPost(RESTHelper.serviceUrl("https://api.devicelog.example/api/pdp_device/log/upload"), "{\"x\":1}", false);

        assertEquals("POST /api/pdp_exam/config {\"API_KEY\":\"k\",\"OS\":\"ANDROID\"}", seen.get(0));
        assertEquals("POST /api/pdp_device/log/upload {\"x\":1}", seen.get(1));
        // Only the scheme, host and port change; the path and the query ?type=android&ver=2 pass
        // through unchanged.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/api/pdp_reg?type=android&ver=2",
                RESTHelper.serviceUrl("https://api.vendor.example/api/pdp_reg?type=android&ver=2"));
    }

    @Test
    public void errorStatusOrNoListenerGiveNoBody() throws Exception {
        // The body is valid JSON with RESULT_CODE 0, so an empty result here shows that the 500
        // status alone makes the call yield no body.
        serve(500, "{\"RESULT_CODE\":0}");
        RESTHelper rest = new RESTHelper(RuntimeEnvironment.getApplication());
        String reply = rest.sogigoLogin("a@b.c", "pw");
        // Null and empty are both accepted, so the test does not fix which of the two the helper
        // returns for no body.
        assertTrue(reply == null || reply.isEmpty());
        assertTrue(seen.get(0).startsWith("POST /api/member/login "));

        int freePort;
        // Binding port 0 and closing the socket at once yields a port that was free a moment
        // earlier and most likely has no listener when the call is made.
        try (ServerSocket s = new ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        System.setProperty(RESTHelper.SERVICE_PROPERTY, "http://127.0.0.1:" + freePort);
        // A refused connection must also give no body rather than an exception.
        String none = rest.getMarketName("m", "d");
        assertTrue(none == null || none.isEmpty());
    }

    @Test
    public void withoutTheSettingUrlsStayAsWritten() {
        // Cleared here as well, so this check does not depend on test order or on a value set when
        // the JVM started.
        System.clearProperty(RESTHelper.SERVICE_PROPERTY);
        assertEquals("https://ipinfo.io/ip/", RESTHelper.serviceUrl("https://ipinfo.io/ip/"));
    }
}
