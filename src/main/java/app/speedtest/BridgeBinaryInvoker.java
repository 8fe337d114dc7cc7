/*
 * Adapts a two-argument Kotlin function to the bridge's scan-result call, bound to one bridge and
 * one name.
 */
package app.speedtest;

import online.meldatro.app.CapybaraBridge;

import kotlin.jvm.functions.Function2;

public final class BridgeBinaryInvoker implements Function2<Object, Object, Object> {
    public final CapybaraBridge bridge;
    public final String name;

    public BridgeBinaryInvoker(CapybaraBridge bridge, String name) {
        this.bridge = bridge;
        this.name = name;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Both arguments are cast to String, so arguments of any other type throw
        // ClassCastException.
        return CapybaraBridge.resolveScanResult(this.bridge, this.name, (String) first, (String) second);
    }
}
