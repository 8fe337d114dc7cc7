/*
 * Registers broadcast receivers and starts foreground services through a Context, choosing the
 * registration form from the flags and permission passed in.
 */
package app.broadcast;

import app.util.PermissionUtils;
import app.util.StringUtils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public abstract class ReceiverCompat {
    public static Intent registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        // Bit 4 set with no permission takes the app-private path; every other combination goes to
        // the flagged overload below.
        if ((flags & 4) != 0 && permission == null) {
            // Not-exported receivers are protected by the app's own dynamic permission.
            String perm = ctx.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // A non-zero result from the check counts as not granted, and registration stops with
            // an exception naming the permission.
            int ret = PermissionUtils.checkPermission(ctx, perm);
            if (ret != 0) {
                throw new RuntimeException(StringUtils.concat("Permission ", perm, " is required by your application to receive broadcasts, please add it to your manifest"));
            } else {
                return ctx.registerReceiver(receiver, filter, perm, handler);
            }
        } else {
            // Only the lowest flag bit is forwarded here; bit 4 and the others are masked off.
            return ctx.registerReceiver(receiver, filter, permission, handler, flags & 1);
        }
    }

    public static ComponentName startForegroundService(Context ctx, Intent service) {
        return ctx.startForegroundService(service);
    }
}
