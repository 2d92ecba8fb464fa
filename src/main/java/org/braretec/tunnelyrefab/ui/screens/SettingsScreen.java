/*
 * Shows a settings screen whose three checkboxes are seeded from the shared TunnelConfig and
 * written back to it only when Save is pressed. It also offers buttons to change the username, log
 * out, open the account deletion page in a browser, and go back. Each action reports its result
 * through statusMessage and statusColor, which the render method draws near the bottom. The
 * current username is fetched on a background thread every time the widgets are built, and it
 * stays hidden until that fetch has set it.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class SettingsScreen extends class_437 {
    private final class_437 parent;
    private final TunnelConfig config;
    private class_4286 enableTunnelingCheckbox;
    private class_4286 debugModeCheckbox;
    private class_4286 messageNotificationsCheckbox;
    private String statusMessage = "";
    /**
     * Paired with statusMessage. Every action sets both together, and the colour only matters
     * while the message is non-empty.
     */
    private int statusColor = 0xFFFFFF;
    /**
     * Empty until the background profile fetch finishes. The render method skips the username line
     * while it is empty.
     */
    private String currentUsername = "";

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Settings"));
        this.parent = parent;
        // Shared singleton. The checkboxes read their starting state from it, and saveSettings
        // writes them back to it.
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int buttonWidth = 200;
        int buttonHeight = 20;
        // Centres the 200 px column horizontally. For example, a 320 px wide screen gives columnX
        // = 160 - 100 = 60.
        int columnX = this.field_22789 / 2 - buttonWidth / 2;
        // Rows are placed every 30 px below this point. On a 480 px tall screen startY is 140, so
        // Save sits at 320 and Back sits at 450.
        int startY = this.field_22790 / 2 - 100;

        // Load current username
        loadCurrentUsername();

        // Enable Tunneling Checkbox
        this.enableTunnelingCheckbox = class_4286.method_54787(class_2561.method_43470("Enable Tunneling"), this.field_22793)
            .method_54789(columnX, startY)
            .method_54794(config.isEnableTunneling())
            .method_54788();
        // Toggling a checkbox only changes the widget. The config is untouched until Save Settings
        // calls saveSettings.
        this.method_37063(enableTunnelingCheckbox);

        // Debug Mode Checkbox
        this.debugModeCheckbox = class_4286.method_54787(class_2561.method_43470("Debug Mode"), this.field_22793)
            .method_54789(columnX, startY + 30)
            .method_54794(config.isDebugMode())
            .method_54788();
        this.method_37063(debugModeCheckbox);

        // Message Notifications Checkbox
        this.messageNotificationsCheckbox = class_4286.method_54787(class_2561.method_43470("Message Notifications"), this.field_22793)
            .method_54789(columnX, startY + 60)
            .method_54794(config.isMessageNotificationsEnabled())
            .method_54788();
        this.method_37063(messageNotificationsCheckbox);

        // Change Username Button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Change Username"),
            button -> this.field_22787.method_1507(new UsernameSelectionScreen(this, false))
        ).method_46434(columnX, startY + 90, buttonWidth, buttonHeight).method_46431());

        // Logout Button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Logout"),
            button -> logout()
        ).method_46434(columnX, startY + 120, buttonWidth, buttonHeight).method_46431());

        // Delete Account Button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("§cDelete Account"),
            button -> openDeleteAccountPage()
        ).method_46434(columnX, startY + 150, buttonWidth, buttonHeight).method_46431());

        // Save Button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Save Settings"),
            button -> saveSettings()
        ).method_46434(columnX, startY + 180, buttonWidth, buttonHeight).method_46431());

        // Back Button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(columnX, this.field_22790 - 30, buttonWidth, buttonHeight).method_46431());
    }

    /**
     * Runs the profile request on a named thread so the screen never waits on the network. A null
     * profile or one without minecraft_name shows "Not set", and any exception shows "Error
     * loading". Each call of method_25426 starts a fresh fetch.
     */
    private void loadCurrentUsername() {
        // Load username from the server in the background
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                JsonObject profile = client.getOwnProfile();
                if (profile != null && profile.has("minecraft_name")) {
                    currentUsername = profile.get("minecraft_name").getAsString();
                } else {
                    currentUsername = "Not set";
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading username: " + e.getMessage());
                currentUsername = "Error loading";
            }
        }, "Tunnely-LoadUsername").start();
    }

    /**
     * Copies all three checkbox states into the config, then persists them with a single save. The
     * green confirmation appears whether or not anything changed.
     */
    private void saveSettings() {
        config.setEnableTunneling(enableTunnelingCheckbox.method_20372());
        config.setDebugMode(debugModeCheckbox.method_20372());
        config.setMessageNotificationsEnabled(messageNotificationsCheckbox.method_20372());
        config.save();

        statusMessage = "§aSettings saved!";
        statusColor = 0x00FF00;
    }

    private void openDeleteAccountPage() {
        try {
            // Hands the page to the platform utility to open outside the game. If that throws, the
            // status line turns red instead of yellow.
            class_156.method_668().method_670("https://accounts.example");
            statusMessage = "§eOpened account deletion page in browser";
            statusColor = 0xFFFF00;
        } catch (Exception e) {
            System.err.println("[Tunnely] Error opening browser: " + e.getMessage());
            statusMessage = "§cFailed to open browser";
            statusColor = 0xFF0000;
        }
    }

    /**
     * Stops the presence and message managers, resets the encryption keys, then blanks the JWT
     * token and saves the config so the cleared token is written out.
     */
    private void logout() {
        // Stop background threads
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();

        // Reset encryption keys
        EncryptionKeyManager.reset();

        // Clear JWT token
        config.setUserJwtToken("");
        config.save();

        statusMessage = "§aLogged out successfully";
        statusColor = 0x00FF00;

        // Return to main screen after delay
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                this.field_22787.execute(() -> {
                    // The main screen gets this screen's parent, not this screen, so going back
                    // from it skips the settings screen.
                    this.field_22787.method_1507(new TunnelyMainScreen(parent));
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Draws the title, the username, the config-file note and the status text first, then calls
     * super so the widgets are painted over them.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Title
        context.method_25300(
            this.field_22793,
            "§6§lSettings",
            this.field_22789 / 2,
            30,
            ColorUtil.opaque(0xFFFFFF)
        );

        // Current username
        if (!currentUsername.isEmpty()) {
            context.method_25300(
                this.field_22793,
                "§7Current Username: §f" + currentUsername,
                this.field_22789 / 2,
                50,
                ColorUtil.opaque(0xFFFFFF)
            );
        }

        // Configuration info
        int infoY = 150;
        // The config note sits 150 px below the vertical centre, and the file name goes 15 px
        // under it. The path shown is fixed text, not read from the config.
        context.method_25300(
            this.field_22793,
            "§7Configuration File:",
            this.field_22789 / 2,
            this.field_22790 / 2 + infoY,
            ColorUtil.opaque(0xAAAAAA)
        );
        context.method_25300(
            this.field_22793,
            "§econfig/tunnelyrefab.json",
            this.field_22789 / 2,
            this.field_22790 / 2 + infoY + 15,
            ColorUtil.opaque(0xFFFFFF)
        );

        // Status message
        if (!statusMessage.isEmpty()) {
            context.method_25300(
                this.field_22793,
                statusMessage,
                this.field_22789 / 2,
                this.field_22790 - 50,
                ColorUtil.opaque(statusColor)
            );
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen instead of leaving it blank.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
