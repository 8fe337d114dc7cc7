/*
 * Wraps a Throwable in Failure and rethrows it from any Failure value.
 */
package app.util

import app.result.Failure

public inline fun createFailure(exception: Throwable): Failure {
   return Failure(exception)
}

public inline fun Any?.throwOnFailure() {
   if (this is Failure) {
      throw this.exception
   }
}
