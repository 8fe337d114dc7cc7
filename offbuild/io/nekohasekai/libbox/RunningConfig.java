/*
 * Proxy for a native object whose only exposed value is the content string, read through refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class RunningConfig implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Native reference.
     */
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public RunningConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * New native object from __New, registered with Seq before use.
     */
    public RunningConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    /**
     * Reads the content from the native side on each call.
     */
    public native String content();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RunningConfig)) {
            return false;
        }
        RunningConfig that = (RunningConfig)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    /**
     * Prints only RunningConfig{}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RunningConfig").append("{");
        return b.append("}").toString();
    }
}
