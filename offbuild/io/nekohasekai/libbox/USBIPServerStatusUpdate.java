/*
 * Status update held in Go, whose servers() returns an iterator over per-server status entries.
 * The proxy keeps only the refnum, so equals and hashCode ignore content and treat all instances
 * alike.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class USBIPServerStatusUpdate implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    /**
     * Adds a Go-side reference before the refnum is passed back to Go, then returns it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    USBIPServerStatusUpdate(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public USBIPServerStatusUpdate() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof USBIPServerStatusUpdate)) {
            return false;
        }
        USBIPServerStatusUpdate that = (USBIPServerStatusUpdate)o;
        
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBIPServerStatusUpdate").append("{");
        return b.append("}").toString();
    }

    private static native int __New();

    public native USBIPServerStatusIterator servers();

}
