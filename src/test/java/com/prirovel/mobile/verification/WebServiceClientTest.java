/*
 * Exercises the SDK's HTTP clients against a JDK HttpServer on localhost. The server parses each
 * request's query, or else its body, into a map in forms, and replies with whatever status and
 * body the test last set. The tests cover token fetching, retry after a refused connection or a
 * cut-off body, how query parameters are encoded, which initiate parameters are filtered and
 * trimmed, and how ReportTask groups stored log entries into one report per session and then
 * clears the store.
 */
package com.prirovel.mobile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIns;

/** The SDK's HTTP clients against a local server that records what it gets. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed as the logger to every client in these tests.
     */
    private final VerificationLogger quiet = new CompositeLogger();
    /**
     * Read by the test thread and written by the server's handler thread, so additions are
     * synchronized.
     */
    private final List<Map<String, String>> forms = new ArrayList<>();
    private HttpServer server;
    /**
     * The server reads status and body at reply time, so a test can change them between calls.
     */
    private int status = 200;
    private String body = "{}";

    /**
     * Port 0 picks any free port. A fixed port is used by the retry test. Returns the base URL.
     */
    private String start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A query string takes the place of the body, so GET and POST parameters end up in the
            // same map.
            if (exchange.getRequestURI().getRawQuery() != null) {
                form = exchange.getRequestURI().getRawQuery();
            }
            Map<String, String> params = new HashMap<>();
            for (String pair : form.split("&")) {
                // Splits at the first '=' only, and pairs without one are dropped. Each side is
                // URL-decoded once.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            synchronized (forms) {
                forms.add(params);
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Only a test that started the server has one to stop.
     */
    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void tokenFetcherReadsTheTokenOrTheErrorStatus() throws Exception {
        String url = start(0) + "/jwt";
        body = StandIns.jwt().token;
        // The body is a valid token, so its issuer comes back.
        assertEquals(StandIns.jwt().issuer, new TokenFetcher(app, quiet).fetchToken(url).issuer);
        body = "not a token";
        // A body that is not a token gives null rather than an exception.
        assertNull(new TokenFetcher(app, quiet).fetchToken(url));
        status = 500;
        body = "{\"error_code\":-3}";
        // A non-2xx reply raises ApiErrorException with the HTTP status and the error_code read
        // from the JSON body.
        try {
            new TokenFetcher(app, quiet).fetchToken(url);
            fail();
        } catch (ApiErrorException e) {
            assertEquals(500, e.httpStatusCode);
            assertEquals(-3, e.errorCode);
        }
    }

    @Test
    public void refusedConnectionIsRetried() throws Exception {
        int port;
        // Takes a free port and closes it at once, so the first connection attempt is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final int late = port;
        // The server appears on that port after 500 ms, so only a retry can reach it.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                start(late);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        HttpResponse response = new TokenFetcher(app, quiet)
                .executeWithRetry("GET", "http://127.0.0.1:" + port + "/jwt", null, null, 0);
        assertEquals(200, response.statusCode);
        assertEquals("{}", response.body);
    }

    @Test
    public void getAddsParamsToTheQueryEncodedOnceAndSkipsNullValues() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "\u00e9/&+");
        params.put("none", null);
        HttpResponse response = new TokenFetcher(app, quiet)
                .executeWithRetry("GET", start(0) + "/jwt?a=b%26c", params, null, 0);
        assertEquals(200, response.statusCode);
        // The map has exactly two entries: the null-valued "none" was left out, and "q" came
        // through intact.
        assertEquals(Map.of("a", "b&c", "q", "\u00e9/&+"), forms.get(0));
    }

    @Test
    public void bodyCutOffByAResetIsRetried() throws Exception {
        // A raw socket server, because the test needs to send a short body and then reset the
        // connection.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    for (String body : new String[] {"{\"ok\"", "{\"ok\":true}"}) {
                        Socket socket = server.accept();
                        // Both replies promise 11 bytes. The first sends only 5 of them, and the
                        // second sends "{\"ok\":true}" whole.
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\n" + body)
                                .getBytes(StandardCharsets.UTF_8));
                        // The pause lets the client read the headers before the reset cuts off the
                        // body.
                        Thread.sleep(300);
                        // A zero linger makes close send a reset instead of an orderly end.
                        socket.setSoLinger(true, 0);
                        socket.close();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            HttpResponse response = new TokenFetcher(app, quiet)
                    .executeWithRetry("GET", "http://127.0.0.1:" + server.getLocalPort() + "/jwt", null, null, 0);
            // Only the second, complete body is accepted.
            assertEquals("{\"ok\":true}", response.body);
        }
    }

    @Test
    public void initiateSendsOnlyAllowedParamsWithinTheirLimits() throws Exception {
        // The fourth argument becomes request.baseUrl, which is used below.
        VerificationRequest request = new VerificationRequest(app, quiet, "ignored", start(0));
        HashMap<String, String> params = new HashMap<>();
        // Longer than 16 characters, and trimmed to the first 16 below.
        params.put("device_id", "0123456789abcdefXYZ");
        params.put("carrier", "Carrier");
        // Not an allowed key, so it is dropped before sending.
        params.put("secret", "dropped");
        JsonWebToken jwt = StandIns.jwt();
        JSONObject answer = request.requestVerification("POST", request.baseUrl + "/initiate",
                jwt, "+0044 20 7946", params);
        // The reply "{}" comes back as an empty JSONObject.
        assertEquals(0, answer.length());
        Map<String, String> sent = forms.get(0);
        assertEquals("0123456789abcdef", sent.get("device_id"));
        assertEquals("Carrier", sent.get("carrier"));
        assertFalse(sent.containsKey("secret"));
        // The phone number is normalized: "+0044 20 7946" becomes "44207946".
        assertEquals("44207946", sent.get("phone_number"));
        // customer_id comes from the token's issuer, and jwt is the raw token text.
        assertEquals(jwt.issuer, sent.get("customer_id"));
        assertEquals(jwt.token, sent.get("jwt"));
    }

    @Test
    public void reportTaskSendsOneReportPerSessionAndDeletesThem() throws Exception {
        LogDatabase store = LogDatabase.getInstance(app);
        SessionLogger first = new SessionLogger(store);
        SessionLogger second = new SessionLogger(store);
        // Never enabled, and it writes only a verbose parameter.
        SessionLogger paramsOnly = new SessionLogger(store);
        first.setEnabled(true);
        second.setEnabled(true);
        first.logDebug("t", "one");
        first.logWarning("t", "two", new IllegalStateException("boom"));
        first.logInfo("t", "at INFO");
        first.logError("t", "failed", new java.net.SocketException("down"));
        second.logDebug("t", "three");
        first.logVerbose("jwt", "secret-token");
        first.logVerbose("customer_id", "study");
        first.logVerbose("os_version", "15");
        paramsOnly.logVerbose("os_version", "15");
        // Five stored messages: four from first and one from second. Verbose entries are not
        // counted here.
        assertEquals(5, store.getLogMessages().size());

        ErrorReporter reporter = new ErrorReporter(app, quiet, start(0));
        // Called directly, so the upload happens on this thread before the assertions.
        new ReportTask(quiet, store, reporter).doInBackground(new Object[0]);

        // Three loggers wrote, but only two reports are expected.
        assertEquals(2, forms.size());
        // Only the first logger's report carries the jwt parameter it recorded.
        Map<String, String> report = forms.get(0).containsKey("jwt") ? forms.get(0) : forms.get(1);
        assertEquals("secret-token", report.get("jwt"));
        assertEquals("study", report.get("customer_id"));
        // Verbose keys other than jwt and customer_id go into the context JSON.
        assertEquals("{\"os_version\":\"15\"}", report.get("context"));
        JSONArray messages = new JSONArray(report.get("messages"));
        // All four of the first logger's messages, including the INFO one, are in its report.
        assertEquals(4, messages.length());
        assertTrue(messages.toString().contains("boom"));
        int errorSeverity = 0;
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("message").contains("SocketException: down")) {
                errorSeverity = messages.getJSONObject(i).getInt("severity");
            }
        }
        // An error logged with an exception keeps ERROR severity, and its text includes the
        // exception's class and message.
        assertEquals(android.util.Log.ERROR, errorSeverity);
        // After the upload, both the messages and the log ids are gone.
        assertTrue(store.getLogMessages().isEmpty());
        assertTrue(store.getLogIds().isEmpty());
    }
}
