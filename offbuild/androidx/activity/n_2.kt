package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Lambda

// Lazily created values of the activity, chosen by mode.
class n_2(
    val activity: ComponentActivity,
    val mode: Int,
) : Lambda<Any>(0), () -> Any {
  override fun invoke(): Any =
      when (mode) {
        0 -> {
          activity.reportFullyDrawn()
        }

        // The inner mode-0 n_2 calls reportFullyDrawn only when it is invoked.
        1 -> r_2(activity.l, n_2(activity, 0))

        else ->
            C(d_2(activity, 1)).also { dispatcher ->
              // The back observer must be registered on the main thread.
              if (Build.VERSION.SDK_INT >= 33) {
                // Below API 33 nothing is registered. Off the main thread, registration is posted
                // to the main looper through mode 0 of o_2.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                  Handler(Looper.getMainLooper())
                      .post(o_2(activity, 0, dispatcher))
                } else {
                  activity.g_2.a(h_2(dispatcher, activity))
                }
              }
            }
      }
}
