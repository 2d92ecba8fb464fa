/*
 * Lets the user type or paste a tunnel endpoint, checks its shape, and asks ClientTunnelManager to
 * connect through it. validateEndpoint is the one check shared by Paste and Connect. It reports
 * only through the statusMessage and statusColor fields, which method_25394 draws each frame.
 * connectToServer splits the endpoint into a relay URL and a session ID, then registers success
 * and error callbacks. categorizeError sorts each error into a ConnectionInfoScreen type, and that
 * screen is opened with a retry action for the retryable types. Rendering draws the labels and
 * status, then the widgets, then a help tooltip while the help button is hovered.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Direct Join Screen - Allows users to join a server by entering a tunnel endpoint
 */
public class DirectJoinScreen extends class_437 {
    /**
     * Reopened by Back and passed as the parent of any error screen, so leaving the error screen
     * returns here rather than to this screen.
     */
    private final class_437 parent;
    private class_342 endpointInput;
    /**
     * Empty means no status line is drawn. Every assignment uses a non-null string, which the
     * isEmpty call in method_25394 relies on.
     */
    private String statusMessage = "";
    /**
     * Plain RGB without alpha; it is drawn only while statusMessage is non-empty.
     */
    private int statusColor = 0xFFFFFF;
    private class_4185 connectButton;
    private class_4185 helpButton;
    /**
     * Recomputed from the mouse position on every render, so it holds only until the next frame.
     */
    private boolean showHelpTooltip = false;

    public DirectJoinScreen(class_437 parent) {
        super(class_2561.method_43470("Direct Join"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Large text input field
        int centerX = this.field_22789 / 2;
        int startY = this.field_22790 / 2 - 50;

        this.endpointInput = new class_342(
            this.field_22793,
            centerX - 150, startY, 300, 20,
            class_2561.method_43470("Tunnel Endpoint")
        );
        this.endpointInput.method_1880(200);
        this.endpointInput.method_47404(class_2561.method_43470("relay-host:port/session-id"));
        // Each setup starts the field empty; method_25410 saves and restores the text around the
        // super call for this reason.
        this.endpointInput.method_1852("");
        this.method_37063(endpointInput);

        // Paste button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("📋 Paste"),
            button -> {
                // The pasted text replaces the field and is checked at once. The boolean result is
                // ignored; the check only refreshes the status line.
                String clipboard = this.field_22787.field_1774.method_1460();
                endpointInput.method_1852(clipboard);
                validateEndpoint(clipboard);
            }
        ).method_46434(centerX - 155, startY + 30, 100, 20).method_46431());

        // Clear button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Clear"),
            button -> {
                // Clears only the message, which hides the status line.
                endpointInput.method_1852("");
                statusMessage = "";
            }
        ).method_46434(centerX + 55, startY + 30, 100, 20).method_46431());

        // Connect button - make it more prominent
        this.connectButton = class_4185.method_46430(
            class_2561.method_43470("🔗 Connect"),
            button -> connectToServer()
        ).method_46434(centerX - 100, startY + 60, 200, 20).method_46431();
        this.method_37063(connectButton);

        // Help button
        this.helpButton = class_4185.method_46430(
            class_2561.method_43470("ℹ️ How to use"),
            button -> {
                // Will show tooltip instead
            }
        ).method_46434(centerX - 100, startY + 90, 200, 20).method_46431();
        this.method_37063(helpButton);

        // Back button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(centerX - 100, this.field_22790 - 30, 200, 20).method_46431());
    }

    /**
     * Checks run in order and the first failure sets the message: null or blank; no ':' or no '/';
     * the part before the first '/' must contain ':'; and the part after it must not be blank. For
     * example, 'host/abc' fails the second check, and 'host:25565/' fails on an empty session ID.
     * Every return path writes both statusMessage and statusColor, so each call replaces the
     * previous status.
     */
    private boolean validateEndpoint(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            statusMessage = "§cPlease enter a tunnel endpoint";
            statusColor = 0xFF0000;
            return false;
        }

        // Trimming here makes the later checks and splits ignore spaces at either end.
        endpoint = endpoint.trim();

        // Check basic format: should contain both ':' and '/'
        if (!endpoint.contains(":") || !endpoint.contains("/")) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }

        // Try to parse
        String[] parts = endpoint.split("/", 2);
        if (parts.length != 2) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }

        String hostPort = parts[0];
        String sessionId = parts[1];

        // Validate host:port
        if (!hostPort.contains(":")) {
            statusMessage = "§cMissing port. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }

        // Validate session ID (should not be empty)
        if (sessionId.trim().isEmpty()) {
            statusMessage = "§cMissing session ID";
            statusColor = 0xFF0000;
            return false;
        }

        statusMessage = "§aValid endpoint format ✓";
        statusColor = 0x00FF00;
        return true;
    }

    private void connectToServer() {
        // Reads the current text of endpointInput on each call; a retry from the error screen also
        // calls this method and uses whatever that text still holds.
        String endpoint = endpointInput.method_1882().trim();

        if (!validateEndpoint(endpoint)) {
            return;
        }

        System.out.println("[Tunnely UI] Direct joining to endpoint: " + endpoint);

        // Parse the endpoint to extract relay URL and session ID
        // Format: wss://relay-host:port/session-id or ws://relay-host:port/session-id
        String relayUrl;
        String sessionId;

        if (endpoint.contains("://")) {
            // Full URL with protocol
            int lastSlash = endpoint.lastIndexOf('/');
            if (lastSlash > 0 && lastSlash < endpoint.length() - 1) {
                relayUrl = endpoint.substring(0, lastSlash);
                sessionId = endpoint.substring(lastSlash + 1);
            } else {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }
        } else {
            // Legacy format without protocol (assume wss://)
            String[] parts = endpoint.split("/", 2);
            if (parts.length != 2) {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }
            String relayHostPort = parts[0];
            sessionId = parts[1];
            relayUrl = "wss://" + relayHostPort;
            System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
        }

        // Show connecting state
        statusMessage = "§eConnecting to server...";
        // This stays visible until the success callback replaces it or the error callback opens
        // another screen.
        statusColor = 0xFFFF00;

        // Connect to the tunnel
        ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
        // The result is handled only inside the two callbacks, and each one hands its work to
        // field_22787.execute instead of changing fields directly.
        clientManager.connectToServer(
            relayUrl,
            sessionId,
            () -> {
                // Success - on main thread
                this.field_22787.execute(() -> {
                    statusMessage = "§aConnecting to Minecraft server...";
                    statusColor = 0x00FF00;
                    System.out.println("[Tunnely UI] Successfully connected through tunnel!");
                });
            },
            error -> {
                // Error - on main thread
                this.field_22787.execute(() -> {
                    System.err.println("[Tunnely UI] Connection error: " + error);

                    // Categorize error and show appropriate screen with retry option
                    String errorType = categorizeError(error);
                    // A retry action is passed only for FULL and CONNECTION_FAILED, the same types
                    // shouldShowRetry accepts, so Retry appears for exactly these. The raw error
                    // string is passed on so the error screen can pull out a bracketed reason or
                    // strip an 'ERROR: ' prefix.
                    ConnectionInfoScreen errorScreen = new ConnectionInfoScreen(
                        parent,
                        "Direct Connection",
                        errorType,
                        error,
                        (errorType.equals(ConnectionInfoScreen.ERROR_FULL) ||
                         errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED))
                            ? this::connectToServer  // Retry just this attempt
                            : null
                    );
                    this.field_22787.method_1507(errorScreen);
                });
            }
        );
    }

    /**
     * Keywords are checked case-insensitively in a fixed order, and the first match wins.
     * 'Connection refused: server full' becomes ERROR_FULL, and 'connection version mismatch'
     * becomes ERROR_CONNECTION_FAILED because 'connection' is tested before 'version'. A null
     * error or one with no match gives ERROR_GENERIC.
     */
    private String categorizeError(String error) {
        if (error == null) {
            return ConnectionInfoScreen.ERROR_GENERIC;
        }

        String lowerError = error.toLowerCase();

        if (lowerError.contains("full") || lowerError.contains("capacity")) {
            return ConnectionInfoScreen.ERROR_FULL;
        }

        if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
            return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
        }

        if (lowerError.contains("not found") || lowerError.contains("session not found")) {
            return ConnectionInfoScreen.ERROR_NOT_FOUND;
        }

        if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
            return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
        }

        if (lowerError.contains("incompatible") || lowerError.contains("version")) {
            return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
        }

        return ConnectionInfoScreen.ERROR_GENERIC;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Title and subtitle
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, ColorUtil.opaque(0xFFFFFF));
        graphics.method_25300(this.field_22793, "§7Enter a tunnel endpoint to connect directly", this.field_22789 / 2, 35, ColorUtil.opaque(0xAAAAAA));

        // Label
        graphics.method_25303(this.field_22793, "§eTunnel Endpoint:", this.field_22789 / 2 - 150, this.field_22790 / 2 - 65, ColorUtil.opaque(0xFFFF00));

        // Status message
        if (!statusMessage.isEmpty()) {
            // statusColor has no alpha, so it is made opaque like every other colour here.
            graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, this.field_22790 / 2 + 20, ColorUtil.opaque(statusColor));
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Check help button hover; the tooltip is drawn over the widgets
        showHelpTooltip = helpButton.method_25405(mouseX, mouseY);

        // Render tooltip if hovering
        if (showHelpTooltip) {
            // The box starts 10 right of and 10 above the cursor, and is 280 wide and 80 high.
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY - 10;
            int tooltipWidth = 280;
            int tooltipHeight = 80;

            // Keep tooltip on screen
            if (tooltipX + tooltipWidth > this.field_22789) {
                // Example: with field_22789 = 400 and mouseX = 300, tooltipX starts at 310; 310 +
                // 280 is more than 400, so it moves to 115. The top clamp runs last, so on a
                // screen less than 90 high the top edge wins and the bottom can run off-screen.
                tooltipX = this.field_22789 - tooltipWidth - 5;
            }
            if (tooltipY + tooltipHeight > this.field_22790) {
                tooltipY = this.field_22790 - tooltipHeight - 5;
            }
            if (tooltipY < 5) {
                tooltipY = 5;
            }

            // Background
            graphics.method_25294(tooltipX - 5, tooltipY - 5, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xF0100010);
            graphics.method_25294(tooltipX - 6, tooltipY - 6, tooltipX + tooltipWidth + 1, tooltipY - 5, 0xFF505050);
            graphics.method_25294(tooltipX - 6, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFF505050);
            graphics.method_25294(tooltipX - 6, tooltipY - 5, tooltipX - 5, tooltipY + tooltipHeight, 0xFF505050);
            graphics.method_25294(tooltipX + tooltipWidth, tooltipY - 5, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFF505050);

            // Text
            int textY = tooltipY;
            graphics.method_25303(this.field_22793, "§6How to use Direct Join:", tooltipX, textY, ColorUtil.opaque(0xFFFFFF));
            textY += 14;
            graphics.method_25303(this.field_22793, "§71. Get endpoint from a friend", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 12;
            graphics.method_25303(this.field_22793, "§72. Paste it in the box above", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 12;
            graphics.method_25303(this.field_22793, "§73. Click Connect", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 12;
            graphics.method_25303(this.field_22793, "§74. Add server in multiplayer menu", tooltipX, textY, ColorUtil.opaque(0xAAAAAA));
            textY += 16;
            graphics.method_25303(this.field_22793, "§8Example: relay.example.com:8080/abc-123", tooltipX, textY, ColorUtil.opaque(0x888888));
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // The text is read before the super call and written back after it. If that call re-runs
        // method_25426, which creates a fresh, empty endpointInput, the typed endpoint still
        // survives.
        String text = this.endpointInput.method_1882();
        super.method_25410(minecraft, width, height);
        this.endpointInput.method_1852(text);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
