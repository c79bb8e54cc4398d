/*
 * STAND-IN for the attendance API server (https://clock-api.example), which can't be had here. A
 * small working replacement over HTTPS on 127.0.0.1:443, written from what the app sends and
 * reads: pairing codes and tokens, one employee's punches, work-time sums and the geofence/reason
 * rule. Its state lives in memory, seeded from stubs/server.json; every answer is computed from
 * that state, the punches and the clock. The certificate is made at build time by keytool.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AttendanceServer {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm").withZone(SEOUL);

    /** One day's record: the punch-in, its mode and site, the breaks, the punch-out. */
    private static final class Day {
        Instant in, out;
        String mode, site;
        final List<Instant[]> breaks = new ArrayList<>(); // {start, end or null}
    }

    private final JSONObject settings;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<LocalDate, Day> days = new TreeMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer http;
    /** The last punch request as it came, for a test to read. */
    public volatile JSONObject lastPunch;

    public AttendanceServer() throws IOException, JSONException {
        settings = new JSONObject(Files.readString(Paths.get(System.getProperty("standin.settings"))));
        JSONArray c = settings.getJSONArray("codes");
        for (int i = 0; i < c.length(); i++) codes.add(c.getString(i));
    }

    public AttendanceServer start() throws Exception {
        http = serve(this::handle);
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** An HTTPS server on 127.0.0.1:443 with the build's certificate, answering with handler. */
    public static HttpsServer serve(HttpHandler handler) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            synchronized (this) {
                out = route(ex);
            }
        } catch (JSONException e) {
            out = error(400, "BAD_REQUEST", null, "요청을 읽지 못했습니다.");
        }
        int status = out.optInt("status", 200);
        out.remove("status");
        reply(ex, status, out.toString());
    }

    private JSONObject route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && "/api/v1/attendance/device/claim".equals(path)) {
            return claim(body(ex));
        }
        boolean status = "GET".equals(method) && "/api/v1/attendance/device/status".equals(path);
        boolean punch = "POST".equals(method) && "/api/v1/attendance/device/punch".equals(path);
        if (!status && !punch) return error(404, "NOT_FOUND", null, "없는 주소입니다.");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return error(401, "UNAUTHORIZED", null, "연결된 기기가 아닙니다.");
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return status ? ok(status(now)) : punch(body(ex), now);
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        try (InputStream in = ex.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JSONObject claim(JSONObject req) throws JSONException {
        if (!codes.remove(req.optString("code"))) {
            return error(410, "CODE_INVALID", null,
                    "연결 코드가 만료되었거나 이미 사용되었습니다. 웹에서 새 코드를 받아 주세요.");
        }
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder("fot_");
        for (byte b : raw) token.append(String.format("%02x", b));
        tokens.add(token.toString());
        return ok(new JSONObject().put("token", token.toString()).put("name", settings.getString("name")));
    }

    // ---- Punches --------------------------------------------------------------------------

    private JSONObject punch(JSONObject req, Instant now) throws JSONException {
        lastPunch = req;
        LocalDate today = LocalDate.ofInstant(now, SEOUL);
        Day day = days.get(today);
        String state = state(day);
        boolean running = isRunning(state);
        String action = req.optString("action");
        String message;
        switch (action) {
            case "in": {
                if (!"off".equals(state)) return refuse(state);
                String mode = req.optString("mode", "office");
                JSONObject site = defaultSite();
                String reason = req.optString("reason", "").trim();
                if ("office".equals(mode) && geofenced() && hasLocation(site) && reason.isEmpty()) {
                    if (!req.has("lat")) {
                        return error(422, "REASON_REQUIRED", "LOCATION_REASON_REQUIRED",
                                "위치를 확인하지 못했습니다. 출근 사유를 적어 주세요.");
                    }
                    long m = Math.round(meters(req.getDouble("lat"), req.getDouble("lng"),
                            site.getDouble("lat"), site.getDouble("lng")));
                    if (m > site.getDouble("radius")) {
                        return error(422, "REASON_REQUIRED", "OUTSIDE_REASON_REQUIRED",
                                site.getString("name") + " 반경 밖입니다(" + m + "m). 현장 밖 출근 사유를 적어 주세요.");
                    }
                }
                day = new Day();
                day.in = now;
                day.mode = mode;
                day.site = site.optString("name");
                days.put(today, day);
                message = HM.format(now) + " 출근을 기록했습니다.";
                break;
            }
            case "break":
                if (!running) return refuse(state);
                day.breaks.add(new Instant[]{now, null});
                message = HM.format(now) + "부터 휴게입니다.";
                break;
            case "work":
                if (!"break".equals(state)) return refuse(state);
                openBreak(day)[1] = now;
                message = "근무로 돌아왔습니다.";
                break;
            case "out":
                if (!running && !"break".equals(state)) return refuse(state);
                if ("break".equals(state)) openBreak(day)[1] = now;
                day.out = now;
                message = HM.format(now) + " 퇴근을 기록했습니다. 오늘 근무 " + workSec(day, now) / 60 + "분";
                break;
            default:
                return error(400, "BAD_ACTION", null, "알 수 없는 요청입니다.");
        }
        return ok(new JSONObject().put("status", status(now))
                .put("state_label", label(state(day))).put("message", message));
    }

    private JSONObject refuse(String state) throws JSONException {
        String msg;
        switch (state) {
            case "off": msg = "아직 출근하지 않았습니다."; break;
            case "done": msg = "오늘 근무를 이미 마쳤습니다."; break;
            case "break": msg = "휴게 중입니다. 먼저 근무로 돌아와 주세요."; break;
            default: msg = "이미 출근했습니다."; break;
        }
        return error(409, "INVALID_STATE", null, msg);
    }

    // ---- Status ---------------------------------------------------------------------------

    private JSONObject status(Instant now) throws JSONException {
        LocalDate today = LocalDate.ofInstant(now, SEOUL);
        Day day = days.get(today);
        String state = state(day);
        JSONObject s = new JSONObject()
                .put("state", state)
                .put("running", isRunning(state))
                .put("today_work_sec", day == null ? 0 : workSec(day, now))
                .put("weekly_limit", settings.getDouble("weekly_limit"))
                .put("policy", new JSONObject().put("geofence_mode", settings.getString("geofence_mode")))
                .put("default_site_id", settings.getString("default_site_id"));
        long weekSec = 0;
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (Map.Entry<LocalDate, Day> e : days.entrySet()) {
            if (!e.getKey().isBefore(monday) && !e.getKey().isAfter(today)) weekSec += workSec(e.getValue(), now);
        }
        s.put("week_work_min", weekSec / 60);
        JSONArray sites = new JSONArray();
        JSONArray all = settings.getJSONArray("sites");
        for (int i = 0; i < all.length(); i++) {
            JSONObject site = all.getJSONObject(i);
            sites.put(new JSONObject().put("id", site.getString("id")).put("name", site.getString("name"))
                    .put("has_location", hasLocation(site)));
        }
        s.put("sites", sites);
        if (day != null) {
            s.put("record", new JSONObject().put("site_name", day.site)
                    .put("clock_in_at", UTC.format(day.in))
                    .put("clock_out_at", day.out == null ? JSONObject.NULL : UTC.format(day.out)));
            Instant[] open = openBreak(day);
            Instant since = open != null ? open[0]
                    : day.breaks.isEmpty() ? day.in : day.breaks.get(day.breaks.size() - 1)[1];
            if (day.out == null) s.put("segment", new JSONObject().put("since", UTC.format(since)));
        }
        return s;
    }

    private static String state(Day day) {
        if (day == null) return "off";
        if (day.out != null) return "done";
        if (openBreak(day) != null) return "break";
        switch (day.mode) {
            case "remote": return "remote";
            case "field":
            case "trip": return "field";
            default: return "working";
        }
    }

    private static boolean isRunning(String state) {
        return "working".equals(state) || "field".equals(state) || "remote".equals(state);
    }

    private static String label(String state) {
        switch (state) {
            case "working": return "근무 중";
            case "break": return "휴게 중";
            case "field": return "외근 중";
            case "remote": return "재택 근무 중";
            case "done": return "오늘 근무 끝";
            default: return "출근 전";
        }
    }

    private static Instant[] openBreak(Day day) {
        for (Instant[] b : day.breaks) if (b[1] == null) return b;
        return null;
    }

    /** Work seconds of one day up to now, breaks left out. */
    private static long workSec(Day day, Instant now) {
        Instant end = day.out != null ? day.out : now;
        long sec = Duration.between(day.in, end).getSeconds();
        for (Instant[] b : day.breaks) sec -= Duration.between(b[0], b[1] != null ? b[1] : end).getSeconds();
        return Math.max(0, sec);
    }

    // ---- Sites ----------------------------------------------------------------------------

    private boolean geofenced() {
        return !"off".equals(settings.optString("geofence_mode", "off"));
    }

    private JSONObject defaultSite() throws JSONException {
        JSONArray all = settings.getJSONArray("sites");
        for (int i = 0; i < all.length(); i++) {
            if (settings.getString("default_site_id").equals(all.getJSONObject(i).getString("id"))) {
                return all.getJSONObject(i);
            }
        }
        return all.getJSONObject(0);
    }

    private static boolean hasLocation(JSONObject site) {
        return site.has("lat") && site.has("lng") && site.has("radius");
    }

    /** Great-circle distance in meters. */
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- Replies --------------------------------------------------------------------------

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject error(int status, String code, String reason, String message) {
        try {
            JSONObject err = new JSONObject().put("code", code).put("message", message);
            if (reason != null) err.put("reason", reason);
            return new JSONObject().put("success", false).put("status", status).put("error", err);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
