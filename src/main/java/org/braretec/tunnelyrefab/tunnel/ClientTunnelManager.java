package org.braretec.tunnelyrefab.tunnel;

import java.util.function.Consumer;

public class ClientTunnelManager {
    private static final ClientTunnelManager INSTANCE = new ClientTunnelManager();

    public static ClientTunnelManager getInstance() { return INSTANCE; }

    public void connectToServer(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        throw new UnsupportedOperationException("pending: Hosting and joining through the relay");
    }
}
