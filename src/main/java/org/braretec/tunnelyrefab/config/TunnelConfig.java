/*
 * Keeps one process-wide instance, made by load() on the first getInstance call from the JSON
 * file, or from field defaults when the file is missing or unreadable. Gson reads and writes the
 * private fields directly, so every field, session tokens included, goes to the file. A field the
 * file lacks keeps its initial value, because Gson runs the no-argument constructor first.
 * SupabaseClient keeps its session here and reads it through getInstance on each call.
 */
package org.braretec.tunnelyrefab.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings and session, kept in config/tunnelyrefab.json under the loader's config
 * folder. Every setter saves, so values set by the screens survive a restart without save().
 */
public class TunnelConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set only by getInstance and load, which both lock the class.
     */
    private static TunnelConfig instance;

    // Where the backend and the relay are. Runs and tests point these at their own machine.
    private String supabaseUrl = "https://backend.example";
    private String supabaseAnonKey = "public-anon-key";
    /**
     * Static, so Gson neither writes nor reads it; relayServerUrl holds the value the file can
     * change.
     */
    public static final String DEFAULT_RELAY_SERVER_URL = "wss://relay.example";
    private String relayServerUrl = DEFAULT_RELAY_SERVER_URL;

    // Session
    private String userJwtToken = "";
    private String refreshToken = "";
    /**
     * Epoch seconds. At 0, any stored token counts as expired and is refreshed before use.
     */
    private long tokenExpiresAt = 0;
    private String supabaseUserId = "";
    /**
     * Empty until a version is accepted, so needsTosAcceptance is true for every version except
     * "".
     */
    private String acceptedTosVersion = "";

    // Hosting
    private int maxPlayers = 8;
    private boolean offlineMode = false;
    private String defaultGamemode = "survival";

    // Settings screen switches
    private boolean enableTunneling = true;
    private boolean debugMode = false;
    private boolean messageNotificationsEnabled = true;

    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("tunnelyrefab.json");
    }

    /** Reads the file again, as a restart does. */
    static synchronized TunnelConfig load() {
        // A read error leaves this null, and so does an empty file, for which Gson returns null;
        // both fall back to defaults.
        TunnelConfig config = null;
        Path path = file();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                config = GSON.fromJson(reader, TunnelConfig.class);
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to read config: " + e.getMessage());
            }
        }
        // Sets the static instance itself, so calling load() alone swaps the object every later
        // getInstance returns.
        instance = config != null ? config : new TunnelConfig();
        return instance;
    }

    /**
     * Locks this object. A write failure is only logged, so the value in memory stays set while
     * the file keeps the old one.
     */
    public synchronized void save() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to save config: " + e.getMessage());
        }
    }

    public boolean isAuthenticated() {
        // Only checks that a token is present, not whether it has expired.
        return userJwtToken != null && !userJwtToken.isEmpty();
    }

    public String getSupabaseUrl() { return supabaseUrl; }
    public String getSupabaseAnonKey() { return supabaseAnonKey; }
    public String getRelayServerUrl() { return relayServerUrl; }

    public String getUserJwtToken() { return userJwtToken; }
    public void setUserJwtToken(String token) { this.userJwtToken = token; save(); }

    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String token) { this.refreshToken = token; save(); }

    public long getTokenExpiresAt() { return tokenExpiresAt; }
    public void setTokenExpiresAt(long epochSeconds) { this.tokenExpiresAt = epochSeconds; save(); }

    public String getSupabaseUserId() { return supabaseUserId; }
    public void setSupabaseUserId(String userId) { this.supabaseUserId = userId; save(); }

    public boolean needsTosAcceptance(String currentTosVersion) {
        // A null version read from the file also calls for acceptance.
        return acceptedTosVersion == null || !acceptedTosVersion.equals(currentTosVersion);
    }
    public String getAcceptedTosVersion() { return acceptedTosVersion; }
    public void setAcceptedTosVersion(String version) { this.acceptedTosVersion = version; save(); }

    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; save(); }

    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; save(); }

    /**
     * Falls back to survival when the file stored the gamemode as null.
     */
    public String getDefaultGamemode() { return defaultGamemode != null ? defaultGamemode : "survival"; }
    public void setDefaultGamemode(String gamemode) { this.defaultGamemode = gamemode; save(); }

    public boolean isEnableTunneling() { return enableTunneling; }
    public void setEnableTunneling(boolean enabled) { this.enableTunneling = enabled; save(); }

    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; save(); }

    public boolean isMessageNotificationsEnabled() { return messageNotificationsEnabled; }
    public void setMessageNotificationsEnabled(boolean enabled) { this.messageNotificationsEnabled = enabled; save(); }
}
