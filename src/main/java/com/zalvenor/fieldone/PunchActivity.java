/*
 * Turns one launch intent into at most one attendance punch at a time: onCreate reads the stored
 * token and the action extra and picks a sheet, and every path that records something ends in
 * send. send posts the punch on the single worker thread and hands the reply back to the main
 * thread through the base class's ui handler. Office check-ins may first ask for location
 * permission and take one location fix. The fields status, pendingMode and lastLoc carry state
 * between sheet steps, and a reply asking for a written reason loops back into send with that
 * reason.
 */
package com.zalvenor.fieldone;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Punch flow shown on the bottom sheet: confirmation, optional mode, location permission for
 * office punches, then one punch request. A successful punch closes the sheet shortly after.
 */
public class PunchActivity extends SheetActivity {
    /**
     * Intent extra naming what to do; a missing value is treated as toggle.
     */
    static final String EXTRA_ACTION = "action";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQ_LOC = 41;

    /**
     * One worker thread, so the status lookup and punch requests run off the main thread, one at a
     * time, in submission order. The thread ends after 10 s idle, and a new one takes later work.
     */
    private final ExecutorService io =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private String token;
    /**
     * Status JSON, first taken from Store and replaced by resolveToggle's fresh lookup; null means
     * unknown, which needsLocation treats as needing location.
     */
    private JSONObject status;
    /**
     * Fix from the latest Locator.once callback; once set, send attaches it to every later request
     * of this activity, including a retry with a reason.
     */
    private Location lastLoc;
    /**
     * Mode of the check-in in progress, kept so the permission callback and the reason retry
     * resume with the same mode.
     */
    private String pendingMode = "office";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        token = Store.token(this);
        // No token means no request can be made, so the sheet only offers to open the app's
        // connect page.
        if (token == null) {
            show("warn", "위젯 연결이 필요합니다",
                    "GENES 앱 › 출퇴근 › '휴대폰에서 출퇴근'에서 위젯 연결을 눌러 주세요.");
            buttons("앱에서 연결하기", v -> openApp("/attendance?connect=widget"), "닫기", v -> finish());
            return;
        }
        String action = getIntent().getStringExtra(EXTRA_ACTION);
        if (action == null) action = "toggle";
        // Cached status lets needsLocation and confirmOut decide before, or without, a network
        // lookup.
        status = Store.status(this);

        // `in_mode` lands directly on the mode sheet; `toggle` does one status lookup before
        // deciding which sheet to show.
        switch (action) {
            case "toggle": resolveToggle(); break;
            case "in": startIn("office", null); break;
            case "in_mode": chooseMode(); break;
            case "out": confirmOut(); break;
            // Any other action string is posted as is, with no mode or reason.
            default: send(action, null, null);
        }
    }

    // ---- Mode picker ---------------------------------------------------------------------

    private void chooseMode() {
        show("ask", "어떻게 출근할까요?", "외근 · 재택 · 출장 출근은 현장 위치를 확인하지 않습니다.");
        modes.setVisibility(View.VISIBLE);
        mode1.setOnClickListener(v -> startIn("field", null));
        mode2.setOnClickListener(v -> startIn("remote", null));
        mode3.setOnClickListener(v -> startIn("trip", null));
        buttons(null, null, "닫기", v -> finish());
    }

    /**
     * Only an office check-in whose needsLocation is true goes through location. Without
     * permission, the first attempt shows an explanation and asks the system, and a later attempt
     * posts without a fix. With permission, busy is shown and Locator.once is given a 9000 ms
     * limit before posting. Other modes post at once.
     */
    private void startIn(String mode, String reason) {
        pendingMode = mode;
        if ("office".equals(mode) && needsLocation()) {
            if (!Locator.granted(this)) {
                // Store's asked flag is set before the prompt, so the explanation sheet appears at
                // most once while that flag stays set.
                if (!Store.askedLocation(this)) {
                    Store.setAskedLocation(this);
                    show("ask", "현장 위치 확인",
                            "회사가 '현장 근무' 출근 때 위치로 현장 반경을 확인합니다. 다음 창에서 위치 권한을 허용해 주세요.\n(출퇴근을 누를 때만 한 번 확인합니다)");
                    buttons("계속", v -> requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC), "닫기", v -> finish());
                    return;
                }
                send("in", mode, reason);
                return;
            }
            busy("위치 확인 중…", "휴대폰 위치로 현장 반경을 확인합니다");
            Locator.once(this, 9000L, loc -> {
                lastLoc = loc;
                send("in", mode, reason);
            });
            return;
        }
        send("in", mode, reason);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Resumes whatever the grant result: startIn checks the permission again, and with the
        // asked flag already set a denial now posts without location instead of prompting again.
        if (code == REQ_LOC) startIn(pendingMode, null);
    }

    /**
     * Example: with geofence_mode set to anything but off and default_site_id equal to a site's id
     * whose has_location is true, the result is true. A missing policy, mode off, a missing sites
     * array or no site with that id all give false. Ids are compared as strings.
     */
    private boolean needsLocation() {
        if (status == null) return true; // unknown status: assume location is needed
        JSONObject policy = status.optJSONObject("policy");
        if (policy == null || "off".equals(policy.optString("geofence_mode", "off"))) return false;
        String siteId = status.optString("default_site_id", "");
        JSONArray sites = status.optJSONArray("sites");
        if (sites != null) {
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.optJSONObject(i);
                if (s != null && siteId.equals(s.optString("id")))
                    return s.optBoolean("has_location", false);
            }
        }
        return false;
    }

    // ---- Out ------------------------------------------------------------------------------

    private void confirmOut() {
        // workSec is in seconds; it is divided into whole minutes for hm, and the break note is
        // added only when the cached state is break.
        long sec = Widgets.model(this).workSec;
        String when = new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date());
        show("ask", "퇴근할까요?",
                "지금 시각(" + when + ")으로 퇴근이 기록됩니다.\n오늘 근무 " + hm(sec / 60)
                        + (status != null && "break".equals(status.optString("state"))
                        ? " · 진행 중인 휴게도 끝납니다" : ""));
        buttons("퇴근", v -> {
            // Out never prompts for permission; it takes a fix only when permission is already
            // granted, with a shorter 5000 ms limit.
            if (Locator.granted(this) && needsLocationForOut()) {
                busy("퇴근 기록 중…", null);
                Locator.once(this, 5000L, loc -> {
                    lastLoc = loc;
                    send("out", null, null);
                });
            } else {
                send("out", null, null);
            }
        }, "취소", v -> finish());
    }

    /**
     * Unlike needsLocation, ignores the default site and treats unknown status as not needing
     * location.
     */
    private boolean needsLocationForOut() {
        JSONObject policy = status == null ? null : status.optJSONObject("policy");
        return policy != null && !"off".equals(policy.optString("geofence_mode", "off"));
    }

    // ---- Toggle: decide the next action from current state -------------------------------

    private void resolveToggle() {
        busy("상태 확인 중…", null);
        // The lookup runs on the worker; every view change is posted back to the main thread
        // through ui.
        io.execute(() -> {
            Api.Result r = Api.get("/api/v1/attendance/device/status", token);
            ui.post(() -> {
                if (!r.ok()) { fail(r); return; }
                status = r.data;
                Store.saveStatus(this, r.data);
                String state = r.data.optString("state");
                // off starts an office check-in, break returns to work, done shows the finished
                // sheet, and any other state goes to the out confirmation.
                if ("off".equals(state)) { startIn("office", null); return; }
                if ("break".equals(state)) { send("work", null, null); return; }
                if ("done".equals(state)) {
                    show("ok", "오늘 근무를 마쳤습니다", "다시 출근해야 하면 앱에서 근태 정정을 신청해 주세요.");
                    buttons("앱 열기", v -> openApp("/attendance"), "닫기", v -> finish());
                    return;
                }
                confirmOut();
            });
        });
    }

    // ---- Send -------------------------------------------------------------------------

    private void send(String action, String mode, String reason) {
        busy(busyText(action), null);
        // Body is built on the main thread before queuing, so mode, reason and lastLoc are
        // captured at call time; accuracy is rounded to an int, e.g. 12.6 becomes 13.
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            if (mode != null) body.put("mode", mode);
            if (reason != null) body.put("reason", reason);
            if (lastLoc != null) {
                body.put("lat", lastLoc.getLatitude()).put("lng", lastLoc.getLongitude())
                        .put("accuracy", Math.round(lastLoc.getAccuracy()));
            }
        } catch (JSONException ignored) {}

        io.execute(() -> {
            Api.Result r = Api.post("/api/v1/attendance/device/punch", body, token);
            // Status cache and widget refresh run on the worker thread, before the result reaches
            // the sheet.
            if (r.ok()) {
                JSONObject st = r.data.optJSONObject("status");
                if (st != null) Store.saveStatus(this, st);
                Widgets.renderAll(this, null);
            }
            ui.post(() -> {
                if (r.ok()) {
                    show("ok", r.data.optString("state_label", "기록했습니다"),
                            r.data.optString("message", ""));
                    buttons(null, null, "닫기", v -> finish());
                    // Closes 1800 ms after success unless the close button is tapped first.
                    closeSoon(1800);
                    return;
                }
                // Both reasons mean the server wants a written reason. The reply's message becomes
                // the prompt.
                if ("OUTSIDE_REASON_REQUIRED".equals(r.reason) || "LOCATION_REASON_REQUIRED".equals(r.reason)) {
                    askReason(r.message);
                    return;
                }
                fail(r);
            });
        });
    }

    /**
     * Shows a text field for the reason; after trimming it must be at least 2 characters, e.g. " a
     * " is rejected. The retry reuses pendingMode and whatever lastLoc holds.
     */
    private void askReason(String message) {
        show("warn", "현장 밖 출근 사유", message);
        input.setVisibility(View.VISIBLE);
        input.setText("");
        input.requestFocus();
        buttons("사유 적고 출근", v -> {
            String r = input.getText().toString().trim();
            if (r.length() < 2) { input.setError("사유를 2자 이상 적어 주세요"); return; }
            send("in", pendingMode, r);
        }, "취소", v -> finish());
    }

    // ---- Errors -------------------------------------------------------------------------

    private void fail(Api.Result r) {
        // On unpaired, Store is cleared and the widgets are redrawn before the reconnect sheet is
        // shown.
        if (r.unpaired()) {
            Store.clear(this);
            Widgets.renderAll(this, null);
            show("warn", "기기 연결이 끊어졌습니다",
                    "웹에서 연결을 끊었거나 계정이 바뀌었습니다. 앱에서 다시 연결해 주세요.");
            buttons("앱에서 연결하기", v -> openApp("/attendance?connect=widget"), "닫기", v -> finish());
            return;
        }
        show("error", "처리하지 못했습니다", r.message);
        buttons("앱 열기", v -> openApp("/attendance"), "닫기", v -> finish());
    }

    private static String busyText(String action) {
        switch (action) {
            case "in": return "출근 기록 중…";
            case "out": return "퇴근 기록 중…";
            case "break": return "휴게 시작…";
            case "work": return "근무로 돌아가는 중…";
            default: return "처리 중…";
        }
    }

    /**
     * Example: 125 gives 2 hours 5 minutes, 120 gives just 2 hours with no minutes part, and 45
     * gives only minutes.
     */
    private static String hm(long minutes) {
        long h = minutes / 60, m = minutes % 60;
        return h > 0 ? h + "시간" + (m > 0 ? " " + m + "분" : "") : m + "분";
    }
}
