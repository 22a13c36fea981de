// Stand-in for libbox's connection owner (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** The uid owning a socket, with its user and package names when the platform knows them. */
public final class ConnectionOwner {
    int userId = -1;
    String userName = "";
    StringIterator androidPackageNames;

    public int getUserId() { return userId; }
    public void setUserId(int value) { userId = value; }
    public void setUserName(String value) { userName = value; }
    public void setAndroidPackageNames(StringIterator value) { androidPackageNames = value; }
}
