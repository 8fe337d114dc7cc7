/*
 * Java handle for a native USB provider manager; each instance keeps a refnum that Seq tracks, and
 * the native attach, detach, listDevices and close calls act through that refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class USBLocalProviderManager implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final int refnum;

    // Wraps a refnum that already exists, while the public constructor gets a fresh one from
    // __New.
    USBLocalProviderManager(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public USBLocalProviderManager() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native USBLocalProvidedDevice attach(String usbPath, String fdPath) throws Exception;

    public native void close() throws Exception;

    public native void detach(String usbPath) throws Exception;

    public native USBLocalDeviceInfoIterator listDevices() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof USBLocalProviderManager)) {
            return false;
        }
        USBLocalProviderManager that = (USBLocalProviderManager) o;
        // No fields are compared, so any two instances are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // An empty array always hashes to 1, matching the equals above.
        return Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBLocalProviderManager").append("{");
        return b.append("}").toString();
    }
}
