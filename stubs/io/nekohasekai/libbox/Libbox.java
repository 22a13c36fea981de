// Stand-in for libbox's package functions (libbox is not served by any registry).
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

public final class Libbox {
    static volatile SetupOptions setupOptions; // kept for the engine's lifetime

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    /** The stand-in never stops or reloads by itself, so it has nothing to tell the handler. */
    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(platform);
    }

    /** The stand-in has no status or log stream, so the options are not read. */
    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler);
    }

    /** {@code length} random bytes in lower-case hex. */
    public static StringBox randomHex(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return new StringBox(HexFormat.of().formatHex(bytes));
    }

    /**
     * The socket's uid from the kernel's tables, /proc/net/tcp|udp and their "6" twins. A socket
     * bound to the wildcard address matches, and so does an unconnected one's zero remote end.
     */
    public static ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws IOException {
        String table = ipProtocol == 6 ? "/proc/net/tcp" : ipProtocol == 17 ? "/proc/net/udp" : null;
        if (table == null) throw new IllegalArgumentException("find connection owner: protocol " + ipProtocol);
        InetAddress source = InetAddress.getByName(sourceAddress);
        InetAddress destination = InetAddress.getByName(destinationAddress);
        for (Path path : new Path[] {Path.of(table), Path.of(table + "6")}) {
            List<String> lines = Files.exists(path) ? Files.readAllLines(path) : List.of("");
            // After the title line: sl local remote st queues tr retrnsmt uid ...
            for (String line : lines.subList(1, lines.size())) {
                String[] fields = line.trim().split("\\s+");
                if (endpoint(fields[1], source, sourcePort) && endpoint(fields[2], destination, destinationPort)) {
                    ConnectionOwner owner = new ConnectionOwner();
                    owner.setUserId(Integer.parseInt(fields[7]));
                    return owner;
                }
            }
        }
        throw new IllegalStateException("find connection owner: no socket " + sourceAddress + ":" + sourcePort);
    }

    /** Whether a table's "HEXADDR:HEXPORT" is this endpoint or a wildcard standing for it. */
    private static boolean endpoint(String field, InetAddress address, int port) throws IOException {
        int colon = field.indexOf(':');
        ByteBuffer bytes = ByteBuffer.allocate(colon / 2);
        for (int i = 0; i < colon; i += 8) {
            // The kernel prints each 32-bit word in host byte order.
            int word = (int) Long.parseLong(field.substring(i, i + 8), 16);
            bytes.putInt(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes(word) : word);
        }
        // Like getByName, getByAddress makes an IPv4-mapped IPv6 address the IPv4 one.
        InetAddress fieldAddress = InetAddress.getByAddress(bytes.array());
        int fieldPort = Integer.parseInt(field.substring(colon + 1), 16);
        boolean wildcard = fieldAddress.isAnyLocalAddress();
        return wildcard && fieldPort == 0 || fieldPort == port && (wildcard || fieldAddress.equals(address));
    }
}
