/*
 * Builds the device identity values sent with HTTP requests. A random install id is kept in shared
 * preferences, a SHA-256 hex digest is made from the Android id, and the device model is cleaned
 * up. applyHeaders puts three of these values on a connection as request headers. Both ids are
 * cached in volatile static fields, so each is worked out at most once per process after the first
 * success.
 */
package online.meldatro.app;

import runtime.Checks;
import text.Encodings;
import text.Texts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceIds {
    private static final String KEY = "install_id";
    private static final String PREFS = "meldatro_session";
    public static final DeviceIds INSTANCE = new DeviceIds();
    private static volatile String cachedId = null;
    private static volatile String cachedAid = null;

    private DeviceIds() {
    }

    /**
     * Formats one byte as two lowercase hex digits. Byte formatting treats the value as unsigned,
     * so -1 gives "ff" and 10 gives "0a".
     */
    private static final CharSequence hexByte(byte b) {
        Object[] args = Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1);
        String str = String.format("%02x", Arrays.copyOf(args, args.length));
        return str;
    }

    /**
     * Returns the cached digest when there is one. Otherwise it hashes "capy:" followed by the
     * Android id, encoded as UTF-8, and turns the 32-byte digest into 64 hex characters.
     */
    public final String androidIdSha256(Context ctx) throws IOException, NoSuchAlgorithmException {
        Checks.checkNotNullParameter(ctx, "ctx");
        String str = cachedAid;
        if (str != null) {
            return str;
        }
        String androidId = null;
        try {
            // A failed lookup is swallowed, and a null result becomes the empty string. In that
            // case the digest is of "capy:" alone.
            androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        } catch (Throwable th) {
        }
        if (androidId == null) {
            androidId = "";
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        String salted = "capy:".concat(androidId);
        Charset UTF_8 = Encodings.UTF_8;
        byte[] bytes = salted.getBytes(UTF_8);
        Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] digest = messageDigest.digest(bytes);
        Checks.checkNotNullExpressionValue(digest, "digest(...)");
        StringBuilder sb = new StringBuilder();
        // The empty prefix, separator and suffix add nothing, so the hex pairs are simply joined.
        sb.append((CharSequence) "");
        int i = 0;
        for (byte b : digest) {
            i++;
            if (i > 1) {
                sb.append((CharSequence) "");
            }
            sb.append(hexByte(b));
        }
        sb.append((CharSequence) "");
        String hex = sb.toString();
        Checks.checkNotNullExpressionValue(hex, "toString(...)");
        cachedAid = hex;
        return hex;
    }

    /**
     * Any exception stops the remaining setRequestProperty calls without reporting it, so headers
     * set before the failure stay on the connection.
     */
    public final void applyHeaders(HttpURLConnection conn, Context ctx) {
        Checks.checkNotNullParameter(conn, "conn");
        Checks.checkNotNullParameter(ctx, "ctx");
        try {
            conn.setRequestProperty("X-Capy-Platform", "android");
            conn.setRequestProperty("X-Capy-Version", "1.9.142");
            conn.setRequestProperty("X-Capy-Device", model());
            conn.setRequestProperty("X-Capy-Device-Id", installId(ctx));
        } catch (Throwable th) {
        }
    }

    /**
     * Cached process-wide after the first call. When nothing is stored, or Texts.isBlank reports
     * the stored value blank, a new random UUID is written with apply() and returned.
     */
    public final String installId(Context ctx) {
        Checks.checkNotNullParameter(ctx, "ctx");
        String str = cachedId;
        if (str != null) {
            return str;
        }
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("meldatro_session", 0);
        String id = sharedPreferences.getString("install_id", null);
        if (id != null) {
            // A blank stored id is treated like a missing one and replaced.
            String existing = Texts.isBlank(id) ? null : id;
            if (existing == null) {
                id = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("install_id", id).apply();
                Checks.checkNotNullExpressionValue(id, "also(...)");
            }
        } else {
            id = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("install_id", id).apply();
            Checks.checkNotNullExpressionValue(id, "also(...)");
        }
        cachedId = id;
        return id;
    }

    public final String model() {
        // Build.MANUFACTURER and Build.MODEL are joined with a space. CR and LF characters are
        // then removed so the value stays on one header line. The result is passed to Texts.take
        // with a limit of 60.
        String str = Build.MANUFACTURER + " " + Build.MODEL;
        Pattern pattern = Pattern.compile("[\\r\\n]");
        Checks.checkNotNullExpressionValue(pattern, "compile(...)");
        Checks.checkNotNullParameter(str, "input");
        Matcher matcher = pattern.matcher(str);
        String cleaned = matcher.replaceAll("");
        Checks.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
        return Texts.take(cleaned, 60);
    }
}
