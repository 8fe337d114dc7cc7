/*
 * A Runnable whose action is fixed by the id given at construction: id 0 calls
 * VpnTrafficMonitor.dispatchStopStatus, and any other id calls ThreadUtils.drain.
 */
package online.meldatro.app.vpn;

import app.util.ThreadUtils;

public final class DeferredTask implements Runnable {
    public final int taskId;

    public DeferredTask(int i) {
        this.taskId = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0:
                VpnTrafficMonitor.dispatchStopStatus();
                return;
            default:
                ThreadUtils.drain();
                return;
        }
    }
}
