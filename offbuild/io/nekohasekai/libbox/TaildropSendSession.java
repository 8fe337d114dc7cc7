/*
 * Java proxy for a Go-side Taildrop send session, identified by its refnum. Data goes out through
 * native calls: writeChunk for each byte chunk, finishFile to end a file, and close to end the
 * session. The shown code enforces no call order.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropSendSession implements Seq.Proxy {
    public final int refnum;

    static {
        // Runs Libbox's class initialization before any native method here is used.
        Libbox.touch();
    }

    public TaildropSendSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Has the Go side create a new session through __New, then registers the returned refnum so
     * the Go object lives as long as this proxy.
     */
    public TaildropSendSession() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public native void close();

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        // Equality ignores the refnum, so every TaildropSendSession equals every other one.
        // hashCode is constant to match.
        if (obj == null || !(obj instanceof TaildropSendSession)) {
            return false;
        }
        TaildropSendSession taildropSendSession = (TaildropSendSession) obj;
        return true;
    }

    public native void finishFile();

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        // Adds a Seq reference for this refnum before it is passed back across the boundary.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    @Override // java.lang.Object
    public String toString() {
        return "TaildropSendSession{}";
    }

    public native void writeChunk(byte[] chunk);
}
