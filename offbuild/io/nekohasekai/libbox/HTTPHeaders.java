/*
 * Proxy for a native header collection, to which Java code can only add entries, through add on
 * refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class HTTPHeaders implements Seq.Proxy {
    static { Libbox.touch(); }
    
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Unlike the other proxies in this document, the no-argument constructor calls
     * __NewHTTPHeaders rather than __New; the result is registered with Seq before use.
     */
    public HTTPHeaders() { this.refnum = __NewHTTPHeaders(); Seq.trackGoRef(refnum, this); }

    /**
     * Wraps an existing native collection.
     */
    public HTTPHeaders(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __NewHTTPHeaders();
    
    
    /**
     * Passes both strings to the native collection identified by refnum.
     */
    public native void add(String name, String value);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof HTTPHeaders)) {
            return false;
        }
        HTTPHeaders that = (HTTPHeaders)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("HTTPHeaders").append("{");
        return b.append("}").toString();
    }
}
