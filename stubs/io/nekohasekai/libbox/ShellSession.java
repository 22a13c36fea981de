// Stand-in for libbox's shell session (libbox is not served by any registry): the app offers no shell.
package io.nekohasekai.libbox;

public interface ShellSession {
}
