// Stand-in for sing-box's libbox (gomobile; not served here): what the library asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    void autoDetectInterfaceControl(int fd) throws Exception;
    boolean usePlatformAutoDetectInterfaceControl();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces() throws Exception;
    ConnectionOwner findConnectionOwner(int protocol, String source, int sourcePort, String destination, int destinationPort) throws Exception;
    LocalDNSTransport localDNSTransport();
    WIFIState readWIFIState();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    void sendNotification(Notification notification);
    void startNeighborMonitor(NeighborUpdateListener listener);
    void closeNeighborMonitor(NeighborUpdateListener listener);
    void registerMyInterface(String name);
    String tailscaleHostname();
    String lookupSFTPServer();
    String readSystemSSHHostKey();
    int connectSSHAgent() throws Exception;
    void checkPlatformShell() throws Exception;
    PlatformUser lookupUser(String username) throws Exception;
    BridgeSession createBridge(BridgeOptions options) throws Exception;
    ShellSession openShellSession(PlatformUser user, String shell, StringIterator arguments, String workingDirectory, int columns, int rows) throws Exception;
    boolean usePlatformShell();
    boolean usePlatformBridge();
    void cancelNotification(String id, int type);
}
