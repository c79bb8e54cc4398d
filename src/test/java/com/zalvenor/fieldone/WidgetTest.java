/*
 * Places the large and small home-screen widgets in Robolectric and checks what they draw and
 * where their taps lead, then the Widgets.model rules behind them. place binds an id and sends the
 * update broadcast, while view and text read the drawn views. awaitText waits for a value and then
 * for the render in flight, and click taps a view and returns the activity it started.
 */
package com.zalvenor.fieldone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class WidgetTest extends AppTest {
    static final int BIG = 11, SMALL = 12;

    AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app);
    }

    /** Places a widget and sends the update broadcast, as the launcher and the system do. */
    void place(int id, Class<? extends AppWidgetProvider> provider) {
        // Binding alone draws nothing; the update broadcast makes the provider render into the
        // bound id.
        shadowOf(widgets()).bindAppWidgetId(id, new ComponentName(app, provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    View view(int widgetId, int viewId) {
        View root = shadowOf(widgets()).getViewFor(widgetId);
        // Null until the provider has drawn this widget, which lets await poll before the first
        // render.
        return root == null ? null : root.findViewById(viewId);
    }

    String text(int widgetId, int viewId) {
        View v = view(widgetId, viewId);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Waits for the text, then for the render that set it: refreshes run one at a time. */
    void awaitText(int widgetId, int viewId, String expected) throws InterruptedException {
        await(() -> expected.equals(text(widgetId, viewId)));
        CountDownLatch rendered = new CountDownLatch(1);
        Widgets.refresh(app, rendered::countDown);
        // 15 s matches await's limit; a false result means the refresh never called back.
        assertTrue(rendered.await(15, TimeUnit.SECONDS));
    }

    Intent click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // The click sends a PendingIntent, and its activity start is only recorded once the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void bigWidgetShowsTheLiveStatusAndItsButtons() throws Exception {
        pair();
        punchOnServer(new JSONObject().put("action", "in").put("lat", PunchTest.SITE[0]).put("lng", PunchTest.SITE[1]));
        // The clock-in time is read from the model, so the sub line can be compared without fixing
        // a clock.
        String clockIn = Widgets.model(app).clockIn;
        place(BIG, ClockWidget.class);
        awaitText(BIG, R.id.w_state, "근무 중");
        // While working, the running timer shows in place of the current time.
        assertEquals(View.VISIBLE, view(BIG, R.id.w_timer).getVisibility());
        assertEquals(View.GONE, view(BIG, R.id.w_now).getVisibility());
        assertEquals(clockIn + " 출근 · 판교 현장", text(BIG, R.id.w_sub));
        assertEquals("이번 주 0.0 / 52h", text(BIG, R.id.w_week));
        assertEquals("휴게", text(BIG, R.id.w_btn1));
        assertEquals("퇴근하기", text(BIG, R.id.w_btn2));
        Intent tap = click(BIG, R.id.w_btn1);
        assertEquals(PunchActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("break", tap.getStringExtra(PunchActivity.EXTRA_ACTION));
        assertEquals("out", click(BIG, R.id.w_btn2).getStringExtra(PunchActivity.EXTRA_ACTION));

        // The server gone, the refresh control keeps the cached state and says so.
        server.stop();
        server = null;
        // The refresh control's PendingIntent is sent directly; with the server down, the state
        // stays as cached and only the sub line reports the failure.
        Widgets.refreshIntent(app, ClockWidget.class).send();
        awaitText(BIG, R.id.w_sub, "연결 안 됨 · 탭해서 다시 시도");
        assertEquals("근무 중", text(BIG, R.id.w_state));

        // With pairing cleared, the widget shows connection needed, hides the second button and
        // turns the first into a pairing link.
        Store.clear(app);
        place(BIG, ClockWidget.class);
        awaitText(BIG, R.id.w_state, "연결 필요");
        assertEquals(View.GONE, view(BIG, R.id.w_btn2).getVisibility());
        tap = click(BIG, R.id.w_btn1);
        assertEquals(MainLauncher.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.example/attendance?connect=widget", tap.getDataString());
    }

    @Test public void smallWidgetShowsOneTapTargetPerState() throws Exception {
        pair();
        punchOnServer(new JSONObject().put("action", "in").put("mode", "field"));
        place(SMALL, ClockWidgetSmall.class);
        // The small widget has a single tap target, its root; while working, its title is the out
        // action.
        awaitText(SMALL, R.id.ws_title, "퇴근");
        assertEquals(View.VISIBLE, view(SMALL, R.id.ws_timer).getVisibility());
        assertEquals("out", click(SMALL, R.id.ws_root).getStringExtra(PunchActivity.EXTRA_ACTION));

        punchOnServer(new JSONObject().put("action", "break"));
        Widgets.refreshIntent(app, ClockWidgetSmall.class).send();
        awaitText(SMALL, R.id.ws_title, "휴게 끝");
        // On break the running timer hides and a fixed two-digit-by-two-digit time shows instead,
        // since work time does not run during a break.
        assertEquals(View.GONE, view(SMALL, R.id.ws_timer).getVisibility());
        assertEquals(View.VISIBLE, view(SMALL, R.id.ws_timer_static).getVisibility());
        assertTrue(text(SMALL, R.id.ws_timer_static).matches("\\d\\d:\\d\\d"));
        assertEquals("work", click(SMALL, R.id.ws_root).getStringExtra(PunchActivity.EXTRA_ACTION));
    }

    // ---- Rules the widgets rest on ---------------------------------------------------------

    @Test public void modelRules() throws Exception {
        Store.saveToken(app, "fot_cached", "김현장");
        Store.saveStatus(app, new JSONObject("{state:'working', running:true, today_work_sec:3600,"
                + " week_work_min:600, sites:[{id:'a', name:'A'}, {id:'b', name:'B'}, {id:'c', name:'C'}],"
                + " default_site_id:'b'}"));
        // Running, with 1800 s passed: work time is 3600 + 1800 = 5400 s, and the week's 600
        // minutes (10 h) gain the same half hour, giving 10.5 h. The site is the name of default
        // id b, not of the first site listed.
        idle(Duration.ofSeconds(1800));
        Widgets.Model m = Widgets.model(app);
        assertEquals("B", m.site);
        assertEquals(3600 + 1800, m.workSec);
        assertEquals(10.5, m.weekHours, 1e-9);

        Store.saveStatus(app, new JSONObject("{state:'break', running:false, today_work_sec:3600}"));
        // Not running, so 90 s later the work time is still the cached 3600.
        idle(Duration.ofSeconds(90));
        assertEquals(3600, Widgets.model(app).workSec);

        Store.saveStatus(app, new JSONObject("{state:'done', today_work_sec:28800,"
                + " record:{clock_in_at:'2026-12-16T00:00:00', clock_out_at:'2026-12-16T09:00:00'}}"));
        assertEquals("done", Widgets.model(app).state);
        // A cached status saved a day earlier is treated as stale: the model falls back to off,
        // with no work time and no clock-in.
        app.getSharedPreferences("fieldone_widget", Context.MODE_PRIVATE).edit()
                .putLong("status_wall", System.currentTimeMillis() - 86_400_000L).apply();
        m = Widgets.model(app);
        assertEquals("off", m.state);
        assertEquals(0, m.workSec);
        assertNull(m.clockIn);
    }

    @Test public void timeIsShownInSeoul() {
        // A time with no zone is read as UTC and shown nine hours later in Seoul, so 00:30 becomes
        // 09:30; seconds and fractions are dropped. The text null and a bare date give null.
        assertEquals("09:30", Widgets.time("2026-12-17T00:30:00"));
        assertEquals("23:05", Widgets.time("2026-12-17T14:05:59.123Z"));
        assertNull(Widgets.time("null"));
        assertNull(Widgets.time("2026-12-17"));
    }
}
