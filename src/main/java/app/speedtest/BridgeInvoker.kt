package app.speedtest

import java.io.Serializable

import kotlin.jvm.internal.Ref

import online.meldatro.app.CapybaraBridge

import org.json.JSONObject

/**
 * Kind 0 needs a LongArray target and a Double argument, other kinds need a Ref target and a
 * JSONObject; a wrong pairing throws ClassCastException.
 */
class BridgeInvoker(val target: Serializable, val bridge: CapybaraBridge, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (kind) { 0 -> CapybaraBridge.handleValue(target as LongArray, bridge, p1 as Double)
                      else -> CapybaraBridge.handleJson(target as Ref.ObjectRef<*>, bridge, p1 as JSONObject) }
}
