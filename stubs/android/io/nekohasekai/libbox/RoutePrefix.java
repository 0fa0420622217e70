// Stand-in for sing-box's libbox (gomobile; not served here): one address and prefix length of a TUN inbound.
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() { return address; }
    public int prefix() { return prefix; }
}
