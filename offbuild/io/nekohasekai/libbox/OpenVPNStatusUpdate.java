/*
 * Wraps a Go-side status update behind an integer handle, and endpoints() returns an iterator over
 * its endpoint statuses. Both constructors register the handle with Seq, so the Go object stays
 * tracked for as long as this proxy lives.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class OpenVPNStatusUpdate implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    OpenVPNStatusUpdate(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public OpenVPNStatusUpdate() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof OpenVPNStatusUpdate)) {
            return false;
        }
        OpenVPNStatusUpdate that = (OpenVPNStatusUpdate)o;
        
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("OpenVPNStatusUpdate").append("{");
        return b.append("}").toString();
    }

    private static native int __New();

    public native OpenVPNEndpointStatusIterator endpoints();

}
