// Stand-in for libbox's command server handler (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);

    void triggerNativeCrash();

    int connectSSHAgent();
}
