/*
 * Drives PairActivity from pairing links and checks what it claims, stores and shows, then the
 * Store and Api rules that pairing rests on. Each test waits on the sheet's title before reading
 * the token, the name or the texts left behind.
 */
package com.zalvenor.fieldone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.AttendanceServer;

public class PairTest extends AppTest {

    PairActivity open(String link) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, PairActivity.class);
        return Robolectric.buildActivity(PairActivity.class, i).setup().get();
    }

    @Test public void aGoodCodeIsClaimedAndStored() throws Exception {
        PairActivity a = open("fieldone://pair?code=" + CODE);
        awaitTitle(a, "연결했습니다");
        assertTrue(Store.token(app).startsWith("fot_"));
        assertEquals("김현장", Store.name(app));
        // No widget placed and no pinning: the manual steps.
        assertTrue(a.body.getText().toString().startsWith("김현장님, 홈 화면 빈 곳을 길게 누르고"));
    }

    @Test public void aBadLinkMakesNoCall() throws Exception {
        // A wrong host, a code not in the fop_ form, and no code at all: each must be turned down
        // before any request is made.
        for (String link : new String[]{"fieldone://other?code=" + CODE, "fieldone://pair?code=abc_123",
                "fieldone://pair"}) {
            PairActivity a = open(link);
            assertEquals("연결 정보가 올바르지 않습니다", a.title.getText().toString());
        }
        assertNull(Store.token(app));
        // The code the first link carried was never claimed.
        awaitTitle(open("fieldone://pair?code=" + CODE), "연결했습니다");
    }

    @Test public void theSuccessSheetFitsTheCaseAndAUsedCodeShowsTheServersMessage() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        PairActivity a = open("fieldone://pair?code=" + CODE);
        awaitTitle(a, "연결했습니다");
        // Pinning is supported and no widget is placed, so the main button offers to add one.
        assertEquals("홈 화면에 위젯 추가", a.primary.getText().toString());

        // Codes are single use: claiming the same code again gets the server's refusal, and its
        // text appears in the body.
        a = open("fieldone://pair?code=" + CODE);
        awaitTitle(a, "연결하지 못했습니다");
        assertTrue(a.body.getText().toString().contains("이미 사용되었습니다"));

        // With a small widget already on the home screen, the body says the widget changes at once
        // instead of giving steps; a second code is used because the first is spent.
        shadowOf(mgr).bindAppWidgetId(7, new ComponentName(app, ClockWidgetSmall.class));
        a = open("fieldone://pair?code=fop_R4T8W2ZB9HCE");
        awaitTitle(a, "연결했습니다");
        assertEquals("김현장님의 홈 화면 위젯이 바로 바뀝니다.", a.body.getText().toString());
    }

    // ---- Rules pairing rests on: Store and Api ----------------------------------------------

    @Test public void theTokenIsStoredEncryptedAndAnUnreadableBlobUnpairs() {
        Store.saveToken(app, "fot_secret", "김현장");
        String blob = app.getSharedPreferences("fieldone_widget", Context.MODE_PRIVATE).getString("token_enc", "");
        // The stored value is neither empty nor the plain token, so it is kept encrypted, and it
        // still reads back.
        assertFalse(blob.isEmpty() || blob.contains("fot_secret"));
        assertEquals("fot_secret", Store.token(app));

        // Replacing the last four characters corrupts the stored bytes; Store then answers as
        // unpaired, with no token and an empty name, rather than failing.
        app.getSharedPreferences("fieldone_widget", Context.MODE_PRIVATE).edit()
                .putString("token_enc", blob.substring(0, blob.length() - 4) + "AAAA").apply();
        assertNull(Store.token(app));
        assertEquals("", Store.name(app));
    }

    @Test public void apiErrorPaths() throws Exception {
        Api.Result r = Api.get("/api/v1/attendance/device/status", "fot_never_issued");
        assertTrue(r.unpaired());
        assertEquals("UNAUTHORIZED", r.code);

        // With nothing listening, the call gets no HTTP reply at all, hence status 0 and NETWORK;
        // nulling the field keeps stopServer from stopping it twice.
        server.stop();
        server = null;
        r = Api.get("/api/v1/attendance/device/status", "fot_any");
        assertEquals(0, r.status);
        assertEquals("NETWORK", r.code);

        // A server of the test's own: /html answers 502 with an HTML body, and any other path
        // answers 200 with a success flag but no data.
        HttpsServer other = AttendanceServer.serve(ex -> AttendanceServer.reply(ex,
                ex.getRequestURI().getPath().equals("/html") ? 502 : 200,
                ex.getRequestURI().getPath().equals("/html") ? "<html>Bad gateway</html>" : "{\"success\":true}"));
        try {
            r = Api.get("/html", null);
            assertEquals(502, r.status);
            assertEquals("BAD_RESPONSE", r.code);
            // A 200 reply without the expected data is still not ok and carries the generic ERROR
            // code with a message.
            r = Api.get("/empty", null);
            assertFalse(r.ok());
            assertEquals("ERROR", r.code);
            assertNotNull(r.message);
        } finally {
            other.stop(0);
        }
    }
}
