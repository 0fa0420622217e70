// Stand-in for sing-box's libbox (gomobile; not served here): the TUN inbound handed to openTun.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/**
 * Carries only the MTU and the addresses, while libbox's TunOptions also reports routes and DNS
 * servers.
 */
public class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4, inet6;

    TunOptions(int mtu, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        this.mtu = mtu;
        this.inet4 = inet4;
        this.inet6 = inet6;
    }

    public int getMTU() { return mtu; }
    public RoutePrefixIterator getInet4Address() { return iterator(inet4); }
    public RoutePrefixIterator getInet6Address() { return iterator(inet6); }

    private static RoutePrefixIterator iterator(List<RoutePrefix> prefixes) {
        Iterator<RoutePrefix> items = prefixes.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return items.hasNext(); }
            public RoutePrefix next() { return items.next(); }
        };
    }
}
