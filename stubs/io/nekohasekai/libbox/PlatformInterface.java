// Stand-in for libbox's platform interface (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    int openTun(TunOptions options);

    boolean includeAllNetworks();

    boolean underNetworkExtension();

    void clearDNSCache();

    void checkPlatformShell();

    String lookupSFTPServer();

    void registerMyInterface(String name);

    LocalDNSTransport localDNSTransport();

    NetworkInterfaceIterator getInterfaces() throws Exception;

    PlatformUser lookupUser(String name);

    boolean usePlatformBridge();

    BridgeSession createBridge(BridgeOptions options);

    boolean usePlatformShell();

    ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments, String terminal,
            int columns, int rows);

    void sendNotification(Notification notification);

    void cancelNotification(String identifier, int id);

    String tailscaleHostname();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    String readSystemSSHHostKey();

    WIFIState readWIFIState();

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);
}
