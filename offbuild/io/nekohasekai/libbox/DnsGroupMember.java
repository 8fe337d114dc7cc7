/*
 * Proxy for a native member record made of two strings (Tag and ServerType), two booleans (Clean
 * and Current), three ints and one long. Every accessor crosses to the native side through refnum.
 * equals, hashCode and toString each read all eight properties, so one equals call on two members
 * can make up to sixteen native reads.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsGroupMember implements Seq.Proxy {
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
     * Wraps an existing native member.
     */
    public DnsGroupMember(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Fresh native member from __New, registered with Seq.
     */
    public DnsGroupMember() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native String getServerType();
    public final native void setServerType(String v);
    
    public final native boolean getClean();
    public final native void setClean(boolean v);
    
    public final native int getLiveErrors();
    public final native void setLiveErrors(int v);
    
    public final native long getLastErrorAgeMs();
    public final native void setLastErrorAgeMs(long v);
    
    public final native int getLiveWins();
    public final native void setLiveWins(int v);
    
    public final native boolean getCurrent();
    public final native void setCurrent(boolean v);
    
    public final native int getLastRTTMs();
    public final native void setLastRTTMs(int v);
    

    /**
     * Checks in the order Tag, ServerType, Clean, LiveErrors, LastErrorAgeMs, LiveWins, Current,
     * LastRTTMs. Strings are compared null-safely and primitives by value, and the first
     * difference returns false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroupMember)) {
            return false;
        }
        DnsGroupMember that = (DnsGroupMember)o;
        String thatTag = that.getTag();
        String thisTag = this.getTag();
        if (thisTag == null) {
            if (thatTag != null) {
                return false;
            }
        } else if (!thisTag.equals(thatTag)) {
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
        // Compare boolean fields
        if (this.getClean() != that.getClean()) {
            return false;
        }
        // Compare int fields
        if (this.getLiveErrors() != that.getLiveErrors()) {
            return false;
        }
        // Compare long fields
        if (this.getLastErrorAgeMs() != that.getLastErrorAgeMs()) {
            return false;
        }
        // Compare int fields
        if (this.getLiveWins() != that.getLiveWins()) {
            return false;
        }
        // Compare boolean fields
        if (this.getCurrent() != that.getCurrent()) {
            return false;
        }
        // Compare int fields
        if (this.getLastRTTMs() != that.getLastRTTMs()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // All eight values are boxed in the order equals uses, so members that compare equal also
        // produce the same hash.
        return Arrays.hashCode(new Object[] {getTag(), getServerType(), getClean(), getLiveErrors(), getLastErrorAgeMs(), getLiveWins(), getCurrent(), getLastRTTMs()});
    }

    /**
     * A trailing comma follows LastRTTMs, as in ...,LastRTTMs:0,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroupMember").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("ServerType:").append(getServerType()).append(",");
        b.append("Clean:").append(getClean()).append(",");
        b.append("LiveErrors:").append(getLiveErrors()).append(",");
        b.append("LastErrorAgeMs:").append(getLastErrorAgeMs()).append(",");
        b.append("LiveWins:").append(getLiveWins()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        b.append("LastRTTMs:").append(getLastRTTMs()).append(",");
        return b.append("}").toString();
    }
}
