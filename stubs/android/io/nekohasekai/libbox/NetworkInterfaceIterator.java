// Stand-in for sing-box's libbox (gomobile; not served here): the platform's network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
