package app.util

import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner

/**
 * This replaces any owner tagged earlier, so the last call wins.
 */
fun View.attachBackDispatcher(onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner) {
    // Stores the owner on the view under a fixed resource id tag.
    setTag(2131231172, onBackPressedDispatcherOwner)
}
