package org.braretec.tunnelyrefab.tunnel;

import java.util.List;

import net.minecraft.class_1132;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;

public class TunnelManager {
    private static final String PENDING = "pending: Hosting and joining through the relay";
    private static final TunnelManager INSTANCE = new TunnelManager();

    public static class TunnelStatus { public boolean connected; public String publicEndpoint; public String sessionId; }

    public static TunnelManager getInstance() { return INSTANCE; }

    public TunnelStatus getStatus() { return new TunnelStatus(); }
    public boolean isHosting() { return false; }
    public void setDisconnectListener(Runnable listener) {}
    public boolean initializeTunnel(class_1132 server, String visibility, String serverName, List<PortForwardingConfig> enabledPorts) { throw new UnsupportedOperationException(PENDING); }
    public void shutdownTunnel() { throw new UnsupportedOperationException(PENDING); }
    public boolean updateServerVisibility(String visibility) { throw new UnsupportedOperationException(PENDING); }
    public SupabaseClient.AuthResult login(String email, String password) { throw new UnsupportedOperationException("pending: Accounts, profiles and friends: SupabaseClient, OAuthHelper and the backend stand-in"); }
    public SupabaseClient.AuthResult register(String email, String password, String minecraftName) { throw new UnsupportedOperationException("pending: Accounts, profiles and friends: SupabaseClient, OAuthHelper and the backend stand-in"); }
}
