/*
 * Proxy for a Go-side rule made of type, payload and action strings plus a DNS flag. The values
 * live only in Go and are read through native getters, and equals, hashCode and toString all build
 * on those same four values.
 */
package io.nekohasekai.libbox;

import go.Seq;

public final class Rule implements Seq.Proxy {
    static { Libbox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private constructor adopts a refnum that Go already holds instead of allocating a
     * new object through __New.
     */
    Rule(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * The public constructor asks Go for a fresh rule and registers its handle.
     */
    public Rule() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /**
     * Strings are compared null-safely in the order type, payload, action, then the boolean flag.
     * The first mismatch returns false without any further native calls.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Rule)) {
            return false;
        }
        Rule that = (Rule)o;
        String this_Type = this.getType();
        String that_Type = that.getType();
        if (this_Type == null) {
            if (that_Type != null) {
                return false;
            }
        } else if (!this_Type.equals(that_Type)) {
            return false;
        }
        String this_Payload = this.getPayload();
        String that_Payload = that.getPayload();
        if (this_Payload == null) {
            if (that_Payload != null) {
                return false;
            }
        } else if (!this_Payload.equals(that_Payload)) {
            return false;
        }
        String this_Action = this.getAction();
        String that_Action = that.getAction();
        if (this_Action == null) {
            if (that_Action != null) {
                return false;
            }
        } else if (!this_Action.equals(that_Action)) {
            return false;
        }
        if (this.getIsDNS() != that.getIsDNS()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Uses the same four values as equals, in the same order, so equal rules hash alike.
        return java.util.Arrays.hashCode(new Object[] {getType(), getPayload(), getAction(), getIsDNS()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Rule").append("{");
        b.append("Type:").append(getType()).append(",");
        b.append("Payload:").append(getPayload()).append(",");
        b.append("Action:").append(getAction()).append(",");
        // The trailing comma after the last field stays, so the output reads like
        // Rule{Type:...,IsDNS:true,}.
        b.append("IsDNS:").append(getIsDNS()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();

    public final native String getAction();
    public final native void setAction(String v);

    public final native boolean getIsDNS();
    public final native void setIsDNS(boolean v);

    public final native String getPayload();
    public final native void setPayload(String v);

    public final native String getType();
    public final native void setType(String v);

}
