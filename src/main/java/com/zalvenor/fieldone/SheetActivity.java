/*
 * Supplies the shared bottom-sheet screen: onCreate inflates one layout and binds its views, and
 * subclasses switch between a progress state with busy and a result or question state with show,
 * then attach actions with buttons. Both busy and show hide the input, the mode row and the button
 * row, so callers must call buttons, or reveal input or modes, after them. ui is a main-thread
 * Handler that worker code posts view updates to and that closeSoon uses for delayed closing.
 */
package com.zalvenor.fieldone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Base for the bottom-sheet activities. */
abstract class SheetActivity extends Activity {
    protected final Handler ui = new Handler(Looper.getMainLooper());

    protected TextView icon;
    protected TextView title;
    protected TextView body;
    protected ProgressBar progress;
    protected EditText input;
    protected LinearLayout modes;
    protected LinearLayout buttons;
    protected Button primary;
    protected Button secondary;
    protected Button mode1;
    protected Button mode2;
    protected Button mode3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheet);
        icon = findViewById(R.id.s_icon);
        title = findViewById(R.id.s_title);
        body = findViewById(R.id.s_body);
        progress = findViewById(R.id.s_progress);
        input = findViewById(R.id.s_input);
        modes = findViewById(R.id.s_modes);
        buttons = findViewById(R.id.s_buttons);
        primary = findViewById(R.id.s_primary);
        secondary = findViewById(R.id.s_secondary);
        mode1 = findViewById(R.id.s_mode1);
        mode2 = findViewById(R.id.s_mode2);
        mode3 = findViewById(R.id.s_mode3);
        // Tapping the backdrop closes the sheet; taps on the card itself are consumed.
        findViewById(R.id.s_scrim).setOnClickListener(v -> finish());
        findViewById(R.id.s_card).setOnClickListener(v -> { /* consume */ });
    }

    /**
     * A null detail hides the body line; the icon is swapped for the spinner.
     */
    protected void busy(String message, String detail) {
        icon.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        title.setText(message);
        body.setText(detail);
        body.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        input.setVisibility(View.GONE);
        modes.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);
    }

    protected void show(String level, String heading, String detail) {
        progress.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
        // Any level other than ok, warn or error gets the question icon.
        switch (level) {
            case "ok": icon.setText("✓"); icon.setBackgroundResource(R.drawable.s_icon_ok); break;
            case "warn": icon.setText("!"); icon.setBackgroundResource(R.drawable.s_icon_warn); break;
            case "error": icon.setText("!"); icon.setBackgroundResource(R.drawable.s_icon_error); break;
            default: icon.setText("?"); icon.setBackgroundResource(R.drawable.s_icon_ask); break;
        }
        title.setText(heading);
        body.setText(detail);
        // Unlike busy, an empty detail also hides the body line.
        body.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        input.setVisibility(View.GONE);
        modes.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);
    }

    /**
     * A null label hides that button and skips setting its listener.
     */
    protected void buttons(String primaryText, View.OnClickListener primaryTap,
                           String secondaryText, View.OnClickListener secondaryTap) {
        buttons.setVisibility(View.VISIBLE);
        primary.setVisibility(primaryText == null ? View.GONE : View.VISIBLE);
        secondary.setVisibility(secondaryText == null ? View.GONE : View.VISIBLE);
        if (primaryText != null) { primary.setText(primaryText); primary.setOnClickListener(primaryTap); }
        if (secondaryText != null) { secondary.setText(secondaryText); secondary.setOnClickListener(secondaryTap); }
    }

    /**
     * Runs finish on the main thread once delayMs has passed.
     */
    protected void closeSoon(long delayMs) { ui.postDelayed(this::finish, delayMs); }

    /**
     * Builds a VIEW intent for the path on the app's web origin but sets MainLauncher as its
     * class, so that activity receives it; NEW_TASK lets it start from this sheet, which then
     * closes.
     */
    protected void openApp(String path) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example" + path))
                .setClass(this, MainLauncher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Every close path, including closeSoon, a scrim tap and openApp, goes through this override.
     */
    @Override
    public void finish() {
        super.finish();
        // Fade out instead of the default closing transition.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
