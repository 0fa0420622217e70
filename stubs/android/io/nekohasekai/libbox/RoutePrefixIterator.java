// Stand-in for sing-box's libbox (gomobile; not served here): the addresses of a TUN inbound.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
