/*
 * Java handle to a Go-side ping session whose only action is close, which may throw. With no
 * fields exposed, equals, hashCode and toString treat every instance alike, whatever its refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class TailscalePingSession implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts an existing Go reference number and registers this proxy with Seq, so the Go object
     * is tracked against it.
     */
    TailscalePingSession(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public TailscalePingSession() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TailscalePingSession)) {
            return false;
        }
        TailscalePingSession that = (TailscalePingSession)o;
        
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TailscalePingSession").append("{");
        return b.append("}").toString();
    }

    private static native int __New();

    public native void close() throws Exception;

}
