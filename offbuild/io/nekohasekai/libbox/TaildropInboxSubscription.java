/*
 * Java proxy for a Go-side Taildrop inbox subscription, known to Go only by its refnum. Each
 * constructor registers the proxy with Seq. The Go side does the work through the native close.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropInboxSubscription implements Seq.Proxy {
    public final int refnum;

    static {
        // Forces Libbox's class initialization before this class is first used, so the native
        // methods below can be called.
        Libbox.touch();
    }

    /**
     * Wraps an object that already exists on the Go side. Registering it with Seq ties the Go
     * reference to this Java proxy.
     */
    public TaildropInboxSubscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TaildropInboxSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public native void close();

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        // No field is compared, so any two instances are equal, whatever their refnums. This
        // matches hashCode, which is the same for every instance.
        if (obj == null || !(obj instanceof TaildropInboxSubscription)) {
            return false;
        }
        TaildropInboxSubscription taildropInboxSubscription = (TaildropInboxSubscription) obj;
        return true;
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        // Tells Seq one more reference to this refnum is being handed out, then returns the same
        // refnum.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    @Override // java.lang.Object
    public String toString() {
        return "TaildropInboxSubscription{}";
    }
}
