/*
 * Proxy for a native record holding a tag and five long counters, reached through refnum.
 * positions yields a ChainPositionIterator over nested positions. That list takes no part in
 * equals, hashCode or toString, so two states with the same tag and counters compare equal
 * whatever their positions.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainState implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Native reference; every property value lives behind it.
     */
    public final int refnum;
    
    /**
     * Registers one more Seq reference for refnum and returns the number unchanged.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ChainState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Fresh native record from __New, registered before the object escapes the constructor.
     */
    public ChainState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native long getDials();
    public final native void setDials(long v);
    
    public final native long getErrors();
    public final native void setErrors(long v);
    
    public final native long getClonesCreated();
    public final native void setClonesCreated(long v);
    
    public final native long getClonesEvicted();
    public final native void setClonesEvicted(long v);
    
    public final native long getLiveClones();
    public final native void setLiveClones(long v);
    
    /**
     * Returns an iterator obtained from the native side; nothing is cached on this proxy.
     */
    public native ChainPositionIterator positions();

    /**
     * Compares the tag null-safely, then Dials, Errors, ClonesCreated, ClonesEvicted and
     * LiveClones by value, stopping at the first difference.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainState)) {
            return false;
        }
        ChainState that = (ChainState)o;
        String thatTag = that.getTag();
        String thisTag = this.getTag();
        if (thisTag == null) {
            if (thatTag != null) {
                return false;
            }
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        // Compare long fields
        if (this.getDials() != that.getDials()) {
            return false;
        }
        // Compare long fields
        if (this.getErrors() != that.getErrors()) {
            return false;
        }
        // Compare long fields
        if (this.getClonesCreated() != that.getClonesCreated()) {
            return false;
        }
        // Compare long fields
        if (this.getClonesEvicted() != that.getClonesEvicted()) {
            return false;
        }
        // Compare long fields
        if (this.getLiveClones() != that.getLiveClones()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hashes the same six values in the order equals uses, which keeps hashCode consistent
        // with equals.
        return Arrays.hashCode(new Object[] {getTag(), getDials(), getErrors(), getClonesCreated(), getClonesEvicted(), getLiveClones()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainState").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Dials:").append(getDials()).append(",");
        b.append("Errors:").append(getErrors()).append(",");
        b.append("ClonesCreated:").append(getClonesCreated()).append(",");
        b.append("ClonesEvicted:").append(getClonesEvicted()).append(",");
        b.append("LiveClones:").append(getLiveClones()).append(",");
        return b.append("}").toString();
    }
}
