package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Watches for new messages to the user: a background thread ("Tunnely-Messages") polls the unread messages every
 * {@link #POLL_MILLIS} ms, hands each new one (decrypted) to the subscriber of its conversation, reports the total
 * unread count, and, with Message Notifications on, posts a chat HUD notice for a new message whose chat is not open.
 * Every message is announced at most once.
 */
public final class MessageManager {

    public static final long POLL_MILLIS = 2000;

    private static final MessageManager INSTANCE = new MessageManager();

    private final Map<String, Consumer<Message>> conversations = new ConcurrentHashMap<>();
    private final Set<Consumer<Integer>> unreadListeners = new CopyOnWriteArraySet<>();
    /** Ids already seen by the poller (announced or summarised). */
    private final Set<String> seenIds = ConcurrentHashMap.newKeySet();
    /** Ids handed to a conversation subscriber. */
    private final Set<String> deliveredIds = ConcurrentHashMap.newKeySet();
    /** The unread messages of the last poll, decrypted, oldest first. */
    private volatile List<Incoming> lastUnread = Collections.emptyList();
    private volatile int lastUnreadCount = -1;
    private final Map<String, String> friendNames = new ConcurrentHashMap<>();

    private Thread poller;
    private volatile boolean running;
    private volatile boolean firstPoll;

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    /** Starts the background check; does nothing when it already runs. */
    public synchronized void start() {
        if (running && poller != null && poller.isAlive()) {
            return;
        }
        running = true;
        firstPoll = true;
        Thread t = new Thread(this::pollLoop, "Tunnely-Messages");
        t.setDaemon(true);
        poller = t;
        t.start();
        System.out.println("[Tunnely Messages] Started (checking every " + POLL_MILLIS + "ms)");
    }

    /** Stops the background check and forgets what it saw (the next user starts clean). Safe to call again. */
    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = poller;
            poller = null;
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.out.println("[Tunnely Messages] Stopped");
        }
        seenIds.clear();
        deliveredIds.clear();
        friendNames.clear();
        lastUnread = Collections.emptyList();
        lastUnreadCount = -1;
    }

    public void subscribeToConversation(String friendId, Consumer<Message> listener) {
        if (friendId == null || listener == null) {
            return;
        }
        conversations.put(friendId, listener);
        // Hand over unread messages the poller already holds, so none slips between history load and subscription.
        for (Incoming m : lastUnread) {
            if (friendId.equals(m.senderId)) {
                deliver(listener, m);
            }
        }
    }

    public void unsubscribeFromConversation(String friendId) {
        if (friendId != null) {
            conversations.remove(friendId);
        }
    }

    public void subscribeToUnreadCount(Consumer<Integer> listener) {
        if (listener == null) {
            return;
        }
        unreadListeners.add(listener);
        int count = lastUnreadCount;
        if (count >= 0) {
            safeAccept(listener, count);
        }
    }

    public void unsubscribeFromUnreadCount(Consumer<Integer> listener) {
        unreadListeners.remove(listener);
    }

    // ---- polling ----

    private void pollLoop() {
        while (running) {
            try {
                if (TunnelConfig.getInstance().isAuthenticated()) {
                    pollOnce();
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Messages] Check failed: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void pollOnce() {
        SupabaseClient.MessagesResult result = new SupabaseClient().getUnreadMessages();
        if (result == null || !result.success || result.data == null || !running) {
            return;
        }
        String userId = TunnelConfig.getInstance().getSupabaseUserId();
        JsonArray rows = JsonParser.parseString(result.data).getAsJsonArray();

        List<Incoming> unread = new ArrayList<>();
        List<Incoming> fresh = new ArrayList<>();
        for (JsonElement element : rows) {
            Incoming m = parse(element.getAsJsonObject());
            if (m == null || m.senderId.equals(userId)) {
                continue;
            }
            unread.add(m);
            if (seenIds.add(m.id)) {
                fresh.add(m);
            }
        }
        Collections.reverse(unread); // rows come newest first
        Collections.reverse(fresh);
        lastUnread = unread;

        boolean backlog = firstPoll;
        firstPoll = false;
        List<Incoming> outsideChat = new ArrayList<>();
        for (Incoming m : fresh) {
            Consumer<Message> listener = conversations.get(m.senderId);
            if (listener != null) {
                deliver(listener, m);
            } else {
                outsideChat.add(m);
            }
        }
        // A subscriber may have joined late: pass it unread messages it has not had yet.
        for (Incoming m : unread) {
            Consumer<Message> listener = conversations.get(m.senderId);
            if (listener != null && !deliveredIds.contains(m.id)) {
                deliver(listener, m);
            }
        }

        if (!outsideChat.isEmpty() && TunnelConfig.getInstance().isMessageNotificationsEnabled()) {
            if (backlog) {
                int n = outsideChat.size();
                notifyInGame("§b[Tunnely] §eYou have " + n + " unread message" + (n == 1 ? "" : "s"));
            } else {
                // No content in the notice: chat lines end up in the game log, and the message may be end-to-end encrypted.
                for (Incoming m : outsideChat) {
                    notifyInGame("§b[Tunnely] §e💬 New message from " + senderName(m.senderId));
                }
            }
        }

        int count = unread.size();
        if (count != lastUnreadCount) {
            lastUnreadCount = count;
            for (Consumer<Integer> l : unreadListeners) {
                safeAccept(l, count);
            }
        }
    }

    /** An unread message row: its id and sender, and the decrypted Message (null when it cannot be decrypted). */
    private static final class Incoming {
        final String id;
        final String senderId;
        final Message message;

        Incoming(String id, String senderId, Message message) {
            this.id = id;
            this.senderId = senderId;
            this.message = message;
        }
    }

    /** A row of getUnreadMessages with its content decrypted; null when a field is missing. */
    private static Incoming parse(JsonObject row) {
        try {
            String id = row.get("id").getAsString();
            String senderId = row.get("sender_id").getAsString();
            String content = row.get("content").getAsString();
            String readAt = row.has("read_at") && !row.get("read_at").isJsonNull() ? row.get("read_at").getAsString() : null;
            Message message = null;
            try {
                message = new Message(id, senderId, row.get("recipient_id").getAsString(),
                        EncryptionKeyManager.decryptMessage(content), row.get("sent_at").getAsString(), readAt,
                        row.get("conversation_id").getAsString());
            } catch (IllegalStateException e) {
                System.err.println("[Tunnely Messages] Cannot decrypt message " + id + ": " + e.getMessage());
            }
            return new Incoming(id, senderId, message);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Hands a message to its chat; one that cannot be decrypted is dropped, as the chat's history load does. */
    private void deliver(Consumer<Message> listener, Incoming m) {
        deliveredIds.add(m.id);
        if (m.message == null) {
            return;
        }
        try {
            listener.accept(m.message);
        } catch (RuntimeException e) {
            System.err.println("[Tunnely Messages] Conversation listener failed: " + e.getMessage());
        }
    }

    private static void safeAccept(Consumer<Integer> listener, int count) {
        try {
            listener.accept(count);
        } catch (RuntimeException e) {
            System.err.println("[Tunnely Messages] Unread listener failed: " + e.getMessage());
        }
    }

    private String senderName(String senderId) {
        String name = friendNames.get(senderId);
        if (name == null) {
            loadFriendNames();
            name = friendNames.get(senderId);
        }
        return name != null ? name : "a friend";
    }

    /** Names of accepted friends from getFriends rows (the other user's id and the {@code friend} profile). */
    private void loadFriendNames() {
        try {
            SupabaseClient.FriendListResult friends = new SupabaseClient().getFriends();
            if (friends == null || !friends.success || friends.data == null) {
                return;
            }
            String userId = TunnelConfig.getInstance().getSupabaseUserId();
            for (JsonElement e : JsonParser.parseString(friends.data).getAsJsonArray()) {
                JsonObject row = e.getAsJsonObject();
                if (!row.has("user_id") || !row.has("friend_id") || !row.has("friend") || row.get("friend").isJsonNull()) {
                    continue;
                }
                String requesterId = row.get("user_id").getAsString();
                String other = requesterId.equals(userId) ? row.get("friend_id").getAsString() : requesterId;
                JsonObject profile = row.getAsJsonObject("friend");
                if (profile.has("minecraft_name") && !profile.get("minecraft_name").isJsonNull()) {
                    friendNames.put(other, profile.get("minecraft_name").getAsString());
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Could not load friend names: " + e.getMessage());
        }
    }

    private static void notifyInGame(String text) {
        System.out.println("[Tunnely Messages] Notice: " + text);
        try {
            class_310 client = class_310.method_1551();
            if (client == null) {
                return;
            }
            client.execute(() -> {
                if (client.field_1705 != null) {
                    client.field_1705.method_1743().method_1812(class_2561.method_43470(text));
                }
            });
        } catch (RuntimeException e) {
            System.err.println("[Tunnely Messages] Could not show notice: " + e.getMessage());
        }
    }
}
