package com.zalvenor.fieldone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Best-effort one-shot location fix (uses last-known if fresh). */
final class Locator {

    private Locator() {}

    static boolean granted(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delivers one fix (or null) on the main thread: an accurate recent last-known
     * right away, otherwise a live fix, falling back to the best recent last-known
     * once the timeout passes.
     */
    static void once(Context ctx, long timeoutMs, Consumer<Location> cb) {
        // cb always runs on the main thread, whichever path finishes.
        final Handler main = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final Consumer<Location> finish = (loc) -> {
            // Only the first of timeout, live fix, error or early return reaches cb; later ones
            // are dropped.
            if (done.compareAndSet(false, true)) {
                main.post(() -> cb.accept(loc));
            }
        };

        // Without permission cb still runs, with null.
        if (!granted(ctx)) { finish.accept(null); return; }

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { finish.accept(null); return; }

        // GPS wins when both are on. With neither, only last-known fixes are usable.
        String provider = null;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
        else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;

        // Best last-known seen (kept as the hard fallback if the live fix fails).
        Location bestLast = null;
        for (String p : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l == null) continue;
                // A fix from 90 s ago passes; one from 120 s or more is skipped.
                if (System.currentTimeMillis() - l.getTime() >= 120_000L) continue; // 2 min or older = unusable
                // Lower accuracy value means a tighter radius, so the smallest wins.
                if (bestLast == null || l.getAccuracy() < bestLast.getAccuracy()) bestLast = l;
            } catch (SecurityException ignored) {}
        }

        // Good-enough last-known (≤60 m): the fix is already accurate, don't wait
        // for a live fix we don't need.
        if (bestLast != null && bestLast.getAccuracy() <= 60f) {
            finish.accept(bestLast);
            return;
        }

        // No enabled provider: deliver the best recent fix, possibly null, without waiting.
        if (provider == null) { finish.accept(bestLast); return; }

        // Effectively final copy for the lambdas.
        final Location fallback = bestLast;

        // Give the live fix the full window, then fall back to the best last-known.
        main.postDelayed(() -> finish.accept(fallback), timeoutMs);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal cancel = new CancellationSignal();
                // Stops the platform request at the timeout; cb has by then received the fallback.
                main.postDelayed(cancel::cancel, timeoutMs);
                // A null platform result falls back to the last-known fix.
                lm.getCurrentLocation(provider, cancel, ctx.getMainExecutor(),
                        loc -> finish.accept(loc != null ? loc : fallback));
            } else {
                // No cancellation signal before API 30, so the listener is removed at the timeout.
                LocationListener single = new LocationListener() {
                    @Override public void onLocationChanged(Location l) { finish.accept(l); }
                    @Override public void onStatusChanged(String p, int s, Bundle b) {}
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onProviderDisabled(String p) {}
                };
                lm.requestSingleUpdate(provider, single, Looper.getMainLooper());
                main.postDelayed(() -> lm.removeUpdates(single), timeoutMs);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Refused requests still produce exactly one callback, without waiting for the
            // timeout.
            finish.accept(fallback);
        }
    }
}
