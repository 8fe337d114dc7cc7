/*
 * Adapts a two-argument Kotlin function to the bridge's credential call, passing the bridge, name
 * and flag fixed at construction.
 */
package app.speedtest;

import online.meldatro.app.CapybaraBridge;

import kotlin.jvm.functions.Function2;

public final class BridgeStringInvoker implements Function2<Object, Object, Object> {
    public final CapybaraBridge bridge;
    public final String name;
    public final boolean flag;

    public BridgeStringInvoker(CapybaraBridge bridge, String name, boolean flag) {
        this.bridge = bridge;
        this.name = name;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Non-String arguments fail the casts with ClassCastException before the bridge is
        // reached.
        return CapybaraBridge.onGoogleCredential(this.bridge, this.name, this.flag, (String) first, (String) second);
    }
}
