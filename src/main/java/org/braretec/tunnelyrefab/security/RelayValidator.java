package org.braretec.tunnelyrefab.security;

import java.net.URI;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/** Tells whether the configured relay is one of the official ones, which the settings' defaults name. */
public class RelayValidator {
    private static final String[] TRUSTED_RELAYS = {TunnelConfig.DEFAULT_RELAY_SERVER_URL};

    public static class RelaySecurityStatus {
        private final boolean trusted;
        public final String message;

        RelaySecurityStatus(boolean trusted, String message) {
            this.trusted = trusted;
            this.message = message;
        }

        public boolean isTrusted() {
            return trusted;
        }
    }

    public static RelaySecurityStatus validateRelayConfig() {
        String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
        try {
            URI configured = URI.create(relayUrl);
            for (String trusted : TRUSTED_RELAYS) {
                URI official = URI.create(trusted);
                if (official.getScheme().equalsIgnoreCase(configured.getScheme())
                        && official.getHost().equalsIgnoreCase(configured.getHost())
                        && official.getPort() == configured.getPort()) {
                    return new RelaySecurityStatus(true, "Official relay server");
                }
            }
        } catch (Exception e) {
            return new RelaySecurityStatus(false, "The relay URL in your config is not valid.");
        }
        return new RelaySecurityStatus(false, "The relay server in your config is not an official relay.");
    }
}
