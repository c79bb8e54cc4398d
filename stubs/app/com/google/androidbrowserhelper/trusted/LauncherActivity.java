/*
 * STAND-IN for the trusted-web-activity launcher of android-browser-helper, which no registry
 * here serves. It is not the library: it opens the intent's URL, else the launch URL named by the
 * manifest's DEFAULT_URL meta-data, in the browser, then finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getIntent().getData();
        if (url == null) {
            try {
                Bundle meta = getPackageManager()
                        .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
                url = Uri.parse(meta.getString(METADATA_DEFAULT_URL));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
