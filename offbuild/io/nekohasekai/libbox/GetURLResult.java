/*
 * Proxy for a native result that exposes status, content type, content, remote address, elapsed
 * time and a truncation flag through read-only native methods on refnum; no setters are declared.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class GetURLResult implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Native reference number.
     */
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing native result.
     */
    public GetURLResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public GetURLResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    /**
     * Each accessor reads from the native side on every call; nothing is stored in Java.
     */
    public native int status();
    
    public native String contentType();
    
    public native String content();
    
    public native String remoteAddr();
    
    public native int elapsedMs();
    
    public native boolean truncated();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof GetURLResult)) {
            return false;
        }
        GetURLResult that = (GetURLResult)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    /**
     * Prints only the class name in braces; none of the accessor values appear.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GetURLResult").append("{");
        return b.append("}").toString();
    }
}
