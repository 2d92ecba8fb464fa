/*
 * Feeds PresenceManager.getOnlineStatus timestamps built relative to the current time. It checks
 * the status bands, several timestamp forms the method must parse, and that unreadable text falls
 * back to OFFLINE.
 */
package org.braretec.tunnelyrefab.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.braretec.tunnelyrefab.presence.PresenceManager.OnlineStatus;
import org.junit.jupiter.api.Test;

/** The status thresholds: online under 2 minutes, away under 10, else offline; unreadable is offline. */
class OnlineStatusRuleTest {

    /**
     * Microsecond fractions with a colon offset such as +00:00.
     */
    private static final DateTimeFormatter DB = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    /**
     * Formats the instant that many seconds before now in UTC with that pattern.
     */
    private static String ago(long seconds) {
        return OffsetDateTime.ofInstant(Instant.now().minusSeconds(seconds), ZoneOffset.UTC).format(DB);
    }

    @Test
    void statusFollowsTheAgeOfLastSeen() {
        assertEquals(OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(ago(5)));
        // Each pair sits about 10 seconds on either side of a band edge: 110 and 130 around 120 s,
        // and 590 and 610 around 600 s. This leaves room for the time the test itself takes.
        assertEquals(OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(ago(110)));
        assertEquals(OnlineStatus.AWAY, PresenceManager.getOnlineStatus(ago(130)));
        assertEquals(OnlineStatus.AWAY, PresenceManager.getOnlineStatus(ago(590)));
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus(ago(610)));
        // A long-past timestamp without fraction digits still reads OFFLINE.
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus("1970-01-01T00:00:00+00:00"));
    }

    @Test
    void otherTimestampFormsAreRead() {
        // Instant.toString gives the ISO form ending in Z.
        assertEquals(OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(Instant.now().minusSeconds(3).toString()));
        // The form uses a space instead of T and a two-digit +00 offset.
        String postgres = ago(20).replace('T', ' ').replace("+00:00", "+00");
        assertEquals(OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(postgres));
        // The +01:00 offset must be applied, so 200 s ago falls in the away band between 120 and
        // 600.
        String cet = OffsetDateTime.ofInstant(Instant.now().minusSeconds(200), ZoneOffset.ofHours(1)).format(DB);
        assertEquals(OnlineStatus.AWAY, PresenceManager.getOnlineStatus(cet));
    }

    @Test
    void unreadableIsOffline() {
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus(""));
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus("yesterday"));
        // Out-of-range field values must also read OFFLINE.
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus("2026-13-45T99:00:00Z"));
    }
}
