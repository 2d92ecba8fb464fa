/*
 * A chat screen for one friend: method_25426 builds an input field with Send and Back buttons,
 * fetches up to 50 past messages on a background thread, subscribes to live messages through
 * MessageManager and sets up end-to-end keys on another thread. Worker threads hand their results
 * to the client thread through execute, and the message list, scroll state and status text are
 * changed only there. A send encrypts when keys are ready, falls back to plain text when
 * encryption fails, and appends a local plaintext copy once the server returns an id. Drawing
 * stacks fixed-height bubbles in a scrollable band, adds a scrollbar when they overflow and fades
 * a short-lived status line. Leaving through Back or close unsubscribes from the conversation
 * before returning to the parent screen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.Message;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class ChatScreen extends class_437 {

    private final class_437 parent;
    private final String friendId;
    private final String friendName;
    private final TunnelConfig config;

    private class_342 messageInput;
    /**
     * Oldest at index 0 once loaded; replaced whole by loadMessages and appended to by sends and
     * live messages, all on the client thread.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Pixels scrolled down from the top of the list, kept between 0 and maxScrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Every bubble takes this height however long its text, so the total list height is simply the
     * count times 35.
     */
    private final int MESSAGE_HEIGHT = 35;
    private int maxScrollOffset = 0;
    /**
     * True while the view is pinned to the bottom; new live messages then scroll into view instead
     * of raising a notice.
     */
    private boolean autoScroll = true;
    private long lastMessageTime = 0;


    private String statusMessage = "";
    /**
     * RGB only; the drawing code replaces the top byte with the fade alpha.
     */
    private int statusColor = 0xAAAAAA;
    private long statusMessageTime = 0;
    /**
     * A status stays visible for 3000 ms and fades over its last 500 ms before the drawing code
     * clears it.
     */
    private final long STATUS_DISPLAY_DURATION = 3000;


    /**
     * Set on the client thread when key sync finishes and read by send threads; until then
     * messages go out as plain text.
     */
    private boolean encryptionReady = false;
    private String encryptionStatus = "Initializing encryption...";

    public ChatScreen(class_437 parent, String friendId, String friendName) {
        super(class_2561.method_43470("Chat with " + friendName));
        this.parent = parent;
        this.friendId = friendId;
        this.friendName = friendName;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;


        // The field spans centerX-150 to centerX+100, leaving 5 px before the Send button at
        // centerX+105.
        messageInput = new class_342(
                this.field_22793,
                centerX - 150,
                this.field_22790 - 45,
                250,
                20,
                class_2561.method_43470("Message")
        );
        // Matches the 1000-character limit that sendMessage checks.
        messageInput.method_1880(1000);
        messageInput.method_47404(class_2561.method_43470("Type a message..."));
        method_37063(messageInput);


        method_37063(class_4185.method_46430(class_2561.method_43470("Send"), button -> {
            sendMessage();
        }).method_46434(centerX + 105, this.field_22790 - 45, 45, 20).method_46431());


        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
            // Unsubscribing before switching screens stops onNewMessage from being called for a
            // screen that is gone.
            MessageManager.getInstance().unsubscribeFromConversation(friendId);
            field_22787.method_1507(parent);
        }).method_46434(this.field_22789 / 2 - 50, this.field_22790 - 25, 100, 20).method_46431());


        // History loading and the live subscription run side by side; onNewMessage skips ids
        // already in the list, so a message reaching the list first is not added again by the
        // other path.
        loadMessages();


        MessageManager.getInstance().subscribeToConversation(friendId, this::onNewMessage);


        initializeEncryption();
    }

    private void loadMessages() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // Blocking network call, kept off the client thread; asks for at most 50 messages.
                SupabaseClient.MessagesResult result = client.getMessages(friendId, 50);

                // On failure or missing data nothing changes, so the list stays empty and the
                // empty-state hint is drawn.
                if (result.success && result.data != null) {
                    List<Message> loadedMessages = new ArrayList<>();
                    JsonArray messagesArray = JsonParser.parseString(result.data).getAsJsonArray();

                    for (JsonElement element : messagesArray) {
                        JsonObject msgObj = element.getAsJsonObject();
                        // Entries that fail to parse come back null and are dropped.
                        Message msg = parseMessage(msgObj);
                        if (msg != null) {
                            loadedMessages.add(msg);
                        }
                    }


                    // Reversed before display; renderMessages draws index 0 at the top and new
                    // messages are appended at the end.
                    Collections.reverse(loadedMessages);

                    // The loaded list replaces the old one only on the client thread, then the
                    // bounds are recomputed before scrolling so scrollToBottom uses the new size.
                    this.field_22787.execute(() -> {
                        this.messages = loadedMessages;
                        updateScrollBounds();
                        scrollToBottom();
                        // Must follow the assignment, since markMessagesAsRead copies the list as
                        // it is now.
                        markMessagesAsRead();
                    });
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error loading messages: " + e.getMessage());
            }
        }, "Tunnely-LoadMessages").start();
    }


    /**
     * Two steps run in order on a worker thread: own keys, then key sync with the friend; a
     * failure at either step leaves encryptionReady false.
     */
    private void initializeEncryption() {
        new Thread(() -> {
            System.out.println("[Tunnely E2EE] Initializing encryption for chat with: " + friendName);


            // When own keys fail the friend sync is skipped and no status line is shown.
            if (!EncryptionKeyManager.initializeKeys()) {
                this.field_22787.execute(() -> {
                    encryptionReady = false;
                    encryptionStatus = "Failed to initialize your encryption keys";
                    System.err.println("[Tunnely E2EE] Failed to initialize own keys");
                });
                return;
            }


            EncryptionKeyManager.SyncResult syncResult = EncryptionKeyManager.synchronizeKeysWithFriend(friendId);

            this.field_22787.execute(() -> {
                // The sync result alone decides whether later sends encrypt.
                encryptionReady = syncResult.success;
                encryptionStatus = syncResult.message;

                if (syncResult.success) {
                    System.out.println("[Tunnely E2EE] ✓ Encryption ready for chat");
                    setStatusMessage("🔒 End-to-end encryption enabled", 0x55FF55);
                } else {
                    System.out.println("[Tunnely E2EE] ⚠ Encryption not available: " + syncResult.message);
                    setStatusMessage("⚠ " + syncResult.message, 0xFFAA00);
                }
            });
        }, "Tunnely-InitE2EE").start();
    }

    /**
     * Validation and clearing run on the client thread; encryption and the network call run on a
     * worker thread.
     */
    private void sendMessage() {
        String content = messageInput.method_1882().trim();
        // Input that is empty or only whitespace is ignored.
        if (content.isEmpty()) return;

        if (content.length() > 1000) {
            setStatusMessage("§cMessage too long (max 1000 chars)", 0xFF5555);
            return;
        }


        // The text is already held in content, so clearing the field now does not affect what is
        // sent.
        messageInput.method_1852("");
        setStatusMessage("§eSending...", 0xFFFF55);

        new Thread(() -> {
            try {
                String contentToSend;
                boolean isEncrypted = false;


                // Reads the flag as it stands when the send starts; a sync finishing later affects
                // only later sends.
                if (encryptionReady) {
                    EncryptionKeyManager.EncryptionResult encResult =
                            EncryptionKeyManager.encryptMessage(content, friendId);

                    if (encResult.success) {
                        contentToSend = encResult.encryptedMessage;
                        isEncrypted = true;
                        System.out.println("[Tunnely E2EE] ✓ Message encrypted before sending");
                    } else {
                        // When encryption fails the plain text is sent, and the user is told why
                        // on the status line.
                        contentToSend = content;
                        System.err.println("[Tunnely E2EE] ✗ Encryption failed: " + encResult.errorMessage);
                        this.field_22787.execute(() -> {
                            setStatusMessage("⚠ Sending unencrypted (" + encResult.errorMessage + ")", 0xFFAA00);
                        });
                    }
                } else {
                    contentToSend = content;
                    System.out.println("[Tunnely E2EE] Sending unencrypted (encryption not ready)");
                }


                SupabaseClient client = new SupabaseClient();
                // A null id is treated as a failed send.
                String messageId = client.sendMessage(friendId, contentToSend);

                // isEncrypted is reassigned above, so the lambda needs this final copy.
                final boolean finalIsEncrypted = isEncrypted;

                this.field_22787.execute(() -> {
                    if (messageId != null) {
                        if (finalIsEncrypted) {
                            setStatusMessage("🔒 Sent (encrypted)", 0x55FF55);
                        } else {
                            setStatusMessage("§aSent", 0x55FF55);
                        }


                        // The sent message is rebuilt locally, holding the plaintext content,
                        // instead of being fetched back.
                        String userId = config.getSupabaseUserId();
                        String conversationId = generateConversationId(userId, friendId);

                        // The pattern writes Z as literal text, so the zone must be set to UTC for
                        // that suffix to be true.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        // A null read time marks the message as not yet read, which renderMessage
                        // shows as a single check.
                        Message sentMessage = new Message(
                                messageId,
                                userId,
                                friendId,
                                content,
                                dateFormat.format(new Date()),
                                null,
                                conversationId
                        );

                        // A live echo of this message arriving afterwards has the same id and is
                        // skipped by onNewMessage.
                        messages.add(sentMessage);
                        updateScrollBounds();
                        scrollToBottom();

                    } else {
                        setStatusMessage("§cFailed to send", 0xFF5555);
                    }
                });

            } catch (Exception e) {
                // Errors are shown on the status line and their stack trace printed.
                this.field_22787.execute(() -> {
                    setStatusMessage("§cError: " + e.getMessage(), 0xFF5555);
                });
                e.printStackTrace();
            }
        }, "Tunnely-SendMessage").start();
    }

    private void onNewMessage(Message message) {
        // The subscription callback may run on any thread, so all list changes are moved onto the
        // client thread.
        this.field_22787.execute(() -> {


            // Linear scan by id; a duplicate is dropped before any state changes.
            for (Message existingMsg : messages) {
                if (existingMsg.getId().equals(message.getId())) {
                    return;
                }
            }

            messages.add(message);
            lastMessageTime = System.currentTimeMillis();

            updateScrollBounds();

            // Only a pinned view follows new messages; a scrolled-up reader gets a notice instead
            // of losing their place.
            if (autoScroll) {
                scrollToBottom();
            } else {

                setStatusMessage("§eNew message received", 0xFFFF55);
            }


            // Incoming messages are marked read right away, even when they arrive while the reader
            // is scrolled up.
            if (!message.isSentByUser(config.getSupabaseUserId())) {
                new Thread(() -> {
                    SupabaseClient client = new SupabaseClient();
                    client.markMessageAsRead(message.getId());
                }, "Tunnely-MarkRead").start();
            }
        });
    }

    /**
     * Sends one request per unread message from the friend; own messages and already-read ones are
     * skipped.
     */
    private void markMessagesAsRead() {
        // A copy taken on the client thread, which alone changes the list.
        List<Message> loaded = new ArrayList<>(messages);
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                String userId = config.getSupabaseUserId();

                for (Message msg : loaded) {
                    if (!msg.isSentByUser(userId) && !msg.isRead()) {
                        client.markMessageAsRead(msg.getId());
                    }
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error marking messages as read: " + e.getMessage());
            }
        }, "Tunnely-MarkRead").start();
    }

    /**
     * Missing required fields make get return null, so the call on it throws, is caught and gives
     * null; read_at may be absent or JSON null and then stays null.
     */
    private Message parseMessage(JsonObject json) {
        try {
            String id = json.get("id").getAsString();
            String senderId = json.get("sender_id").getAsString();
            String recipientId = json.get("recipient_id").getAsString();
            String content = json.get("content").getAsString();
            String sentAt = json.get("sent_at").getAsString();
            String readAt = json.has("read_at") && !json.get("read_at").isJsonNull()
                    ? json.get("read_at").getAsString() : null;
            String conversationId = json.get("conversation_id").getAsString();


            // Content is passed through decryptMessage before the Message is built, so the list
            // holds the decrypted text.
            String decryptedContent = EncryptionKeyManager.decryptMessage(content);

            return new Message(id, senderId, recipientId, decryptedContent, sentAt, readAt, conversationId);
        } catch (Exception e) {
            System.err.println("[Tunnely Chat] Error parsing message: " + e.getMessage());
            return null;
        }
    }

    /**
     * Ordering the two ids makes the result the same from either side; for ids "b" and "a" both
     * calls give "a_b".
     */
    private String generateConversationId(String userId1, String userId2) {
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        } else {
            return userId2 + "_" + userId1;
        }
    }

    /**
     * Example: height 400 gives a visible height of 290; 10 messages total 350, so maxScrollOffset
     * is 60; fewer rows than fit give 0.
     */
    private void updateScrollBounds() {
        int totalHeight = messages.size() * MESSAGE_HEIGHT;
        int visibleHeight = this.field_22790 - 110;
        maxScrollOffset = Math.max(0, totalHeight - visibleHeight);
    }

    /**
     * Also re-pins the view so later live messages keep it at the bottom.
     */
    private void scrollToBottom() {
        scrollOffset = maxScrollOffset;
        autoScroll = true;
    }

    /**
     * Each call restarts the 3000 ms display window.
     */
    private void setStatusMessage(String message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
        this.statusMessageTime = System.currentTimeMillis();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int centerX = this.field_22789 / 2;


        context.method_25300(this.field_22793, "§6§l💬 Chat with " + friendName, centerX, 10,
                ColorUtil.opaque(0xFFFFFF));


        // Message drawing is wrapped between the next two calls, the first given the band from y
        // 30 to height minus 70.
        int messagesTop = 30;
        int messagesBottom = this.field_22790 - 70;
        context.method_44379(0, messagesTop, this.field_22789, messagesBottom);

        renderMessages(context, messagesTop, messagesBottom);

        context.method_44380();


        // Skipped when nothing overflows, which also keeps renderScrollbar from dividing by a zero
        // maxScrollOffset.
        if (maxScrollOffset > 0) {
            renderScrollbar(context, messagesTop, messagesBottom);
        }


        if (!statusMessage.isEmpty()) {
            long timeSinceStatus = System.currentTimeMillis() - statusMessageTime;
            if (timeSinceStatus < STATUS_DISPLAY_DURATION) {

                // Fade out over the last 500 ms
                float alpha = 1.0f;
                if (timeSinceStatus > STATUS_DISPLAY_DURATION - 500) {
                    // Example: 2750 ms after the status was set, alpha is 250 / 500 = 0.5.
                    alpha = (STATUS_DISPLAY_DURATION - timeSinceStatus) / 500.0f;
                }
                // 0.5 becomes 127 in the top byte, and the mask below drops any alpha statusColor
                // carried.
                int alphaInt = (int)(alpha * 255) << 24;
                int colorWithAlpha = alphaInt | (statusColor & 0xFFFFFF);

                context.method_25300(this.field_22793, statusMessage, centerX, this.field_22790 - 60, colorWithAlpha);
            } else {

                // Clearing the expired text makes the isEmpty check skip this block on later
                // frames.
                statusMessage = "";
            }
        }


        // Shown whenever the view is not pinned and the list overflows.
        if (!autoScroll && maxScrollOffset > 0) {
            context.method_25300(this.field_22793, "§e▼ New messages below", centerX,
                    messagesBottom - 15, ColorUtil.opaque(0xFFFF55));
        }

        // Called last so the buttons and input field are drawn over the messages.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderScrollbar(class_332 context, int top, int bottom) {
        int scrollbarX = this.field_22789 - 10;
        int scrollbarHeight = bottom - top;
        // An integer percentage of the track: with a 300 px track and maxScrollOffset 100, 30000 /
        // 400 gives 75.
        int visibleRatio = (scrollbarHeight * 100) / (scrollbarHeight + maxScrollOffset);
        // That gives a 225 px thumb; the thumb is never shorter than 20 px.
        int thumbHeight = Math.max(20, (scrollbarHeight * visibleRatio) / 100);
        // With scrollOffset 50 of 100, the thumb sits 75 * 0.5 = 37 px below the top.
        int thumbY = top + (int) ((scrollbarHeight - thumbHeight) * ((float) scrollOffset / maxScrollOffset));

        context.method_25294(scrollbarX, top, scrollbarX + 6, bottom, 0x40FFFFFF);
        context.method_25294(scrollbarX, thumbY, scrollbarX + 6, thumbY + thumbHeight, 0xAAFFFFFF);
    }

    private void renderMessages(class_332 context, int top, int bottom) {
        // Message i starts at top + i*35 - scrollOffset.
        int y = top - scrollOffset;
        int centerX = this.field_22789 / 2;
        String userId = config.getSupabaseUserId();

        if (messages.isEmpty()) {
            context.method_25300(this.field_22793, "§7No messages yet", centerX, top + 50, ColorUtil.opaque(0xAAAAAA));
            context.method_25300(this.field_22793, "§7Send a message to start chatting!", centerX, top + 65, ColorUtil.opaque(0xAAAAAA));
            return;
        }

        for (Message msg : messages) {
            // Draws only bubbles that overlap the band, including ones partly above its top edge.
            if (y > top - MESSAGE_HEIGHT && y < bottom) {
                boolean sentByMe = msg.isSentByUser(userId);
                renderMessage(context, msg, y, centerX, sentByMe);
            }
            y += MESSAGE_HEIGHT;
        }
    }

    private void renderMessage(class_332 context, Message msg, int y, int centerX, boolean sentByMe) {
        int messageWidth = 220;
        // Own bubbles sit from centerX+10 to centerX+230, the friend's from centerX-230 to
        // centerX-10.
        int messageX = sentByMe ? centerX + 10 : centerX - 230;
        int bgColor = sentByMe ? 0x804477AA : 0x80555555;
        int borderColor = sentByMe ? 0xFF5588CC : 0xFF777777;


        // The border rectangle is one pixel larger on each side and both stop short of 35 px,
        // leaving a gap between stacked bubbles.
        context.method_25294(messageX - 1, y - 1, messageX + messageWidth + 1, y + MESSAGE_HEIGHT - 4, borderColor);
        context.method_25294(messageX, y, messageX + messageWidth, y + MESSAGE_HEIGHT - 5, bgColor);


        if (!sentByMe) {
            context.method_25303(this.field_22793, "§e" + friendName, messageX + 5, y + 3, ColorUtil.opaque(0xFFFF55));
        }


        String content = msg.getContent();
        // Own messages start 10 px higher because they have no name row.
        int contentY = sentByMe ? y + 5 : y + 15;


        String timeStr = msg.getFormattedTime();
        // Two green checks for own read messages, one grey check for own unread ones, nothing for
        // the friend's.
        String readReceipt = sentByMe && msg.isRead() ? " §a✓✓" : (sentByMe ? " §7✓" : "");
        String timeDisplay = "§7" + timeStr + readReceipt;
        int timeWidth = this.field_22793.method_1727(timeDisplay);


        int textAreaWidth = messageWidth - 10;
        // The last line shares its row with the timestamp: a 40 px timestamp leaves 165 px there
        // against 210 px on a full line.
        int textWithTimestampWidth = messageWidth - timeWidth - 15;


        List<String> lines = wrapTextWithTimestampSpace(content, textAreaWidth, textWithTimestampWidth);

        // wrapTextWithTimestampSpace returns at most two lines, and words that fit on neither are
        // not drawn.
        for (int i = 0; i < Math.min(lines.size(), 2); i++) {
            context.method_25303(this.field_22793, "§f" + lines.get(i), messageX + 5, contentY + i * 10, ColorUtil.opaque(0xFFFFFF));
        }


        // Right-aligned 5 px inside the bubble, 20 px below its top.
        context.method_25303(this.field_22793, timeDisplay,
                messageX + messageWidth - timeWidth - 5, y + MESSAGE_HEIGHT - 15, ColorUtil.opaque(0x888888));
    }

    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (this.field_22793.method_1727(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    private List<String> wrapTextWithTimestampSpace(String text, int fullWidth, int widthWithTimestamp) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");

        // split drops trailing empty strings, so a text of only spaces gives no words and no
        // lines.
        if (words.length == 0) {
            return lines;
        }



        StringBuilder line1 = new StringBuilder();
        StringBuilder line2 = new StringBuilder();

        // Stops at the first word that does not fit beside the timestamp.
        for (String word : words) {
            String testLine = line1.length() == 0 ? word : line1 + " " + word;


            if (this.field_22793.method_1727(testLine) <= widthWithTimestamp) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(word);
            } else {
                break;
            }
        }



        // Text does not fit beside the timestamp: fill the first line fully, then the second up to the timestamp
        if (!line1.toString().equals(text) && line1.length() != text.length()) {

            line1 = new StringBuilder();
            line2 = new StringBuilder();

            boolean onLine2 = false;

            for (String word : words) {
                if (!onLine2) {

                    String testLine = line1.length() == 0 ? word : line1 + " " + word;
                    if (this.field_22793.method_1727(testLine) <= fullWidth) {
                        if (line1.length() > 0) {
                            line1.append(" ");
                        }
                        line1.append(word);
                    } else {

                        onLine2 = true;
                        line2.append(word);
                    }
                } else {

                    String testLine = line2.length() == 0 ? word : line2 + " " + word;

                    if (this.field_22793.method_1727(testLine) <= widthWithTimestamp) {
                        if (line2.length() > 0) {
                            line2.append(" ");
                        }
                        line2.append(word);
                    } else {


                        break;
                    }
                }
            }

            lines.add(line1.toString());
            if (line2.length() > 0) {
                lines.add(line2.toString());
            }

        } else {

            // Reached when the first pass used every word, so the whole text fits beside the
            // timestamp.
            lines.add(line1.toString());
        }

        return lines;
    }

    @Override
    public boolean method_25404(class_11908 input) {

        // 257 is the Enter key
        if (input.comp_4795() == 257 && messageInput.method_25370()) {
            // Returning true consumes the key so default handling does not process it too.
            sendMessage();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // With no overflow the scroll is not handled.
        if (maxScrollOffset == 0) return false;

        int oldOffset = scrollOffset;
        // Each wheel step moves 20 px and positive amounts move up: offset 100 with amount 1
        // becomes 80, clamped to the valid range.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(verticalAmount * 20)));
        // Within 10 px of the bottom counts as pinned, so a small scroll back down re-enables
        // following.
        autoScroll = (scrollOffset >= maxScrollOffset - 10);

        // Reports the scroll as handled only when the offset actually moved.
        return oldOffset != scrollOffset;
    }

    @Override
    public void method_25419() {

        // Same teardown as the Back button, so closing also stops live updates for this screen.
        MessageManager.getInstance().unsubscribeFromConversation(friendId);
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
