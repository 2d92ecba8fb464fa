/*
 * Builds the Tunnely multiplayer menu: a centered column of menu buttons whose entries depend on
 * whether the config reports a login, a Donate and Back bar pinned to the bottom, a header showing
 * the player's name, and a footer line. When the config reports a login but the client says the
 * session needs one, init switches straight to LoginScreen before anything is built. Otherwise the
 * column is sized and spaced to fit the band between a fixed header top of 45 px and a 70 px
 * bottom reserve, and it becomes wheel-scrollable when it cannot fit. Render clips the column only
 * while it scrolls, and click routing follows the same band.
 */
package org.braretec.tunnelyrefab.ui.screens;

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
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Multiplayer screen with Tunnely options
 *
 * Multiplayer variant of the Tunnely menu. It has no Host Game entry and shows who is logged
 * in.
 */
public class TunnelyMultiplayerScreen extends class_437 {
    /**
     * Target of Back and Escape, and the parent handed to LoginScreen when init redirects.
     */
    private final class_437 parent;
    private final TunnelConfig config;
    
    private final List<class_4185> menuButtons = new ArrayList<>();
    /**
     * Set by computeButtons and reused by addBottomBar, so the two must run in that order.
     */
    private int buttonWidth;
    private final int buttonHeight = 20;
    private int safeTop;
    private final int safeBottom = 70; // Reserve for bottom UI (footer + bottom bar)
    private int spacing;
    /**
     * Unscrolled y of the first button; scroll is subtracted from it in layoutButtons.
     */
    private int stackStartY;
    private int stackTotalH;
    private boolean scrollable;
    /**
     * Pixel offset clamped to 0..stackTotalH-areaH, reset to 0 whenever the stack fits.
     */
    private double scroll;
    
    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;
    
    private class_4185 donateButton;
    private class_4185 backButton;
    
    public TunnelyMultiplayerScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely Multiplayer"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();

        // Clears old children so a re-init from resize does not keep the previous buttons
        // registered.
        this.method_37067();

        // Check if user needs to login
        if (config.isAuthenticated()) {
            // The login check runs on the thread calling init.
            SupabaseClient client = new SupabaseClient();
            if (client.needsLogin()) {
                this.field_22787.method_1507(new LoginScreen(parent));
                // Returning here skips every build step, as this screen is replaced at once.
                return;
            }
        }

        // Scrollable stack like main menu
        computeHeaderSafeTop();
        // computeButtons reads safeTop set just above, and addBottomBar reads the buttonWidth set
        // in computeButtons.
        computeButtons();
        addBottomBar();
    }

    private void computeHeaderSafeTop() {
        // Fixed header height - icon + title + subtitle
        this.safeTop = 45; // Fixed position below header elements
    }

    private void computeButtons() {
        menuButtons.clear();
        // 30% of the width clamped to 160..240; e.g. width 600 gives 180.
        this.buttonWidth = Math.min(240, Math.max(160, (int)(this.field_22789 * 0.30)));
        int columnX = (this.field_22789 / 2) - (buttonWidth / 2);

        boolean authed = config.isAuthenticated();
        if (!authed) {
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Login / Register"), b -> this.field_22787.method_1507(new LoginScreen(this)))
                .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            // The footer hint is set only on the logged-out path.
            setFooterMessage("§7Please log in to access Tunnely multiplayer features", 0xAAAAAA);
        } else {
            // Host Game is only offered on the Tunnely (root) menu
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Direct Join"), b -> this.field_22787.method_1507(new DirectJoinScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Join Friends"), b -> this.field_22787.method_1507(new JoinFriendsScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Public Lobbies"), b -> this.field_22787.method_1507(new PublicLobbiesScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Manage Friends"), b -> this.field_22787.method_1507(new FriendsScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Invites"), b -> this.field_22787.method_1507(new InvitesScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());

            // Settings goes last in the list
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Settings"), b -> this.field_22787.method_1507(new SettingsScreen(this)))
                    .method_46434(columnX, 0, buttonWidth, buttonHeight).method_46431());
        }

        // Compute spacing to avoid overlap and enable scroll if needed
        int count = menuButtons.size();
        // E.g. height 300 gives 300-45-70 = 185 px of band.
        int areaH = Math.max(0, this.field_22790 - safeTop - safeBottom);
        int ideal = 22; // ideal vertical gap between buttons
        int min = 5;    // minimal gap if squeezed
        this.spacing = ideal;
        // E.g. 6 buttons at a 22 px gap need 120+110 = 230 px; one button needs 20, since
        // (count-1) is 0.
        int needed = count * buttonHeight + (count - 1) * spacing;
        if (needed > areaH) {
            // try compress minimally
            int neededMin = count * buttonHeight + (count - 1) * min;
            if (neededMin > areaH) {
                // still too big -> scrollable with min spacing
                spacing = min;
            } else {
                // Squeezes the gap to fill the band exactly; e.g. 6 buttons in 185 px get
                // (185-120)/5 = 13 px.
                spacing = (areaH - count * buttonHeight) / Math.max(1, count - 1);
            }
        }
        this.stackTotalH = count * buttonHeight + (count - 1) * spacing;
        // True only when even the 5 px gap leaves the stack taller than the band.
        this.scrollable = stackTotalH > areaH;
        if (!scrollable) this.scroll = 0;

        // Register as children only (render draws them itself) and position them
        this.stackStartY = safeTop + Math.max(0, (areaH - stackTotalH) / 2);
        for (class_4185 b : menuButtons) this.method_25429(b);
        // Positions use the current scroll, so a re-init keeps the scrolled position when the
        // stack still scrolls.
        layoutButtons();
    }

    private void layoutButtons() {
        // Each button moves up by the scroll offset, keeping the fixed gap between them.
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
        // Donate and Back share the menu column's x and width, sitting at height-55 and height-30.
        donateButton = class_4185.method_46430(class_2561.method_43470("Donate"), btn -> openDonate())
                .method_46434(columnX, this.field_22790 - 55, buttonWidth, buttonHeight).method_46431();
        // Only registered for input here; render draws both buttons itself.
        this.method_25429(donateButton);

        backButton = class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.field_22787.method_1507(parent))
                .method_46434(columnX, this.field_22790 - 30, buttonWidth, buttonHeight).method_46431();
        this.method_25429(backButton);
    }

    private void openDonate() {
        try {
            // Unlike a failure, a successful open leaves the footer unchanged.
            class_156.method_668().method_670("https://modrinth.com/mod/tunnely");
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            setFooterMessage("§cFailed to open browser", 0xFF5555);
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Title at top
        context.method_25300(this.field_22793, "§6§lTunnely Multiplayer", 
            this.field_22789 / 2, 15, ColorUtil.opaque(0xFFAA00));
        
        // User status
        boolean authed = config.isAuthenticated();
        if (authed) {
            String username = "Player";
            // Falls back to "Player" while the client has no player object in field_1724.
            if (this.field_22787.field_1724 != null) {
                username = this.field_22787.field_1724.method_5477().getString();
            }
            context.method_25300(this.field_22793, "§7Logged in as §b" + username, 
                this.field_22789 / 2, 28, ColorUtil.opaque(0xAAAAAA));
        } else {
            context.method_25300(this.field_22793, "§7Join servers and play with friends", 
                this.field_22789 / 2, 28, ColorUtil.opaque(0xAAAAAA));
        }
        
        // Footer message
        if (!footerMessage.isEmpty()) {
            // Drawn at height-65, inside the 70 px reserve and above the Donate button at
            // height-55.
            context.method_25300(this.field_22793, footerMessage, 
                this.field_22789 / 2, this.field_22790 - 65, ColorUtil.opaque(footerColor));
        }

        // Centered scrollable area for menu buttons with scissor + explicit children render
        int areaH = Math.max(0, this.field_22790 - safeTop - safeBottom);
        if (scrollable) {
            // The clip covers the band from safeTop to height-safeBottom, only while the stack
            // scrolls; a fitting stack is drawn unclipped.
            context.method_44379(0, safeTop, this.field_22789, safeTop + areaH);
        }
        for (class_4185 b : menuButtons) {
            b.method_25394(context, mouseX, mouseY, delta);
        }
        // Ends the clip before the bottom bar is drawn, so it stays visible.
        if (scrollable) context.method_44380();

        // Render bottom bar children explicitly
        donateButton.method_25394(context, mouseX, mouseY, delta);
        // Drawn outside any clip, after the menu column.
        backButton.method_25394(context, mouseX, mouseY, delta);
        
        // Super runs after all custom drawing.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (scrollable) {
            int areaH = Math.max(0, this.field_22790 - safeTop - safeBottom);
            int maxScroll = Math.max(0, stackTotalH - areaH);
            // Each wheel unit moves 10 px; e.g. scroll 15 with verticalAmount 1 becomes 5, and one
            // more unit clamps to 0.
            scroll = Math.max(0, Math.min(maxScroll, scroll - (verticalAmount * 10)));
            // Repositioning keeps hit boxes in line with the drawn buttons.
            layoutButtons();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseY = click.comp_4799();
        // Menu buttons are routed explicitly only while scrolling, and only inside the visible
        // band. Outside it only the bottom bar is asked, as super would also hand the click to a
        // menu button scrolled under the header or bar. Otherwise super handles them.
        if (scrollable && mouseY >= safeTop && mouseY <= this.field_22790 - safeBottom) {
            // The first menu button that accepts the click ends the search.
            for (class_4185 b : menuButtons) {
                if (b.method_25402(click, doubled)) return true;
            }
        } else if (scrollable) {
            // Outside the band while scrolling, only the Donate and Back buttons can take the
            // click, and super is skipped.
            return donateButton.method_25402(click, doubled) || backButton.method_25402(click, doubled);
        }
        // Reached when the stack fits, or when no menu button inside the band took the click.
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25410(final class_310 client, final int width, final int height) {
        super.method_25410(client, width, height);
        this.method_37067();
        // Re-running init rebuilds buttons and layout for the new size.
        this.method_25426();
    }
    
    @Override
    public void method_25419() {
        // Escape leads back to parent, matching the Back button.
        this.field_22787.method_1507(parent);
    }
    
    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this menu is shown.
        return false;
    }
    
    /**
     * Sets both text and color, so a message never shows in an earlier message's color.
     */
    private void setFooterMessage(String message, int color) {
        this.footerMessage = message;
        this.footerColor = color;
    }
}
