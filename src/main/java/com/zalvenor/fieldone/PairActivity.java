package com.zalvenor.fieldone;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Handles fieldone://pair?code=fop_… — claims the code in the background
 * and confirms pairing.
 */
public class PairActivity extends SheetActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Uri data = getIntent().getData();
        String code = null;
        // Only the fieldone scheme with host pair is accepted; any other URI leaves code null and
        // shows the error.
        if (data != null && "fieldone".equals(data.getScheme()) && "pair".equals(data.getHost())) {
            code = data.getQueryParameter("code");
        }
        // Codes must carry the fop_ prefix and be at most 100 characters; anything else is
        // rejected before any network call.
        if (code == null || !code.startsWith("fop_") || code.length() > 100) {
            show("error", "연결 정보가 올바르지 않습니다", "FieldOne 웹의 출퇴근 화면에서 '위젯 연결'을 다시 눌러 주세요.");
            buttons("앱 열기", v -> openApp("/attendance"), "닫기", v -> finish());
            return;
        }
        busy("휴대폰 위젯 연결 중…", null);
        String label = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // The device label is capped at 60 characters.
        if (label.length() > 60) label = label.substring(0, 60);
        final String fLabel = label, fCode = code;
        ExecutorService claim = Executors.newSingleThreadExecutor();
        claim.execute(() -> {
            Api.Result r;
            try {
                // No token is sent, because the device is not yet paired.
                r = Api.post("/api/v1/attendance/device/claim",
                        new JSONObject().put("code", fCode).put("label", fLabel), null);
            } catch (Exception e) {
                // Any other exception is folded into a failed Result, so done always receives a
                // value.
                r = new Api.Result(0, null, "ERROR", null, "연결하지 못했습니다.");
            }
            if (r.ok()) {
                // The token is saved before the widget refresh, so that refresh is made with the
                // new credentials.
                Store.saveToken(this, r.data.optString("token"), r.data.optString("name"));
                Widgets.refresh(this, null);
            }
            final Api.Result out = r;
            ui.post(() -> done(out));
        });
        // Its thread ends once the claim has run.
        claim.shutdown();
    }

    private void done(Api.Result r) {
        if (!r.ok()) {
            show("error", "연결하지 못했습니다", r.message);
            buttons("앱 열기", v -> openApp("/attendance"), "닫기", v -> finish());
            return;
        }
        String name = r.data.optString("name", "");
        AppWidgetManager mgr = getSystemService(AppWidgetManager.class);
        // True if at least one ClockWidget or ClockWidgetSmall instance is on the home screen.
        boolean placed = mgr.getAppWidgetIds(new ComponentName(this, ClockWidget.class)).length > 0
                || mgr.getAppWidgetIds(new ComponentName(this, ClockWidgetSmall.class)).length > 0;
        // Pinning requests need API 26 or newer and launcher support; otherwise the user gets
        // manual placement steps.
        boolean canPin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.isRequestPinAppWidgetSupported();
        if (placed) {
            show("ok", "연결했습니다", name + "님의 홈 화면 위젯이 바로 바뀝니다.");
            buttons("확인", v -> finish(), null, null);
            closeSoon(2500);
        } else if (canPin) {
            show("ok", "연결했습니다",
                    name + "님, 이제 홈 화면에 출퇴근 위젯을 놓아 보세요.\n앱을 열지 않고 출근 · 휴게 · 퇴근을 바로 누를 수 있습니다.");
            buttons("홈 화면에 위젯 추가", v -> {
                // Pins the large ClockWidget; the sheet closes right after the request.
                mgr.requestPinAppWidget(new ComponentName(this, ClockWidget.class), null, null);
                finish();
            }, "나중에", v -> finish());
        } else {
            show("ok", "연결했습니다",
                    name + "님, 홈 화면 빈 곳을 길게 누르고 › 위젯 › FieldOne 을 놓으세요.");
            buttons("확인", v -> finish(), null, null);
        }
    }
}
