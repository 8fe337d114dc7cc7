// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> it;
    RoutePrefixIterator(List<RoutePrefix> items) { it = items.iterator(); }
    public boolean hasNext() { return it.hasNext(); }
    public RoutePrefix next() { return it.next(); }
}
