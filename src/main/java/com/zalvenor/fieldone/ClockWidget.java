/*
 * Home-screen widget provider that paints from local state at once and then asks Widgets for a
 * live refresh from the server, handling both system updates and the app's refresh broadcast.
 */
package com.zalvenor.fieldone;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Home-screen clock widget. */
public class ClockWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Widgets.renderAll(ctx, null);                      // fast local paint
        // goAsync keeps the broadcast alive after onUpdate returns, until refresh calls finish.
        final BroadcastReceiver.PendingResult pr = goAsync();
        Widgets.refresh(ctx, pr::finish);                  // live status from the server
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The refresh action is handled before super, so AppWidgetProvider never dispatches it.
        if (Widgets.ACTION_REFRESH.equals(intent.getAction())) {
            final BroadcastReceiver.PendingResult pr = goAsync();
            Widgets.refresh(ctx, pr::finish);
            return;
        }
        super.onReceive(ctx, intent);
    }
}
