package org.braretec.tunnelyrefab.presence;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Presence: while started, a heartbeat thread writes the user's {@code last_seen} every
 * {@link #HEARTBEAT_SECONDS} seconds. Friends derive a status from its age ({@link #getOnlineStatus}).
 * {@link #stop()} writes a {@code last_seen} far in the past so friends see the user offline at once.
 */
public final class PresenceManager {

    public static final int HEARTBEAT_SECONDS = 30;
    /** Younger than this: online (a few heartbeats may be missed). */
    public static final long ONLINE_SECONDS = 120;
    /** Younger than this: away; older: offline. */
    public static final long AWAY_SECONDS = 600;

    public enum OnlineStatus {
        ONLINE("§a●"),
        AWAY("§e●"),
        OFFLINE("§7●");

        public final String indicator;

        OnlineStatus(String indicator) {
            this.indicator = indicator;
        }
    }

    private static final PresenceManager INSTANCE = new PresenceManager();

    private Thread heartbeat;
    private volatile boolean running;

    private PresenceManager() {
    }

    public static PresenceManager getInstance() {
        return INSTANCE;
    }

    /** Starts the heartbeat; does nothing when it already runs. */
    public synchronized void start() {
        if (running && heartbeat != null && heartbeat.isAlive()) {
            return;
        }
        running = true;
        Thread t = new Thread(this::heartbeatLoop, "Tunnely-Presence");
        t.setDaemon(true);
        heartbeat = t;
        t.start();
        System.out.println("[Tunnely Presence] Started (heartbeat every " + HEARTBEAT_SECONDS + "s)");
    }

    /**
     * Stops the heartbeat and marks the user offline (last_seen set far back). Safe to call again; blocks at
     * most a few seconds because logout clears the session right after it returns.
     */
    public void stop() {
        Thread t;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            t = heartbeat;
            heartbeat = null;
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Thread offline = new Thread(() -> {
            try {
                if (new SupabaseClient().markOffline()) {
                    System.out.println("[Tunnely Presence] Marked offline");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Presence] Could not mark offline: " + e.getMessage());
            }
        }, "Tunnely-Presence-Offline");
        offline.setDaemon(true);
        offline.start();
        try {
            offline.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.out.println("[Tunnely Presence] Stopped");
    }

    private void heartbeatLoop() {
        while (running) {
            try {
                if (TunnelConfig.getInstance().isAuthenticated()) {
                    if (!new SupabaseClient().updateLastSeen()) {
                        System.err.println("[Tunnely Presence] Heartbeat failed");
                    }
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Presence] Heartbeat error: " + e.getMessage());
            }
            try {
                Thread.sleep(HEARTBEAT_SECONDS * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Status from the age of a {@code last_seen} timestamp; unparseable text is OFFLINE. */
    public static OnlineStatus getOnlineStatus(String lastSeen) {
        Instant seen = parseTimestamp(lastSeen);
        if (seen == null) {
            return OnlineStatus.OFFLINE;
        }
        long age = Duration.between(seen, Instant.now()).getSeconds();
        if (age < ONLINE_SECONDS) {
            return OnlineStatus.ONLINE;
        }
        if (age < AWAY_SECONDS) {
            return OnlineStatus.AWAY;
        }
        return OnlineStatus.OFFLINE;
    }

    /** ISO-8601 with offset or 'Z' (any fraction), Postgres' "yyyy-MM-dd HH:mm:ss+00", or no zone (UTC). */
    static Instant parseTimestamp(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String s = text.trim().replace(' ', 'T');
        if (s.matches(".*[+-]\\d\\d$")) {
            s = s + ":00";
        }
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception ignored) {
            // try without a zone
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (Exception ignored) {
            return null;
        }
    }
}
