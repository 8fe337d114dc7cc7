/*
 * Binds a bridge, one string argument and an opcode into a Runnable that, when run, dispatches to
 * one of fifteen single-string bridge calls.
 */
package app.speedtest;

import online.meldatro.app.CapybaraBridge;

/** Runs one of the bridge's single-string actions, selected by opcode. */
public final class StringBridgeTask implements Runnable {
    public final String argument;
    public final CapybaraBridge bridge;
    public final int opcode;

    /**
     * The opcode and argument are fixed at construction, so running the task again repeats the
     * same call with the same string.
     */
    public StringBridgeTask(CapybaraBridge bridge, String argument, int opcode) {
        this.opcode = opcode;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Selection is by exact opcode value; the argument is forwarded untouched, and the bridge
        // decides how to use it.
        switch (this.opcode) {
            case 0:
                CapybaraBridge.checkAppUpdate(this.bridge, this.argument);
                break;
            case 1:
                CapybaraBridge.downloadUpdate(this.bridge, this.argument);
                break;
            case 2:
                CapybaraBridge.waitForVpnConnect(this.bridge, this.argument);
                break;
            case 3:
                CapybaraBridge.loginTelegram(this.bridge, this.argument);
                break;
            case 4:
                CapybaraBridge.scanQr(this.bridge, this.argument);
                break;
            case 5:
                CapybaraBridge.fetchSeason(this.bridge, this.argument);
                break;
            case 6:
                CapybaraBridge.openExternalSafeAsync(this.bridge, this.argument);
                break;
            case 7:
                CapybaraBridge.evaluateJs(this.bridge, this.argument);
                break;
            case 8:
                CapybaraBridge.showToast(this.bridge, this.argument);
                break;
            case 9:
                CapybaraBridge.copyTextAsync(this.bridge, this.argument);
                break;
            case 10:
                CapybaraBridge.listLaunchableApps(this.bridge, this.argument);
                break;
            case 11:
                CapybaraBridge.openLinkUrl(this.bridge, this.argument);
                break;
            case 12:
                CapybaraBridge.refreshStatus(this.bridge, this.argument);
                break;
            case 13:
                CapybaraBridge.linkTelegram(this.bridge, this.argument);
                break;
            default:
                // Opcodes outside 0 to 13, negatives included, all run the speed test.
                CapybaraBridge.runSpeedTest(this.bridge, this.argument);
        }
    }
}
