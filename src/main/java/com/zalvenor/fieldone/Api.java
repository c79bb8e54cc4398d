/*
 * Sends blocking JSON requests to one fixed HTTPS host and turns every outcome into a Result: a
 * success payload, a server error, an unreadable body or a network failure. get and post both
 * delegate to call, which sets the headers and writes any body. It then reads the response, using
 * the error stream for status 400 and above, and unpacks the success/data/error envelope. No
 * exception leaves call; IOException and JSONException come back as Results with status 0.
 */
package com.zalvenor.fieldone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal authenticated JSON client (HttpURLConnection — no third-party deps).
 * All calls are blocking: call from a background thread.
 */
final class Api {

    /**
     * Paths are appended directly, so callers pass paths that begin with "/".
     */
    static final String BASE = "https://" + BuildConfig.HOST;

    static final class Result {
        final int status;
        final JSONObject data;   // success payload, else null
        final String code;       // server error code
        final String reason;     // server error reason (optional)
        final String message;    // human (Korean) message for failures

        Result(int status, JSONObject data, String code, String reason, String message) {
            this.status = status;
            this.data = data;
            this.code = code;
            this.reason = reason;
            this.message = message;
        }

        /**
         * Data is non-null only when the envelope had success true and a data object, so every
         * failure Result fails this check.
         */
        boolean ok() { return data != null; }
        /**
         * Network failures are built with status 0, so they never count as unpaired; only an HTTP
         * 401 does.
         */
        boolean unpaired() { return status == 401; }
    }

    private Api() {}

    static Result get(String path, String token) {
        return call("GET", path, null, token);
    }

    static Result post(String path, JSONObject body, String token) {
        return call("POST", path, body, token);
    }

    private static Result call(String method, String path, JSONObject body, String token) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(BASE + path).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(8000);
            con.setReadTimeout(12000);
            con.setUseCaches(false);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "FieldOneWidget/" + BuildConfig.VERSION_NAME + " Android");
            // A null token sends no Authorization header, as the pairing claim does.
            if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Content-Length comes from the UTF-8 byte count, not the character count, because
                // a non-ASCII character takes more than one byte.
                con.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = con.getOutputStream()) { os.write(bytes); }
            }

            int status = con.getResponseCode();
            // getInputStream throws on an error status, which would surface as a NETWORK failure
            // and lose the server's error body. A null error stream gives empty text, which fails
            // to parse and becomes BAD_RESPONSE.
            InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = is == null ? "" : read(is);

            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                return new Result(status, null, "BAD_RESPONSE", null,
                        "서버 응답을 읽지 못했습니다. 잠시 후 다시 시도해 주세요.");
            }

            // Both checks are needed: success true with no data object falls through and is
            // treated as an error.
            if (json.optBoolean("success") && json.optJSONObject("data") != null) {
                return new Result(status, json.getJSONObject("data"), null, null, null);
            }
            JSONObject err = json.optJSONObject("error");
            // With no error object, the defaults are code ERROR, a null reason and a generic
            // message.
            String code = err != null ? err.optString("code", "ERROR") : "ERROR";
            String reason = err != null ? err.optString("reason", null) : null;
            String message = err != null ? err.optString("message", "처리하지 못했습니다.") : "처리하지 못했습니다.";
            return new Result(status, null, code, reason, message);
        } catch (IOException e) {
            // Connection and read timeouts (8 s and 12 s) also land here as IOExceptions.
            return new Result(0, null, "NETWORK", null, "인터넷에 연결할 수 없습니다. 연결 상태를 확인해 주세요.");
        } catch (JSONException e) {
            return new Result(0, null, "BAD_REQUEST", null, "요청을 만들지 못했습니다.");
        } finally {
            // Runs on every return path, including the early BAD_RESPONSE return.
            if (con != null) con.disconnect();
        }
    }

    private static String read(InputStream is) throws IOException {
        // The try-with-resources also closes the caller's stream.
        try (is; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
            // Bytes are decoded only after all chunks are collected, so a multi-byte character
            // split across two reads still decodes correctly.
            return buf.toString("UTF-8");
        }
    }
}
