/*
 * Result of a URL test against one outbound, stored in Go as a delay and an error string and
 * reached through native accessors. Equals, hashCode and toString read those two values afresh on
 * each call.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class URLTestOutboundResult implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    URLTestOutboundResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public URLTestOutboundResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /**
     * Delay is checked first as an int. The error strings then match when both are null or both
     * hold equal text.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof URLTestOutboundResult)) {
            return false;
        }
        URLTestOutboundResult that = (URLTestOutboundResult)o;
        if (this.getDelay() != that.getDelay()) {
            return false;
        }
        String this_Error = this.getError();
        String that_Error = that.getError();
        if (this_Error == null) {
            if (that_Error != null) {
                return false;
            }
        } else if (!this_Error.equals(that_Error)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // The int delay is autoboxed, so the hash covers exactly the pair that equals compares.
        return java.util.Arrays.hashCode(new Object[] {getDelay(), getError()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("URLTestOutboundResult").append("{");
        b.append("Delay:").append(getDelay()).append(",");
        // getError may return null, which StringBuilder appends as the text null.
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();

    public final native int getDelay();
    public final native void setDelay(int v);

    public final native String getError();
    public final native void setError(String v);

}
