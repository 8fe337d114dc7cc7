// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

import java.io.File;
import org.json.JSONObject;

public final class Libbox {
    static volatile SetupOptions setup;

    private Libbox() { }

    public static void setup(SetupOptions options) throws Exception {
        new File(options.workingPath).mkdirs();
        setup = options;
    }

    /** Refuses a config that is not a JSON object. */
    public static void checkConfig(String config) throws Exception {
        new JSONObject(config);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
