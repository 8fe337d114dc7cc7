/*
 * Stores the owner, or clears it with null, under one fixed view tag id.
 */
package app.util

import android.view.View
import app.owner.TreeOwner

public inline fun View.setTreeOwner(owner: TreeOwner?) {
   setTag(2131231173, owner)
}
