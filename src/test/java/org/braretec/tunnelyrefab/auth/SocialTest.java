/*
 * Exercises the social calls of SupabaseClient against one backend started for the class: friend
 * requests, profile names and Terms, servers and invites, keys and messages, and finally the
 * friends and list screens in a booted console. Accounts come from BackendFixture's account, and
 * as(email) selects who acts, so a plain new SupabaseClient() acts for whoever was selected last.
 * Checks parse each result's data JSON through rows and only, and some look straight into
 * backend.store to confirm what was stored.
 */
package org.braretec.tunnelyrefab.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.braretec.tunnelyrefab.ui.screens.UnifiedFriendsScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_437;
import org.braretec.tunnelyrefab.ui.screens.FriendsScreen;
import org.braretec.tunnelyrefab.ui.screens.InviteFriendsScreen;
import org.braretec.tunnelyrefab.ui.screens.InvitesScreen;
import org.braretec.tunnelyrefab.ui.screens.JoinFriendsScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.backend.Backend;
import standin.host.Console;

import static org.braretec.tunnelyrefab.auth.BackendFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** Usernames, Terms, friends, servers, invites and messages between signed-in players, and the screens listing them. */
class SocialTest {
    /**
     * Kept so tests can query the backend's store directly and lock on it.
     */
    static Backend backend;

    @BeforeAll
    static void up() throws Exception { backend = start(); }

    private static JsonArray rows(String data) { return JsonParser.parseString(data).getAsJsonArray(); }

    /**
     * Fails the test, printing the raw JSON, unless data holds exactly one row, and returns that
     * row.
     */
    private static JsonObject only(String data) {
        JsonArray a = rows(data);
        assertEquals(1, a.size(), data);
        return a.get(0).getAsJsonObject();
    }

    /** Makes two friends: the second accepts the first's request. Leaves the second signed in. */
    private static void befriend(String askerEmail, String askedEmail, String askedName) {
        assertTrue(as(askerEmail).sendFriendRequestByUsername(askedName));
        SupabaseClient asked = as(askedEmail);
        // only() fails unless the asked account has exactly one pending request, so befriend
        // cannot be used while another request to that account is pending.
        assertTrue(asked.acceptFriendRequest(only(asked.getPendingFriendRequests().data).get("id").getAsString()));
    }

    @Test
    void addAcceptAndRemoveFriend() throws Exception {
        String alice = account("alice@test.dev", "Alice");
        String bob = account("bob@test.dev", "Bob");
        // The lower-case "bob" still finds the profile named Bob, so the lookup ignores case.
        assertTrue(as("alice@test.dev").sendFriendRequestByUsername("bob"));
        // A fresh client acts for Alice here, the account last selected by as, and friend_id on
        // her outgoing request is Bob's user id.
        JsonObject outgoing = only(new SupabaseClient().getOutgoingFriendRequests().data);
        assertEquals(bob, outgoing.get("friend_id").getAsString());
        assertEquals("Bob", outgoing.getAsJsonObject("friend").get("minecraft_name").getAsString());

        SupabaseClient b = as("bob@test.dev");
        JsonObject request = only(b.getPendingFriendRequests().data);
        assertEquals(alice, request.get("user_id").getAsString());
        assertEquals("Alice", request.getAsJsonObject("requester").get("minecraft_name").getAsString());
        // Accepting removes the request from Bob's pending list and turns it into a friend row
        // with status accepted.
        assertTrue(b.acceptFriendRequest(request.get("id").getAsString()));
        assertTrue(rows(b.getPendingFriendRequests().data).isEmpty());

        JsonObject seenByBob = only(b.getFriends().data);
        assertEquals("accepted", seenByBob.get("status").getAsString());
        assertEquals("Alice", seenByBob.getAsJsonObject("friend").get("minecraft_name").getAsString());
        // Bob's row for Alice also carries her address in friend_email.
        assertEquals("alice@test.dev", seenByBob.get("friend_email").getAsString());
        assertTrue(backend.store.areFriends(alice, bob));

        SupabaseClient a = as("alice@test.dev");
        JsonObject seenByAlice = only(a.getFriends().data);
        assertEquals("Bob", seenByAlice.getAsJsonObject("friend").get("minecraft_name").getAsString());
        // Removing uses the row id from Alice's side, and the friendship disappears from Bob's
        // list too.
        assertTrue(a.removeFriend(seenByAlice.get("id").getAsString()));
        assertTrue(rows(as("bob@test.dev").getFriends().data).isEmpty());
    }

    @Test
    void usernameRulesAndTerms() throws Exception {
        account("eve@test.dev", "Eve");
        SupabaseClient eve = as("eve@test.dev");
        // Eve's own name counts as available to her even in another case, so she can keep it with
        // different casing.
        assertTrue(eve.isUsernameAvailable("eve"), "one's own name in another case");
        // A null first argument is accepted, and the profile's minecraft_name becomes EVE_2.
        assertTrue(eve.createOrUpdateProfile(null, "EVE_2", "069a79f4-44e9-4726-a5be-fca90e38aaf5"));
        assertEquals("EVE_2", eve.getOwnProfile().get("minecraft_name").getAsString());
        // After the rename the old name is free again, even in its original case.
        assertTrue(eve.isUsernameAvailable("Eve"), "a released name is free again");
        assertTrue(eve.recordTosAcceptance("1.0.0"));
        // updateLastSeen is what makes last_seen appear in the caller's own profile.
        assertTrue(eve.updateLastSeen());
        assertTrue(eve.getOwnProfile().has("last_seen"));
    }

    @Test
    void serversAndInvites() throws Exception {
        account("host@test.dev", "Hoster");
        String guest = account("guest@test.dev", "Guest");
        // befriend leaves the guest selected, so the host is selected again before creating
        // servers.
        befriend("host@test.dev", "guest@test.dev", "Guest");

        SupabaseClient host = as("host@test.dev");
        JsonObject row = new JsonObject();
        row.addProperty("server_name", "Secret Base");
        // An invite_only server is created first, then a public copy that differs only in name,
        // visibility and session id.
        row.addProperty("visibility", "invite_only");
        row.addProperty("session_id", "sess-42");
        row.addProperty("public_endpoint", "ws://127.0.0.1:1/sess-42");
        row.addProperty("game_mode", "creative");
        String serverId = host.createServer(row);
        assertNotNull(serverId);
        // deepCopy leaves the invite_only row unchanged, while the copy keeps its endpoint and
        // game mode.
        JsonObject open = row.deepCopy();
        open.addProperty("server_name", "Open World");
        open.addProperty("visibility", "public");
        open.addProperty("session_id", "sess-43");
        String publicId = host.createServer(open);

        SupabaseClient g = as("guest@test.dev");
        // Only the public server is listed, and it comes joined with its host's profile name.
        JsonObject listed = only(g.getPublicServers().data);
        assertEquals("Hoster", listed.getAsJsonObject("host").get("minecraft_name").getAsString());
        // Before any invite the guest's friend servers hold only the public one, so invite_only
        // servers stay hidden.
        assertEquals(publicId, only(g.getFriendServers().data).get("id").getAsString(), "invite_only hidden before an invite");

        // The invite names the server by its session id and the invitee by email.
        assertTrue(as("host@test.dev").sendInvite("sess-42", "guest@test.dev"), "a session id names the server");
        g = as("guest@test.dev");
        JsonObject invite = only(g.getPendingInvites().data);
        assertEquals("Hoster", invite.get("inviter_name").getAsString());
        assertEquals("Secret Base", invite.get("server_name").getAsString());
        // The store records no accepted invite until the guest accepts.
        assertFalse(backend.store.hasAcceptedInvite(guest, "sess-42"));
        assertTrue(g.acceptInvite(invite.get("id").getAsString()));
        // Declining the invite after accepting it fails, because only a pending invite can be
        // declined.
        assertFalse(g.declineInvite(invite.get("id").getAsString()), "no longer pending");
        assertTrue(rows(g.getPendingInvites().data).isEmpty());
        assertTrue(backend.store.hasAcceptedInvite(guest, "sess-42"));
        // After accepting, the invite_only server joins the public one among the guest's friend
        // servers, giving two rows.
        assertEquals(2, rows(g.getFriendServers().data).size());

        SupabaseClient h = as("host@test.dev");
        JsonObject change = new JsonObject();
        change.addProperty("visibility", "friends_only");
        // Switching Open World to friends_only takes it off the public list.
        assertTrue(h.updateServer(publicId, change));
        assertTrue(rows(h.getPublicServers().data).isEmpty());
        // Deleting Secret Base leaves the guest one friend server, the now friends_only Open
        // World.
        assertTrue(h.deleteServer(serverId));
        assertEquals(1, rows(as("guest@test.dev").getFriendServers().data).size());
    }

    @Test
    void messagesKeysAndReadMarks() throws Exception {
        String fay = account("fay@test.dev", "Fay");
        String gus = account("gus@test.dev", "Gus");
        befriend("fay@test.dev", "gus@test.dev", "Gus");
        // befriend left Gus selected, so this publishes Gus's key; Fay publishes none, which is
        // why her own id returns null below.
        assertTrue(new SupabaseClient().publishPublicKey("R1VTLUtFWQ=="));

        SupabaseClient f = as("fay@test.dev");
        assertEquals("R1VTLUtFWQ==", f.getPublicKey(gus));
        assertNull(f.getPublicKey(fay));
        // sendMessage returns the new message's id, which the checks below use for ordering and
        // read marks.
        String first = f.sendMessage(gus, "hello");
        String second = f.sendMessage(gus, "are you there?");
        assertNotNull(first);

        SupabaseClient g = as("gus@test.dev");
        JsonArray history = rows(g.getMessages(fay, 50).data);
        // History comes newest first: index 0 is the second message and index 1 the first.
        assertEquals(second, history.get(0).getAsJsonObject().get("id").getAsString(), "newest first");
        JsonObject m = history.get(1).getAsJsonObject();
        // The conversation id joins both user ids with an underscore, the smaller string first;
        // ids a and b give a_b whichever of them sends.
        assertEquals(fay.compareTo(gus) < 0 ? fay + "_" + gus : gus + "_" + fay, m.get("conversation_id").getAsString());
        // The limit caps the rows returned, so a limit of 1 yields one of the two messages.
        assertEquals(1, rows(g.getMessages(fay, 1).data).size());
        assertEquals(2, rows(g.getUnreadMessages().data).size());
        // Marking the first message read leaves only the second unread, and the first gains
        // read_at in the history.
        assertTrue(g.markMessageAsRead(first));
        assertEquals(second, only(g.getUnreadMessages().data).get("id").getAsString());
        assertTrue(rows(g.getMessages(fay, 50).data).get(1).getAsJsonObject().has("read_at"));
    }

    @Test
    void friendsScreenReloadsAfterAcceptWithoutHoldingTheClientThread() throws Exception {
        String ivy = account("ivy@test.dev", "Ivy");
        String jon = account("jon@test.dev", "Jon");
        // Sent by the account selected now, Jon, as the "● Jon" row at the end confirms; Ivy is
        // then selected to accept it on the screen.
        assertTrue(new SupabaseClient().sendFriendRequestByUsername("Ivy"));
        as("ivy@test.dev");
        // The console boots after Ivy is selected, and try-with-resources closes it even when an
        // assertion fails.
        try (Console console = Console.boot(Path.of(System.getProperty("standin.gameDir")))) {
            console.client().execute(() -> console.client().method_1507(new UnifiedFriendsScreen(null)));
            waitShown(console, "1 pending"); // the first load has finished
            // Once the accept is stored, the backend is held until the screen has shown "Accepted!".
            CountDownLatch held = new CountDownLatch(1), shown = new CountDownLatch(1);
            AtomicBoolean inTime = new AtomicBoolean();
            // While this thread holds backend.store's monitor, any code synchronizing on the store
            // waits. The thread lets go once Accepted! is shown or after 3 seconds, and inTime
            // records which came first.
            Thread hold = new Thread(() -> {
                synchronized (backend.store) {
                    held.countDown();
                    try { inTime.set(shown.await(3, TimeUnit.SECONDS)); } catch (InterruptedException e) { }
                }
            });
            // Runs on the client thread. It clicks Accept and waits up to 2 seconds (200 × 10 ms)
            // for the friendship to be stored. It then starts the holder and returns only after
            // the holder owns the lock, so whatever the screen does after the accept meets a held
            // store.
            console.client().execute(() -> {
                console.run("click Accept");
                try {
                    for (int i = 0; i < 200 && !backend.store.areFriends(ivy, jon); i++) Thread.sleep(10);
                    hold.start();
                    held.await();
                } catch (InterruptedException e) { }
            });
            // Accepted! must appear while the store is held; inTime is false only if the holder's
            // 3 second wait ran out first.
            waitShown(console, "Accepted!");
            shown.countDown();
            hold.join();
            assertTrue(inTime.get(), "the client thread waited for the friend reload");
            // After the holder releases the store, the reloaded list shows one friend and Jon's
            // row.
            waitShown(console, "Friends (1)");
            assertTrue(console.run("show").contains("● Jon"));
        }
    }

    /** The list screens, each showing two rows, put the second row's button one row height below the first. */
    @Test
    void listScreensStackRowsOneRowHeightApart() throws Exception {
        // Una ends up with two friends, two friends_only servers and two invites, one each from
        // Vic and Wes, so each list screen below shows exactly two rows.
        account("una@test.dev", "Una");
        for (String name : new String[] {"Vic", "Wes"}) {
            String email = name.toLowerCase() + "@test.dev";
            account(email, name);
            // Vic or Wes asks and Una accepts; befriend leaves Una selected, so the host is
            // selected again before creating the server.
            befriend(email, "una@test.dev", "Una");
            JsonObject row = new JsonObject();
            row.addProperty("server_name", name + "'s world");
            row.addProperty("visibility", "friends_only");
            row.addProperty("session_id", "sess-" + name);
            SupabaseClient host = as(email);
            assertNotNull(host.createServer(row));
            assertTrue(host.sendInvite("sess-" + name, "una@test.dev"));
        }
        as("una@test.dev");
        // Closed in finally so that a failing screen check does not leave the console running.
        Console console = Console.boot(Path.of(System.getProperty("standin.gameDir")));
        try {
            // The expected spacing differs by screen: 35 px for friend rows and invite-friend
            // rows, 45 for received invites and 40 for joinable servers.
            assertRowsApart(console, new FriendsScreen(null), "Remove", 35);
            assertRowsApart(console, new InviteFriendsScreen(null, "sess-Vic"), "Invite", 35);
            assertRowsApart(console, new InvitesScreen(null), "✓", 45);
            assertRowsApart(console, new JoinFriendsScreen(null), "Join", 40);
        } finally {
            console.close();
        }
    }

    /**
     * Opens the screen and, for up to 200 one-tick waits, rescans show for button lines with this
     * label, keeping each y value; it stops as soon as two are found. For example, a Remove button
     * at y 80 with a row height of 35 needs the next Remove at 115.
     */
    private static void assertRowsApart(Console console, class_437 screen, String button, int rowHeight) {
        console.client().execute(() -> console.client().method_1507(screen));
        List<Integer> ys = new ArrayList<>();
        for (int tick = 0; tick < 200 && ys.size() < 2; tick++) {
            console.run("wait 1");
            ys.clear();
            Matcher m = Pattern.compile("button \"" + button + "\" at \\d+,(\\d+)").matcher(console.run("show"));
            while (m.find()) ys.add(Integer.parseInt(m.group(1)));
        }
        String name = screen.getClass().getSimpleName();
        // Exactly two matches are required, and the screen's class name labels any failure.
        assertEquals(2, ys.size(), name);
        assertEquals(ys.get(0) + rowHeight, ys.get(1), name);
    }
}
