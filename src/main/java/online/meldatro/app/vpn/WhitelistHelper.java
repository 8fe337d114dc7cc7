/*
 * Runs one helper subprocess shared by the whole process through static volatile fields, and turns
 * a link into the JSON the VPN layer needs. ensure writes the link to a file, starts the bundled
 * native binary and waits up to 90 seconds for a READY line on its stdout. Its stderr feeds phase,
 * slot counts and the last log line. An unexpected exit schedules up to five restarts. settings
 * and endpoint decode the link into a WireGuard outbound aimed at the local listen port,
 * serverEntry wraps the asset link as a server entry, and netChanged forwards network changes
 * through the helper's stdin.
 */
package online.meldatro.app.vpn;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * «Белые списки» — встроенный хелпер (бинарь libgoloom.so). VK TURN + WireGuard.
 * Подпроцесс слушает на 127.0.0.1:51820; endpoint() строит wireguard-конфиг, который смотрит на него.
 */
public final class WhitelistHelper {

    private static final String TAG = "CapyWL";
    public static final String SCHEME = "vkturnproxy://";
    public static final String SERVER_ID = "vkwl1";
    public static final int LISTEN_PORT = 51820;

    private WhitelistHelper() {}
    public static final WhitelistHelper INSTANCE = new WhitelistHelper();

    /**
     * proc and procLink together identify the running helper, and ensure reuses it only when the
     * process is alive and the link matches.
     */
    private static volatile Process proc;
    private static volatile String procLink;
    private static volatile String lastLog = "";
    private static volatile String link;
    private static volatile String phase = "idle";
    /**
     * slotsTotal stays 10 until the helper reports its pool size in an "N/M allocations up" line.
     */
    private static volatile int slotsUp = 0, slotsTotal = 10;
    private static final Pattern SLOT_RE = Pattern.compile("slot \\d+ up");
    private static final Pattern POOL_RE = Pattern.compile("(\\d+)/(\\d+) allocations up");
    /**
     * Counts consecutive unexpected exits. A successful ensure resets it, and no restart is
     * scheduled once it passes 5.
     */
    private static final AtomicInteger restarts = new AtomicInteger(0);
    private static final Pattern WG_RE = Pattern.compile("\"type\"\\s*:\\s*\"wireguard\"");

    public String getLastLog() { return lastLog; }
    public long getLastNetKickAt() { return lastNetKickAt; }
    public String getLink() { return link; }
    public String getPhase() { return phase; }
    public int getSlotsTotal() { return slotsTotal; }
    public int getSlotsUp() { return slotsUp; }

    public void setLastLog(String lastLog) { WhitelistHelper.lastLog = lastLog; }
    public void setLastNetKickAt(long lastNetKickAt) { WhitelistHelper.lastNetKickAt = lastNetKickAt; }
    public void setLink(String link) { WhitelistHelper.link = link; }
    public void setPhase(String phase) { WhitelistHelper.phase = phase; }
    public void setSlotsTotal(int slotsTotal) { WhitelistHelper.slotsTotal = slotsTotal; }
    public void setSlotsUp(int slotsUp) { WhitelistHelper.slotsUp = slotsUp; }

    // Разбор строк stderr хелпера в фазу подключения и счётчик слотов.
    private void track(String l) {
        // Only the first matching branch applies, so step lines cannot pull the phase back from
        // slots, and auth is set only from idle or start. Exceptions are swallowed so a bad line
        // cannot end the stderr reader.
        try {
            if (l.contains("relay listening")) phase = "ready";
            else if (POOL_RE.matcher(l).find()) {
                // A fresh matcher is needed to read groups after the test find; "3/10 allocations
                // up" gives slotsUp 3 and slotsTotal 10.
                java.util.regex.Matcher m = POOL_RE.matcher(l);
                if (m.find()) { slotsUp = Integer.parseInt(m.group(1)); slotsTotal = Integer.parseInt(m.group(2)); phase = "slots"; }
            } else if (SLOT_RE.matcher(l).find()) { slotsUp++; phase = "slots"; }
            else if (l.contains("step 3") || l.contains("step 2") || l.contains("step 1")) { if (!"slots".equals(phase)) phase = "keys"; }
            else if (l.contains("auth identity") && ("idle".equals(phase) || "start".equals(phase))) phase = "auth";
        } catch (Throwable ignored) {}
    }
    /**
     * The helper's stdin, written by netChanged; stop clears it so no NET is sent to a destroyed
     * process.
     */
    private static volatile OutputStream ctl;
    private static volatile long lastNetKickAt = 0L;

    private boolean isAlive(Process p) {
        // exitValue throws IllegalThreadStateException while the process still runs, so that
        // exception means alive.
        try { p.exitValue(); return false; } catch (IllegalThreadStateException e) { return true; }
    }

    public boolean alive() {
        Process p = proc;
        return p != null && isAlive(p);
    }

    public synchronized void stop() {
        Process p = proc;
        if (p == null) return;
        ctl = null;
        phase = "idle";
        // The Throwable records the caller's stack trace in the log.
        Log.i(TAG, "helper stop", new Throwable("stop caller"));
        // Clearing proc before destroy makes the stderr thread see proc != p at end of stream, so
        // a deliberate stop schedules no restart.
        proc = null;
        try { p.destroy(); } catch (Throwable ignored) {}
        procLink = null;
    }

    public synchronized boolean ensure(Context ctx, String l) throws IOException, InterruptedException {
        if (proc != null && isAlive(proc) && l.equals(procLink)) {
            if (!"idle".equals(phase)) phase = "ready";
            return true;
        }
        // Any other state tears down the old helper before a new start.
        stop();
        File bin = new File(ctx.getApplicationInfo().nativeLibraryDir, "libgoloom.so");
        if (!bin.exists()) { lastLog = "нет libgoloom.so"; return false; }
        File linkF = new File(ctx.getFilesDir(), "wl.link");
        try (FileOutputStream out = new FileOutputStream(linkF)) { out.write(l.getBytes(StandardCharsets.UTF_8)); }
        CountDownLatch ready = new CountDownLatch(1);
        String turn = "auto";
        // Only udp, tcp or auto are accepted; any other value or a read failure keeps auto.
        try { String v = ctx.getSharedPreferences("meldatro_wl", Context.MODE_PRIVATE).getString("turn", null);
              if (v != null && java.util.Arrays.asList("udp","tcp","auto").contains(v)) turn = v; } catch (Throwable ignored) {}
        Log.i(TAG, "helper start turn=" + turn);
        phase = "start"; slotsUp = 0;
        Process p = new ProcessBuilder(bin.getAbsolutePath(), "-link-file", linkF.getAbsolutePath(),
                "-listen", "127.0.0.1:" + LISTEN_PORT, "-turn", turn)
                .directory(ctx.getFilesDir()).start();
        // proc is set before the reader threads start so the stderr thread's proc == p check
        // refers to this instance.
        proc = p; procLink = l;
        ctl = p.getOutputStream();
        Thread t1 = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // Stdout is drained fully, but only an exact READY line, ignoring surrounding
                // spaces, releases the latch.
                String ln; while ((ln = r.readLine()) != null) { if (ln.trim().equals("READY")) ready.countDown(); }
            } catch (Throwable ignored) {}
        }, "wl-stdout");
        t1.setDaemon(true); t1.start();
        Thread t2 = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String ln; while ((ln = r.readLine()) != null) { lastLog = ln; track(ln); Log.i(TAG, ln); }
            } catch (Throwable ignored) {}
            // Releasing the latch at stderr end stops ensure waiting when the helper dies early;
            // the isAlive check then decides the result.
            ready.countDown();
            if (proc == p && restarts.incrementAndGet() <= 5) {
                Log.w(TAG, "helper exited unexpectedly: " + lastLog + " — restarting");
                Context app = ctx.getApplicationContext();
                // The restart waits 2 s, then takes the INSTANCE monitor shared with the
                // synchronized methods and rechecks proc, since stop or another ensure may have
                // run meanwhile.
                Thread r = new Thread(() -> { try { Thread.sleep(2000);
                    synchronized (INSTANCE) { if (proc == p) { proc = null; ensure(app, l); } }
                } catch (Throwable ignored) {} }, "wl-restart");
                r.setDaemon(true); r.start();
            }
        }, "wl-stderr");
        t2.setDaemon(true); t2.start();
        // Success needs READY within 90 s and a still-running process; failure stops the helper,
        // which also prevents a restart.
        boolean ok = ready.await(90, TimeUnit.SECONDS) && isAlive(p);
        if (ok) restarts.set(0);
        if (!ok) { Log.w(TAG, "helper not ready: " + lastLog); stop(); }
        return ok;
    }

    public JSONObject endpoint(String l) throws JSONException {
        // A link that cannot be decoded throws, and missing peerPublicKey or privateKey throws
        // JSONException from getString.
        JSONObject st = settings(l);
        if (st == null) throw new IllegalStateException("Белые списки: битая ссылка");
        String addr = substringBefore(st.optString("tunnelAddress"), '/');
        if (addr.isBlank()) throw new IllegalStateException("нет адреса WG");
        JSONObject peer = new JSONObject()
                .put("address", "127.0.0.1")
                .put("port", LISTEN_PORT)
                .put("public_key", st.getString("peerPublicKey"))
                .put("allowed_ips", new JSONArray().put("0.0.0.0/0"))
                .put("persistent_keepalive_interval", 15);
        String psk = st.optString("presharedKey");
        if (!psk.isBlank()) peer.put("pre_shared_key", psk);
        return new JSONObject()
                .put("type", "wireguard")
                .put("tag", "proxy")
                .put("mtu", 1240)
                .put("address", new JSONArray().put(addr + "/32"))
                .put("private_key", st.getString("privateKey"))
                .put("peers", new JSONArray().put(peer));
    }

    public JSONObject settings(String l) {
        try {
            // The data parameter holds URL-safe, unpadded base64 JSON. A missing parameter decodes
            // to nothing and fails parsing, so any failure logs and returns null.
            String b64 = Uri.parse(l.trim()).getQueryParameter("data");
            byte[] j = Base64.decode(b64 != null ? b64 : "", Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(j, StandardCharsets.UTF_8)).getJSONObject("settings");
        } catch (Exception e) { Log.w(TAG, "bad link: " + e.getMessage()); return null; }
    }

    public JSONObject serverEntry(Context ctx) throws JSONException {
        String l = bundledLink(ctx);
        // Returns null when the asset has no valid link.
        if (l == null) return null;
        JSONObject entry = new JSONObject()
                .put("id", SERVER_ID)
                .put("city", "Белые списки VK")
                .put("flag", "🛡️")
                .put("label", "Белые списки VK");
        JSONObject st = settings(l);
        // peerAddress is cut at its first colon, so "host:443" gives "host"; unreadable settings
        // give an empty ip.
        String ip = st != null ? substringBefore(st.optString("peerAddress"), ':') : "";
        return entry
                .put("ip", ip)
                .put("protocols", new JSONArray().put(new JSONObject()
                        .put("id", "vkwl").put("label", "VK TURN").put("vless", l)))
                .put("vless", l);
    }

    /**
     * Detects a WireGuard config from the raw text, allowing spaces around the colon.
     */
    public boolean isWhitelistConfig(String cfg) { return WG_RE.matcher(cfg).find(); }

    public void netChanged(String reason) {
        long now = SystemClock.elapsedRealtime();
        // не чаще одного раза в 1.5 с
        if (now - lastNetKickAt < 1500) return;
        // The timestamp is updated even when no helper is running, so another call within 1.5 s is
        // still dropped.
        lastNetKickAt = now;
        final OutputStream out = ctl;
        if (out == null) return;
        // The write runs on its own thread so the caller never blocks on the pipe. Locking the
        // stream keeps concurrent NET lines from interleaving.
        Thread t = new Thread(() -> {
            try { synchronized (out) { out.write("NET\n".getBytes(StandardCharsets.UTF_8)); out.flush(); } Log.i(TAG, "NET → helper (" + reason + ")"); }
            catch (Throwable e) { Log.w(TAG, "NET write: " + e.getMessage()); }
        }, "wl-net");
        t.setDaemon(true); t.start();
    }

    public String bundledLink(Context ctx) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(ctx.getAssets().open("wl.link"), StandardCharsets.UTF_8))) {
            // The whole asset is trimmed and kept only if it starts with the scheme; a missing
            // asset or read error gives null.
            String s = readText(r).trim();
            return isLink(s) ? s : null;
        } catch (Exception e) { return null; }
    }

    public boolean isLink(String v) {
        // Case-insensitive prefix test after trimming; null is not a link.
        return v != null && v.trim().regionMatches(true, 0, SCHEME, 0, SCHEME.length());
    }

    private static String substringBefore(String s, char delimiter) {
        int i = s.indexOf(delimiter);
        // Returns the whole string when the delimiter is absent.
        return i == -1 ? s : s.substring(0, i);
    }

    private static String readText(java.io.Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
        return sb.toString();
    }
}
