/*
 * Shows the player's pending invites in a scrolling list, each row with accept and decline
 * buttons, plus Refresh and Back buttons below it. Setting up the screen builds the list and
 * buttons and starts a load. loadInvites fetches invite JSON on a background thread and hands the
 * result to the client thread, where it fills the list and sets statusMessage and statusColor,
 * which render draws under the title. Accept and decline run the same way on their own threads
 * and, on success, call loadInvites again so the handled invite drops out of the list. Back, and
 * leaving the screen, return to the parent screen given to the constructor.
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

public class InvitesScreen extends class_437 {
    private final class_437 parent;
    private InviteListWidget inviteList;
    /**
     * statusMessage carries its own § colour codes and is redrawn every frame from its latest
     * value, while statusColor goes separately through ColorUtil.opaque as the base text colour.
     * Every assignment in this class sets the two together so they match.
     */
    private String statusMessage = "§eLoading invites...";
    private int statusColor = 0xFFFF00;

    public InvitesScreen(class_437 parent) {
        super(class_2561.method_43470("Invites"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        
        // The list runs from y=50 down to 60 px above the bottom, with 45 px rows that fit two
        // text lines and the buttons. On a 240 px tall screen that is 50 to 180, a 130 px area
        // showing under three rows at once, and the Refresh and Back buttons sit below it at
        // y=190.
        this.inviteList = new InviteListWidget(this.field_22787, this.field_22789, this.field_22790, 50, this.field_22790 - 60, 45);
        // Registered as a child so it receives input, but not added as a drawable, which is why
        // render draws it by hand.
        this.method_25429(this.inviteList);

        // Refresh and Back are each 100 px wide and placed symmetrically around the centre: on a
        // 400 px wide screen Refresh spans 45 to 145 and Back spans 255 to 355.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("🔄 Refresh"), button -> {
            loadInvites();
        }).method_46434(this.field_22789 / 2 - 155, this.field_22790 - 50, 100, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
            this.field_22787.method_1507(this.parent);
        }).method_46434(this.field_22789 / 2 + 55, this.field_22790 - 50, 100, 20).method_46431());

        // Load invites
        loadInvites();
    }

    /**
     * Clears the list and fetches pending invites on a new thread. The list and status are changed
     * only inside the execute callback, never directly from the worker. Each call starts its own
     * thread, so repeated Refresh clicks can overlap; each response clears the list again before
     * adding its entries, so the last one to arrive is shown.
     */
    private void loadInvites() {
        System.out.println("[Tunnely UI] ===== LOADING INVITES =====");
        
        statusMessage = "§eLoading invites...";
        statusColor = 0xFFFF00;
        // Clearing here empties the list at once, so stale rows cannot be clicked while the
        // request is in flight.
        inviteList.clear();

        new Thread(() -> {
            try {
                // Each call builds its own client. Only the result crosses threads, captured into
                // the execute callback.
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.InviteListResult result = client.getPendingInvites();

                this.field_22787.execute(() -> {
                    // Cleared again on the client thread because another load may have filled the
                    // list since this one started.
                    inviteList.clear();
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing invite data...");
                            // The response data must parse as a JSON array; an object or malformed
                            // text throws and lands in the parse catch below.
                            JsonArray invites = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + invites.size() + " invite(s)");

                            if (invites.size() == 0) {
                                statusMessage = "§7No pending invites";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : invites) {
                                    JsonObject invite = element.getAsJsonObject();
                                    
                                    // id is required. A missing id makes get return null and
                                    // throws, which stops the loop with the rows added so far
                                    // still listed and the parse-failure status shown.
                                    // inviter_name and server_name fall back to placeholders when
                                    // absent, but a present JSON null still throws on getAsString.
                                    String inviteId = invite.get("id").getAsString();
                                    String inviterName = invite.has("inviter_name") ? 
                                        invite.get("inviter_name").getAsString() : "Unknown";
                                    String serverName = invite.has("server_name") ? 
                                        invite.get("server_name").getAsString() : "Server";
                                    
                                    System.out.println("[Tunnely UI] Invite: " + inviterName + " -> " + serverName);
                                    inviteList.addInvite(inviteId, inviterName, serverName);
                                }

                                statusMessage = "§a" + invites.size() + " pending invite(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse invites";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing invites: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load invites: " + result.error);
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception loading invites: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadInvites").start();
    }

    /**
     * Sends the accept for one invite, using the id of the row whose button was pressed, on its
     * own thread. The row stays in the list until the reload after a success removes it.
     */
    private void acceptInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== ACCEPTING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.acceptInvite(inviteId);

                this.field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite accepted!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite accepted successfully");
                        // The accepted text does not stay: loadInvites at once sets the loading
                        // status and later the count, and that reload is what removes the accepted
                        // row.
                        loadInvites(); // Reload the list
                    } else {
                        statusMessage = "§cFailed to accept invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to accept invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception accepting invite: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AcceptInvite").start();
    }

    /**
     * Mirrors acceptInvite but calls declineInvite on the client and uses its own thread name. A
     * failed decline leaves the row in place and only changes the status.
     */
    private void declineInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== DECLINING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.declineInvite(inviteId);

                this.field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite declined";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite declined successfully");
                        loadInvites(); // Reload the list
                    } else {
                        statusMessage = "§cFailed to decline invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to decline invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception declining invite: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-DeclineInvite").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The list is drawn first so the title, the status and then the Refresh and Back buttons
        // drawn by super paint over it.
        this.inviteList.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lInvites", this.field_22789 / 2, 20, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 35, ColorUtil.opaque(statusColor));

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Leaving the screen this way goes to parent, the same target as the Back button.
     */
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * The list spans top to bottom; the height argument is not used.
     */
    private class InviteListWidget extends class_4280<InviteListWidget.InviteEntry> {
        /**
         * Turns the bottom edge into the height the base list expects: with top 50 and bottom 180
         * the list is 130 px tall.
         */
        public InviteListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        public void clear() {
            this.method_25339();
        }

        public void addInvite(String id, String inviterName, String serverName) {
            this.method_25321(new InviteEntry(id, inviterName, serverName));
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * One row holding an invite's id and display strings plus its own two buttons. The buttons
         * are built once and only moved at render time.
         */
        class InviteEntry extends class_4280.class_4281<InviteEntry> {
            private final String id;
            private final String inviterName;
            private final String serverName;
            private final class_4185 acceptButton;
            private final class_4185 declineButton;

            public InviteEntry(String id, String inviterName, String serverName) {
                this.id = id;
                this.inviterName = inviterName;
                this.serverName = serverName;

                // The lambda calls the outer screen's acceptInvite with this row's id, so the row
                // needs no reference back to the list.
                this.acceptButton = class_4185.method_46430(class_2561.method_43470("✓"), button -> {
                    acceptInvite(id);
                }).method_46434(0, 0, 30, 20).method_46431();

                this.declineButton = class_4185.method_46430(class_2561.method_43470("✗"), button -> {
                    declineInvite(id);
                }).method_46434(0, 0, 30, 20).method_46431();
            }

            public void method_25343(class_332 graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                int top = this.method_46427(); // the game passes the mouse position here, not the row's top
                // left and width are the list's row area, used to pin the buttons to its right
                // edge.
                int left = InviteListWidget.this.method_25342();
                int width = InviteListWidget.this.method_25322();

                // Calculate actual mouse position for button hover states
                int cursorX = (int) InviteListWidget.this.field_22740.field_1729.method_1603() * 
                    InviteListWidget.this.field_22740.method_22683().method_4486() / 
                    InviteListWidget.this.field_22740.method_22683().method_4480();
                // Both pointer coordinates are rescaled by the ratio of the two window sizes the
                // client reports. The results, not the mouseX and mouseY parameters, drive the
                // buttons' hover state.
                int cursorY = (int) InviteListWidget.this.field_22740.field_1729.method_1604() * 
                    InviteListWidget.this.field_22740.method_22683().method_4502() / 
                    InviteListWidget.this.field_22740.method_22683().method_4507();

                // Render invite info
                graphics.method_25303(InvitesScreen.this.field_22793, "§bFrom: §f" + inviterName, 
                    left + 5, top + 5, ColorUtil.opaque(0xFFFFFF));
                
                // The second text line sits 13 px below the first, at top+18, well inside the 45
                // px row.
                graphics.method_25303(InvitesScreen.this.field_22793, "§7Server: §e" + serverName, 
                    left + 5, top + 18, ColorUtil.opaque(0xFFFFFF));

                // Render buttons
                acceptButton.method_46421(left + width - 70);
                // Buttons are repositioned every frame because a row's position changes with
                // scrolling. Accept sits 70 px and decline 35 px from the right edge, both 30 px
                // wide, leaving 5 px between them and 5 px to the edge.
                acceptButton.method_46419(top + 10);
                acceptButton.method_25394(graphics, cursorX, cursorY, partialTick);

                declineButton.method_46421(left + width - 35);
                declineButton.method_46419(top + 10);
                declineButton.method_25394(graphics, cursorX, cursorY, partialTick);
            }

            public boolean method_25402(class_11909 event, boolean doubleClick) {
                // Clicks go to accept first, and the || stops at the first button that takes the
                // click, so decline is tried only when accept did not. Hit-testing uses the
                // positions set by the last render.
                return acceptButton.method_25402(event, doubleClick) || declineButton.method_25402(event, doubleClick);
            }

            public class_2561 method_37006() {
                // Describes the whole row as text, built from the same two strings drawn in it.
                return class_2561.method_43470("Invite from " + inviterName + " to " + serverName);
            }
        }
    }
}
