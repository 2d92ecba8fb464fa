package org.braretec.tunnelyrefab.config;

/** Lets tests outside this package re-read the settings file, as a restart does. */
public final class TunnelConfigAccess {
    /**
     * Calls load from inside the config package for tests elsewhere.
     */
    public static TunnelConfig reload() {
        return TunnelConfig.load();
    }
}
