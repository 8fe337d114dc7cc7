/*
 * Holds a handle to a Go-side STUN test session whose only operation is close, which can raise an
 * exception from Go. With no exposed fields, equals accepts any other STUNTestSession and toString
 * prints an empty body.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class STUNTestSession implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    /**
     * Increments the Go reference count before the handle is handed across, keeping the object
     * alive on that side.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    STUNTestSession(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public STUNTestSession() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof STUNTestSession)) {
            return false;
        }
        STUNTestSession that = (STUNTestSession)o;
        
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("STUNTestSession").append("{");
        return b.append("}").toString();
    }

    private static native int __New();

    public native void close() throws Exception;

}
