/*
 * Drives friend chat end to end on the shared backend. Setup creates four accounts, makes Alice
 * and Bob friends and gives Bob keys, and each test switches the JVM's single session with as.
 * Alice's messages are encrypted for Bob and sent. They are then read back as Bob through
 * MessageManager's conversation and unread-count subscriptions, through the client's HUD, and
 * through EncryptionKeyManager directly.
 */
package org.braretec.tunnelyrefab.auth;

import static org.braretec.tunnelyrefab.auth.BackendFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.Message;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.backend.Backend;

/** Chat between friends through MessageManager and EncryptionKeyManager (in package auth for BackendFixture). */
class ChatTest {
    static final String ALICE = "alice@chat.dev", BOB = "bob@chat.dev", CAROL = "carol@chat.dev", DAVE = "dave@chat.dev";
    static Backend backend;
    static class_310 client;
    /**
     * User ids of the accounts; Carol's isn't kept because no test addresses her by id.
     */
    static String alice, bob, dave;

    @BeforeAll
    static void up() throws Exception {
        backend = start();
        client = new class_310();
        alice = account(ALICE, "Alice");
        bob = account(BOB, "Bob");
        account(CAROL, "Carol");
        dave = account(DAVE, "Dave");
        // Alice asks by username; Bob takes the first pending request's id and accepts it, making
        // them friends.
        assertTrue(as(ALICE).sendFriendRequestByUsername("Bob"));
        SupabaseClient b = as(BOB);
        String request = JsonParser.parseString(b.getPendingFriendRequests().data)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(b.acceptFriendRequest(request));
        // Signing in as Bob again right before initializeKeys makes the created keys Bob's.
        as(BOB);
        assertTrue(EncryptionKeyManager.initializeKeys());
    }

    @AfterAll
    static void down() {
        MessageManager.getInstance().stop();
        backend.stop();
    }

    private static List<String> hud() {
        // Runs queued client tasks first so notices posted from other threads show up in the list.
        client.standinRunTasks();
        return client.field_1705.method_1743().standinMessages();
    }

    /**
     * Polls every 50 ms for up to 10 s, running client tasks each round so callbacks can land.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            client.standinRunTasks();
            if (done.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** Signs in as Alice, sends Bob an encrypted message, and signs back in as Bob. */
    private static String aliceSends(String text) {
        as(ALICE);
        assertTrue(EncryptionKeyManager.initializeKeys());
        assertTrue(EncryptionKeyManager.synchronizeKeysWithFriend(bob).success);
        EncryptionKeyManager.EncryptionResult enc = EncryptionKeyManager.encryptMessage(text, bob);
        assertTrue(enc.success, enc.errorMessage);
        // The wire text must carry the E2EE1: prefix and must not contain the plaintext.
        assertTrue(enc.encryptedMessage.startsWith("E2EE1:") && !enc.encryptedMessage.contains(text));
        String id = new SupabaseClient().sendMessage(bob, enc.encryptedMessage);
        assertNotNull(id);
        // Switches back so the caller continues as the recipient.
        as(BOB);
        return id;
    }

    @Test
    void newMessagesReachTheOpenChatDecryptedOrShowOneNotice() throws Exception {
        String first = aliceSends("hello Bob");
        List<Message> chat = new CopyOnWriteArrayList<>();
        List<Integer> unread = new CopyOnWriteArrayList<>();
        MessageManager manager = MessageManager.getInstance();
        manager.subscribeToUnreadCount(unread::add);
        manager.subscribeToConversation(alice, chat::add);
        // start, and later stop, are each called twice; the one-notice assertion below checks that
        // the repeat causes no duplicate notices.
        manager.start();
        manager.start();

        waitFor("the open chat to get the message", () -> !chat.isEmpty());
        assertEquals(first, chat.get(0).getId());
        assertEquals("hello Bob", chat.get(0).getContent());
        waitFor("unread count 1", () -> unread.contains(1));
        // While Alice's conversation is subscribed, new messages go to the chat and no HUD notice
        // appears.
        assertTrue(hud().isEmpty(), "no notice while the chat is open: " + hud());

        // Once unsubscribed, the next message must raise a notice instead of reaching the chat
        // list.
        manager.unsubscribeFromConversation(alice);
        aliceSends("are you there?");
        waitFor("a notice", () -> !hud().isEmpty());
        waitFor("unread count 2", () -> unread.get(unread.size() - 1) == 2);
        // Waits two more poll intervals so any repeated notice for the same message would have
        // appeared before the count.
        Thread.sleep(2 * MessageManager.POLL_MILLIS + 500);
        List<String> notices = hud();
        assertEquals(1, notices.size(), notices.toString());
        assertTrue(notices.get(0).contains("New message from Alice"), notices.get(0));
        assertEquals(1, chat.size(), "a closed chat gets nothing");

        // Marking the first message and then the remaining unread one as read must drive the
        // subscribed count back to 0.
        for (Message m : chat) new SupabaseClient().markMessageAsRead(m.getId());
        String second = JsonParser.parseString(new SupabaseClient().getUnreadMessages().data)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        new SupabaseClient().markMessageAsRead(second);
        waitFor("unread count 0", () -> unread.get(unread.size() - 1) == 0);
        manager.stop();
        manager.stop();
    }

    @Test
    void senderAndRecipientDecryptAThirdAccountCannot() {
        as(ALICE);
        assertTrue(EncryptionKeyManager.initializeKeys());
        assertTrue(EncryptionKeyManager.synchronizeKeysWithFriend(bob).success);
        String box = EncryptionKeyManager.encryptMessage("meet at spawn ✓", bob).encryptedMessage;
        assertEquals("meet at spawn ✓", EncryptionKeyManager.decryptMessage(box));

        as(BOB);
        // reset drops the in-memory keys, so decrypting as Bob must load his keys again.
        EncryptionKeyManager.reset();
        assertEquals("meet at spawn ✓", EncryptionKeyManager.decryptMessage(box), "keys are read back from disk");

        as(CAROL);
        assertTrue(EncryptionKeyManager.initializeKeys());
        // Carol has keys of her own, but the box was made for Bob, so decryption throws.
        assertThrows(RuntimeException.class, () -> EncryptionKeyManager.decryptMessage(box));
        as(ALICE);
        // Back as Alice, who could decrypt the original, this strips the 6-character E2EE1:
        // prefix, flips the lowest bit of the first ciphertext byte and rebuilds the box;
        // decryption must reject the altered ciphertext.
        JsonObject fields = JsonParser.parseString(new String(Base64.getDecoder().decode(box.substring(6)))).getAsJsonObject();
        byte[] ct = Base64.getDecoder().decode(fields.get("ct").getAsString());
        ct[0] ^= 1;
        fields.addProperty("ct", Base64.getEncoder().encodeToString(ct));
        String damaged = "E2EE1:" + Base64.getEncoder().encodeToString(fields.toString().getBytes());
        assertThrows(RuntimeException.class, () -> EncryptionKeyManager.decryptMessage(damaged));
    }

    @Test
    void plaintextPassesThroughAndAFriendWithoutKeysIsReported() {
        as(CAROL);
        // Text without the prefix, including the empty string, is returned unchanged rather than
        // rejected.
        assertEquals("plain old text", EncryptionKeyManager.decryptMessage("plain old text"));
        assertEquals("", EncryptionKeyManager.decryptMessage(""));
        // Dave has an account but never ran initializeKeys, so there is nothing to synchronize
        // with.
        EncryptionKeyManager.SyncResult sync = EncryptionKeyManager.synchronizeKeysWithFriend(dave);
        assertFalse(sync.success);
        assertEquals("Friend has not set up encryption yet", sync.message);
    }
}
