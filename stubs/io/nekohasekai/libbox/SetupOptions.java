// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath, workingPath, tempPath;
    boolean fixAndroidStack, debug;
    long logMaxLines;
    public void setBasePath(String v) { basePath = v; }
    public void setWorkingPath(String v) { workingPath = v; }
    public void setTempPath(String v) { tempPath = v; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public void setDebug(boolean v) { debug = v; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
}
