// Stand-in for sing-box's libbox (gomobile; not served here): one network interface as the platform describes it.
package io.nekohasekai.libbox;

public class NetworkInterface {
    private String name = "";
    private int index, mtu, flags;
    private StringIterator addresses;

    public void setName(String name) { this.name = name; }
    public void setIndex(int index) { this.index = index; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    public void setFlags(int flags) { this.flags = flags; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
}
