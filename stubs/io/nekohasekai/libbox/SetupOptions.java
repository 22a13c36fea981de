// Stand-in for libbox's setup options (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** Paths and command server settings; Libbox.setup keeps them for the engine's lifetime. */
public final class SetupOptions {
    String basePath, workingPath, tempPath, commandServerSecret;
    boolean fixAndroidStack;
    int commandServerListenPort;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public void setCommandServerListenPort(int value) { commandServerListenPort = value; }
    public void setCommandServerSecret(String value) { commandServerSecret = value; }
}
