// Stand-in for sing-box's libbox (gomobile; not served here): the default-interface monitor the platform reports to.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
