/*
 * Proxy for a native record of one attempt, accessed through refnum. It holds three strings,
 * Server, ServerType and Outcome, and an int RTTMs. equals, hashCode and toString cover exactly
 * these four properties.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsGroupAttempt implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Native reference; final.
     */
    public final int refnum;
    
    /**
     * Adds a Seq reference for refnum and returns the number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public DnsGroupAttempt(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * __New supplies the refnum, which must be assigned before trackGoRef registers it.
     */
    public DnsGroupAttempt() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getServer();
    public final native void setServer(String v);
    
    public final native String getServerType();
    public final native void setServerType(String v);
    
    public final native String getOutcome();
    public final native void setOutcome(String v);
    
    public final native int getRTTMs();
    public final native void setRTTMs(int v);
    

    /**
     * Strings are compared null-safely, then RTTMs by value; a mismatch anywhere returns false at
     * once.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroupAttempt)) {
            return false;
        }
        DnsGroupAttempt that = (DnsGroupAttempt)o;
        String thatServer = that.getServer();
        String thisServer = this.getServer();
        if (thisServer == null) {
            if (thatServer != null) {
                return false;
            }
        } else if (!thisServer.equals(thatServer)) {
            return false;
        }
        String thatServerType = that.getServerType();
        String thisServerType = this.getServerType();
        if (thisServerType == null) {
            if (thatServerType != null) {
                return false;
            }
        } else if (!thisServerType.equals(thatServerType)) {
            return false;
        }
        String thatOutcome = that.getOutcome();
        String thisOutcome = this.getOutcome();
        if (thisOutcome == null) {
            if (thatOutcome != null) {
                return false;
            }
        } else if (!thisOutcome.equals(thatOutcome)) {
            return false;
        }
        // Compare int fields
        if (this.getRTTMs() != that.getRTTMs()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // RTTMs is boxed to Integer; a null string hashes as 0.
        return Arrays.hashCode(new Object[] {getServer(), getServerType(), getOutcome(), getRTTMs()});
    }

    /**
     * Output looks like DnsGroupAttempt{Server:...,ServerType:...,Outcome:...,RTTMs:0,}, with a
     * trailing comma.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroupAttempt").append("{");
        b.append("Server:").append(getServer()).append(",");
        b.append("ServerType:").append(getServerType()).append(",");
        b.append("Outcome:").append(getOutcome()).append(",");
        b.append("RTTMs:").append(getRTTMs()).append(",");
        return b.append("}").toString();
    }
}
