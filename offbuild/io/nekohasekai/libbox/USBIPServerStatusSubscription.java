/*
 * Handle to a Go-side subscription for USBIP server status, which is stopped by close. It exposes
 * no fields, so every instance compares equal, hashes the same and prints as an empty pair of
 * braces.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class USBIPServerStatusSubscription implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    USBIPServerStatusSubscription(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * The public constructor allocates a new Go object through __New and tracks its handle with
     * Seq for the life of this proxy.
     */
    public USBIPServerStatusSubscription() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof USBIPServerStatusSubscription)) {
            return false;
        }
        USBIPServerStatusSubscription that = (USBIPServerStatusSubscription)o;
        
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBIPServerStatusSubscription").append("{");
        return b.append("}").toString();
    }

    private static native int __New();

    public native void close() throws Exception;

}
