/*
 * Proxy selector that sends every URI straight to its destination, offered as one shared static
 * instance, and ignores reports of failed connections.
 */
package net.rallaro;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import java.util.Collections;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override
    public List<Proxy> select(URI uri) {
        // A null URI is rejected rather than given a direct route.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    /**
     * No proxy is ever offered, so there is nothing to mark as failed.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioException) {
    }
}
