/*
 * Checks that a friend's status dot follows PresenceManager's heartbeat. Two fixture accounts
 * become friends, and Bob reads Alice's last_seen through getFriends. Her status must turn ONLINE
 * after start and OFFLINE right after stop. The singleton manager is started twice and stopped
 * twice, so repeated calls must not change the outcome.
 */
package org.braretec.tunnelyrefab.auth;

import static org.braretec.tunnelyrefab.auth.BackendFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.presence.PresenceManager.OnlineStatus;
import org.junit.jupiter.api.Test;

/** A friend's status dot from PresenceManager's heartbeat (in package auth for BackendFixture). */
class PresenceTest {
    static final String ALICE = "alice@presence.dev", BOB = "bob@presence.dev";

    /** Bob's view of Alice, read from getFriends as the friends screen reads it. */
    private static OnlineStatus aliceAsSeenByBob() {
        JsonObject row = JsonParser.parseString(as(BOB).getFriends().data).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject friend = row.getAsJsonObject("friend");
        // A missing or JSON-null last_seen counts as OFFLINE, which is the state before Alice's
        // first heartbeat.
        return friend.has("last_seen") && !friend.get("last_seen").isJsonNull()
                ? PresenceManager.getOnlineStatus(friend.get("last_seen").getAsString()) : OnlineStatus.OFFLINE;
    }

    @Test
    void friendLooksOnlineWhileRunningAndOfflineAfterStop() throws Exception {
        start();
        account(ALICE, "Alice");
        account(BOB, "Bob");
        assertTrue(as(ALICE).sendFriendRequestByUsername("Bob"));
        SupabaseClient b = as(BOB);
        assertTrue(b.acceptFriendRequest(JsonParser.parseString(b.getPendingFriendRequests().data)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString()));
        assertEquals(OnlineStatus.OFFLINE, aliceAsSeenByBob());

        SupabaseClient a = as(ALICE);
        PresenceManager presence = PresenceManager.getInstance();
        presence.start();
        presence.start();
        // Polls up to 100 times at 50 ms, about 5 seconds, for the first heartbeat to appear in
        // Alice's own profile.
        for (int i = 0; i < 100 && !a.getOwnProfile().has("last_seen"); i++) Thread.sleep(50);
        assertEquals(OnlineStatus.ONLINE, aliceAsSeenByBob());

        // Alice is selected again before stopping, and the OFFLINE check after stop has no wait,
        // so stopping must leave Bob's view reading offline at once.
        as(ALICE);
        presence.stop();
        presence.stop();
        assertEquals(OnlineStatus.OFFLINE, aliceAsSeenByBob());
    }
}
