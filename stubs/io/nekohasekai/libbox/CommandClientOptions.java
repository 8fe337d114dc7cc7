// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    long statusInterval = 1_000_000_000L;
    final List<Integer> commands = new ArrayList<>();
    public void setStatusInterval(long nanos) { statusInterval = nanos; }
    public void addCommand(int command) { commands.add(command); }
}
