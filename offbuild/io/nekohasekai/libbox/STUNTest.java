/*
 * Drives a STUN test held in Go: start takes a server string and a handler for callbacks, and
 * cancel stops the test. The object exposes no readable fields, so any two instances compare equal
 * and hash alike.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class STUNTest implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates through __NewSTUNTest and then registers the handle, so the Go object lives as
     * long as this proxy.
     */
    public STUNTest() { this.refnum = __NewSTUNTest(); Seq.trackGoRef(refnum, this); }

    STUNTest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof STUNTest)) {
            return false;
        }
        STUNTest that = (STUNTest)o;
        
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("STUNTest").append("{");
        return b.append("}").toString();
    }

    private static native int __NewSTUNTest();

    public native void cancel();

    public native void start(String server, STUNTestHandler handler);

}
