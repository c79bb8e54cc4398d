package com.zalvenor.fieldone;

import android.content.Context;

/**
 * Staff build: launch-time refresh only.
 */
final class FlavorHooks {

  private FlavorHooks() {}

  /** Called each time the TWA activity is created. */
  static void onLaunch(Context ctx) {
    // Refreshes only once a token is stored; null callback since there is no broadcast to finish.
    if (Store.token(ctx) != null) Widgets.refresh(ctx, null);
  }
}
