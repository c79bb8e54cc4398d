/*
 * Drives PunchActivity through each punch that the widget, the shortcuts and the toggle can start,
 * then checks the Locator rules those punches rest on. Tests pair with the AppTest server, set
 * Robolectric's location and permission state, open the sheet for an action and wait on its title.
 * server.lastPunch shows what was sent, and Store.status shows the state cached afterwards.
 * Locations come from fix(), placed at SITE or AWAY.
 */
package com.zalvenor.fieldone;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

public class PunchTest extends AppTest {
    /**
     * AWAY lies about 19 km from SITE, far outside its radius, so a location there counts as
     * outside the site.
     */
    static final double[] SITE = {37.3947, 127.1112};   // the default site, radius 200 m
    static final double[] AWAY = {37.5665, 126.9780};

    LocationManager locations() {
        return app.getSystemService(LocationManager.class);
    }

    /**
     * Stamped with the current wall and elapsed clocks, so the location reads as just taken;
     * accuracy is in metres.
     */
    static Location fix(String provider, double[] at, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(at[0]);
        l.setLongitude(at[1]);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test public void punchInAtTheOfficeAsksOnceLocatesAndTakesAReasonOutsideTheSite() throws Exception {
        pair();
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PunchActivity a = punch("in");
        assertEquals("현장 위치 확인", a.title.getText().toString());
        // The first tap, not the opening of the sheet, asks for location, so the permission
        // request is checked after it.
        a.primary.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Robolectric records the request but does not call back, so the test grants the
        // permission and delivers the result itself; 0 is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertEquals("위치 확인 중…", a.title.getText().toString());

        // A live location, since none was known before: 15 m accuracy at AWAY, so the outside-site
        // reason sheet follows.
        shadowOf(locations()).simulateLocation(fix(LocationManager.GPS_PROVIDER, AWAY, 15f));
        awaitTitle(a, "현장 밖 출근 사유");
        // Trimmed, this is one character, under the two the error asks for, so the sheet stays put
        // with an error on the input.
        a.input.setText(" a ");
        a.primary.performClick();
        assertEquals("사유를 2자 이상 적어 주세요", a.input.getError().toString());
        a.input.setText("고객사 미팅");
        a.primary.performClick();
        awaitTitle(a, "근무 중");
        assertEquals("고객사 미팅", server.lastPunch.getString("reason"));
        assertEquals(AWAY[0], server.lastPunch.getDouble("lat"), 1e-9);
        assertEquals("working", Store.status(app).optString("state"));
        // After the success sheet, the activity closes itself within 1.8 s of Robolectric time.
        idle(Duration.ofMillis(1800));
        assertTrue(a.isFinishing());
    }

    @Test public void punchInAtTheOfficeInsideTheSite() throws Exception {
        pair();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The permission is granted and a 20 m location at SITE is already known, so no prompt
        // shows and the punch goes out inside the site with no reason.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, SITE, 20f));
        awaitTitle(punch("in"), "근무 중");
        assertEquals(SITE[1], server.lastPunch.getDouble("lng"), 1e-9);
        assertFalse(server.lastPunch.has("reason"));
    }

    @Test public void punchInWithAModeAsksNoLocation() throws Exception {
        pair();
        // in_mode picks a work mode instead of locating: the second choice is remote, and it is
        // sent with no coordinates and no permission request.
        PunchActivity a = punch("in_mode");
        assertEquals(View.VISIBLE, a.modes.getVisibility());
        assertEquals("재택", a.mode2.getText().toString());
        a.mode2.performClick();
        awaitTitle(a, "재택 근무 중");
        assertEquals("remote", server.lastPunch.getString("mode"));
        assertFalse(server.lastPunch.has("lat"));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test public void punchOutConfirmsWithTodaysWorkTimeAndLocatesWhenGranted() throws Exception {
        pair();
        punchOnServer(new JSONObject().put("action", "in").put("mode", "field"));
        // 90 minutes pass on Robolectric's clock, so the confirm sheet's work time reads 1 hour 30
        // minutes.
        idle(Duration.ofMinutes(90));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, SITE, 20f));
        PunchActivity a = punch("out");
        assertEquals("퇴근할까요?", a.title.getText().toString());
        assertTrue(a.body.getText().toString().endsWith("오늘 근무 1시간 30분"));
        // Confirming an out punch locates first when permission is already granted, so the sent
        // body carries lat.
        a.primary.performClick();
        awaitTitle(a, "오늘 근무 끝");
        assertEquals("out", server.lastPunch.getString("action"));
        assertTrue(server.lastPunch.has("lat"));
        assertEquals("done", Store.status(app).optString("state"));
        idle(Duration.ofMillis(1800));
        assertTrue(a.isFinishing());
    }

    @Test public void breakAndBackToWorkAreSentAtOnce() throws Exception {
        pair();
        punchOnServer(new JSONObject().put("action", "in").put("mode", "field"));
        // Break and back-to-work open no confirm sheet; the title after work is field work because
        // the clock-in was in field mode.
        awaitTitle(punch("break"), "휴게 중");
        assertEquals("break", Store.status(app).optString("state"));
        awaitTitle(punch("work"), "외근 중");
        assertEquals("field", Store.status(app).optString("state"));
    }

    @Test public void toggleDecidesFromTheStatus() throws Exception {
        pair();
        // With no action, the sheet chooses from the cached state: off opens the clock-in location
        // check, working asks to clock out, break resumes work in the cached remote mode, and done
        // says the day is finished.
        awaitTitle(punch(null), "현장 위치 확인");
        punchOnServer(new JSONObject().put("action", "in").put("mode", "remote"));
        awaitTitle(punch(null), "퇴근할까요?");
        punchOnServer(new JSONObject().put("action", "break"));
        awaitTitle(punch(null), "재택 근무 중");
        punchOnServer(new JSONObject().put("action", "out"));
        awaitTitle(punch(null), "오늘 근무를 마쳤습니다");
    }

    @Test public void withNoPairingTheSheetPointsToPairing() {
        PunchActivity a = punch("in");
        // No token is stored, so the sheet offers pairing instead of punching; its button opens
        // the app's widget-connection URL through MainLauncher.
        assertEquals("위젯 연결이 필요합니다", a.title.getText().toString());
        a.primary.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(MainLauncher.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://app.example/attendance?connect=widget", opened.getDataString());
    }

    @Test public void a401ClearsThePairingAndTheWidgetsRedrawUnpaired() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        shadowOf(mgr).bindAppWidgetId(3, new ComponentName(app, ClockWidget.class));
        // The server never issued this token, so the punch is refused with 401; that clears the
        // token and redraws widget 3 in its unpaired state.
        Store.saveToken(app, "fot_never_issued", "김현장");
        PunchActivity a = punch("break");
        awaitTitle(a, "기기 연결이 끊어졌습니다");
        assertNull(Store.token(app));
        TextView state = shadowOf(mgr).getViewFor(3).findViewById(R.id.w_state);
        assertEquals("연결 필요", state.getText().toString());
    }

    @Test public void launcherShortcutsStartPunches() throws Exception {
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        List<Intent> intents = new ArrayList<>();
        // Reads each intent element from the shortcuts XML with the platform parser, so the test
        // sees the same intents the launcher would fire.
        for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && "intent".equals(xml.getName())) {
                intents.add(Intent.parseIntent(app.getResources(), xml, Xml.asAttributeSet(xml)));
            }
        }
        List<String> actions = new ArrayList<>();
        for (Intent i : intents) {
            assertEquals(PunchActivity.class.getName(), i.getComponent().getClassName());
            actions.add(i.getStringExtra(PunchActivity.EXTRA_ACTION));
        }
        assertEquals(List.of("in", "out", "break"), actions);

        pair();
        punchOnServer(new JSONObject().put("action", "in").put("mode", "field"));
        // The third shortcut, break, is run as a real intent while working.
        awaitTitle(Robolectric.buildActivity(PunchActivity.class, intents.get(2)).setup().get(), "휴게 중");
    }

    // ---- Rules the punches rest on ---------------------------------------------------------

    @Test public void noLocationIsAskedWhenGeofencingIsOffOrTheSiteHasNone() throws Exception {
        pair();
        // org.json accepts these unquoted keys and single quotes. First geofencing is off, then
        // the default site has no location: neither case may locate.
        for (String cached : new String[]{
                "{policy:{geofence_mode:'off'}, default_site_id:'pg', sites:[{id:'pg', has_location:true}]}",
                "{policy:{geofence_mode:'on'}, default_site_id:'yard', sites:[{id:'yard', has_location:false}]}"}) {
            Store.saveStatus(app, new JSONObject(cached));
            PunchActivity a = punch("in");
            // The server holds its own rule: no coordinates at a located site asks for a reason.
            awaitTitle(a, "현장 밖 출근 사유");
            assertFalse(server.lastPunch.has("lat"));
            assertNull(shadowOf(a).getLastRequestedPermission());
            assertFalse(Store.askedLocation(app));
        }
    }

    @Test public void locatorDeliversExactlyOneFix() throws Exception {
        List<Location> got = new ArrayList<>();
        // Each call must hand the callback exactly one value, even when that value is null.
        Locator.once(app, 9000, got::add);
        await(() -> got.size() == 1);
        assertNull(got.get(0));   // no permission

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location near = fix(LocationManager.GPS_PROVIDER, SITE, 50f);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, near);
        got.clear();
        Locator.once(app, 9000, got::add);
        await(() -> got.size() == 1);   // at once, no live fix asked
        assertSame(near, got.get(0));

        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With GPS and network both off, only the passive provider's 300 m location is left, and
        // it is still delivered rather than dropped for its accuracy.
        Location rough = fix(LocationManager.PASSIVE_PROVIDER, SITE, 300f);
        shadowOf(locations()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, rough);
        got.clear();
        Locator.once(app, 9000, got::add);
        await(() -> got.size() == 1);
        assertEquals(rough.getAccuracy(), got.get(0).getAccuracy(), 0f);
        // 10 s outlasts the 9000 timeout; the count staying at one shows the timeout adds no
        // second delivery.
        idle(Duration.ofSeconds(10));
        assertEquals(1, got.size());

        // Below API 30 the single update that never came is removed at the timeout.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared with later tests, so it is restored in finally whatever
        // the assertions do.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // No known location at all, so Locator must wait for a live one that never comes
            // before the timeout.
            shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            got.clear();
            Locator.once(app, 9000, got::add);
            idle(Duration.ofSeconds(10));
            assertEquals(1, got.size());
            assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
