/*
 * Builds the two home-screen widget layouts from the cached status and pairing state held in
 * Store. refresh runs on a background thread: it reads the token and fetches status, then stores
 * it, unpairs, or keeps the old cache with an error line, and finally re-renders every placed
 * widget. Each render calls model, which turns the cached JSON plus the time elapsed since it was
 * saved into display values. big and small then map the state to text, colors, a timer and tap
 * actions that launch PunchActivity, open the app or broadcast a refresh.
 */
package com.zalvenor.fieldone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rendering for both widget sizes from the cached device status. */
final class Widgets {
    private Widgets() {}

    static final String ACTION_REFRESH = "com.zalvenor.fieldone.WIDGET_REFRESH";
    /**
     * A single thread means refreshes run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    // Fetches the device status in the background and re-renders every widget.
    static void refresh(Context c, Runnable onDone) {
        final Context ctx = c.getApplicationContext();
        IO.execute(() -> {
            try {
                // With no token the fetch is skipped and the render shows the unpaired state.
                String token = Store.token(ctx);
                String err = null;
                if (token != null) {
                    Api.Result r = Api.get("/api/v1/attendance/device/status", token);
                    if (r.ok()) {
                        Store.saveStatus(ctx, r.data);
                    } else if (r.unpaired()) {
                        // After clearing, renderAll finds no token and draws the unpaired layout.
                        Store.clear(ctx);
                    } else {
                        err = "연결 안 됨 · 탭해서 다시 시도"; // keep last cached render
                    }
                }
                renderAll(ctx, err);
            } finally {
                // onDone runs on this worker thread even when fetching or rendering throws.
                if (onDone != null) onDone.run();
            }
        });
    }

    static void renderAll(Context c, String err) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Each widget class gets its own layout; an empty id array just skips that size.
        int[] big = m.getAppWidgetIds(new ComponentName(c, ClockWidget.class));
        for (int id : big) m.updateAppWidget(id, big(c, err));
        int[] small = m.getAppWidgetIds(new ComponentName(c, ClockWidgetSmall.class));
        for (int id : small) m.updateAppWidget(id, small(c, err));
    }

    /** All display values derived from the cached status + local clock ticks. */
    static final class Model {
        String state = "off";
        String label = "출근 전";
        String site = "";
        String clockIn = null, clockOut = null;
        long workSec = 0; // today work seconds (API + live tick consumed by the timer)
        boolean running = false; // live timer vs frozen final
        /**
         * Week totals in hours; the limit falls back to 52 when absent, here and in model.
         */
        double weekHours = 0, weekLimit = 52;
        /**
         * HH:mm when the current segment started, shown for breaks.
         */
        String since = null;
    }

    static Model model(Context c) {
        Model m = new Model();
        // Pairing is checked first, and without a token no cached status is read.
        if (Store.token(c) == null) {
            m.state = "unpaired";
            m.label = "연결 필요";
            return m;
        }
        JSONObject d = Store.status(c);
        // No cache yet renders as off with zero time.
        if (d == null) return m;
        m.state = d.optString("state", "off");
        m.label = label(m.state);
        JSONObject rec = d.optJSONObject("record");
        if (rec != null) {
            m.site = rec.optString("site_name", "");
            m.clockIn = time(rec.optString("clock_in_at", null));
            m.clockOut = time(rec.optString("clock_out_at", null));
        } else {
            // Without a record, the site comes from the list: the first site fills it and a
            // default-site match overrides it. For sites A, B, C with B the default, A is set, B
            // replaces it, and C is skipped.
            JSONArray sites = d.optJSONArray("sites");
            String defId = d.optString("default_site_id", "");
            if (sites != null) for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.optJSONObject(i);
                if (s == null) continue;
                if (defId.equals(s.optString("id")) || m.site.isEmpty())
                    m.site = s.optString("name", "");
            }
        }
        JSONObject seg = d.optJSONObject("segment");
        if (seg != null) m.since = time(seg.optString("since", null));
        m.running = d.optBoolean("running", false);
        // Seconds since the status was saved, floored at zero; elapsedRealtime restarts at boot,
        // so a cache from before a reboot gives a negative difference that becomes zero.
        long elapsed = Math.max(0,
                (SystemClock.elapsedRealtime() - Store.statusElapsed(c)) / 1000);
        long base = d.optLong("today_work_sec", 0);
        // Only a running timer adds that time: today_work_sec 3600 saved 90 s ago gives 3690 when
        // running and 3600 when frozen.
        m.workSec = m.running ? base + elapsed : base;
        double weekMin = d.optDouble("week_work_min", 0);
        // week_work_min 600 gives 10.0 h, plus 90/3600 h more when running 90 s after the save.
        m.weekHours = weekMin / 60.0 + (m.running ? elapsed / 3600.0 : 0);
        m.weekLimit = d.optDouble("weekly_limit", 52);
        // cached "done" from a previous day → fresh off state until the next status fetch
        if ("done".equals(m.state) && !sameDay(Store.statusWall(c))) {
            m.state = "off";
            m.label = label("off");
            m.workSec = 0;
            m.clockIn = null;
            m.clockOut = null;
        }
        return m;
    }

    /**
     * Unknown states fall to the default text, the same as off.
     */
    static String label(String state) {
        switch (state) {
            case "working": return "근무 중";
            case "break":   return "휴게 중";
            case "field":   return "외근 중";
            case "remote":  return "재택 근무 중";
            case "done":    return "오늘 근무 끝";
            case "unpaired":return "연결 필요";
            default:        return "출근 전";
        }
    }

    /**
     * Compares Seoul calendar days as yyyyMMdd strings, so the result does not depend on the
     * device timezone.
     */
    private static boolean sameDay(long wallMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(wallMs)).equals(f.format(new Date()));
    }

    /** Server UTC datetime → HH:mm in Asia/Seoul, independent of device timezone. */
    static String time(String dateTime) {
        // Missing values, including the literal text null, give null.
        if (dateTime == null || dateTime.isEmpty() || "null".equals(dateTime)) return null;
        try {
            SimpleDateFormat in = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, as UTC, so anything after the seconds is
            // dropped; a shorter string throws and yields null. 09:30:00 UTC prints as 18:30.
            Date d = in.parse(dateTime.substring(0, 19));
            SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.KOREA);
            out.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
            return out.format(d);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * States without their own color, including done, off and unpaired, get gray.
     */
    static int dotFor(String state) {
        switch (state) {
            case "working": return R.drawable.w_dot_green;
            case "break":   return R.drawable.w_dot_amber;
            case "field":   return R.drawable.w_dot_sky;
            case "remote":  return R.drawable.w_dot_violet;
            default:        return R.drawable.w_dot_gray;
        }
    }

    static PendingIntent punch(Context c, String action, int req) {
        // The action string differs per punch kind, so intents for different kinds stay distinct;
        // CLEAR_TASK starts PunchActivity in a fresh task.
        Intent i = new Intent(c, PunchActivity.class)
                .setAction("com.zalvenor.fieldone.PUNCH." + action)
                .putExtra(PunchActivity.EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Callers pass a distinct request code per button so each PendingIntent stays separate,
        // and UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getActivity(c, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent openApp(Context c, String path, int req) {
        // The path rides in the data URI while setClass pins delivery to MainLauncher.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example" + path))
                .setClass(c, MainLauncher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent refreshIntent(Context c, Class<?> widgetClass) {
        Intent i = new Intent(c, widgetClass).setAction(ACTION_REFRESH);
        // Fixed request codes 900 and 901 keep the two widget classes' refresh broadcasts apart.
        return PendingIntent.getBroadcast(c, widgetClass == ClockWidget.class ? 900 : 901, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ───────── big ─────────

    static RemoteViews big(Context c, String err) {
        Model m = model(c);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_clock);
        v.setTextViewText(R.id.w_state, m.label);
        v.setImageViewResource(R.id.w_dot, dotFor(m.state));
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(c, ClockWidget.class));
        v.setOnClickPendingIntent(R.id.w_header, openApp(c, "/attendance", 910));

        // Off and unpaired show the now view and no timer; other states show live or frozen time.
        boolean idle = "off".equals(m.state) || "unpaired".equals(m.state);
        v.setViewVisibility(R.id.w_now, idle ? View.VISIBLE : View.GONE);
        if (idle) {
            v.setViewVisibility(R.id.w_timer, View.GONE);
            v.setViewVisibility(R.id.w_timer_static, View.GONE);
        } else {
            chrono(v, R.id.w_timer, R.id.w_timer_static, m.workSec, m.running);
        }

        // The first matching case wins: unpaired, then the error line, then no clock-in, done,
        // break with a start time, and otherwise clock-in time and site.
        String sub;
        if ("unpaired".equals(m.state)) sub = "GENES 웹 › 출퇴근 › 위젯 연결";
        else if (err != null) sub = err;
        else if (m.clockIn == null) sub = m.site.isEmpty() ? "출근할 현장을 앱에서 확인하세요" : m.site;
        else if ("done".equals(m.state)) sub = m.clockIn + " ~ " + (m.clockOut == null ? "" : m.clockOut) + " · " + m.site;
        else if ("break".equals(m.state) && m.since != null) sub = m.since + "부터 휴게 · 시간 멈춤";
        else sub = m.clockIn + " 출근 · " + m.site;
        v.setTextViewText(R.id.w_sub, sub);
        v.setTextViewText(R.id.w_week, String.format(Locale.KOREA,
                "이번 주 %.1f / %.0fh", m.weekHours, m.weekLimit));
        v.setViewVisibility(R.id.w_week, "unpaired".equals(m.state)
                ? View.GONE : View.VISIBLE);

        // Only the unpaired and done branches below hide the second button.
        v.setViewVisibility(R.id.w_btn2, View.VISIBLE);
        // The default branch sits before later cases, but Java takes it only when no case matches,
        // so it covers working, field, remote and any unknown state.
        switch (m.state) {
            case "off":
                v.setTextViewText(R.id.w_btn1, "출근하기");
                btn(v, R.id.w_btn1, R.drawable.w_btn_primary);
                v.setOnClickPendingIntent(R.id.w_btn1, punch(c, "in", 1));
                v.setTextViewText(R.id.w_btn2, "외근 · 재택");
                btn(v, R.id.w_btn2, R.drawable.w_btn_ghost);
                v.setOnClickPendingIntent(R.id.w_btn2, punch(c, "in_mode", 2));
                break;
            default: // working, field, remote
                v.setTextViewText(R.id.w_btn1, "휴게");
                btn(v, R.id.w_btn1, R.drawable.w_btn_ghost);
                v.setOnClickPendingIntent(R.id.w_btn1, punch(c, "break", 5));
                v.setTextViewText(R.id.w_btn2, "퇴근하기");
                btn(v, R.id.w_btn2, R.drawable.w_btn_dark);
                v.setOnClickPendingIntent(R.id.w_btn2, punch(c, "out", 6));
                break;
            case "break":
                v.setTextViewText(R.id.w_btn1, "휴게 끝내기");
                btn(v, R.id.w_btn1, R.drawable.w_btn_amber);
                v.setOnClickPendingIntent(R.id.w_btn1, punch(c, "work", 3));
                v.setTextViewText(R.id.w_btn2, "퇴근");
                btn(v, R.id.w_btn2, R.drawable.w_btn_ghost);
                v.setOnClickPendingIntent(R.id.w_btn2, punch(c, "out", 4));
                break;
            case "unpaired":
                v.setTextViewText(R.id.w_btn1, "앱에서 위젯 연결하기");
                btn(v, R.id.w_btn1, R.drawable.w_btn_primary);
                v.setOnClickPendingIntent(R.id.w_btn1, openApp(c, "/attendance?connect=widget", 911));
                v.setViewVisibility(R.id.w_btn2, View.GONE);
                break;
            case "done":
                v.setTextViewText(R.id.w_btn1, "오늘 근무 기록 보기");
                btn(v, R.id.w_btn1, R.drawable.w_btn_ghost);
                v.setOnClickPendingIntent(R.id.w_btn1, openApp(c, "/attendance", 912));
                v.setViewVisibility(R.id.w_btn2, View.GONE);
                break;
        }
        return v;
    }

    private static void btn(RemoteViews v, int id, int bg) {
        // Background is applied through setInt by method name, and the text color follows the
        // chosen background.
        v.setInt(id, "setBackgroundResource", bg);
        // primary buttons → dark text; all others → white text
        v.setTextColor(id, bg == R.drawable.w_btn_primary ? 0xFF1E3A6E : 0xFFFFFFFF);
    }

    /**
     * Exactly one of the two views is visible: the ticking Chronometer when running, the static
     * text otherwise.
     */
    private static void chrono(RemoteViews v, int timerId, int staticId, long workSec, boolean running) {
        v.setViewVisibility(timerId, running ? View.VISIBLE : View.GONE);
        v.setViewVisibility(staticId, running ? View.GONE : View.VISIBLE);
        // With workSec 3690 the base lies 3,690,000 ms back, so the display starts at 1:01:30.
        if (running) {
            // Chronometer counts UP from base on-device: base = now - work seconds
            v.setChronometer(timerId, SystemClock.elapsedRealtime() - workSec * 1000, null, true);
        } else {
            // Stopped with base now so the hidden chronometer does not tick.
            v.setChronometer(timerId, SystemClock.elapsedRealtime(), null, false);
            // Hours appear only when nonzero: 3690 s prints 1:01:30 and 95 s prints 01:35.
            long h = workSec / 3600, m = workSec % 3600 / 60, s = workSec % 60;
            String t = h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                    : String.format(Locale.US, "%02d:%02d", m, s);
            v.setTextViewText(staticId, t);
        }
    }

    // ───────── small ─────────

    static RemoteViews small(Context c, String err) {
        Model m = model(c);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_small);
        int bg;
        String title;
        PendingIntent click;
        // As in big, default catches working, field, remote and unknown states; every branch sets
        // bg, title and click, so all three are assigned before use.
        switch (m.state) {
            case "off":
                bg = R.drawable.w_small_primary; title = "출근"; click = punch(c, "in", 21); break;
            default: // working, field, remote
                bg = R.drawable.w_small_dark; title = "퇴근"; click = punch(c, "out", 23); break;
            case "break":
                bg = R.drawable.w_small_amber; title = "휴게 끝"; click = punch(c, "work", 22); break;
            case "unpaired":
                bg = R.drawable.w_small_primary; title = "위젯 연결";
                click = openApp(c, "/attendance?connect=widget", 921); break;
            case "done":
                bg = R.drawable.w_small_gray; title = "근무 끝";
                click = openApp(c, "/attendance", 922); break;
        }
        v.setTextViewText(R.id.ws_title, title);
        v.setInt(R.id.ws_root, "setBackgroundResource", bg);
        v.setOnClickPendingIntent(R.id.ws_root, click);

        // Off and unpaired show the sub text instead of a timer.
        boolean live = !("off".equals(m.state) || "unpaired".equals(m.state));
        v.setViewVisibility(R.id.ws_sub, live ? View.GONE : View.VISIBLE);
        if (live) {
            chrono(v, R.id.ws_timer, R.id.ws_timer_static, m.workSec, m.running);
        } else {
            v.setViewVisibility(R.id.ws_timer, View.GONE);
            v.setViewVisibility(R.id.ws_timer_static, View.GONE);
        }
        // The text is set even when the view is hidden; an error replaces the label, and unpaired
        // shows a fixed name.
        v.setTextViewText(R.id.ws_sub, "unpaired".equals(m.state) ? "GENES"
                : (err != null ? "연결 안 됨" : m.label));
        return v;
    }
}
