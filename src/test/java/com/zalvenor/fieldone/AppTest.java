package com.zalvenor.fieldone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;
import standin.AttendanceServer;

/** The phone's keystore and the stand-in server around each test, and waiting on the app. */
@RunWith(RobolectricTestRunner.class)
abstract class AppTest {
    static final String CODE = "fop_7QK2M9XA4TLB";
    Application app;
    AttendanceServer server;
    String token;

    @Before public void startPhoneAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        server = new AttendanceServer().start();
    }

    @After public void stopServer() {
        if (server != null) server.stop();
    }

    /** Claims a seeded code and stores the token, as PairActivity does. */
    void pair() throws Exception {
        Api.Result r = Api.post("/api/v1/attendance/device/claim", new JSONObject().put("code", CODE), null);
        token = r.data.getString("token");
        Store.saveToken(app, token, r.data.getString("name"));
    }

    /** A punch sent straight to the server, its status cached as the app caches it. */
    void punchOnServer(JSONObject body) {
        Api.Result r = Api.post("/api/v1/attendance/device/punch", body, token);
        Store.saveStatus(app, r.data.optJSONObject("status"));
    }

    PunchActivity punch(String action) {
        Intent i = new Intent(app, PunchActivity.class);
        if (action != null) i.putExtra(PunchActivity.EXTRA_ACTION, action);
        return Robolectric.buildActivity(PunchActivity.class, i).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs the main thread's work as the given time passes. */
    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static void awaitTitle(SheetActivity a, String title) throws InterruptedException {
        await(() -> title.equals(a.title.getText().toString()));
    }
}
