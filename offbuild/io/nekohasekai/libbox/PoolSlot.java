/*
 * Java proxy for a Go-side record holding a slot number, a tag and a delay. Every getter and
 * setter crosses into native code, so equality, hashing and printing read the live Go values
 * rather than Java fields.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class PoolSlot implements Seq.Proxy {
    static { Libbox.touch(); }

    /**
     * Handle naming the Go object and the only Java state, so two proxies with different refnums
     * can still compare equal.
     */
    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    PoolSlot(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public PoolSlot() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /**
     * Compares slot, then tag, then delay; two null tags count as a match. Each comparison makes
     * native calls on both objects.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PoolSlot)) {
            return false;
        }
        PoolSlot that = (PoolSlot)o;
        if (this.getSlot() != that.getSlot()) {
            return false;
        }
        String this_Tag = this.getTag();
        String that_Tag = that.getTag();
        if (this_Tag == null) {
            if (that_Tag != null) {
                return false;
            }
        } else if (!this_Tag.equals(that_Tag)) {
            return false;
        }
        if (this.getDelay() != that.getDelay()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Slot and delay are boxed to Integer here, so the hash follows the same three values that
        // equals checks.
        return java.util.Arrays.hashCode(new Object[] {getSlot(), getTag(), getDelay()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PoolSlot").append("{");
        b.append("Slot:").append(getSlot()).append(",");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Delay:").append(getDelay()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();

    public final native int getDelay();
    public final native void setDelay(int v);

    public final native int getSlot();
    public final native void setSlot(int v);

    public final native String getTag();
    public final native void setTag(String v);

}
