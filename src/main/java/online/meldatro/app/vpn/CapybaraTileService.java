/*
 * Backs a Quick Settings tile that shows and toggles the VPN. When the tile starts listening,
 * refreshTile redraws its state, label, description, subtitle and icon from CapybaraVpnService's
 * static running flag. A tap asks the system to unlock the device, then runs a RunnableTask with
 * code 10 on this service. launchIntent opens an activity from the tile and collapses the panel.
 */
package online.meldatro.app.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.tasks.RunnableTask;
import online.meldatro.app.R;

public final class CapybaraTileService extends TileService {
    public static final int DEFAULT_CODE = 0;

    public final void launchIntent(Intent prepare) {
        try {
            // From Android 14, startActivityAndCollapse is given an immutable PendingIntent
            // (request code 7) that replaces any matching one; older versions take the Intent
            // itself with FLAG_ACTIVITY_NEW_TASK, which a service needs to start an activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent activity = PendingIntent.getActivity(this, 7, prepare,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                startActivityAndCollapse(activity);
            } else {
                prepare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(prepare);
            }
        } catch (Exception e) {
            // A failed collapse-launch falls back to a plain startActivity; if that also fails,
            // nothing opens and no error surfaces.
            try {
                prepare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(prepare);
            } catch (Exception ignored) {
            }
        }
    }

    public final void refreshTile() {
        Tile qsTile = getQsTile();
        // Without a tile object there is nothing to redraw yet.
        if (qsTile == null) {
            return;
        }
        boolean running = CapybaraVpnService.running;
        qsTile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        qsTile.setLabel(getString(R.string.tile_label));
        // The description and the stopped-state subtitle are fixed Russian-language strings.
        qsTile.setContentDescription(running ? "Выключить CAPY" : "Включить CAPY");
        // Tile subtitles exist only from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qsTile.setSubtitle(running ? VpnUtils.INSTANCE.describeCurrent(this) : "Не защищено");
        }
        qsTile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs));
        qsTile.updateTile();
    }

    @Override // android.service.quicksettings.TileService
    public final void onClick() {
        super.onClick();
        unlockAndRun(new RunnableTask(10, this));
    }

    @Override // android.service.quicksettings.TileService
    public final void onStartListening() {
        super.onStartListening();
        refreshTile();
    }
}
