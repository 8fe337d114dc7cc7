/*
 * Wraps a bridge and an opcode so that a chosen bridge action can be posted as a Runnable and run
 * later on whatever thread executes it.
 */
package app.speedtest;

import online.meldatro.app.CapybaraBridge;

/** Runs one of the bridge's argument-less actions, selected by opcode. */
public final class BridgeVoidTask implements Runnable {
    public final CapybaraBridge bridge;
    public final int opcode;

    /**
     * The opcode is fixed here and run() reads it each time, so a given task performs the same
     * action on every run.
     */
    public BridgeVoidTask(CapybaraBridge bridge, int opcode) {
        this.opcode = opcode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                CapybaraBridge.openVpnSettings(this.bridge);
                break;
            case 1:
                CapybaraBridge.openBotTelegram(this.bridge);
                break;
            case 2:
                CapybaraBridge.openSupport(this.bridge);
                break;
            case 3:
                CapybaraBridge.requestNotificationPermission(this.bridge);
                break;
            case 4:
                CapybaraBridge.openNotificationSettings(this.bridge);
                break;
            case 5:
                CapybaraBridge.clearWebViewCache(this.bridge);
                break;
            // Any opcode outside 0 to 5, negatives included, relaunches the app.
            default:
                CapybaraBridge.relaunchApp(this.bridge);
        }

    }
}
