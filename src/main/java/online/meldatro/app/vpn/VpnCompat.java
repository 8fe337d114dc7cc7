/*
 * Static VpnService helpers: one marks the builder's network as unmetered, and the other starts
 * the service in the foreground with notification id 42 and the special-use type.
 */
package online.meldatro.app.vpn;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public abstract class VpnCompat {
    public static void applyUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundCompat(CapybaraVpnService capybaraVpnService, Notification notification) {
        capybaraVpnService.startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
