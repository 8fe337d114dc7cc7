// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    int userId = -1;
    StringIterator packageNames;
    public void setUserId(int v) { userId = v; }
    public void setAndroidPackageNames(StringIterator v) { packageNames = v; }
}
