package org.braretec.tunnelyrefab.messaging;

import java.util.function.Consumer;

public class MessageManager {
    private static final String PENDING = "pending: Chat, encryption and presence";
    private static final MessageManager INSTANCE = new MessageManager();

    public static MessageManager getInstance() { return INSTANCE; }

    public void start() { throw new UnsupportedOperationException(PENDING); }
    public void stop() { throw new UnsupportedOperationException(PENDING); }
    public void subscribeToConversation(String friendId, Consumer<Message> listener) { throw new UnsupportedOperationException(PENDING); }
    public void unsubscribeFromConversation(String friendId) { throw new UnsupportedOperationException(PENDING); }
    public void subscribeToUnreadCount(Consumer<Integer> listener) { throw new UnsupportedOperationException(PENDING); }
    public void unsubscribeFromUnreadCount(Consumer<Integer> listener) { throw new UnsupportedOperationException(PENDING); }
}
