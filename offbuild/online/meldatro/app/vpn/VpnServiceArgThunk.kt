/*
 * Wraps a service, an argument and an index into a no-argument function; invoking it runs one of
 * two service callbacks, chosen by index.
 */
package online.meldatro.app.vpn

import java.io.Serializable

class VpnServiceArgThunk(
  val service: CapybaraVpnService,
  val arg: Serializable,
  val index: Int,
) : () -> Unit {
  override fun invoke() {
    when (index) {
      // Index 0 casts the argument to String, and any other index casts it for
      // watchXrayHealthCallback, so a mismatched argument throws ClassCastException.
      0 -> CapybaraVpnService.onStartCommandCallback(service, arg as String)
      else -> {
        CapybaraVpnService.watchXrayHealthCallback(service, arg as kotlin.jvm.internal.l_2)
      }
    }
  }
}
