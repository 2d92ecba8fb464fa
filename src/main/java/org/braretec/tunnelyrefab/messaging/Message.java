package org.braretec.tunnelyrefab.messaging;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** One chat message, its content already decrypted. */
public class Message {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private final String id;
    private final String senderId;
    private final String recipientId;
    private final String content;
    private final String sentAt;
    private final String readAt;
    private final String conversationId;

    public Message(String id, String senderId, String recipientId, String content, String sentAt, String readAt, String conversationId) {
        this.id = id;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.content = content != null ? content : "";
        this.sentAt = sentAt;
        this.readAt = readAt;
        this.conversationId = conversationId;
    }

    public String getId() { return id; }
    public String getContent() { return content; }

    public boolean isSentByUser(String userId) {
        return userId != null && userId.equals(senderId);
    }

    public boolean isRead() {
        return readAt != null;
    }

    /** Local HH:mm of sent_at, which is ISO-8601 with an offset or 'Z'. */
    public String getFormattedTime() {
        try {
            return OffsetDateTime.parse(sentAt).atZoneSameInstant(ZoneId.systemDefault()).format(TIME);
        } catch (Exception e) {
            return "";
        }
    }
}
