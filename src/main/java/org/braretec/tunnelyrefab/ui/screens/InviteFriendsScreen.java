/*
 * Lists the friends whose status is accepted and sends an invite to the server named by serverId
 * for the friend the user picks. Loading and inviting each run on a named worker thread with a new
 * SupabaseClient and hand their results to field_22787.execute, which sets the shared
 * statusMessage/statusColor pair and fills friendList. Each row's Invite button calls inviteFriend
 * with that row's email and name. A sent invite changes only the status line and leaves the list
 * as it is.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class InviteFriendsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Passed unchanged to every sendInvite call made from this screen.
     */
    private final String serverId;
    private FriendListWidget friendList;
    private String statusMessage = "§eLoading friends...";
    /**
     * Each assignment sets this together with statusMessage, whose § codes carry the formatting.
     */
    private int statusColor = 0xFFFF00;

    public InviteFriendsScreen(class_437 parent, String serverId) {
        super(class_2561.method_43470("Invite Friends"));
        this.parent = parent;
        this.serverId = serverId;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Friend list
        this.friendList = new FriendListWidget(this.field_22787, this.field_22789, this.field_22790, 50, this.field_22790 - 60, 35);
        // The list ends 60 above the bottom, just above the buttons at height - 50. With a height
        // of 240 it spans 50 to 180, 130 pixels, or three full 35-pixel rows.
        this.method_25429(this.friendList);

        // Refresh button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("🔄 Refresh"), button -> this.loadFriends())
                .method_46434(this.field_22789 / 2 - 155, this.field_22790 - 50, 100, 20)
                .method_46431());

        // Back button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> this.field_22787.method_1507(this.parent))
                .method_46434(this.field_22789 / 2 + 55, this.field_22790 - 50, 100, 20)
                .method_46431());

        // Load friends
        this.loadFriends();
    }

    /**
     * Empties the list at once, so the old rows vanish while the new request runs. Every call
     * starts a separate thread.
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS FOR INVITE =====");
        this.statusMessage = "§eLoading friends...";
        this.statusColor = 0xFFFF00;
        this.friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.FriendListResult result = client.getFriends();

                this.field_22787.execute(() -> {
                    // Cleared again here, so overlapping loads do not list a friend twice.
                    this.friendList.clear();
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing friends for invite...");
                            // Anything other than a JSON array throws here and ends in the
                            // parse-failure branch.
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " total friend(s)");

                            // Counts only rows actually added. For [accepted, pending, accepted]
                            // it ends at 2 and the status reads "Select friends to invite", while
                            // [pending] gives 0 and "No accepted friends to invite".
                            int acceptedCount = 0;
                            if (friends.size() == 0) {
                                this.statusMessage = "§7No friends to invite";
                                this.statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();
                                    // A missing status becomes "unknown", which fails the check
                                    // below, so such entries are never listed.
                                    String status = friend.has("status") ? friend.get("status").getAsString() : "unknown";

                                    // Only show accepted friends
                                    if (status.equals("accepted")) {
                                        // Try to get minecraft_name from nested friend object
                                        String minecraftName = "Unknown";
                                        String friendEmail = "unknown@example.com";
                                        
                                        // The nested "friend" object wins when present and not
                                        // null. friend_name is read only when that object is
                                        // absent or null, so a nested object without
                                        // minecraft_name leaves "Unknown" even if friend_name
                                        // exists.
                                        if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                            JsonObject friendProfile = friend.getAsJsonObject("friend");
                                            if (friendProfile.has("minecraft_name")) {
                                                minecraftName = friendProfile.get("minecraft_name").getAsString();
                                            }
                                        } else if (friend.has("friend_name")) {
                                            // Fallback to old structure
                                            minecraftName = friend.get("friend_name").getAsString();
                                        }
                                        
                                        // The email comes from the top-level friend_email key.
                                        // Without it, the placeholder set above is what this row's
                                        // Invite button passes on.
                                        if (friend.has("friend_email")) {
                                            friendEmail = friend.get("friend_email").getAsString();
                                        }

                                        System.out.println("[Tunnely UI] Available to invite: " + minecraftName);
                                        this.friendList.addFriend(friendEmail, minecraftName);
                                        acceptedCount++;
                                    }
                                }

                                // Reached only when the array had elements, so the empty-array
                                // message above is never overwritten here.
                                if (acceptedCount == 0) {
                                    this.statusMessage = "§7No accepted friends to invite";
                                    this.statusColor = 0xAAAAAA;
                                } else {
                                    this.statusMessage = "§aSelect friends to invite";
                                    this.statusColor = 0x00FF00;
                                }

                                System.out.println("[Tunnely UI] " + acceptedCount + " accepted friend(s) available");
                            }
                        } catch (Exception e) {
                            // Rows added before the failing element stay in the list.
                            this.statusMessage = "§cFailed to parse friends";
                            this.statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing friends: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The server's error text is shown as is, after the red code.
                        this.statusMessage = "§c" + result.error;
                        this.statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load friends: " + result.error);
                    }
                });
            } catch (Exception e) {
                // Catches failures from building the client or from the request. The message is
                // logged here and then shown on the status line through execute.
                System.err.println("[Tunnely UI] ✗ Exception loading friends: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    this.statusMessage = "§cError: " + e.getMessage();
                    this.statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadFriendsInvite").start();
    }

    /**
     * Sets the sending message before the thread starts. Two quick clicks start two threads, and
     * whichever answers last decides the final status text.
     */
    private void inviteFriend(String friendEmail, String friendName) {
        System.out.println("[Tunnely UI] ===== INVITING FRIEND =====");
        System.out.println("[Tunnely UI] Friend: " + friendName + " (" + friendEmail + ")");
        System.out.println("[Tunnely UI] Server ID: " + this.serverId);

        this.statusMessage = "§eSending invite to " + friendName + "...";
        this.statusColor = 0xFFFF00;

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // Sends this screen's serverId together with the row's email; the name is used
                // only in messages.
                boolean success = client.sendInvite(this.serverId, friendEmail);

                // Applied through field_22787.execute, like the load results, so the status fields
                // are not written from the worker thread.
                this.field_22787.execute(() -> {
                    if (success) {
                        this.statusMessage = "§aInvite sent to " + friendName + "!";
                        this.statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite sent successfully");
                    } else {
                        this.statusMessage = "§cFailed to send invite";
                        this.statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to send invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception sending invite: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    this.statusMessage = "§cError: " + e.getMessage();
                    this.statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-SendInvite").start();
    }

    /**
     * The list is drawn first so the title at y 20 and the status at y 35 sit over it. This screen
     * has no input label.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Friend list
        this.friendList.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lInvite Friends to Server", this.field_22789 / 2, 20, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.method_25300(this.field_22793, this.statusMessage, this.field_22789 / 2, 35, ColorUtil.opaque(this.statusColor));

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // Returns to the same parent as the Back button.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Scrollable friend list widget for invites
     */
    private class FriendListWidget extends class_4280<FriendListWidget.FriendEntry> {
        /**
         * The list spans y0 to y1; height is not used.
         */
        public FriendListWidget(class_310 minecraft, int width, int height, int y0, int y1, int itemHeight) {
            // With a height of 240, y0 is 50 and y1 is 180, giving a list 130 tall.
            super(minecraft, width, y1 - y0, y0, itemHeight);
        }

        public void clear() {
            this.method_25339();
        }

        /**
         * Each call builds a new entry with its own Invite button bound to these two values.
         */
        public void addFriend(String email, String name) {
            this.method_25321(new FriendEntry(email, name));
        }

        @Override
        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }

        class FriendEntry extends class_4280.class_4281<FriendEntry> {
            private final String email;
            private final String name;
            private final class_4185 inviteButton;

            public FriendEntry(String email, String name) {
                this.email = email;
                this.name = name;
                // The lambda captures this entry's email and name, so each button invites only its
                // own friend.
                this.inviteButton = class_4185.method_46430(class_2561.method_43470("Invite"), button -> inviteFriend(email, name))
                        .method_46434(0, 0, 60, 20)
                        .method_46431();
            }

            @Override
            public void method_25343(class_332 graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                int top = this.method_46427(); // the game passes the mouse position here, not the row's top
                final int left = FriendListWidget.this.method_25342();
                final int width = FriendListWidget.this.method_25322();

                // The (int) cast applies before multiplying, and the division truncates once at
                // the end. For example, 600 * 427 / 854 gives 300.
                int cursorX = (int) FriendListWidget.this.field_22740.field_1729.method_1603() * FriendListWidget.this.field_22740.method_22683().method_4486() / FriendListWidget.this.field_22740.method_22683().method_4480();
                int cursorY = (int) FriendListWidget.this.field_22740.field_1729.method_1604() * FriendListWidget.this.field_22740.method_22683().method_4502() / FriendListWidget.this.field_22740.method_22683().method_4507();

                // Friend name
                graphics.method_25303(InviteFriendsScreen.this.field_22793, "§b" + this.name, left + 5, top + 8, ColorUtil.opaque(0xFFFFFF));

                // Invite button
                this.inviteButton.method_46421(left + width - 70);
                this.inviteButton.method_46419(top + 7);
                this.inviteButton.method_25394(graphics, cursorX, cursorY, partialTick);
            }

            @Override
            public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
                // Only the button sees clicks, so clicking the name does nothing.
                return this.inviteButton.method_25402(mouseButtonEvent, doubleClick);
            }

            @Override
            public class_2561 method_37006() {
                // Only the name is returned; the email is left out.
                return class_2561.method_43470(this.name);
            }
        }
    }
}
