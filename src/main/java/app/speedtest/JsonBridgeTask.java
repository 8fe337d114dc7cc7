/*
 * Packages a bridge, a string argument and a JSON payload with an opcode, so that one of ten
 * bridge actions can be queued as a Runnable.
 */
package app.speedtest;

import online.meldatro.app.CapybaraBridge;

import org.json.JSONObject;

/** Runs one of the bridge's string-and-JSON actions, selected by opcode. */
public final class JsonBridgeTask implements Runnable {
    public final String argument;
    public final CapybaraBridge bridge;
    public final JSONObject payload;
    public final int opcode;

    /**
     * The three constructors differ only in parameter order and each stores the same four fields,
     * so callers can use whichever argument order they hold.
     */
    public JsonBridgeTask(CapybaraBridge bridge, String argument, JSONObject payload, int opcode) {
        this.opcode = opcode;
        this.bridge = bridge;
        this.argument = argument;
        this.payload = payload;
    }

    public JsonBridgeTask(CapybaraBridge bridge, JSONObject payload, String argument, int opcode) {
        this.opcode = opcode;
        this.bridge = bridge;
        this.payload = payload;
        this.argument = argument;
    }

    public JsonBridgeTask(JSONObject payload, CapybaraBridge bridge, String argument, int opcode) {
        this.opcode = opcode;
        this.payload = payload;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each opcode maps to one bridge call that takes the argument and then the payload, in
        // that order, whichever constructor built the task.
        switch (this.opcode) {
            case 0:
                // Fields are passed unchanged, so a null argument or payload reaches the bridge as
                // null.
                CapybaraBridge.authWithCode(this.bridge, this.argument, this.payload);
                break;
            case 1:
                CapybaraBridge.loginWithKey(this.bridge, this.argument, this.payload);
                break;
            case 2:
                CapybaraBridge.loginGoogle(this.bridge, this.argument, this.payload);
                break;
            case 3:
                CapybaraBridge.loginApple(this.bridge, this.argument, this.payload);
                break;
            case 4:
                CapybaraBridge.handleAppleTicket(this.bridge, this.argument, this.payload);
                break;
            case 5:
                CapybaraBridge.configureVpn(this.bridge, this.argument, this.payload);
                break;
            case 6:
                CapybaraBridge.openTelegramBotLink(this.bridge, this.argument, this.payload);
                break;
            case 7:
                CapybaraBridge.loadAppIcons(this.bridge, this.argument, this.payload);
                break;
            case 8:
                CapybaraBridge.pingServersAsync(this.bridge, this.argument, this.payload);
                break;
            // Every opcode other than 0 to 8, negatives included, falls through to askAi.
            default:
                CapybaraBridge.askAi(this.bridge, this.argument, this.payload);
        }

    }
}
