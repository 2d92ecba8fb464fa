/*
 * Builds a hosting screen in one of three states and keeps it in step with TunnelManager.
 * method_25426 picks the state from the world check and the manager's status, then builds widgets:
 * an error state, controls for a running tunnel, or a setup form whose widgets are registered with
 * base Y values. method_25394 redraws labels, overlays and the scrollbar each frame, placing form
 * labels by subtracting scrollOffset from stored Y values. The wheel, the track click and the
 * thumb drag all clamp scrollOffset to 0..maxScroll and call layoutScrollWidgets. Starting goes
 * through startTunnel, an optional warning popup, then startTunnelConfirmed on a background thread
 * whose result is applied through execute.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.tunnel.ModDetector;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;
import org.braretec.tunnelyrefab.util.ContentModerator;

/**
 * Host Game screen - main hosting interface
 *
 * The screen has three states, chosen again on every init. With no world it shows an error and
 * Back. With a running tunnel it shows live controls. Otherwise it shows a scrollable setup
 * form with fixed Start and Back buttons.
 */
public class HostGameScreen extends class_437 {
    /**
     * Screen returned to by Back and by method_25419, and handed on to the fresh HostGameScreen
     * built after a start or stop.
     */
    private final class_437 parent;
    /**
     * Singleton fetched once; its status is queried again on every init, frame, scroll and click,
     * so the state shown can change between calls.
     */
    private final TunnelManager manager;

    private class_342 serverNameBox;
    private class_342 maxPlayersBox;
    /**
     * Setup-form button that cycles selectedVisibility; toggleVisibilityButton below belongs to
     * the running-tunnel state instead.
     */
    private class_4185 visibilityButton;
    private class_4185 toggleVisibilityButton;
    private class_4185 onlineModeButton;
    private class_4185 gamemodeButton;
    /**
     * Drawn centred 50 px above the bottom edge; an empty string means nothing is drawn. The color
     * is plain RGB, made opaque by ColorUtil when drawn.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF; // White
    /**
     * Visibility passed to initializeTunnel on start. It lives only on this instance, so the new
     * screen created after a start begins again at invite_only.
     */
    private String selectedVisibility = "invite_only"; // Current selection before hosting
    /**
     * Set from the running tunnel's status on init, then changed through cycleActiveVisibility.
     */
    private String currentServerVisibility = "invite_only"; // Current active visibility
    /**
     * Set during render only while the Authentication label is inside the visible band; 0 in both
     * coordinates means no icon. The hover test at the top of render therefore uses the position
     * from the previous frame.
     */
    private int warningIconX = 0;
    private int warningIconY = 0;
    private boolean showWarningTooltip = false;
    /**
     * Left edge of the centred 200 px column, e.g. a 427 px wide screen gives 213 - 100 = 113.
     */
    private int columnX = 0;
    // Persistent button dimensions and column X for label placement
    private int buttonWidth = 200;
    private int buttonHeight = 20;

    // Port forwarding for additional services
    private List<PortForwardingConfig> availablePortForwards = new ArrayList<>();
    private Map<PortForwardingConfig, class_4286> portForwardCheckboxes = new HashMap<>();

    // Scrollable content support
    private final List<class_339> scrollWidgets = new ArrayList<>();
    private final Map<class_339, Integer> widgetBaseY = new HashMap<>();
    /**
     * Checkboxes of ports found busy on init. Layout keeps them inactive wherever they scroll.
     */
    private final List<class_339> busyPortCheckboxes = new ArrayList<>();
    /**
     * Pixels the form content is moved up, kept between 0 and maxScroll by every input handler.
     */
    private int scrollOffset = 0;
    /**
     * Content height minus visible band height, floored at 0; 0 disables the wheel, the scrollbar
     * drawing and the track clicks.
     */
    private int maxScroll = 0;
    /**
     * Visible band of the form; widgets and labels outside it are hidden or clipped.
     */
    private int scrollTop;
    private int scrollBottom;
    private int scrollLeft;
    private int scrollRight;
    private int contentHeight = 0;

    // Custom scrollbar dragging state
    private boolean draggingScrollbar = false;
    private int dragStartMouseY = 0;
    private int dragStartScrollOffset = 0;

    // Label Y positions (absolute) for scrollable content
    private int labelServerNameY;
    private int labelMaxPlayersY;
    private int labelVisibilityY;
    private int visibilityDescY;
    private int labelOnlineModeY;
    private int labelGamemodeY;
    private int portSectionLabelY;
    private int portSectionDescY;

    public HostGameScreen(class_437 parent) {
        super(class_2561.method_43470("Host Game"));
        this.parent = parent;
        // The title string is passed to super; the manager is cached for the life of the screen.
        this.manager = TunnelManager.getInstance();
    }

    @Override
    protected void method_25426() {
        // Runs before the widgets below are added.
        super.method_25426();

        // Detect installed mods and ports
        if (availablePortForwards.isEmpty()) {
            availablePortForwards = ModDetector.detectInstalledMods();
        }

        // Use fixed width for all buttons
        buttonWidth = 200;
        buttonHeight = 20;
        columnX = this.field_22789 / 2 - buttonWidth / 2;

        // Check if in singleplayer world
        boolean inSingleplayer = this.field_22787.method_1576() != null;

        // The no-world branch adds its own Back button and returns, so it skips the Back button
        // added at the end of this method.
        if (!inSingleplayer) {
            int y = 80;
            // Show error state
            class_4185 errorButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470("⚠ Not In World"),
                button -> {
                    // Do nothing - just display
                }
            )
            .method_46434(columnX, y, buttonWidth, buttonHeight)
            .method_46431());
            // Turned inactive so the button only displays the error; its press handler does
            // nothing.
            errorButton.field_22763 = false;

            // Only show back button
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> this.field_22787.method_1507(parent)
            )
            .method_46434(columnX, this.field_22790 - 30, buttonWidth, buttonHeight)
            .method_46431());

            // Set here so the no-world branch of render can show it near the bottom.
            statusMessage = "§cYou must be in a world to host!";
            statusColor = 0xFF5555;
            return;
        }

        // Read once; the branch chosen here fixes which widgets exist until the next init.
        TunnelManager.TunnelStatus status = manager.getStatus();

        if (status.connected) {
            // Starts the live toggle from the tunnel's reported visibility rather than the form's
            // selection.
            currentServerVisibility = status.visibility;
            // Show connection info and controls
            int y = 80;

            // The Copy button and its 30 px step exist only with an endpoint, so the buttons below
            // move up when there is none.
            if (status.publicEndpoint != null) {
                this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("Copy Endpoint"),
                    button -> copyToClipboard(status.publicEndpoint)
                )
                .method_46434(columnX, y, buttonWidth, buttonHeight)
                .method_46431());
                y += 30;
            }

            // Toggle button to change visibility while hosting
            this.toggleVisibilityButton = this.method_37063(class_4185.method_46430(
                getActiveVisibilityButtonText(),
                button -> {
                    // cycleActiveVisibility updates the field and may start a request; the label
                    // is then read back from the new value.
                    cycleActiveVisibility();
                    this.toggleVisibilityButton.method_25355(getActiveVisibilityButtonText());
                }
            )
            .method_46434(columnX, y, buttonWidth, buttonHeight)
            .method_46431());
            y += 30;

            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Invite Friends"),
                button -> this.field_22787.method_1507(new InviteFriendsScreen(this, status.sessionId))
            )
            .method_46434(columnX, y, buttonWidth, buttonHeight)
            .method_46431());

            // A 40 px step instead of 30 leaves a wider gap above Stop Hosting.
            y += 40;
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("§cStop Hosting"),
                button -> stopTunnel()
            )
            .method_46434(columnX, y, buttonWidth, buttonHeight)
            .method_46431());

        } else {
            // Configuration form with scrollable region
            scrollTop = 60;                 // content visible region top
            // For a 240 px high screen the band is 60..160, 100 px tall, which keeps Start (at
            // height - 60) and Back (at height - 30) outside it.
            scrollBottom = this.field_22790 - 80; // content visible region bottom (leave space for Start button)
            scrollLeft = columnX;
            scrollRight = columnX + buttonWidth;
            // Scroll state and the widget lists are cleared so a re-init does not keep entries for
            // widgets from an earlier build.
            scrollOffset = 0;
            scrollWidgets.clear();
            widgetBaseY.clear();
            busyPortCheckboxes.clear();
            contentHeight = 0;

            // Running Y cursor in unscrolled coordinates; each label sits 12 px above the widget
            // it names.
            int contentY = scrollTop;

            // Server name field
            labelServerNameY = contentY - 12;
            serverNameBox = new class_342(
                this.field_22793, columnX, contentY, buttonWidth, buttonHeight,
                class_2561.method_43470("Server Name")
            );
            // Name limited to 32 characters; startTunnel still trims it and checks it with
            // ContentModerator.
            serverNameBox.method_1880(32);
            serverNameBox.method_47404(class_2561.method_43470("Enter server name..."));
            // Prefilled with a default on every init, so a rebuild replaces whatever was typed.
            serverNameBox.method_1852("Minecraft Server");
            this.method_37063(serverNameBox);
            registerScrollableWidget(serverNameBox, contentY);
            // Steps of 35 give the 20 px widget plus 15 px for the next label.
            contentY += 35;

            // Max players field
            labelMaxPlayersY = contentY - 12;
            maxPlayersBox = new class_342(
                this.field_22793, columnX, contentY, buttonWidth, buttonHeight,
                class_2561.method_43470("Max Players")
            );
            // Two characters at most, matching the 1..20 range.
            maxPlayersBox.method_1880(2);
            maxPlayersBox.method_47404(class_2561.method_43470("Max players (1-20)..."));
            // Prefilled from the saved config, which startTunnelConfirmed updates on each start.
            int currentMaxPlayers = TunnelConfig.getInstance().getMaxPlayers();
            maxPlayersBox.method_1852(String.valueOf(currentMaxPlayers));
            // The predicate accepts the empty text so the field can be cleared, and otherwise only
            // 1..20: typing "2" then "5" is refused at "25", and "0" alone is refused.
            maxPlayersBox.method_1890(text -> {
                if (text.isEmpty()) return true;
                try {
                    int val = Integer.parseInt(text);
                    return val >= 1 && val <= 20;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            this.method_37063(maxPlayersBox);
            registerScrollableWidget(maxPlayersBox, contentY);
            contentY += 35;

            // Visibility label and cycle button
            labelVisibilityY = contentY - 12;

            // Only changes selectedVisibility on this screen; nothing is saved to the config.
            this.visibilityButton = this.method_37063(class_4185.method_46430(
                getVisibilityButtonText(),
                button -> {
                    cycleVisibility();
                    this.visibilityButton.method_25355(getVisibilityButtonText());
                }
            )
            .method_46434(columnX, contentY, buttonWidth, buttonHeight)
            .method_46431());
            registerScrollableWidget(this.visibilityButton, contentY);
            // The description line sits 5 px below the end of the button step, then 25 px more is
            // reserved for it.
            contentY += 30;

            // Visibility description
            visibilityDescY = contentY + 5;
            contentY += 25;

            // Online/Offline mode toggle
            labelOnlineModeY = contentY - 12;

            // Writes the offline flag into TunnelConfig as soon as it is clicked, not at start.
            this.onlineModeButton = this.method_37063(class_4185.method_46430(
                getOnlineModeButtonText(),
                button -> {
                    toggleOnlineMode();
                    this.onlineModeButton.method_25355(getOnlineModeButtonText());
                }
            )
            .method_46434(columnX, contentY, buttonWidth, buttonHeight)
            .method_46431());
            registerScrollableWidget(this.onlineModeButton, contentY);
            contentY += 35;

            // Gamemode cycle button
            labelGamemodeY = contentY - 12;

            // Writes the gamemode into TunnelConfig as soon as it is clicked.
            this.gamemodeButton = this.method_37063(class_4185.method_46430(
                getGamemodeButtonText(),
                button -> {
                    cycleGamemode();
                    this.gamemodeButton.method_25355(getGamemodeButtonText());
                }
            )
            .method_46434(columnX, contentY, buttonWidth, buttonHeight)
            .method_46431());
            registerScrollableWidget(this.gamemodeButton, contentY);
            contentY += 35;

            // Port forwarding checkboxes (if any detected ports are available)
            if (!availablePortForwards.isEmpty()) {
                // The section label is placed at the cursor itself rather than 12 px above; render
                // draws a hint line at portSectionDescY + 12 too.
                portSectionLabelY = contentY;
                portSectionDescY = contentY + 12;
                contentY += 26;

                for (PortForwardingConfig portConfig : availablePortForwards) {
                    // The port check runs on every init. A port found busy is marked with ⚠, its
                    // checkbox is built unticked and disabled, and the config is forced off,
                    // overriding any saved choice.
                    boolean portAvailable = ModDetector.isPortAvailable(portConfig.getPort(), portConfig.getProtocol());
                    String label = portConfig.getServiceName() + " (" + portConfig.getShortDisplayString() + ")";
                    if (!portAvailable) {
                        label += " ⚠";
                    }

                    // Ticked only when the port is free and its config is enabled.
                    class_4286 checkbox = class_4286.method_54787(
                            class_2561.method_43470(label),
                            this.field_22793
                    )
                    .method_54789(columnX, contentY)
                    .method_54794(portAvailable && portConfig.isEnabled())
                    .method_54791((cb, checked) -> portConfig.setEnabled(checked))
                    .method_54788();

                    if (!portAvailable) {
                        checkbox.field_22763 = false;
                        // Listed so layoutScrollWidgets keeps this checkbox inactive even when it
                        // scrolls into view.
                        busyPortCheckboxes.add(checkbox);
                        portConfig.setEnabled(false);
                    }

                    this.method_37063(checkbox);
                    // Keyed by config, so a later init replaces the entry for the same service.
                    portForwardCheckboxes.put(portConfig, checkbox);
                    registerScrollableWidget(checkbox, contentY);

                    contentY += 22;
                }
            }

            // Compute content height and apply initial scroll layout
            contentHeight = contentY - scrollTop;
            maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));
            // Applies offset 0 at once, hiding and disabling widgets that start below the band.
            layoutScrollWidgets();

            // Start hosting button (fixed near bottom)
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("§aStart Hosting"),
                button -> startTunnel()
            )
            .method_46434(columnX, this.field_22790 - 60, buttonWidth, buttonHeight)
            .method_46431());
        }

        // Back button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(parent)
        )
        .method_46434(columnX, this.field_22790 - 30, buttonWidth, buttonHeight)
        .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Check if mouse is hovering over warning icon
        if (TunnelConfig.getInstance().isOfflineMode() && warningIconX > 0 && warningIconY > 0) {
            int iconWidth = this.field_22793.method_1727("(!)");
            showWarningTooltip = mouseX >= warningIconX && mouseX <= warningIconX + iconWidth + 4 &&
                                 mouseY >= warningIconY - 2 && mouseY <= warningIconY + 12;
        } else {
            showWarningTooltip = false;
        }

        // Title
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, ColorUtil.opaque(0xFFAA00));

        // Check singleplayer requirement
        if (this.field_22787.method_1576() == null) {
            context.method_25300(this.field_22793,
                "§c⚠ Cannot Host Server", this.field_22789 / 2, 40, ColorUtil.opaque(0xFF5555));
            context.method_25300(this.field_22793,
                "§7You must be in a single-player world to host.",
                this.field_22789 / 2, 60, ColorUtil.opaque(0xAAAAAA));

            // Instructions
            context.method_25300(this.field_22793,
                "§7Steps:", this.field_22789 / 2, 80, ColorUtil.opaque(0xAAAAAA));
            context.method_25300(this.field_22793,
                "§71. Go back to the main menu", this.field_22789 / 2, 95, ColorUtil.opaque(0xAAAAAA));
            context.method_25300(this.field_22793,
                "§72. Create a new world or load an existing one", this.field_22789 / 2, 107, ColorUtil.opaque(0xAAAAAA));
            context.method_25300(this.field_22793,
                "§73. Open the menu and click 'Tunnely'", this.field_22789 / 2, 119, ColorUtil.opaque(0xAAAAAA));
            context.method_25300(this.field_22793,
                "§74. Click 'Host Game' to start hosting", this.field_22789 / 2, 131, ColorUtil.opaque(0xAAAAAA));

            // Drawn here because the return below skips the status line at the end of this method.
            if (!statusMessage.isEmpty()) {
                context.method_25300(this.field_22793,
                    statusMessage, this.field_22789 / 2, this.field_22790 - 50, ColorUtil.opaque(statusColor));
            }
            return;
        }

        // Fetched again each frame, so a tunnel that stops or starts changes the text before the
        // widgets are rebuilt.
        TunnelManager.TunnelStatus status = manager.getStatus();

        if (status.connected) {
            // Show connection details
            context.method_25300(this.field_22793,
                "§a✓ Server is Running", this.field_22789 / 2, 40, ColorUtil.opaque(0x00FF00));

            if (status.publicEndpoint != null) {
                // Primary endpoint (Minecraft game port)
                context.method_25300(this.field_22793,
                    "§eEndpoint:", this.field_22789 / 2, 55, ColorUtil.opaque(0xFFFFFF));

                String endpoint = status.publicEndpoint;
                int endpointWidth = this.field_22793.method_1727(endpoint);
                // The box is centred and 10 px wider than the text: endpoint width 120 on a 427 px
                // screen gives 213 - 60 - 5 = 148 to 278.
                int boxX = (this.field_22789 / 2) - (endpointWidth / 2) - 5;
                int boxY = 62;

                // ARGB color with alpha 0x80, a half-transparent black backing for the endpoint
                // text.
                context.method_25294(boxX, boxY, boxX + endpointWidth + 10, boxY + 12, 0x80000000);
                context.method_25300(this.field_22793,
                    "§b" + endpoint, this.field_22789 / 2, 65, ColorUtil.opaque(0x00FFFF));
            }

            // Show active port-forwarded services
            if (!availablePortForwards.isEmpty()) {
                // Counted first so the "Active Services" heading appears only when at least one
                // config is enabled.
                int activeCount = 0;
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    if (portConfig.isEnabled()) activeCount++;
                }

                if (activeCount > 0) {
                    int yOffset = 90;
                    context.method_25303(this.field_22793,
                        "§eActive Services:", this.field_22789 / 2 - 80, yOffset, ColorUtil.opaque(0xFFAA00));
                    yOffset += 15;

                    for (PortForwardingConfig portConfig : availablePortForwards) {
                        if (portConfig.isEnabled()) {
                            context.method_25303(this.field_22793,
                                "§a✓ " + portConfig.getDisplayString(),
                                this.field_22789 / 2 - 80, yOffset, ColorUtil.opaque(0x00FF00));
                            yOffset += 12;
                        }
                    }
                }
            }
        } else {
            // Show configuration form with scrollable content
            context.method_25300(this.field_22793,
                "§7Configure Your Server", this.field_22789 / 2, 40, ColorUtil.opaque(0xAAAAAA));

            // Clip scrollable content region
            try { context.method_44379(scrollLeft, scrollTop, scrollRight, scrollBottom); } catch (Throwable ignored) {}

            // Draw labels (aligned with fields). Only draw if within visible area
            int labelX = this.field_22789 / 2 - 100;

            int ySN = labelServerNameY - scrollOffset;
            // Each label is drawn when its scrolled Y is between scrollTop - 12 and scrollBottom;
            // the clip cuts off any part outside the band.
            if (ySN >= scrollTop - 12 && ySN <= scrollBottom) {
                context.method_25303(this.field_22793, "Server Name:", labelX, ySN, ColorUtil.opaque(0xFFFFFF));
            }
            int yMP = labelMaxPlayersY - scrollOffset;
            if (yMP >= scrollTop - 12 && yMP <= scrollBottom) {
                context.method_25303(this.field_22793, "Max Players:", labelX, yMP, ColorUtil.opaque(0xFFFFFF));
            }
            int yV = labelVisibilityY - scrollOffset;
            if (yV >= scrollTop - 12 && yV <= scrollBottom) {
                context.method_25303(this.field_22793, "Visibility:", labelX, yV, ColorUtil.opaque(0xFFFFFF));
            }
            int yDesc = visibilityDescY - scrollOffset;
            if (yDesc >= scrollTop - 12 && yDesc <= scrollBottom) {
                context.method_25300(this.field_22793, "§7" + getVisibilityDescription(), this.field_22789 / 2, yDesc, ColorUtil.opaque(0xAAAAAA));
            }
            int yOM = labelOnlineModeY - scrollOffset;
            if (yOM >= scrollTop - 12 && yOM <= scrollBottom) {
                context.method_25303(this.field_22793, "Authentication:", labelX, yOM, ColorUtil.opaque(0xFFFFFF));
                // Warning icon
                if (TunnelConfig.getInstance().isOfflineMode()) {
                    // The icon goes 5 px right of the column, at the Authentication button's Y
                    // (label + 12) plus 5. With offset 0 and no ports that is 173 + 12 + 5 = 190.
                    warningIconX = columnX + buttonWidth + 5;
                    warningIconY = (labelOnlineModeY + 12 - scrollOffset) + 5;
                } else {
                    // Clearing both coordinates turns the overlay and the tooltip off once online
                    // mode is back on.
                    warningIconX = 0;
                    warningIconY = 0;
                }
            }
            int yGM = labelGamemodeY - scrollOffset;
            if (yGM >= scrollTop - 12 && yGM <= scrollBottom) {
                context.method_25303(this.field_22793, "Default Gamemode:", labelX, yGM, ColorUtil.opaque(0xFFFFFF));
            }

            if (!availablePortForwards.isEmpty()) {
                int yPorts = portSectionLabelY - scrollOffset;
                if (yPorts >= scrollTop - 12 && yPorts <= scrollBottom) {
                    context.method_25303(this.field_22793, "§eAdditional Ports:", labelX, yPorts, ColorUtil.opaque(0xFFAA00));
                }
                int yPortsDesc = portSectionDescY - scrollOffset;
                if (yPortsDesc >= scrollTop - 12 && yPortsDesc <= scrollBottom) {
                    context.method_25303(this.field_22793, "§7Enable voice chat and other services", labelX, yPortsDesc, ColorUtil.opaque(0x888888));
                }
                int yPortsHint = (portSectionDescY + 12) - scrollOffset;
                if (yPortsHint >= scrollTop - 12 && yPortsHint <= scrollBottom) {
                    context.method_25303(this.field_22793, "§7⚠ = Port in use by another app", labelX, yPortsHint, ColorUtil.opaque(0x888888));
                }
            }

            // End clipping
            try { context.method_44380(); } catch (Throwable ignored) {}

            // Overlay warning icon (outside scissor so it remains visible)
            if (warningIconX > 0 && warningIconY > 0 && TunnelConfig.getInstance().isOfflineMode()) {
                // The icon is drawn outside the clip, so this band test stands in for clipping;
                // with a band of 60..160, an icon Y of 190 is not drawn.
                if (warningIconY >= scrollTop && warningIconY <= scrollBottom) {
                    context.method_25303(this.field_22793, "§c(!)", warningIconX, warningIconY, ColorUtil.opaque(0xFF5555));
                }
            }

            // Draw custom scrollbar (vanilla-like) if scrolling is needed
            if (maxScroll > 0) {
                int trackX = getTrackX();
                int trackTop = scrollTop;
                int trackBottom = scrollBottom;
                int trackHeight = getTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
                // Track
                context.method_25294(trackX, trackTop, trackX + 4, trackBottom, 0x80000000);
                // Thumb
                context.method_25294(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFA0A0A0);
            }
        }

        // Status message
        if (!statusMessage.isEmpty()) {
            context.method_25300(this.field_22793,
                statusMessage, this.field_22789 / 2, this.field_22790 - 50, ColorUtil.opaque(statusColor));
        }

        // Draw tooltip for warning icon
        if (showWarningTooltip && TunnelConfig.getInstance().isOfflineMode()) {
            // Placed 15 px right of and 5 px above the icon.
            String tooltipText = "We do not support piracy";
            int tooltipWidth = this.field_22793.method_1727(tooltipText) + 8;
            int tooltipHeight = 16;
            int tooltipX = warningIconX + 15;
            int tooltipY = warningIconY - 5;

            // Keep tooltip on screen
            if (tooltipX + tooltipWidth > this.field_22789) {
                tooltipX = this.field_22789 - tooltipWidth - 5;
            }

            // Draw tooltip background
            context.method_25294(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xE0000000);
            // Four 1 px rectangles draw the red border around the dark background.
            context.method_25294(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY, 0xFFFF5555);
            context.method_25294(tooltipX - 1, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFFFF5555);
            context.method_25294(tooltipX - 1, tooltipY, tooltipX, tooltipY + tooltipHeight, 0xFFFF5555);
            context.method_25294(tooltipX + tooltipWidth, tooltipY, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFFFF5555);

            // Draw tooltip text
            context.method_25303(this.field_22793, tooltipText, tooltipX + 4, tooltipY + 4, ColorUtil.opaque(0xFFFFFF));
        }

        // Render widgets above custom overlays
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Checks the world, then the server name, then the relay. An untrusted relay opens a
     * WarningPopupScreen that is given startTunnelConfirmed as its callback; a trusted one calls
     * startTunnelConfirmed directly.
     */
    private void startTunnel() {
        if (this.field_22787.method_1576() == null) {
            statusMessage = "§cError: Not in a single-player world!";
            statusColor = 0xFF5555;
            return;
        }

        // Falls back to a default when the form box does not exist, as in the non-form states.
        String serverName = serverNameBox != null ? serverNameBox.method_1882().trim() : "Minecraft Server";

        // Validate server name
        ContentModerator.ValidationResult validation = ContentModerator.validateServerName(serverName);
        if (!validation.valid) {
            statusMessage = "§c" + validation.errorMessage;
            statusColor = 0xFF0000;
            return;
        }

        // Security check: Validate relay server is trusted
        RelayValidator.RelaySecurityStatus securityStatus = RelayValidator.validateRelayConfig();
        // The check blocks here; the start only goes on if startTunnelConfirmed is run from the
        // popup.
        if (!securityStatus.isTrusted()) {
            // Show blocking warning
            String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
            this.field_22787.method_1507(new WarningPopupScreen(
                    this,
                    this,
                    "\u26a0\ufe0f Untrusted Relay Server",
                    securityStatus.message + "\n\n" +
                    "Relay URL: " + relayUrl + "\n\n" +
                    "The relay operator can see:\n" +
                    "• Your IP address and connection metadata\n" +
                    "• All game traffic (chat, coordinates, etc.)\n\n" +
                    "Only continue if you trust the relay operator.\n" +
                    "Official relays: See documentation",
                    0xFF0000,
                    this::startTunnelConfirmed
            ));
            return;
        }

        startTunnelConfirmed();
    }

    /**
     * Reads the name from the box again, checks max players, saves it, then starts the tunnel off
     * the calling thread and applies the result through field_22787.execute.
     */
    private void startTunnelConfirmed() {
        String serverName = serverNameBox != null ? serverNameBox.method_1882().trim() : "Minecraft Server";

        // Check max players
        int maxPlayers = 8;
        if (maxPlayersBox != null && !maxPlayersBox.method_1882().isEmpty()) {
            try {
                maxPlayers = Integer.parseInt(maxPlayersBox.method_1882());
                // Repeats the field's range check, covering text set without going through the
                // predicate.
                if (maxPlayers < 1 || maxPlayers > 20) {
                    statusMessage = "§cMax players must be between 1 and 20";
                    statusColor = 0xFF0000;
                    return;
                }
            } catch (NumberFormatException e) {
                statusMessage = "§cInvalid max players value";
                statusColor = 0xFF0000;
                return;
            }
        }

        // Save max players to config
        TunnelConfig.getInstance().setMaxPlayers(maxPlayers);

        statusMessage = "§eStarting tunnel...";
        statusColor = 0xFFFF00;

        // Capture state for lambdas
        String visibility = selectedVisibility;

        // Gather enabled port forwards
        List<PortForwardingConfig> enabledPorts = new ArrayList<>();
        for (PortForwardingConfig portConfig : availablePortForwards) {
            if (portConfig.isEnabled()) {
                enabledPorts.add(portConfig);
            }
        }

        // Start in background thread
        new Thread(() -> {
            // initializeTunnel runs on the "Tunnely-Start" thread, so the screen keeps drawing
            // while the tunnel starts.
            boolean success = manager.initializeTunnel(
                this.field_22787.method_1576(),
                visibility,
                serverName,
                enabledPorts
            );

            // Status fields and screen changes are done inside execute rather than on the worker
            // thread.
            this.field_22787.execute(() -> {
                if (success) {
                    int portCount = enabledPorts.size();
                    if (portCount > 0) {
                        statusMessage = "§aTunnel started with " + portCount + " additional port(s)!";
                    } else {
                        statusMessage = "§aTunnel started!";
                    }
                    statusColor = 0x00FF00;
                    // Reinitialize screen to show connected state, carrying the message over
                    HostGameScreen next = new HostGameScreen(parent);
                    next.statusMessage = statusMessage;
                    next.statusColor = statusColor;
                    this.field_22787.method_1507(next);
                } else {
                    // On failure this screen stays, still in setup form, showing the message.
                    statusMessage = "§cFailed to start. Check logs.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Start").start();
    }

    /**
     * Shuts the tunnel down in the calling method, then swaps in a fresh screen; the "Stopping..."
     * text is replaced before any frame can draw it.
     */
    private void stopTunnel() {
        statusMessage = "§eStopping...";
        statusColor = 0xFFFF00;

        manager.shutdownTunnel();

        statusMessage = "§aStopped";
        statusColor = 0x00FF00;

        // Reinitialize, carrying the message over
        HostGameScreen next = new HostGameScreen(parent);
        next.statusMessage = statusMessage;
        next.statusColor = statusColor;
        this.field_22787.method_1507(next);
    }

    /**
     * Changes the field before the server answers and keeps the old value to restore if the update
     * fails. Without a session id only the field changes, with no request and no message. An
     * unknown value moves to invite_only.
     */
    private void cycleActiveVisibility() {
        String previousVisibility = currentServerVisibility;
        // Cycle: invite_only -> friends_only -> public -> invite_only
        switch (currentServerVisibility) {
            case "invite_only" -> currentServerVisibility = "friends_only";
            case "friends_only" -> currentServerVisibility = "public";
            case "public" -> currentServerVisibility = "invite_only";
            default -> currentServerVisibility = "invite_only";
        }

        // Update server visibility via API
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (status.sessionId != null) {
            statusMessage = "§eUpdating...";
            statusColor = 0xFFFF00;

            String newVisibility = currentServerVisibility;
            // The request runs on the "Tunnely-Toggle" thread; its outcome is applied through
            // execute.
            new Thread(() -> {
                boolean success = manager.updateServerVisibility(newVisibility);

                this.field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aUpdated!";
                        statusColor = 0x00FF00;
                    } else {
                        // The server keeps the old visibility, so the toggle goes back to it.
                        currentServerVisibility = previousVisibility;
                        this.toggleVisibilityButton.method_25355(getActiveVisibilityButtonText());
                        statusMessage = "§cFailed to update";
                        statusColor = 0xFF0000;
                    }
                });
            }, "Tunnely-Toggle").start();
        }
    }

    /**
     * Any value outside the three known ones shows "Unknown".
     */
    private class_2561 getActiveVisibilityButtonText() {
        return switch (currentServerVisibility) {
            case "public" -> class_2561.method_43470("🌐 Public");
            case "friends_only" -> class_2561.method_43470("👥 Friends Only");
            case "invite_only" -> class_2561.method_43470("🔒 Invite Only");
            default -> class_2561.method_43470("Unknown");
        };
    }

    /**
     * An unknown value moves to invite_only, the most private setting.
     */
    private void cycleVisibility() {
        // Cycle: invite_only -> friends_only -> public -> invite_only (most to least private)
        switch (selectedVisibility) {
            case "invite_only" -> selectedVisibility = "friends_only";
            case "friends_only" -> selectedVisibility = "public";
            case "public" -> selectedVisibility = "invite_only";
            default -> selectedVisibility = "invite_only";
        }
    }

    private class_2561 getVisibilityButtonText() {
        return switch (selectedVisibility) {
            case "public" -> class_2561.method_43470("🌐 Public");
            case "friends_only" -> class_2561.method_43470("👥 Friends Only");
            case "invite_only" -> class_2561.method_43470("🔒 Invite Only");
            default -> class_2561.method_43470("Unknown");
        };
    }

    /**
     * Unknown values give an empty description line.
     */
    private String getVisibilityDescription() {
        return switch (selectedVisibility) {
            case "public" -> "Anyone can join";
            case "friends_only" -> "Only friends can join";
            case "invite_only" -> "Requires invitation (Most Private)";
            default -> "";
        };
    }

    /**
     * Flips the saved flag and reports the new state; the caller relabels the button afterwards.
     */
    private void toggleOnlineMode() {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setOfflineMode(!config.isOfflineMode());

        if (config.isOfflineMode()) {
            statusMessage = "§eOffline mode enabled - Authentication disabled";
            statusColor = 0xFFAA00;
        } else {
            statusMessage = "§aOnline mode enabled - Authentication required";
            statusColor = 0x00FF00;
        }
    }

    private class_2561 getOnlineModeButtonText() {
        boolean isOffline = TunnelConfig.getInstance().isOfflineMode();
        if (isOffline) {
            return class_2561.method_43470("🔓 Offline Mode");
        } else {
            return class_2561.method_43470("🔒 Online Mode");
        }
    }

    /**
     * An unknown saved value moves to survival; the new value is saved and shown, e.g. "creative"
     * gives "Gamemode: Creative".
     */
    private void cycleGamemode() {
        TunnelConfig config = TunnelConfig.getInstance();
        String current = config.getDefaultGamemode();

        // Cycle: survival -> creative -> adventure -> spectator -> survival
        String next = switch (current) {
            case "survival" -> "creative";
            case "creative" -> "adventure";
            case "adventure" -> "spectator";
            case "spectator" -> "survival";
            default -> "survival";
        };

        config.setDefaultGamemode(next);
        statusMessage = "§aGamemode: " + capitalize(next);
        statusColor = 0x00FF00;
    }

    /**
     * The default branch covers survival and any unknown value; the label uses the saved string
     * capitalized as it is.
     */
    private class_2561 getGamemodeButtonText() {
        String gamemode = TunnelConfig.getInstance().getDefaultGamemode();
        String emoji = switch (gamemode) {
            case "creative" -> "🎨";
            case "adventure" -> "\ud83d\uddfa\ufe0f";
            case "spectator" -> "👻";
            default -> "\u2694\ufe0f";
        };
        return class_2561.method_43470(emoji + " " + capitalize(gamemode));
    }

    /**
     * Upper-cases only the first character, e.g. "spectator" becomes "Spectator"; null and empty
     * are returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Sets a "Copied!" status after passing the text on.
     */
    private void copyToClipboard(String text) {
        this.field_22787.field_1774.method_1455(text);
        statusMessage = "§aCopied!";
        statusColor = 0x00FF00;
    }

    // Helpers for custom scrollbar
    private int getTrackX() {
        // Place track just right of the widgets
        return scrollRight + 6;
    }

    /**
     * Equals the visible band height, 100 px for a 240 px high screen.
     */
    private int getTrackHeight() {
        return scrollBottom - scrollTop;
    }

    /**
     * The thumb is track squared over content, at least 20 px; the +1 avoids division by zero. A
     * 100 px track and 265 px of content give 10000 / 266 = 37.
     */
    private int getThumbHeight(int trackHeight) {
        return Math.max(20, (int)((float)trackHeight * trackHeight / (contentHeight + 1)));
    }

    /**
     * Maps the offset to the free track length: offset 82 of 165, with range 100 - 37 = 63, gives
     * 31, so the thumb starts at 60 + 31 = 91.
     */
    private int getThumbY(int trackTop, int trackHeight, int thumbHeight) {
        int range = Math.max(1, trackHeight - thumbHeight);
        return trackTop + (maxScroll == 0 ? 0 : (int) ((float) scrollOffset / maxScroll * range));
    }

    /**
     * The widget must also be added to the screen; this only records it for scrolling.
     */
    private void registerScrollableWidget(class_339 widget, int baseY) {
        scrollWidgets.add(widget);
        widgetBaseY.put(widget, baseY);
    }

    /**
     * Moves every registered widget to base Y minus scrollOffset and sets its visible and active
     * flags for the band.
     */
    private void layoutScrollWidgets() {
        for (class_339 widget : scrollWidgets) {
            Integer baseY = widgetBaseY.get(widget);
            if (baseY == null) continue;
            int newY = baseY - scrollOffset;
            widget.method_46419(newY);
            // A widget counts as visible if any part of it overlaps the band. Hidden widgets are
            // also made inactive, so they cannot be clicked outside the clip; busy-port checkboxes
            // stay inactive.
            boolean within = newY + widget.method_25364() >= scrollTop && newY <= scrollBottom;
            widget.field_22764 = within;
            widget.field_22763 = within && !busyPortCheckboxes.contains(widget);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel scrolling applies only in the setup form and only with the pointer's Y inside the
        // band; X is not checked.
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected) {
            // Only scroll if the mouse is within the content area vertical bounds
            if (mouseY >= scrollTop && mouseY <= scrollBottom && maxScroll > 0) {
                // Each wheel unit moves 20 px, and a negative scrollY scrolls down: offset 30 with
                // scrollY -1 becomes 50, then it is clamped to 0..maxScroll.
                scrollOffset -= (int) (scrollY * 20);
                if (scrollOffset < 0) scrollOffset = 0;
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                layoutScrollWidgets();
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();

        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected && maxScroll > 0) {
            int trackX = getTrackX();
            int trackTop = scrollTop;
            int trackBottom = scrollBottom;
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);

            if (mouseX >= trackX && mouseX <= trackX + 4 && mouseY >= trackTop && mouseY <= trackBottom) {
                // Clicked on scrollbar area
                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    // Start dragging the thumb
                    draggingScrollbar = true;
                    // Records the start point; method_25403 computes the offset from these rather
                    // than from the last event.
                    dragStartMouseY = (int) mouseY;
                    dragStartScrollOffset = scrollOffset;
                } else {
                    // Page up/down
                    int page = (scrollBottom - scrollTop) - 20;
                    if (mouseY < thumbY) {
                        scrollOffset = Math.max(0, scrollOffset - page);
                    } else {
                        scrollOffset = Math.min(maxScroll, scrollOffset + page);
                    }
                    layoutScrollWidgets();
                }
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        double mouseY = click.comp_4799();

        if (draggingScrollbar && maxScroll > 0) {
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int range = Math.max(1, trackHeight - thumbHeight);
            int deltaY = (int) mouseY - dragStartMouseY;
            // With range 63 and maxScroll 165, moving 10 px gives 10 * 165 / 63 = 26.
            int deltaScroll = (int) ((double) deltaY * maxScroll / range);
            scrollOffset = dragStartScrollOffset + deltaScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Preserve scroll offset across resizes; vanilla resize would rebuild and reset
        int prevOffset = scrollOffset;
        super.method_25410(client, width, height);
        scrollOffset = Math.min(Math.max(prevOffset, 0), maxScroll);
        layoutScrollWidgets();
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
