/*
 * Proxy for a native record describing one position: a tag, three boolean flags, an error count
 * and an optional nested ChainCloneState, all read and written through refnum. getClone returns a
 * proxy of its own. equals and hashCode include the clone, so comparing two positions also
 * compares every field of their clones through ChainCloneState.equals and hashCode.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainPosition implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Identifies the native record; final after construction.
     */
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing reference number, as when a position comes back from native code.
     */
    public ChainPosition(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a fresh native record via __New and registers it with Seq before use.
     */
    public ChainPosition() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native boolean getIsGroup();
    public final native void setIsGroup(boolean v);
    
    public final native String getNow();
    public final native void setNow(String v);
    
    public final native boolean getTransparent();
    public final native void setTransparent(boolean v);
    
    public final native boolean getDisabled();
    public final native void setDisabled(boolean v);
    
    public final native long getErrors();
    public final native void setErrors(long v);
    
    public final native ChainCloneState getClone();
    public final native void setClone(ChainCloneState v);
    

    /**
     * Strings are compared null-safely. A null clone equals only a null clone; otherwise the check
     * delegates to ChainCloneState.equals with the other side's clone, which returns false when
     * that clone is null.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainPosition)) {
            return false;
        }
        ChainPosition that = (ChainPosition)o;
        String thatTag = that.getTag();
        String thisTag = this.getTag();
        if (thisTag == null) {
            if (thatTag != null) {
                return false;
            }
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        // Compare boolean fields
        if (this.getIsGroup() != that.getIsGroup()) {
            return false;
        }
        String thatNow = that.getNow();
        String thisNow = this.getNow();
        if (thisNow == null) {
            if (thatNow != null) {
                return false;
            }
        } else if (!thisNow.equals(thatNow)) {
            return false;
        }
        // Compare boolean fields
        if (this.getTransparent() != that.getTransparent()) {
            return false;
        }
        // Compare boolean fields
        if (this.getDisabled() != that.getDisabled()) {
            return false;
        }
        // Compare long fields
        if (this.getErrors() != that.getErrors()) {
            return false;
        }
        ChainCloneState thatClone = that.getClone();
        ChainCloneState thisClone = this.getClone();
        if (thisClone == null) {
            if (thatClone != null) {
                return false;
            }
        } else if (!thisClone.equals(thatClone)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // The flags and the error count are boxed; a null clone contributes 0 and a non-null clone
        // contributes its own nine-field hash.
        return Arrays.hashCode(new Object[] {getTag(), getIsGroup(), getNow(), getTransparent(), getDisabled(), getErrors(), getClone()});
    }

    /**
     * The clone prints through its own toString, nesting braces as in
     * Clone:ChainCloneState{...,},; a null clone prints as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainPosition").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("IsGroup:").append(getIsGroup()).append(",");
        b.append("Now:").append(getNow()).append(",");
        b.append("Transparent:").append(getTransparent()).append(",");
        b.append("Disabled:").append(getDisabled()).append(",");
        b.append("Errors:").append(getErrors()).append(",");
        b.append("Clone:").append(getClone()).append(",");
        return b.append("}").toString();
    }
}
