/*
 * Shows a warning made of a coloured glyph, a bold title and a word-wrapped message, with OK and
 * Back buttons. OK runs the optional callback and then shows parent. Back shows backScreen, which
 * differs from parent only when the six-argument constructor is given a different screen. Escape
 * acts like OK but skips the callback.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5489;

import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Warning popup screen with a title and message.
 * Gives the player a chance to go back or continue.
 */
public class WarningPopupScreen extends class_437 {
    private final class_437 parent;
    private final class_437 backScreen; // Where to return if player clicks Back
    private final String title;
    private final String message;
    /**
     * May be null. It runs on the OK click, before the switch to parent, so any screen it opens
     * itself is replaced by parent right after.
     */
    private final Runnable onContinue;

    private class_5489 messageLabel;
    private class_4185 continueButton;
    private class_4185 backButton;

    /**
     * Colours only the warning glyph; the title is always drawn white.
     */
    private final int warningColor;

    public WarningPopupScreen(class_437 parent, String title, String message) {
        // Short form: Back and OK both lead to parent, the glyph is orange 0xFFAA00 and no
        // callback runs.
        this(parent, parent, title, message, 0xFFAA00, null);
    }

    public WarningPopupScreen(class_437 parent, class_437 backScreen, String title, String message, int warningColor, Runnable onContinue) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.backScreen = backScreen;
        this.title = title;
        this.message = message;
        this.warningColor = warningColor;
        this.onContinue = onContinue;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // For a 400-wide window OK spans x 100 to 195 and Back spans x 205 to 300, leaving a
        // 10-pixel gap centred on the middle; both sit 50 pixels above the bottom.
        int buttonWidth = 95;
        int buttonHeight = 20;
        int spacing = 10;

        // Message label
        messageLabel = class_5489.method_30890(
            this.field_22793,
            class_2561.method_43470(message),
            this.field_22789 - 80
        );

        // Continue button (left, runs onContinue then returns to parent)
        continueButton = class_4185.method_46430(
            class_2561.method_43470("OK"),
            button -> {
                if (onContinue != null) {
                    onContinue.run();
                }
                this.field_22787.method_1507(parent);
            }
        )
        .method_46434(this.field_22789 / 2 - buttonWidth - spacing / 2, this.field_22790 - 50, buttonWidth, buttonHeight)
        .method_46431();
        this.method_37063(continueButton);

        // Back button (right, returns to backScreen)
        backButton = class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(backScreen)
        )
        .method_46434(this.field_22789 / 2 + spacing / 2, this.field_22790 - 50, buttonWidth, buttonHeight)
        .method_46431();
        this.method_37063(backButton);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Warning icon at top
        graphics.method_25300(
            this.field_22793,
            "§l⚠",
            this.field_22789 / 2,
            60,
            ColorUtil.opaque(warningColor)
        );

        // Title
        graphics.method_25300(
            this.field_22793,
            "§l" + title,
            this.field_22789 / 2,
            80,
            ColorUtil.opaque(0xFFFFFF) // Main title - white
        );

        // Message (word-wrapped, multi-line, centered)
        int messageY = 105;
        // Lines are centred on the middle column, starting at y 105 and spaced 10 pixels apart;
        // they wrap at the window width minus 80, as set in init.
        messageLabel.method_73212(graphics, class_5489.class_11735.field_62010, this.field_22789 / 2, messageY, 10, true, -1);

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Escape shows parent, not backScreen, and does not run onContinue.
     */
    @Override
    public void method_25419() {
        // ESC returns to parent
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false; // Don't pause game
    }
}
