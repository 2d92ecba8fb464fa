package org.braretec.tunnelyrefab.presence;

public class PresenceManager {
    private static final String PENDING = "pending: Chat, encryption and presence";
    private static final PresenceManager INSTANCE = new PresenceManager();

    public enum OnlineStatus {
        ONLINE("§a●"), OFFLINE("§7●");
        public final String indicator;
        OnlineStatus(String indicator) { this.indicator = indicator; }
    }

    public static PresenceManager getInstance() { return INSTANCE; }

    public void start() { throw new UnsupportedOperationException(PENDING); }
    public void stop() { throw new UnsupportedOperationException(PENDING); }
    public static OnlineStatus getOnlineStatus(String lastSeen) { throw new UnsupportedOperationException(PENDING); }
}
