/*
 * Reads a SOCKS endpoint description from a bundled asset and turns it into a sing-box outbound
 * object. The outbound is tagged "residential" and detours through "proxy", which is the tag
 * AiAssistRoute.patch looks for. Any read or parse failure, or an incomplete description, gives
 * null instead of an exception.
 */
package online.meldatro.app.vpn;

import runtime.Checks;
import text.Encodings;
import text.Texts;
import streams.Streams;
import json.JsonLogHelper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResidentialSocks {
    private static final String ASSET = "residential-socks.local.json";
    public static final ResidentialSocks INSTANCE = new ResidentialSocks();

    private ResidentialSocks() {
    }

    /**
     * Returns null unless server, username and password are all non-blank and server_port is a
     * positive integer.
     */
    public final JSONObject exit(Context context) throws JSONException {
        String text;
        Checks.checkNotNullParameter(context, "context");
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open(ASSET), Encodings.UTF_8);
            try {
                // Wraps the reader in a BufferedReader with an 8192-character buffer.
                BufferedReader bufferedReader = (Object) inputStreamReader instanceof BufferedReader ? (BufferedReader) (Object) inputStreamReader : new BufferedReader(inputStreamReader, 8192);
                try {
                    // The reader is closed on both the success path and the failure path. When
                    // reading fails, the original exception is rethrown after closing.
                    text = Streams.readText(bufferedReader);
                } catch (Throwable th) {
                    Streams.closeFinally(bufferedReader, th);
                    throw th;
                }
                Streams.closeFinally(bufferedReader, null);
            } catch (Exception e) {
                // A missing or unreadable asset leads here, and null is returned.
                return null;
            }
            try {
                JSONObject jSONObject = new JSONObject(text);
                String server = jSONObject.optString("server");
                String username = jSONObject.optString("username");
                String password = jSONObject.optString("password");
                // A missing port reads as 0, which fails the port > 0 check below.
                int port = jSONObject.optInt("server_port", 0);
                Checks.checkNotNull(server);
                if (!Texts.isBlank(server)) {
                    Checks.checkNotNull(username);
                    if (!Texts.isBlank(username)) {
                        Checks.checkNotNull(password);
                        if (!Texts.isBlank(password) && port > 0) {
                            // SOCKS version "5" with username and password authentication. The
                            // detour means this connection is itself carried over the "proxy"
                            // outbound.
                            return JsonLogHelper.jsonOf("type", "socks", "tag", "residential").put("server", server).put("server_port", port).put("version", "5").put("username", username).put("password", password).put("detour", "proxy");
                        }
                    }
                }
                return null;
            } catch (Exception e2) {
                return null;
            }
        } catch (Exception e3) {
            return null;
        }
    }
}
