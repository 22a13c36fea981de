/*
 * Adapts a Java List to libbox's NetworkInterfaceIterator by delegating both methods to one
 * iterator made at construction.
 */
package interfaces;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

/** Hands a list of interfaces to libbox, which walks it once with hasNext and next. */
public final class InterfaceIterator implements NetworkInterfaceIterator {
    public final Iterator<NetworkInterface> iterator;

    public InterfaceIterator(List<NetworkInterface> interfaces) {
        // Taken once, so the list can be walked only once; calling next past the end throws
        // NoSuchElementException.
        this.iterator = interfaces.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final NetworkInterface next() {
        return this.iterator.next();
    }
}
