package app.ui;

import viewutil.ViewStateStore;
import viewutil.ViewSupport;

import android.view.View;

import java.util.WeakHashMap;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    @Override
    public final void onViewAttachedToWindow(View view) {
        // Removed before anything else so the work runs only on the first attach for each
        // registration.
        view.removeOnAttachStateChangeListener(this);
        // Reading the static map loads the store class before the view is handled.
        WeakHashMap tags = ViewStateStore.tags;
        ViewSupport.onAttached(view);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
