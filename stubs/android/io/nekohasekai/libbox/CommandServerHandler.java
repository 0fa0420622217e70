// Stand-in for sing-box's libbox (gomobile; not served here): what the command server asks of the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload() throws Exception;
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled);
    void writeDebugMessage(String message);
    void triggerNativeCrash() throws Exception;
}
