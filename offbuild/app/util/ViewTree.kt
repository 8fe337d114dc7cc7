package app.util

import android.view.View
import androidx.core.view.allViews
import app.tags.ViewTagHolder

internal fun View.forEachView() {
   for (child in allViews) {
      // Every view and descendant visited gets a holder, created here on first visit.
      var holder: ViewTagHolder? = child.getTag(2131231042) as ViewTagHolder?
      if (holder == null) {
         holder = ViewTagHolder()
         child.setTag(2131231042, holder)
      }

      val size: Int = holder.items.size
      val lastIndex: Int = size - 1
      // An empty holder makes the visit a no-op. Any stored entry throws.
      if (0 <= lastIndex) {
         // A stored entry is never usable here: a non-null one fails its cast, a null one its call.
         if (holder.items[lastIndex] != null) {
            throw ClassCastException()
         }

         throw NullPointerException()
      }
   }
}
