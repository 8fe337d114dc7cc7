/*
 * Proxy for a native result carrying a single WarmupError string, read and written through refnum.
 * Equality, hashing and printing depend on that string alone.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainToggleResult implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Native reference number; final.
     */
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing native result.
     */
    public ChainToggleResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public ChainToggleResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();
    
    public final native String getWarmupError();
    public final native void setWarmupError(String v);
    

    /**
     * The comparison is null-safe, so two results whose WarmupError is null are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainToggleResult)) {
            return false;
        }
        ChainToggleResult that = (ChainToggleResult)o;
        String thatWarmupError = that.getWarmupError();
        String thisWarmupError = this.getWarmupError();
        if (thisWarmupError == null) {
            if (thatWarmupError != null) {
                return false;
            }
        } else if (!thisWarmupError.equals(thatWarmupError)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getWarmupError()});
    }

    /**
     * Prints for example ChainToggleResult{WarmupError:null,}, keeping the trailing comma.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainToggleResult").append("{");
        b.append("WarmupError:").append(getWarmupError()).append(",");
        return b.append("}").toString();
    }
}
