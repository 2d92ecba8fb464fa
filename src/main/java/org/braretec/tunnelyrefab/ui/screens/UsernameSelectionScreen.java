/*
 * Lets the player pick or change a public username. The setup method builds a text box and
 * buttons. The confirm callback checks the text locally, then hands the server calls to a
 * background thread. The draw method paints headings, hints and whatever status the shared fields
 * hold. The worker changes those fields and the button only through tasks posted back with
 * execute, so the draw loop reads them on the client thread. In first-time mode the screen has no
 * Cancel button and ignores escape, so it is left only when the worker switches screens.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Screen for choosing (first time) or changing the public username.
 */
public class UsernameSelectionScreen extends class_437 {
    /**
     * Screen shown again on Cancel, on escape, on an unchanged name or after a successful change;
     * after a first-time save it is passed on to the main screen instead.
     */
    private final class_437 parent;
    /**
     * Chooses the title, the confirm label, whether Cancel and escape exist, and where a
     * successful save leads.
     */
    private final boolean isFirstTime;

    private class_342 usernameBox;
    private class_4185 confirmButton;

    /**
     * Empty means nothing is drawn. It is set by validation and by tasks the worker posts.
     */
    private String statusMessage = "";
    /**
     * Tint passed to ColorUtil.opaque when drawing; each message string also starts with its own §
     * colour code.
     */
    private int statusColor = 0xFFFFFF;
    /**
     * Stops a second worker from starting while one runs; it is cleared only inside tasks posted
     * to the client thread.
     */
    private boolean isChecking = false;

    public UsernameSelectionScreen(class_437 parent, boolean isFirstTime) {
        super(class_2561.method_43470(isFirstTime ? "Choose Your Username" : "Change Username"));
        this.parent = parent;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int fieldWidth = 200;
        int fieldHeight = 20;
        int buttonWidth = 200;
        int buttonHeight = 20;
        // With a 400x300 window the box spans x 100 to 300 at y 110, Confirm sits at y 145 and
        // Cancel at y 170; the draw method places the label from the same formula.
        int centerX = this.field_22789 / 2;

        int y = this.field_22790 / 2 - 40;

        // Username input box
        usernameBox = new class_342(
            this.field_22793,
            centerX - fieldWidth / 2, y,
            fieldWidth, fieldHeight,
            class_2561.method_43470("Username")
        );
        // Caps typing at 16 characters, the same upper bound handleConfirm checks again.
        usernameBox.method_1880(16);
        usernameBox.method_47404(class_2561.method_43470("Enter a public username (3-16 chars)"));

        // Pre-fill current username if changing
        if (!isFirstTime) {
            TunnelConfig.getInstance();
            // This profile fetch runs synchronously during setup, so the widgets are added only
            // after it returns; a null profile or a missing name leaves the box empty.
            SupabaseClient client = new SupabaseClient();
            JsonObject profile = client.getOwnProfile();
            if (profile != null && profile.has("minecraft_name")) {
                usernameBox.method_1852(profile.get("minecraft_name").getAsString());
            }
        }

        this.method_37063(usernameBox);
        this.method_48265(usernameBox);

        // Confirm button
        confirmButton = class_4185.method_46430(
            class_2561.method_43470(isFirstTime ? "Continue" : "Save"),
            button -> handleConfirm()
        )
        .method_46434(centerX - buttonWidth / 2, y + 35, buttonWidth, buttonHeight)
        .method_46431();
        this.method_37063(confirmButton);

        // Cancel button (only if changing username, not first time)
        if (!isFirstTime) {
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Cancel"),
                button -> this.field_22787.method_1507(parent)
            )
            .method_46434(centerX - buttonWidth / 2, y + 60, buttonWidth, buttonHeight)
            .method_46431());
        }
    }

    private void handleConfirm() {
        // Clicks while a worker is still running are ignored.
        if (isChecking) return;

        // Leading and trailing spaces are dropped before the checks, so "  ab " becomes "ab" and
        // fails the three-character rule.
        String username = usernameBox.method_1882().trim();

        // Validate username
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() < 3) {
            statusMessage = "§cUsername must be at least 3 characters";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() > 16) {
            statusMessage = "§cUsername must be 16 characters or less";
            statusColor = 0xFF5555;
            return;
        }

        // Only ASCII letters, digits and underscore pass: "Steve_42" is accepted, while "Steve-42"
        // and "Stève" are rejected.
        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            statusMessage = "§cUsername can only contain letters, numbers, and underscores";
            statusColor = 0xFF5555;
            return;
        }

        // Check availability and create profile
        isChecking = true;
        // The button is disabled before the worker starts; the unchanged, taken, failed and
        // exception paths re-enable it.
        confirmButton.field_22763 = false;
        statusMessage = "§eChecking username availability...";
        statusColor = 0xFFFF55;

        // Run in background thread to avoid blocking UI
        new Thread(() -> {
            try {
                // Network calls run on this named thread so the client thread keeps drawing.
                SupabaseClient client = new SupabaseClient();
                TunnelConfig config = TunnelConfig.getInstance();

                // Check if this is the user's current username (unchanged)
                JsonObject currentProfile = client.getOwnProfile();
                String currentUsername = null;
                if (currentProfile != null && currentProfile.has("minecraft_name")) {
                    currentUsername = currentProfile.get("minecraft_name").getAsString();
                }

                // If it's the same username, skip availability check
                if (currentUsername != null && currentUsername.equals(username)) {
                    this.field_22787.execute(() -> {
                        statusMessage = "§aUsername unchanged";
                        statusColor = 0x55FF55;
                        isChecking = false;
                        confirmButton.field_22763 = true;

                        // Go back after brief delay
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                this.field_22787.execute(() -> this.field_22787.method_1507(parent));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                    return;
                }

                // Check if username is available
                boolean available = client.isUsernameAvailable(username);

                if (!available) {
                    this.field_22787.execute(() -> {
                        statusMessage = "§cUsername is already taken";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.field_22763 = true;
                    });
                    return;
                }

                // Get current Supabase user ID
                String userId = config.getSupabaseUserId();
                // Stays an empty string when no player entity exists, for example in the menus.
                String minecraftUuid = "";
                if (this.field_22787.field_1724 != null) {
                    minecraftUuid = this.field_22787.field_1724.method_5845();
                }

                // Create or update profile
                boolean success = client.createOrUpdateProfile(userId, username, minecraftUuid);

                // On success the button stays disabled, because the screen is replaced one second
                // later.
                if (success) {
                    this.field_22787.execute(() -> {
                        statusMessage = "§aUsername set successfully!";
                        statusColor = 0x55FF55;
                        isChecking = false;

                        // Go back or to main screen
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                this.field_22787.execute(() -> {
                                    // First-time setup moves on to the main screen, which receives
                                    // this screen's parent; a change returns straight to the
                                    // parent.
                                    if (isFirstTime) {
                                        // Go to main Tunnely screen
                                        this.field_22787.method_1507(new TunnelyMainScreen(parent));
                                    } else {
                                        this.field_22787.method_1507(parent);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    this.field_22787.execute(() -> {
                        statusMessage = "§cFailed to set username. Please try again.";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.field_22763 = true;
                    });
                }

            } catch (Exception e) {
                // Any exception from the calls above ends here. Its message is shown in red, and
                // reads "null" when the exception carries none.
                System.err.println("[Tunnely] Error setting username: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF5555;
                    isChecking = false;
                    confirmButton.field_22763 = true;
                });
            }
        }, "Tunnely-SetUsername").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Title
        String title = isFirstTime ? "§6§lChoose Your Username" : "§6§lChange Username";
        // The heading is drawn here at y 30 with its own formatting codes, separate from the title
        // text passed to super.
        graphics.method_25300(
            this.field_22793,
            title,
            this.field_22789 / 2,
            30,
            ColorUtil.opaque(0xFFFFFF)
        );

        // Description
        if (isFirstTime) {
            graphics.method_25300(
                this.field_22793,
                "§7Welcome! Please choose a username for Tunnely.",
                this.field_22789 / 2,
                60,
                ColorUtil.opaque(0xAAAAAA)
            );
            graphics.method_25300(
                this.field_22793,
                "§7This will be visible to your friends.",
                this.field_22789 / 2,
                75,
                ColorUtil.opaque(0xAAAAAA)
            );
        } else {
            graphics.method_25300(
                this.field_22793,
                "§7Enter your new username below.",
                this.field_22789 / 2,
                60,
                ColorUtil.opaque(0xAAAAAA)
            );
        }

        // Label for username field
        int labelY = this.field_22790 / 2 - 40;
        // Same left edge as the text box (the centre minus half of its 200 width), with the label
        // drawn 12 pixels above the box.
        int labelX = this.field_22789 / 2 - 100;
        graphics.method_25303(
            this.field_22793,
            "§fUsername:",
            labelX,
            labelY - 12,
            ColorUtil.opaque(0xFFFFFF)
        );

        // Requirements
        graphics.method_25300(
            this.field_22793,
            "§8Requirements:",
            this.field_22789 / 2,
            this.field_22790 / 2 + 30,
            ColorUtil.opaque(0x555555)
        );
        graphics.method_25300(
            this.field_22793,
            "§83-16 characters, letters/numbers/underscores only",
            this.field_22789 / 2,
            this.field_22790 / 2 + 42,
            ColorUtil.opaque(0x555555)
        );

        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn 40 pixels above the bottom edge, in the colour held by statusColor.
            graphics.method_25300(
                this.field_22793,
                statusMessage,
                this.field_22789 / 2,
                this.field_22790 - 40,
                ColorUtil.opaque(statusColor)
            );
        }

        // Called after the text, so the widgets are painted over it.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // Don't allow escape for first-time setup
        if (!isFirstTime) {
            // Returns to the parent instead of closing to no screen at all.
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Pairs with the close handler above: both refuse in first-time mode.
     */
    @Override
    public boolean method_25422() {
        // Escape only closes the screen when not in first-time setup
        return !isFirstTime;
    }

    @Override
    public boolean method_25421() {
        // Don't pause the game
        return false;
    }
}
