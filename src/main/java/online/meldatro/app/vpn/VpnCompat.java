package online.meldatro.app.vpn;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.VpnService;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class VpnCompat {
    /**
     * Reports the VPN network as unmetered.
     */
    public static void applyUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    /**
     * Passes a fixed attribute id and a default style of 0.
     */
    public static void saveStyleableAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {
        coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 2130903348, 0);
    }

    public static void startForegroundCompat(CapybaraVpnService capybaraVpnService, Notification notification) {
        // The same notification id 42 on every call, with a fixed service type flag.
        capybaraVpnService.startForeground(42, notification, 1073741824);
    }
}
