// Stand-in for libbox's route prefix iterator (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
