/*
 * Proxy for a native record of three strings, Tag, Mode and Current, plus members, which returns a
 * DnsGroupMemberIterator. Only the three strings feed equals, hashCode and toString. members is
 * never read by them, so groups with equal strings compare equal regardless of membership.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsGroup implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Key to the native record.
     */
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a reference number that already exists on the native side.
     */
    public DnsGroup(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Obtains a new native record and registers it with Seq.
     */
    public DnsGroup() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getCurrent();
    public final native void setCurrent(String v);
    
    public native DnsGroupMemberIterator members();

    /**
     * Compares each string null-safely, in the order Tag, Mode, Current; the first mismatch
     * returns false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroup)) {
            return false;
        }
        DnsGroup that = (DnsGroup)o;
        String thatTag = that.getTag();
        String thisTag = this.getTag();
        if (thisTag == null) {
            if (thatTag != null) {
                return false;
            }
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        String thatMode = that.getMode();
        String thisMode = this.getMode();
        if (thisMode == null) {
            if (thatMode != null) {
                return false;
            }
        } else if (!thisMode.equals(thatMode)) {
            return false;
        }
        String thatCurrent = that.getCurrent();
        String thisCurrent = this.getCurrent();
        if (thisCurrent == null) {
            if (thatCurrent != null) {
                return false;
            }
        } else if (!thisCurrent.equals(thatCurrent)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hash of the three strings; each null contributes 0.
        return Arrays.hashCode(new Object[] {getTag(), getMode(), getCurrent()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroup").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        return b.append("}").toString();
    }
}
