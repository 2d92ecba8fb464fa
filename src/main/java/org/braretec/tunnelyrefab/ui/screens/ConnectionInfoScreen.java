/*
 * Shows why one connection failed and lets the user go back or, for some failure types, retry. The
 * constructor normalises its inputs once, so errorType is never null afterwards and every switch
 * on it is safe. Type strings that match no constant fall to the default branch in each switch.
 * When the screen is set up, buildDisplayMessage combines the type, the server name and the raw
 * error text into one formatted message, which is wrapped into messageLabel before the buttons are
 * added. Each render draws a type-specific icon and colour, then the wrapped message, then the
 * widgets. Back, Retry and method_25419 all reopen parent through method_1507.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5489;

import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Warning screen for connection errors
 * Shows detailed information about why a connection failed
 */
public class ConnectionInfoScreen extends class_437 {
    /**
     * Reopened by Back, by Retry before its action runs, and by method_25419.
     */
    private final class_437 parent;
    private final String serverName;
    private final String errorType;
    private final String errorMessage;
    /**
     * Created in method_25426 and read in method_25394, so drawing depends on that setup having
     * run first.
     */
    private class_5489 messageLabel;
    private class_4185 backButton;
    private class_4185 retryButton;
    /**
     * May be null. A Retry button is added only when this is non-null and shouldShowRetry accepts
     * the type.
     */
    private final Runnable retryAction;

    // Error types
    public static final String ERROR_FULL = "FULL";
    public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    public static final String ERROR_NOT_FOUND = "NOT_FOUND";
    public static final String ERROR_CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String ERROR_INCOMPATIBLE = "INCOMPATIBLE";
    public static final String ERROR_GENERIC = "GENERIC";

    /**
     * Passes a null retry action, so this form never shows a Retry button.
     */
    public ConnectionInfoScreen(class_437 parent, String serverName, String errorType, String errorMessage) {
        this(parent, serverName, errorType, errorMessage, null);
    }

    public ConnectionInfoScreen(class_437 parent, String serverName, String errorType, String errorMessage, Runnable retryAction) {
        super(class_2561.method_43470("Connection Info"));
        this.parent = parent;
        // A null server name shows as 'Server' and a null type becomes ERROR_GENERIC. errorMessage
        // is kept as given, possibly null; extractAuthReason and the generic branch each handle
        // null themselves.
        this.serverName = serverName != null ? serverName : "Server";
        this.errorType = errorType != null ? errorType : ERROR_GENERIC;
        this.errorMessage = errorMessage;
        this.retryAction = retryAction;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Build the message based on error type
        String displayMessage = buildDisplayMessage();
        // The message is built once here and wrapped to field_22789 minus 100, so it changes only
        // when this setup method runs again.
        this.messageLabel = class_5489.method_30890(
            this.field_22793,
            class_2561.method_43470(displayMessage),
            this.field_22789 - 100
        );

        // Back button
        this.backButton = class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(this.field_22789 / 2 - 100, this.field_22790 - 50, 95, 20).method_46431();
        // Back spans from 100 left of centre to 5 left of it, and Retry from 5 right of centre to
        // 100 right, each 95 wide, which leaves a 10-unit gap centred between them. Without Retry,
        // Back stays left of centre.
        this.method_37063(backButton);

        // Retry button (only for certain error types)
        if (retryAction != null && shouldShowRetry()) {
            // parent is opened first and retryAction runs after it, so any screen the action opens
            // takes parent's place.
            this.retryButton = class_4185.method_46430(
                class_2561.method_43470("Retry"),
                button -> {
                    this.field_22787.method_1507(parent);
                    retryAction.run();
                }
            ).method_46434(this.field_22789 / 2 + 5, this.field_22790 - 50, 95, 20).method_46431();
            this.method_37063(retryButton);
        }
    }

    /**
     * Uses the normalised errorType, so it needs no null check. DirectJoinScreen supplies a retry
     * action for exactly these two types.
     */
    private boolean shouldShowRetry() {
        // Show retry for FULL and CONNECTION_FAILED
        return errorType.equals(ERROR_FULL) || errorType.equals(ERROR_CONNECTION_FAILED);
    }

    /**
     * Each branch writes a bold heading, a line naming serverName and some guidance. Lines are
     * separated with \n for messageLabel to break, and the § codes inside the strings style each
     * run of text.
     */
    private String buildDisplayMessage() {
        StringBuilder message = new StringBuilder();

        switch (errorType) {
            case ERROR_FULL:
                message.append("§c§lServer Full\n\n");
                message.append("§7The server '§f").append(serverName).append("§7' is currently full.\n\n");
                message.append("§7Please try again later when a slot becomes available.\n");
                message.append("§7You can refresh the server list to see updated player counts.\n\n");
                message.append("§8Tip: Join during off-peak hours for better availability.");
                break;

            case ERROR_NOT_AUTHORIZED:
                // Parse authorization reason from error message
                String authReason = extractAuthReason(errorMessage);
                // Matching is by substring, and 'friends_only' is tested first. Any other reason
                // text, including 'Unknown reason' for a null message, goes to the last branch and
                // is shown verbatim.
                if (authReason.contains("friends_only")) {
                    message.append("§c§lNot Authorized\n\n");
                    message.append("§7The server '§f").append(serverName).append("§7' is set to §eFriends Only§7.\n\n");
                    message.append("§7You need to be friends with the host to join.\n");
                    message.append("§7Send them a friend request or ask for an invite.");
                } else if (authReason.contains("invite_only")) {
                    message.append("§c§lNot Authorized\n\n");
                    message.append("§7The server '§f").append(serverName).append("§7' is set to §eInvite Only§7.\n\n");
                    message.append("§7You need an explicit invite to join this server.\n");
                    message.append("§7Contact the host to request access.");
                } else {
                    message.append("§c§lNot Authorized\n\n");
                    message.append("§7You are not authorized to join '§f").append(serverName).append("§7'.\n\n");
                    // For 'Not authorized (banned)' this line prints 'banned'.
                    message.append("§7Reason: §f").append(authReason).append("\n\n");
                    message.append("§7Contact the server host for access.");
                }
                break;

            case ERROR_NOT_FOUND:
                message.append("§c§lServer Not Found\n\n");
                message.append("§7The server '§f").append(serverName).append("§7' could not be found.\n\n");
                message.append("§7Possible reasons:\n");
                message.append("§8• §7The server has been shut down\n");
                message.append("§8• §7The host closed the session\n");
                message.append("§8• §7The server endpoint is invalid\n\n");
                message.append("§7Try refreshing the server list.");
                break;

            case ERROR_CONNECTION_FAILED:
                message.append("§c§lConnection Failed\n\n");
                message.append("§7Failed to connect to '§f").append(serverName).append("§7'.\n\n");
                message.append("§7Possible causes:\n");
                message.append("§8• §7Network connectivity issues\n");
                message.append("§8• §7Relay server is down\n");
                message.append("§8• §7Firewall blocking connection\n\n");
                message.append("§7Check your internet connection and try again.");
                break;

            case ERROR_INCOMPATIBLE:
                message.append("§c§lIncompatible Version\n\n");
                message.append("§7Cannot join '§f").append(serverName).append("§7' - version mismatch.\n\n");
                message.append("§7Your game version, mod loader, or modpack differs from the server.\n\n");
                message.append("§7Make sure you have:\n");
                message.append("§8• §7Same Minecraft version\n");
                message.append("§8• §7Same mod loader (Fabric/Forge)\n");
                message.append("§8• §7Same modpack (if applicable)");
                break;

            case ERROR_GENERIC:
            default:
                // A null message shows as 'Unknown error'. The 7-character prefix 'ERROR: ' is
                // removed only on an exact, case-sensitive match, so 'ERROR: timeout' displays as
                // 'timeout'.
                String cleanError = errorMessage != null ? errorMessage : "Unknown error";
                if (cleanError.startsWith("ERROR: ")) {
                    cleanError = cleanError.substring(7);
                }
                message.append("§c§lConnection Error\n\n");
                message.append("§7Failed to join '§f").append(serverName).append("§7'.\n\n");
                message.append("§7Error: §f").append(cleanError).append("\n\n");
                message.append("§7Please try again or contact the server host.");
                break;
        }

        return message.toString();
    }

    /**
     * Returns the text between the first '(' and the next ')' after it, so 'Not authorized
     * (friends_only)' gives 'friends_only'. With no '(' or no ')' after it, the whole message is
     * returned.
     */
    private String extractAuthReason(String message) {
        if (message == null) return "Unknown reason";

        // Try to extract reason from common patterns
        // "Not authorized (friends_only)"
        // "Not authorized (invite_only)"
        // etc.
        if (message.contains("(")) {
            int start = message.indexOf('(');
            int end = message.indexOf(')', start);
            // indexOf gives -1 when ')' is missing, which fails this test. '()' gives end = start
            // + 1 and an empty reason, which reaches the fallback branch with an empty Reason
            // line.
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }

        return message;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Render title with icon based on error type
        String icon = getErrorIcon();
        int iconColor = getErrorColor();
        // The icon is centred at a fixed 60 and the message starts at a fixed 90; neither offset
        // depends on field_22790.
        graphics.method_25300(this.field_22793, icon, this.field_22789 / 2, 60, ColorUtil.opaque(iconColor));

        // Render message (multi-line)
        int messageY = 90;
        // The super call below draws the widgets after the icon and message, so the buttons are
        // drawn over any text they overlap.
        messageLabel.method_73212(graphics, class_5489.class_11735.field_62010, this.field_22789 / 2, messageY, 10, true, -1);

        // Render widgets
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Each glyph carries the same § prefix. The default branch also catches type strings that
     * match no constant.
     */
    private String getErrorIcon() {
        switch (errorType) {
            case ERROR_FULL:
                return "§c§l⚠";
            case ERROR_NOT_AUTHORIZED:
                return "§c§l🔒";
            case ERROR_NOT_FOUND:
                return "§c§l❌";
            case ERROR_CONNECTION_FAILED:
                return "§c§l⚡";
            case ERROR_INCOMPATIBLE:
                return "§c§l⚙";
            case ERROR_GENERIC:
            default:
                return "§c§l!";
        }
    }

    /**
     * Returns plain RGB without an alpha byte; the caller passes it through ColorUtil.opaque
     * before drawing.
     */
    private int getErrorColor() {
        switch (errorType) {
            case ERROR_FULL:
                return 0xFFAA00; // Orange
            case ERROR_NOT_AUTHORIZED:
                return 0xFF5555; // Red
            case ERROR_NOT_FOUND:
                return 0xAA0000; // Dark red
            case ERROR_CONNECTION_FAILED:
                return 0xFF5555; // Red
            case ERROR_INCOMPATIBLE:
                return 0xFFAA00; // Orange
            case ERROR_GENERIC:
            default:
                return 0xFF5555; // Red
        }
    }

    @Override
    public void method_25419() {
        // Goes to the same place as the Back button.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
