/*
 * Adds a suppressed exception. The self-check avoids the IllegalArgumentException
 * Throwable.addSuppressed raises when asked to suppress itself.
 */
package app.util

import app.reflect.AddSuppressedMethod
import app.sdk.SdkLevel
import java.lang.reflect.Method

internal fun Throwable.addSuppressedCompat(exception: Throwable) {
   if (this !== exception) {
      val sdkLevel: Int? = SdkLevel.value
      // Below level 19 the reflected method is used, or nothing happens if it is null; an unknown
      // (null) level takes the direct call.
      if (sdkLevel != null && sdkLevel < 19) {
         val method: Method? = AddSuppressedMethod.method
         if (method != null) {
            method.invoke(this, exception)
         }
      } else {
         (this as java.lang.Throwable).addSuppressed(exception)
      }
   }
}
