/*
 * Java proxy for a record held on the native side and addressed only by the integer refnum. Each
 * getter and setter crosses into native code, and no value is cached in a Java field. Construction
 * either wraps an existing reference number or asks __New for a fresh one, and both paths register
 * the proxy with Seq before any accessor is used. equals, hashCode and toString read the nine
 * scalar and string properties through those getters, so each call costs one native read per
 * property; stripped takes no part in any of the three.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainCloneState implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Sole key to the native record; it is final so the Seq registration made in the constructor
     * stays valid for the object's life.
     */
    public final int refnum;
    
    /**
     * Reports this proxy to Seq as another holder of refnum and returns the same number, so a
     * caller can pass it across the native boundary.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a reference number that already exists on the native side; the number is not checked
     * here.
     */
    public ChainCloneState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * __New must run before trackGoRef because registration needs the final refnum.
     */
    public ChainCloneState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getState();
    public final native void setState(String v);
    
    public final native long getActiveConns();
    public final native void setActiveConns(long v);
    
    public final native long getLastPickedAgeMs();
    public final native void setLastPickedAgeMs(long v);
    
    public final native long getCreatedAgeMs();
    public final native void setCreatedAgeMs(long v);
    
    public final native int getMTUConfigured();
    public final native void setMTUConfigured(int v);
    
    public final native int getMTUEffective();
    public final native void setMTUEffective(int v);
    
    public final native String getMTUReason();
    public final native void setMTUReason(String v);
    
    public final native boolean getRewritten();
    public final native void setRewritten(boolean v);
    
    public final native String getLastError();
    public final native void setLastError(String v);
    
    public native StringIterator stripped();

    /**
     * Stops at the first mismatch, checking State, then the three longs, the two MTU ints,
     * MTUReason, Rewritten and LastError. Strings are compared null-safely, so two nulls match
     * while null and "" do not.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainCloneState)) {
            return false;
        }
        ChainCloneState that = (ChainCloneState)o;
        String thatState = that.getState();
        String thisState = this.getState();
        if (thisState == null) {
            if (thatState != null) {
                return false;
            }
        } else if (!thisState.equals(thatState)) {
            return false;
        }
        // Compare long fields
        if (this.getActiveConns() != that.getActiveConns()) {
            return false;
        }
        if (this.getLastPickedAgeMs() != that.getLastPickedAgeMs()) {
            return false;
        }
        if (this.getCreatedAgeMs() != that.getCreatedAgeMs()) {
            return false;
        }
        // Compare int fields
        if (this.getMTUConfigured() != that.getMTUConfigured()) {
            return false;
        }
        if (this.getMTUEffective() != that.getMTUEffective()) {
            return false;
        }
        String thatMTUReason = that.getMTUReason();
        String thisMTUReason = this.getMTUReason();
        if (thisMTUReason == null) {
            if (thatMTUReason != null) {
                return false;
            }
        } else if (!thisMTUReason.equals(thatMTUReason)) {
            return false;
        }
        // Compare boolean fields
        if (this.getRewritten() != that.getRewritten()) {
            return false;
        }
        String thatLastError = that.getLastError();
        String thisLastError = this.getLastError();
        if (thisLastError == null) {
            if (thatLastError != null) {
                return false;
            }
        } else if (!thisLastError.equals(thatLastError)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Boxes the same nine values that equals compares, in the same order, so equal objects
        // hash alike; Arrays.hashCode counts a null string as 0.
        return Arrays.hashCode(new Object[] {getState(), getActiveConns(), getLastPickedAgeMs(), getCreatedAgeMs(), getMTUConfigured(), getMTUEffective(), getMTUReason(), getRewritten(), getLastError()});
    }

    /**
     * Every entry, the last included, is followed by a comma, so output ends like LastError:null,}
     * and null strings print as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainCloneState").append("{");
        b.append("State:").append(getState()).append(",");
        b.append("ActiveConns:").append(getActiveConns()).append(",");
        b.append("LastPickedAgeMs:").append(getLastPickedAgeMs()).append(",");
        b.append("CreatedAgeMs:").append(getCreatedAgeMs()).append(",");
        b.append("MTUConfigured:").append(getMTUConfigured()).append(",");
        b.append("MTUEffective:").append(getMTUEffective()).append(",");
        b.append("MTUReason:").append(getMTUReason()).append(",");
        b.append("Rewritten:").append(getRewritten()).append(",");
        b.append("LastError:").append(getLastError()).append(",");
        return b.append("}").toString();
    }
}
