/*
 * Smaller widget provider with the same flow as ClockWidget: a local paint, then an asynchronous
 * server refresh on system updates or the refresh action.
 */
package com.zalvenor.fieldone;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Small home-screen clock widget. */
public class ClockWidgetSmall extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Widgets.renderAll(ctx, null);
        // goAsync holds the broadcast open until refresh invokes finish; without it the receiver
        // could be torn down mid-request.
        final BroadcastReceiver.PendingResult pr = goAsync();
        Widgets.refresh(ctx, pr::finish);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Same action as ClockWidget, sent by Widgets.refreshIntent.
        if (Widgets.ACTION_REFRESH.equals(intent.getAction())) {
            final BroadcastReceiver.PendingResult pr = goAsync();
            Widgets.refresh(ctx, pr::finish);
            return;
        }
        // Any other action, including standard widget updates, goes through AppWidgetProvider's
        // dispatch.
        super.onReceive(ctx, intent);
    }
}
