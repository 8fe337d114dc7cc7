/*
 * Proxy for a native session whose only operation is close, invoked through refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropDownloadSession implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Native reference; final.
     */
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing native session.
     */
    public TaildropDownloadSession(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a new native session via __New and registers it with Seq.
     */
    public TaildropDownloadSession() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    
    /**
     * Delegates to the session identified by refnum; this proxy keeps no open or closed state of
     * its own.
     */
    public native void close();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TaildropDownloadSession)) {
            return false;
        }
        TaildropDownloadSession that = (TaildropDownloadSession)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TaildropDownloadSession").append("{");
        return b.append("}").toString();
    }
}
