/*
 * Looks up a strict-mode policy and builds a reuse exception for a fragment. findPolicy starts at
 * the given fragment and follows each fragment's A field until it reaches null, calling q() on
 * each and n() where q() holds. Whatever the walk finds, it returns defaultPolicy.
 * checkFragmentReuse builds the exception, reads its fragment's class only when the
 * "FragmentManager" tag is loggable at DEBUG (level 3), and then runs that lookup.
 */
package app.fragments

import android.util.Log
import androidx.fragment.app.Fragment

object FragmentStrictMode {
   val defaultPolicy: Policy = Policy.DEFAULT

   fun findPolicy(fragment: Fragment?): Policy {
      var current: Fragment? = fragment

      while (current != null) {
         if (current.q()) {
            current.n()
         }

         current = current.A
      }

      return defaultPolicy
   }

   fun checkFragmentReuse(fragment: Fragment, previousFragmentId: String) {
      val exception: FragmentReuseException = FragmentReuseException(
         fragment,
         "Attempting to reuse fragment $fragment with previous ID $previousFragmentId"
      )
      if (Log.isLoggable("FragmentManager", 3)) {
         exception.fragment.javaClass
      }

      findPolicy(fragment)
      Flag.DETECT_FRAGMENT_REUSE
   }
}
