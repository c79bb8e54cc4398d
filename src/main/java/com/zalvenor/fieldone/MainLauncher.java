package com.zalvenor.fieldone;

import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

/**
 * Subclass of the stock TWA LauncherActivity so the flavor gets an onCreate hook.
 */
public class MainLauncher extends LauncherActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super first so the launcher's own setup completes before the flavor hook runs.
    super.onCreate(savedInstanceState);
    FlavorHooks.onLaunch(this);
  }
}
