/*
 * Keeps the widget's pairing and last status in one private preferences file, with the device
 * token AES-GCM encrypted under a key held in the Android Keystore. saveToken encrypts the token
 * and stores it beside the display name, dropping any cached status. token decrypts on each read
 * and wipes the pairing if that fails. Status JSON is stored with both a boot-relative and a
 * wall-clock timestamp so readers can age it. The token methods and clear are synchronized on the
 * class, so a failed decrypt's clear cannot interleave with a concurrent save.
 */
package com.zalvenor.fieldone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Keystore-encrypted device token and cached widget status. */
final class Store {
    private Store() {}

    private static final String PREFS = "fieldone_widget";
    private static final String KEY_ALIAS = "fieldone_device_token_key";
    private static final String K_TOKEN = "token_enc";
    private static final String K_NAME = "name";
    private static final String K_STATUS = "status_json";
    private static final String K_STATUS_AT = "status_elapsed";
    private static final String K_STATUS_WALL = "status_wall";
    private static final String K_ASKED_LOC = "asked_location";

    private static SharedPreferences prefs(Context c) {
        // Going through the application context means the same file is used whatever Context the
        // caller holds.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized String token(Context c) {
        String b64 = prefs(c).getString(K_TOKEN, null);
        if (b64 == null) return null;
        try {
            // Stored layout is the 12-byte GCM IV followed by the ciphertext and tag, as written
            // by saveToken; a value shorter than 12 bytes makes the copy throw and ends in the
            // catch below.
            byte[] all = Base64.decode(b64, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            System.arraycopy(all, 0, iv, 0, 12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(all, 12, all.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as bad Base64, a wrong tag or a missing key, also removes the name
            // and cached status, so callers see the device as unpaired.
            clear(c); // unreadable (key reset etc.) → treat as unpaired
            return null;
        }
    }

    static synchronized void saveToken(Context c, String token, String name) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore cipher generates a fresh one for each save; it is
            // read back and stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            // Dropping the old status means nothing cached under a previous pairing is shown for
            // the new one.
            prefs(c).edit()
                    .putString(K_TOKEN, Base64.encodeToString(all, Base64.NO_WRAP))
                    .putString(K_NAME, name)
                    .remove(K_STATUS)
                    .apply();
        } catch (Exception e) {
            // Callers get an unchecked exception, and nothing is written when encryption fails.
            throw new IllegalStateException("토큰을 저장하지 못했습니다", e);
        }
    }

    /**
     * The location-asked flag is not removed, so it survives unpairing.
     */
    static synchronized void clear(Context c) {
        prefs(c).edit().remove(K_TOKEN).remove(K_NAME).remove(K_STATUS)
                .remove(K_STATUS_AT).remove(K_STATUS_WALL).apply();
    }

    static String name(Context c) {
        return prefs(c).getString(K_NAME, "");
    }

    /**
     * Returns the key under the alias, or on first use creates a 256-bit AES key limited to GCM
     * without padding, whose material stays inside the Keystore.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /**
     * Elapsed-realtime lets the timer add seconds since this save regardless of wall-clock
     * changes, while wall time lets model tell which calendar day the status belongs to.
     */
    static void saveStatus(Context c, JSONObject status) {
        prefs(c).edit()
                .putString(K_STATUS, status.toString())
                .putLong(K_STATUS_AT, SystemClock.elapsedRealtime())
                .putLong(K_STATUS_WALL, System.currentTimeMillis())
                .apply();
    }

    static JSONObject status(Context c) {
        String s = prefs(c).getString(K_STATUS, null);
        // Missing or unparsable JSON both yield null, which model treats as no status.
        if (s == null) return null;
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    static long statusElapsed(Context c) {
        // With no saved timestamp the default is the current time, so elapsed seconds computed
        // from it come out as zero.
        return prefs(c).getLong(K_STATUS_AT, SystemClock.elapsedRealtime());
    }

    static long statusWall(Context c) {
        // Zero when absent, which is never today, so a cached done state without it is treated as
        // from an earlier day.
        return prefs(c).getLong(K_STATUS_WALL, 0);
    }

    static boolean askedLocation(Context c) { return prefs(c).getBoolean(K_ASKED_LOC, false); }
    static void setAskedLocation(Context c) { prefs(c).edit().putBoolean(K_ASKED_LOC, true).apply(); }
}
