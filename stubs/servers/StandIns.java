// Stand-ins for the study's research server, the phone-verification web service and the phone
// network, because the real servers can't be had here. One JDK HttpsServer on 127.0.0.1:443
// serves every host name in stubs/hosts by path; state lives in memory. Started by stubs/start
// with: <parent pid (0: none)> <dir holding server.p12 and trust.p12 (password changeit)>.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.InputStream;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class StandIns {
    static final String CUSTOMER = "calleridverify-study";
    static final String SMS_SENDER = "15550001000";
    static final int DEFAULT_TTL_MS = 20000;
    static final String V = "/v1/mobile/verification/";
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] KEY = new byte[32];
    static final Reply OK = new Reply(200, "{\"ok\":true}", "application/json");

    record Reply(int status, String body, String type) {}

    record Req(String host, Map<String, Object> data) {}

    record Initiate(String customer, String code) {}

    // All state; guarded by the StandIns class lock.
    static final Map<String, List<Req>> requests = new HashMap<>();
    static final Map<String, Map<String, Object>> participants = new LinkedHashMap<>();
    static final Map<String, Initiate> initiates = new HashMap<>();
    static final Map<String, Map<String, Object>> smsTo = new HashMap<>();
    static final Map<String, Map<String, Object>> callTo = new HashMap<>();
    static final Map<String, Integer> ttlMs = new HashMap<>(); // by phone number, "" for all

    public static void main(String[] args) throws Exception {
        long parent = Long.parseLong(args[0]);
        Path dir = Path.of(args[1]);
        RANDOM.nextBytes(KEY);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(dir.resolve("server.p12")), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIns::handle);
        server.start();
        selfCheck(load(dir.resolve("trust.p12")));
        Files.writeString(dir.resolve("pid"), ProcessHandle.current().pid() + "\n");
        System.out.println("stand-ins ready on https://127.0.0.1:443; parent " + parent);
        while (parent <= 0 || ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
            Thread.sleep(200);
        }
        System.out.println("parent " + parent + " is gone; exiting");
        System.exit(0);
    }

    static KeyStore load(Path p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /** Answers itself over HTTPS on each name of the hosts file, as a run trusting trust.p12 would. */
    static void selfCheck(KeyStore trust) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file")))) {
            String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int n = 1; n < names.length; n++) {
                URL url = new URL("https://" + names[n] + "/stand-in/status?code=200");
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                c.setSSLSocketFactory(client.getSocketFactory());
                if (c.getResponseCode() != 200) {
                    throw new IllegalStateException("self-check failed for " + url);
                }
            }
        }
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Reply r;
            try {
                synchronized (StandIns.class) {
                    r = route(ex.getRequestMethod(), path, host, query, body);
                }
            } catch (RuntimeException e) {
                r = error(400, e.toString());
            }
            byte[] out = r.body().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type() + "; charset=utf-8");
            ex.sendResponseHeaders(r.status(), out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Reply route(String method, String path, String host, Map<String, String> query, String body) {
        if (path.startsWith("/stand-in/")) {
            return control(path, query);
        }
        boolean verification = path.startsWith(V);
        Map<String, Object> data;
        if (method.equals("GET")) {
            data = new LinkedHashMap<>(query);
        } else if (verification) {
            data = new LinkedHashMap<>(form(body));
        } else {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> json = (Map<String, Object>) Json.parse(body);
                data = json;
            } catch (RuntimeException notJsonObject) {
                data = null;
            }
        }
        if (data != null) {
            requests.computeIfAbsent(path, k -> new ArrayList<>()).add(new Req(host, data));
        }
        if (path.equals("/get-prirovel-jwt")) {
            return method.equals("GET") ? new Reply(200, jwt(), "text/plain") : error(405, "use GET");
        }
        if (!method.equals("POST")) {
            return error(405, "use POST");
        }
        return verification ? verification(path, data) : research(path, data);
    }

    // ---- research server (JSON bodies) ----

    static Reply research(String path, Map<String, Object> data) {
        switch (path) {
            case "/post-participant-info" -> {
                if (data == null || blank(data.get("phn"))) {
                    return error(400, "a JSON object with phn is required");
                }
                int before = participants.size();
                String pid = UUID.randomUUID().toString();
                Map<String, Object> participant = new LinkedHashMap<>(data);
                participant.put("gid", before % 3);
                participants.put(pid, participant);
                return ok(Json.write(Map.of("gid", before % 3, "pid", pid, "ppc", before)));
            }
            case "/post-feedback", "/post-incoming-call-action", "/post-leave-research" -> {
                if (data == null || blank(data.get("pid"))) {
                    return error(400, "a JSON object with pid is required");
                }
                return OK;
            }
            default -> {
                return error(404, "no such path");
            }
        }
    }

    // ---- verification web service (form posts) ----

    static Reply verification(String path, Map<String, Object> f) {
        switch (path.substring(V.length())) {
            case "initiate/sms/auto", "initiate/voice/auto" -> {
                Reply denied = checkJwt(f);
                if (denied != null) {
                    return denied;
                }
                String phone = normalize((String) f.get("phone_number"));
                if (!phone.matches("\\d{6,15}")) {
                    return code(400, -13);
                }
                String id = UUID.randomUUID().toString();
                int ttl = ttlMs.getOrDefault(phone, ttlMs.getOrDefault("", DEFAULT_TTL_MS));
                Map<String, Object> answer = new LinkedHashMap<>(Map.of("initiate_id", id, "initiate_ttl_ms", ttl));
                String code;
                if (path.endsWith("/sms/auto")) {
                    String smsId = "V" + (100000 + RANDOM.nextInt(900000));
                    code = String.format("%06d", RANDOM.nextInt(1000000));
                    smsTo.put(phone, sent(phone, SMS_SENDER, smsId + ":" + code));
                    answer.put("sms_id", smsId);
                } else {
                    String callerId = "1555" + (100 + RANDOM.nextInt(900));
                    code = String.format("%05d", RANDOM.nextInt(100000));
                    callTo.put(phone, sent(phone, callerId + code, null));
                    answer.put("caller_id", callerId);
                    answer.put("auto_verification_method", "callerid");
                }
                initiates.put(id, new Initiate((String) f.get("customer_id"), code));
                return ok(Json.write(answer));
            }
            case "finalize", "finalize/timeout", "finalize/voice/unknown" -> {
                String id = (String) f.get("initiate_id");
                Initiate in = id == null ? null : initiates.get(id);
                if (in == null) {
                    return code(400, id == null ? -1 : -2);
                }
                if (!in.customer().equals(f.get("customer_id"))) {
                    return code(401, -5);
                }
                if (path.endsWith("/finalize") && !in.code().equals(f.get("verification_code"))) {
                    return code(400, -14);
                }
                initiates.remove(id);
                return OK;
            }
            case "sdk/errors" -> {
                // Reports of runs that ended before a token was had come without one.
                Reply denied = f.containsKey("jwt") ? checkJwt(f) : null;
                return denied != null ? denied : OK;
            }
            default -> {
                return error(404, "no such path");
            }
        }
    }

    static String jwt() {
        long now = System.currentTimeMillis() / 1000;
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String claims = b64("{\"iss\":\"" + CUSTOMER + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}");
        return head + "." + claims + "." + sign(head + "." + claims);
    }

    /** Null when the form's jwt is ours, unexpired and issued to its customer_id; else the refusal. */
    static Reply checkJwt(Map<String, Object> f) {
        String[] parts = String.valueOf(f.get("jwt")).split("\\.");
        if (parts.length != 3
                || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(UTF_8), parts[2].getBytes(UTF_8))) {
            return code(401, -3);
        }
        Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8));
        if (!String.valueOf(claims.get("iss")).equals(f.get("customer_id"))) {
            return code(401, -5);
        }
        if (!(claims.get("exp") instanceof Long exp) || exp * 1000 < System.currentTimeMillis()) {
            return code(401, -4);
        }
        return null;
    }

    static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(UTF_8));
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- phone network and control: what was sent, what was received ----

    static Map<String, Object> sent(String to, String from, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("from", from);
        if (text != null) {
            m.put("text", text);
        }
        m.put("sent_ms", System.currentTimeMillis());
        return m;
    }

    static Reply control(String path, Map<String, String> q) {
        switch (path) {
            case "/stand-in/sms", "/stand-in/call" -> {
                Map<String, Object> m = (path.endsWith("sms") ? smsTo : callTo).get(normalize(q.get("to")));
                return m == null ? new Reply(404, "{}", "application/json") : ok(Json.write(m));
            }
            case "/stand-in/requests" -> {
                List<Object> found = new ArrayList<>();
                for (Req r : requests.getOrDefault(q.get("path"), List.of())) {
                    boolean match = true;
                    for (Map.Entry<String, String> e : q.entrySet()) {
                        Object have = e.getKey().equals("host") ? r.host() : r.data().get(e.getKey());
                        match &= e.getKey().equals("path") || e.getValue().equals(String.valueOf(have));
                    }
                    if (match) {
                        found.add(r.data());
                    }
                }
                return ok(Json.write(found));
            }
            case "/stand-in/ttl" -> {
                String to = q.containsKey("to") ? normalize(q.get("to")) : "";
                if (q.containsKey("ms")) {
                    ttlMs.put(to, Integer.parseInt(q.get("ms")));
                } else {
                    ttlMs.remove(to);
                }
                return OK;
            }
            case "/stand-in/reset" -> {
                requests.clear();
                participants.clear();
                initiates.clear();
                smsTo.clear();
                callTo.clear();
                ttlMs.clear();
                return OK;
            }
            case "/stand-in/status" -> {
                int status = Integer.parseInt(q.getOrDefault("code", "200"));
                return new Reply(status, "status " + status, "text/plain");
            }
            default -> {
                return error(404, "no such path");
            }
        }
    }

    // ---- helpers ----

    /** As the SDK sends numbers: no spaces, no leading '+' or zeros (a query's '+' arrives as a space). */
    static String normalize(String phone) {
        return phone == null ? "" : phone.replace(" ", "").replaceFirst("^\\+?0*", "");
    }

    static boolean blank(Object v) {
        return v == null || v.toString().isEmpty();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                m.put(URLDecoder.decode(k, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return m;
    }

    static Reply ok(String json) {
        return new Reply(200, json, "application/json");
    }

    static Reply code(int status, int errorCode) {
        return new Reply(status, "{\"error_code\":" + errorCode + "}", "application/json");
    }

    static Reply error(int status, String message) {
        return new Reply(status, Json.write(Map.of("error", message)), "application/json");
    }
}
