/*
 * Builds the root Tunnely menu: a centered column of menu buttons whose entries depend on whether
 * the config reports a login, a Donate and Back bar pinned to the bottom, and a footer line. Init
 * fixes the header top, then sizes and spaces the column to fit the band between the header and a
 * 70 px bottom reserve, and makes it wheel-scrollable when it cannot fit. Render clips the column
 * to that band, and click routing follows the same band. For a logged-in user a background thread
 * checks the session and profile, and either redirects to the login or username screen or starts
 * the presence, message and key managers. The TunnelManager disconnect callback and a 40-tick
 * timer both refresh the host button's label.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class TunnelyMainScreen extends class_437 {
    /**
     * Target of Back and Escape, and the parent given to the login and username screens when the
     * background checks redirect.
     */
    private final class_437 parent;
    private final TunnelConfig config;

    /**
     * Shared TunnelManager instance: its hosting flag picks the host button label, and it holds
     * this screen's disconnect listener while the screen is shown.
     */
    private final TunnelManager manager;

    /**
     * Rebuilt on every init; list order is the top-to-bottom order that layoutButtons places them
     * in.
     */
    private final List<class_4185> menuButtons = new ArrayList<>();
    /**
     * Set by computeButtons and reused by addBottomBar, so addBottomBar must run after
     * computeButtons.
     */
    private int buttonWidth;
    private final int buttonHeight = 20;

    private int safeTop;
    /**
     * Pixels kept free below the band for the footer (height-70) and the bottom bar (height-55 and
     * height-30).
     */
    private final int safeBottom = 70;
    private int spacing;

    /**
     * Unscrolled y of the first button; layoutButtons subtracts scroll from it.
     */
    private int stackStartY;
    private int stackTotalH;
    private boolean scrollable;
    /**
     * Pixel offset into the stack, clamped by the scroll handler to 0..stackTotalH-areaH and reset
     * to 0 whenever the stack fits.
     */
    private double scroll;

    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    /**
     * Counts up to 40 and then resets, driving the periodic host label refresh.
     */
    private int tickCounter = 0;

    /**
     * Stays null when the screen is built logged out, which makes updateHostButtonText do nothing.
     */
    private class_4185 hostButton;

    private class_4185 donateButton;
    private class_4185 backButton;

    public TunnelyMainScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
        this.manager = TunnelManager.getInstance();
    }
    @Override
    protected void method_25426() {
        super.method_25426();

        // Clearing children first keeps a re-init (resize) from leaving the previous buttons
        // registered next to the new ones.
        this.method_37067();
        // Order matters: computeButtons reads safeTop, and addBottomBar reads the buttonWidth
        // computed there.
        computeHeaderSafeTop();
        computeButtons();
        addBottomBar();

        // Register disconnect listener to update UI
        manager.setDisconnectListener(() -> {
            // Run on main thread since this is called from background thread
            this.field_22787.execute(() -> {
                updateHostButtonText();
            });
        });

        // Run network checks in background thread to prevent UI freezing
        if (config.isAuthenticated()) {
            // needsLogin and getOwnProfile make network calls, so they run here rather than on the
            // render thread. Any screen change is posted back through execute.
            new Thread(() -> {
                try {
                    // A new client per init, used only by this thread, which makes one pass and
                    // ends.
                    SupabaseClient client = new SupabaseClient();

                    // Check token validity
                    if (client.needsLogin()) {
                        this.field_22787.execute(() -> {
                            this.field_22787.method_1507(new LoginScreen(parent));
                        });
                        return;
                    }

                    // Check if user has username/profile
                    JsonObject profile = client.getOwnProfile();
                    // A null profile and a profile without the name key are both treated as having
                    // no username.
                    if (profile == null || !profile.has("minecraft_name")) {
                        System.out.println("[Tunnely] User missing profile or username, redirecting to username selection");
                        this.field_22787.execute(() -> {
                            this.field_22787.method_1507(new UsernameSelectionScreen(parent, true));
                        });
                        return;
                    }

                    // Passed all checks, start managers
                    PresenceManager.getInstance().start();
                    MessageManager.getInstance().start();
                    EncryptionKeyManager.initializeKeys();
                } catch (Exception e) {
                    // Failures are only logged; the menu stays as built, and no manager after the
                    // failing call is started.
                    System.err.println("[Tunnely] Background initialization error: " + e.getMessage());
                }
            }, "Tunnely-Init").start();
        }

    }

    private void computeHeaderSafeTop() {
        // Fixed header height - icon + title + subtitle
        this.safeTop = 45; // Fixed position below header elements
    }

    private void computeButtons() {
        menuButtons.clear();
        // 30% of the width, clamped to 160..240; e.g. width 854 gives 256, clamped to 240, and
        // width 400 gives 120, raised to 160.
        buttonWidth = Math.min(240, Math.max(160, (int)(this.field_22789 * 0.30)));
        int columnX = (this.field_22789 / 2) - (buttonWidth / 2);

        boolean authed = config.isAuthenticated();
        if (!authed) {
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Login / Register"), b -> this.field_22787.method_1507(new LoginScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
        } else {
            // Check if user is in singleplayer (has integrated server, not multiplayer client)
            boolean inSingleplayer = this.field_22787.method_1576() != null;
            // Read once while building; later changes reach the label through
            // updateHostButtonText.
            boolean isHosting = manager.isHosting();

            // Show "Manage" if already hosting
            String buttonText = isHosting ? "Manage" : "Host Game";
            // The world check repeats at click time, showing a red footer message instead of
            // opening HostGameScreen when no integrated server exists.
            hostButton = class_4185.method_46430(class_2561.method_43470(buttonText), b -> {
                // Check if player has a world loaded
                if (this.field_22787.method_1576() != null) {
                    this.field_22787.method_1507(new HostGameScreen(this));
                } else {
                    setFooterMessage("§cPlease create or load a world first before hosting!", 0xFF5555);
                }
            }).method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431();
            
            // Disable if not in singleplayer
            hostButton.field_22763 = inSingleplayer;
            menuButtons.add(hostButton);
            
            // Show tip if disabled
            if (!inSingleplayer) {
                // Set only while the button is disabled; a later successful Donate click clears
                // it.
                setFooterMessage("§7Tip: Create or load a world to enable hosting", 0xAAAAAA);
            }

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Friends & Servers"), b -> this.field_22787.method_1507(new UnifiedFriendsScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Direct Join"), b -> this.field_22787.method_1507(new DirectJoinScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Invites"), b -> this.field_22787.method_1507(new InvitesScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Public Lobbies"), b -> this.field_22787.method_1507(new PublicLobbiesScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());

            // Settings button at the bottom
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Settings"), b -> this.field_22787.method_1507(new SettingsScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
        }

        int count = menuButtons.size();
        // Height of the band between header and bottom reserve; e.g. height 240 gives 240-45-70 =
        // 125.
        int areaH = Math.max(0, this.field_22790 - safeTop - safeBottom);
        int ideal = 22;
        int min = 5;
        spacing = ideal;
        // With count 0 this yields -22. Count can't be 0 here, because both branches always add
        // at least one button.
        int needed = count * buttonHeight + (count - 1) * spacing;
        // If even the 5 px gap overflows, 5 px is kept and the stack scrolls; otherwise the gap is
        // squeezed to fill the band exactly. E.g. 6 buttons at areaH 185: 230 > 185, minimum 145
        // fits, spacing (185-120)/5 = 13.
        if (needed > areaH) {
            int neededMin = count * buttonHeight + (count - 1) * min;
            spacing = (neededMin > areaH) ? min : ((areaH - count * buttonHeight) / Math.max(1, count - 1));
        }
        stackTotalH = count * buttonHeight + (count - 1) * spacing;
        // E.g. 6 buttons at areaH 125 take 6*20+5*5 = 145 px, so the column scrolls.
        scrollable = stackTotalH > areaH;
        if (!scrollable) scroll = 0;
        // A stack shorter than the band is centered vertically; a taller one starts at the top of
        // the band.
        stackStartY = safeTop + Math.max(0, (areaH - stackTotalH) / 2);
        // Registered as children only: render draws them itself, clipped to the band
        for (class_4185 b : menuButtons) {
            // As children they receive input through super while staying out of its drawing, so
            // render can clip them to the band.
            this.method_25429(b);
        }
        layoutButtons();
    }

    private void layoutButtons() {
        // Every button moves up by the scroll offset; spacing stays fixed between them.
        int y = stackStartY - (int)Math.max(0, scroll);
        int columnX = (this.field_22789 / 2) - (buttonWidth / 2);
        for (class_4185 b : menuButtons) {
            b.method_46421(columnX);
            b.method_46419(y);
            y += buttonHeight + spacing;
        }
    }

    private void addBottomBar() {
        int columnX = (this.field_22789 / 2) - (buttonWidth / 2);
        // The Donate and Back buttons line up with the menu column, since they share its x and
        // width.
        donateButton = class_4185.method_46430(class_2561.method_43470("Donate"), btn -> openDonate())
                .method_46434(columnX, this.field_22790 - 55, buttonWidth, buttonHeight).method_46431();
        // Registered the same way as the menu buttons; render draws these after the clip ends, so
        // scrolling never hides them.
        this.method_25429(donateButton);

        backButton = class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.field_22787.method_1507(parent))
                .method_46434(columnX, this.field_22790 - 30, buttonWidth, buttonHeight).method_46431();
        this.method_25429(backButton);
    }

    private void openDonate() {
        try {
            class_156.method_668().method_670("https://donate.example/");
            // Success clears any footer text, including the hosting tip.
            footerMessage = "";
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            footerMessage = "§cFailed to open browser";
            footerColor = 0xFF5555;
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        tickCounter++;

        // Update host button text every 40 ticks
        if (tickCounter >= 40) {
            tickCounter = 0;
            updateHostButtonText();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Title and subtitle (always visible)
        context.method_25300(this.field_22793, "§6§lTunnely", this.field_22789 / 2, 15, ColorUtil.opaque(0xFFFFFF));
        // Title (y 15) and subtitle (y 28) sit above safeTop 45, outside the clipped band.
        context.method_25300(this.field_22793, "§7NAT Traversal", this.field_22789 / 2, 28, ColorUtil.opaque(0xAAAAAA));


        // Scissor the middle area for scrolling
        int clipTop = safeTop;
        int clipBottom = this.field_22790 - safeBottom;
        // Clip rectangle covers the full width from safeTop to height-safeBottom; buttons scrolled
        // past either edge are cut off.
        context.method_44379(0, clipTop, this.field_22789, clipBottom);
        // Draw main menu buttons (super draws none of them)
        for (class_4185 btn : menuButtons) {
            btn.method_25394(context, mouseX, mouseY, delta);
        }

        // End scissor before drawing bottom bar buttons
        context.method_44380();

        // Draw bottom bar buttons explicitly
        if (donateButton != null) donateButton.method_25394(context, mouseX, mouseY, delta);
        // Null checks cover a render before addBottomBar has run.
        if (backButton != null) backButton.method_25394(context, mouseX, mouseY, delta);

        // Footer message
        if (!footerMessage.isEmpty()) {
            // Drawn at height-70, the top of the bottom reserve, outside the clip.
            context.method_25300(this.field_22793, footerMessage, this.field_22789 / 2, this.field_22790 - 70, ColorUtil.opaque(footerColor));
        }

        // Scrollbar indicator
        if (scrollable) {
            int areaTop = safeTop;
            int areaH = Math.max(10, this.field_22790 - safeTop - safeBottom);
            int barX = this.field_22789 - 10;
            int total = Math.max(1, stackTotalH);
            // Thumb size is areaH/stackTotalH of the track, at least 20 px; e.g. areaH 125 and
            // stack 145 give 125*125/145 = 107.
            int thumbH = Math.max(20, (areaH * areaH) / total);
            int maxScroll = Math.max(1, stackTotalH - areaH);
            // Thumb moves over the free track in proportion to scroll; e.g. scroll 20 of a max of
            // 20 with the 107 px thumb puts it at 45+18 = 63, the bottom of the track.
            int thumbY = areaTop + (int)((scroll * (areaH - thumbH)) / maxScroll);
            context.method_25294(barX, areaTop, barX + 6, areaTop + areaH, 0x40FFFFFF);
            context.method_25294(barX, thumbY, barX + 6, thumbY + thumbH, 0x80FFFFFF);
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A stack that fits hands the wheel to super and never changes scroll.
        if (!scrollable) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        int areaH = Math.max(10, this.field_22790 - safeTop - safeBottom);
        int maxScroll = Math.max(0, stackTotalH - areaH);
        // Each wheel unit moves 22 px; a positive amount lowers the offset, scrolling the stack
        // back toward its top, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (verticalAmount * 22)));
        // Repositioning after each change keeps the buttons' hit boxes in line with where render
        // draws them.
        layoutButtons();
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseY = click.comp_4799();
        // The bottom bar is tried first, and it is answered wherever the click lands.
        if (donateButton != null && donateButton.method_25402(click, doubled)) return true;
        if (backButton != null && backButton.method_25402(click, doubled)) return true;
        int clipTop = safeTop;
        int clipBottom = this.field_22790 - safeBottom;

        // Menu buttons get the click only inside the visible band, the same rectangle render clips
        // to.
        if (mouseY >= clipTop && mouseY <= clipBottom) {
            for (class_4185 btn : menuButtons) {
                if (btn.method_25402(click, doubled)) return true;
            }
        }
        // Outside the band super would hand the click to a menu button scrolled under the header or
        // bar, so it is asked only inside the band.
        return mouseY >= clipTop && mouseY <= clipBottom && super.method_25402(click, doubled);
    }

    @Override
    public void method_25410(final class_310 client, final int width, final int height) {
        super.method_25410(client, width, height);
        this.method_37067();
        // Re-running init rebuilds the buttons and layout for the new size; scroll is kept unless
        // the new stack fits.
        this.method_25426();
    }

    @Override
    public void method_25419() {
        // Escape leads back to parent, the same screen Back opens.
        this.field_22787.method_1507(parent);
    }

    /**
     * Clearing the listener stops TunnelManager from posting label updates to a screen that is no
     * longer shown.
     */
    @Override
    public void method_25432() {
        // The listener is registered again by init when this screen is shown again.
        manager.setDisconnectListener(null);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this menu is open.
        return false;
    }

    private void setFooterMessage(String message, int color) {
        this.footerMessage = message;
        this.footerColor = color;
    }
    
    /**
     * Called from the tick timer and from the disconnect listener on the main thread; it prints a
     * log line on each call.
     */
    private void updateHostButtonText() {
        if (hostButton != null) {
            boolean isHosting = manager.isHosting();
            // Show "Manage" if already hosting
            String buttonText = isHosting ? "Manage" : "Host Game";
            
            // Always update button text
            hostButton.method_25355(class_2561.method_43470(buttonText));
            System.out.println("[Tunnely] Host button updated: " + buttonText);
        }
    }
    
}
