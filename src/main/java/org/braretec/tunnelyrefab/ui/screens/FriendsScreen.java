/*
 * Shows a list of friends, sends a friend request by Minecraft username and removes a friend.
 * Loading, adding and removing each run on their own named worker thread with a new
 * SupabaseClient, then hand the outcome to field_22787.execute, where it sets the shared
 * statusMessage/statusColor pair and, for loads, fills friendList. A successful add or remove
 * calls loadFriends again, so the list is rebuilt from the server rather than edited in place.
 * Each row of the inner list widget has its own Remove button that calls back into removeFriend
 * with that row's id.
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
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class FriendsScreen extends class_437 {
    /**
     * Screen shown again by both the Back button and method_25419.
     */
    private final class_437 parent;
    /**
     * Created in method_25426, so loadFriends and method_25394 depend on that method having run
     * first.
     */
    private FriendListWidget friendList;
    private class_342 usernameBox;
    /**
     * Every assignment in this class sets statusMessage and statusColor together. The message
     * carries its own § formatting codes, and the color is passed separately to the draw call.
     */
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;

    public FriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Friend name input
        int inputWidth = 200;
        // With a width of 400, inputX is 100. The text box is 130 wide (100 to 230) and the Add
        // button starts at inputX + 135 = 235 and is 60 wide, ending at 295, so the pair fills
        // roughly the centred 200 pixels.
        int inputX = this.field_22789 / 2 - inputWidth / 2;
        this.usernameBox = new class_342(
                this.field_22793,
                inputX,
                this.field_22790 - 95,
                inputWidth - 70,
                20,
                class_2561.method_43470("Minecraft Username")
        );
        // The 16 matches the upper bound of the username pattern checked in addFriend.
        this.usernameBox.method_1880(16);
        this.usernameBox.method_47404(class_2561.method_43470("Minecraft username"));
        this.method_37063(this.usernameBox);

        // Add friend button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), button -> this.addFriend())
                .method_46434(inputX + inputWidth - 65, this.field_22790 - 95, 60, 20)
                .method_46431());

        // Friend list
        this.friendList = new FriendListWidget(this.field_22787, this.field_22789, this.field_22790, 50, this.field_22790 - 110, 35);
        // Registered with method_25429 rather than method_37063 as the buttons are, and
        // method_25394 draws the list itself before anything else.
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
     * Trims the box text and checks it before any network call. For example, " Steve_1 " becomes
     * "Steve_1" and passes, while "ab" (two characters) and "Bob!" fail the pattern and only
     * change the status line.
     */
    private void addFriend() {
        String username = this.usernameBox.method_1882().trim();

        if (username.isEmpty()) {
            this.statusMessage = "§cPlease enter a username";
            this.statusColor = 0xFF0000;
            return;
        }

        // Validate Minecraft username format (alphanumeric + underscores, 3-16 chars)
        if (!username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            this.statusMessage = "§cInvalid Minecraft username";
            this.statusColor = 0xFF0000;
            System.err.println("[Tunnely UI] Invalid username format: " + username);
            return;
        }

        System.out.println("[Tunnely UI] ===== ADDING FRIEND =====");
        System.out.println("[Tunnely UI] Username: " + username);
        this.statusMessage = "§eSending friend request...";
        this.statusColor = 0xFFFF00;

        // username is a local captured by the lambdas, so the worker and the later callback use
        // the trimmed value even if the box is edited meanwhile.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.sendFriendRequestByUsername(username);

                // The outcome is applied inside field_22787.execute, so the status fields, the
                // text box and the list are changed there and not from the worker thread.
                this.field_22787.execute(() -> {
                    if (success) {
                        this.statusMessage = "§aFriend request sent to " + username + "!";
                        this.statusColor = 0x00FF00;
                        // The box is cleared only on success, so a name that failed stays in place
                        // to be corrected.
                        this.usernameBox.method_1852("");
                        // loadFriends sets its own loading text at once, so the success message
                        // above is replaced as soon as the reload starts.
                        System.out.println("[Tunnely UI] ✓ Friend request succeeded, reloading list");
                        // Reload friends
                        this.loadFriends();
                    } else {
                        this.statusMessage = "§cUser not found or request failed";
                        this.statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Friend request failed for: " + username);
                    }
                });
            } catch (Exception e) {
                // Catches failures from building the client as well as from the request itself;
                // the exception message is what the status line shows.
                System.err.println("[Tunnely UI] ✗ Exception adding friend: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    this.statusMessage = "§cError: " + e.getMessage();
                    this.statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AddFriend").start();
    }

    /**
     * Clears the list at once, so until the thread answers the screen shows an empty list under
     * "Loading friends...". Each call starts a new thread; each answer clears the list again before
     * adding its entries, so overlapping loads do not list a friend twice.
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS =====");
        this.statusMessage = "§eLoading friends...";
        this.statusColor = 0xFFFF00;
        this.friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.FriendListResult result = client.getFriends();

                this.field_22787.execute(() -> {
                    this.friendList.clear();
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing friends data...");
                            // result.data must parse to a JSON array. Any other shape throws here
                            // and ends in the parse-failure branch below.
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " friend(s)");

                            if (friends.size() == 0) {
                                this.statusMessage = "§7No friends yet. Add some above!";
                                this.statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();
                                    // A missing "id" throws, which jumps to the parse-failure
                                    // catch while keeping rows already added. With three elements
                                    // where the second lacks "id", the first row stays and the
                                    // status reads "Failed to parse friends list".
                                    String friendId = friend.get("id").getAsString();
                                    
                                    // Try to get minecraft_name from nested friend object
                                    String minecraftName = "Unknown";
                                    // The name stays "Unknown" when "friend" is absent, is JSON
                                    // null, or has no minecraft_name.
                                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                        JsonObject friendProfile = friend.getAsJsonObject("friend");
                                        if (friendProfile.has("minecraft_name")) {
                                            minecraftName = friendProfile.get("minecraft_name").getAsString();
                                        }
                                    }
                                    
                                    // A missing status becomes "unknown", which the row renderer
                                    // shows the same way as any value other than accepted or
                                    // pending.
                                    String status = friend.has("status") ? friend.get("status").getAsString() : "unknown";

                                    System.out.println("[Tunnely UI] Friend: " + minecraftName + " (status: " + status + ")");
                                    this.friendList.addFriend(friendId, minecraftName, status);
                                }

                                // The count covers every element returned, pending entries
                                // included.
                                this.statusMessage = "§a" + friends.size() + " friend(s)";
                                this.statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            this.statusMessage = "§cFailed to parse friends list";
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
                System.err.println("[Tunnely UI] ✗ Exception loading friends: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    this.statusMessage = "§cError: " + e.getMessage();
                    this.statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadFriends").start();
    }

    /**
     * Called from a row's Remove button with that row's id. The status line is not changed before
     * the thread starts, so the previous message stays until the answer arrives.
     */
    private void removeFriend(String friendId) {
        System.out.println("[Tunnely UI] ===== REMOVING FRIEND =====");
        System.out.println("[Tunnely UI] Friend ID: " + friendId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.removeFriend(friendId);

                this.field_22787.execute(() -> {
                    if (success) {
                        this.statusMessage = "§aFriend removed";
                        this.statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Friend removed successfully");
                        // The reload replaces "Friend removed" with the loading text straight
                        // away.
                        this.loadFriends();
                    } else {
                        this.statusMessage = "§cFailed to remove friend";
                        this.statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to remove friend");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception removing friend: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    this.statusMessage = "§cError: " + e.getMessage();
                    this.statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-RemoveFriend").start();
    }

    /**
     * The list is drawn first so the title at y 20 and the status at y 35 sit on top of it, and
     * the super call comes last.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Friend list
        this.friendList.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lManage Friends", this.field_22789 / 2, 20, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.method_25300(this.field_22793, this.statusMessage, this.field_22789 / 2, 35, ColorUtil.opaque(this.statusColor));

        // Input label
        graphics.method_25303(this.field_22793, "Add Friend (Minecraft name):", this.field_22789 / 2 - 100, this.field_22790 - 110, ColorUtil.opaque(0xFFFFFF));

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
     * Scrollable friend list widget
     */
    private class FriendListWidget extends class_4280<FriendListWidget.FriendEntry> {
        /**
         * The list spans y0 to y1; height is not used.
         */
        public FriendListWidget(class_310 minecraft, int width, int height, int y0, int y1, int itemHeight) {
            // With a screen height of 240, y0 is 50 and y1 is 130, so the list is 80 tall, just
            // over two 35-pixel rows.
            super(minecraft, width, y1 - y0, y0, itemHeight);
        }

        public void clear() {
            this.method_25339();
        }

        /**
         * Each call wraps the values in a new entry that builds its own Remove button.
         */
        public void addFriend(String id, String name, String status) {
            this.method_25321(new FriendEntry(id, name, status));
        }

        @Override
        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * Keeps the id only for removal, while name and status are used for drawing and for the
         * text from method_37006.
         */
        class FriendEntry extends class_4280.class_4281<FriendEntry> {
            private final String id;
            private final String name;
            private final String status;
            /**
             * Built once at position 0,0 and moved to the row's place on every draw.
             */
            private final class_4185 removeButton;

            public FriendEntry(String id, String name, String status) {
                this.id = id;
                this.name = name;
                this.status = status;
                // The lambda captures this entry's id, so each button removes only its own row.
                this.removeButton = class_4185.method_46430(class_2561.method_43470("Remove"), button -> removeFriend(id))
                        .method_46434(0, 0, 70, 20)
                        .method_46431();
            }

            @Override
            public void method_25343(class_332 graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                int top = this.method_46427(); // the game passes the mouse position here, not the row's top
                final int left = FriendListWidget.this.method_25342();
                final int width = FriendListWidget.this.method_25322();

                // The (int) cast applies to the field_1729 reading before the multiplication, and
                // the division truncates once at the end. For example, 600 * 427 / 854 gives 300.
                int cursorX = (int) FriendListWidget.this.field_22740.field_1729.method_1603() * FriendListWidget.this.field_22740.method_22683().method_4486() / FriendListWidget.this.field_22740.method_22683().method_4480();
                int cursorY = (int) FriendListWidget.this.field_22740.field_1729.method_1604() * FriendListWidget.this.field_22740.method_22683().method_4502() / FriendListWidget.this.field_22740.method_22683().method_4507();

                // Friend name
                graphics.method_25303(FriendsScreen.this.field_22793, "§b" + this.name, left + 5, top + 5, ColorUtil.opaque(0xFFFFFF));

                // Status
                String statusText = status.equals("accepted") ? "§a✓ Friends" : "";
                // Checked in order: "accepted" gives "✓ Friends" and "pending" gives "⏳ Pending".
                // Anything else, such as "blocked" or "unknown", leaves an empty string that the
                // next line turns into "Unknown".
                statusText = status.equals("pending") ? "§e⏳ Pending" : statusText;
                statusText = statusText.isEmpty() ? "§7Unknown" : statusText;
                graphics.method_25303(FriendsScreen.this.field_22793, statusText, left + 5, top + 18, ColorUtil.opaque(0xFFFFFF));

                // Remove button
                this.removeButton.method_46421(left + width - 80);
                this.removeButton.method_46419(top + 7);
                this.removeButton.method_25394(graphics, cursorX, cursorY, partialTick);
            }

            @Override
            public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
                // Clicks go only to the button, so a click elsewhere on the row does nothing and
                // returns the button's result.
                return this.removeButton.method_25402(mouseButtonEvent, doubleClick);
            }

            @Override
            public class_2561 method_37006() {
                // For example, "Steve - pending", using the raw status rather than the drawn
                // label.
                return class_2561.method_43470(this.name + " - " + this.status);
            }
        }
    }
}
