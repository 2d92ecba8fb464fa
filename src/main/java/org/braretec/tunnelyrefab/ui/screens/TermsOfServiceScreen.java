/*
 * Presents terms of service read once from a bundled JSON resource. If the resource is missing or
 * cannot be parsed, a single error section is added instead. On each widget build the sections are
 * wrapped to the current width, and the total height sets the scroll range. The render method then
 * draws the sections in a clipped, scrollable area with a proportional scrollbar and a wrapped
 * footer. Agreeing needs the checkbox ticked; it records the terms version in the config and runs
 * the caller's callback. Export writes the same content to a plain-text file.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Terms of Service screen.
 * The accept button is only enabled while the acceptance checkbox is ticked.
 */
public class TermsOfServiceScreen extends class_437 {
    /**
     * Destination of Decline and of closing the screen.
     */
    private final class_437 parent;
    /**
     * May be null, in which case accepting only records the version.
     */
    private final Runnable onAccept;
    private class_4286 acceptCheckbox;
    private class_4185 acceptButton;
    private class_4185 declineButton;
    private class_4185 exportButton;
    private class_4185 settingsButton;

    /**
     * These stay empty until the loader sets them, either from JSON keys or from its fallback
     * defaults.
     */
    private String tosVersion = "";
    private String tosTitle = "";
    private String acceptanceText = "";
    private String footer = "";
    /**
     * Raw sections as loaded. They are filled only in the constructor and never re-read.
     */
    private List<TosSection> sections = new ArrayList<>();
    /**
     * Rebuilt from sections by prepareRenderedSections on every widget build, because line
     * wrapping depends on the screen width.
     */
    private List<RenderedSection> renderedSections = new ArrayList<>();

    /**
     * Pixels scrolled from the top, kept between 0 and maxScrollOffset by every code path that
     * changes it.
     */
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;

    private static class TosSection {
        final String title;
        final String content;

        TosSection(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Holds one section's text already split into screen-width lines. An empty string stands for a
     * blank paragraph line.
     */
    private static class RenderedSection {
        final String title;
        final List<String> wrappedContent;

        RenderedSection(String title, List<String> wrappedContent) {
            this.title = title;
            this.wrappedContent = wrappedContent;
        }
    }

    public TermsOfServiceScreen(class_437 parent, Runnable onAccept) {
        super(class_2561.method_43470("Terms of Service"));
        this.parent = parent;
        this.onAccept = onAccept;
        // Loading in the constructor means sections exist before method_25426 wraps them.
        loadTosFromJson();
    }

    private void loadTosFromJson() {
        try {
            InputStream stream = getClass().getResourceAsStream("/terms-of-service.json");
            // A missing resource falls back to a single error section without throwing.
            if (stream == null) {
                System.err.println("[Tunnely] Could not load terms-of-service.json");
                tosTitle = "Terms of Service";
                sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
                return;
            }

            // Read as UTF-8; closing the reader also closes the stream.
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // Each key is optional and falls back to a default. For example, a file without
            // "version" is treated as version 1.0.0.
            tosVersion = json.has("version") ? json.get("version").getAsString() : "1.0.0";
            tosTitle = json.has("title") ? json.get("title").getAsString() : "Terms of Service";
            acceptanceText = json.has("acceptance_text") ? json.get("acceptance_text").getAsString() : "I accept the Terms of Service";
            footer = json.has("footer") ? json.get("footer").getAsString() : "";

            // Load sections
            if (json.has("sections")) {
                JsonArray sectionsArray = json.getAsJsonArray("sections");
                for (int i = 0; i < sectionsArray.size(); i++) {
                    // Missing title or content becomes an empty string. A non-object element
                    // throws, and the catch below appends the error section after any sections
                    // already loaded.
                    JsonObject section = sectionsArray.get(i).getAsJsonObject();
                    String title = section.has("title") ? section.get("title").getAsString() : "";
                    String content = section.has("content") ? section.get("content").getAsString() : "";
                    sections.add(new TosSection(title, content));
                }
            }

            System.out.println("[Tunnely] Loaded TOS version " + tosVersion + " with " + sections.size() + " sections");
        } catch (Exception e) {
            // Any failure logs the error and adds the error section, so the screen always has at
            // least one section to show.
            System.err.println("[Tunnely] Error loading TOS: " + e.getMessage());
            e.printStackTrace();
            tosTitle = "Terms of Service";
            sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Calculate footer height
        int footerHeight = 0;
        if (!footer.isEmpty()) {
            List<String> footerLines = wrapText(footer, this.field_22789 - 40);
            footerHeight = footerLines.size() * 11 + 10;
        }

        // Position elements from bottom up
        int buttonY = this.field_22790 - 30;
        // The buttons sit 30 px above the bottom and the checkbox 35 px above them. A 240 px tall
        // screen puts them at 210 and 175.
        int checkboxY = buttonY - 35;

        // Wrap section text for the current width and calculate max scroll
        prepareRenderedSections();

        // Accept Checkbox
        this.acceptCheckbox = class_4286.method_54787(class_2561.method_43470(acceptanceText), this.field_22793)
            .method_54789(this.field_22789 / 2 - 100, checkboxY)
            .method_54794(false)
            .method_54791((checkbox, checked) -> {
                // Update accept button state when checkbox changes
                acceptButton.field_22763 = checked;
            })
            .method_54788();
        // The change callback refers to acceptButton, which is only assigned below. The callback
        // runs when the box is toggled, which happens after this method has finished.
        this.method_37063(acceptCheckbox);

        // Accept Button (initially disabled)
        this.acceptButton = class_4185.method_46430(
            class_2561.method_43470("§aI Agree"),
            button -> acceptTos()
        ).method_46434(this.field_22789 / 2 - 155, buttonY, 100, 20).method_46431();
        // Starts disabled to match the unticked checkbox.
        this.acceptButton.field_22763 = false;
        this.method_37063(acceptButton);

        // Decline Button
        this.declineButton = class_4185.method_46430(
            class_2561.method_43470("§cDecline"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(this.field_22789 / 2 - 50, buttonY, 100, 20).method_46431();
        // The three bottom buttons are 100 px wide with 5 px gaps around the centre. On a 320 px
        // wide screen they start at x = 5, 110 and 215.
        this.method_37063(declineButton);

        // Export Button
        this.exportButton = class_4185.method_46430(
            class_2561.method_43470("§e📄 Export"),
            button -> exportTos()
        ).method_46434(this.field_22789 / 2 + 55, buttonY, 100, 20).method_46431();
        this.method_37063(exportButton);

        // Settings Button (top right)
        this.settingsButton = class_4185.method_46430(
            class_2561.method_43470("⚙"),
            button -> this.field_22787.method_1507(new SettingsScreen(this))
        ).method_46434(this.field_22789 - 30, 5, 25, 20).method_46431();
        this.method_37063(settingsButton);
    }

    /**
     * Greedy wrapping. Words are added to a line until the measured width would exceed maxWidth,
     * and then a new line starts. With maxWidth fitting "aa bb" but not "aa bb cc", the text "aa
     * bb cc" becomes "aa bb" and "cc".
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            String testLine = line + (line.length() > 0 ? " " : "") + word;
            if (field_22793.method_1727(testLine) > maxWidth) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    // A single word wider than maxWidth gets its own line and is not split.
                    lines.add(word);
                }
            } else {
                line.append(line.length() > 0 ? " " : "").append(word);
            }
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }

        return lines;
    }

    // Update button state
    @Override
    public void method_25393() {
        super.method_25393();
        // Resyncs the button with the checkbox on every tick, covering any state change the
        // callback did not report.
        acceptButton.field_22763 = acceptCheckbox.method_20372();
    }

    /**
     * Stores the shown version on the shared config, then runs the callback if there is one.
     */
    private void acceptTos() {
        System.out.println("[Tunnely] TOS accepted - version " + tosVersion);

        // Save accepted version to config
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAcceptedTosVersion(tosVersion);

        // Run callback
        if (onAccept != null) {
            onAccept.run();
        }
    }

    private void exportTos() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Dots in the version become underscores, and the date is appended in yyyy-MM-dd form.
            // For example, version 1.2.0 gives "Tunnely_TOS_1_2_0_" followed by the date and
            // ".txt". The relative name resolves against the process working directory.
            String filename = String.format("Tunnely_TOS_%s_%s.txt", tosVersion.replace(".", "_"), dateFormat.format(new Date()));
            File exportFile = new File(filename);

            // Try-with-resources closes the writer. An IOException is only logged below, and the
            // screen shows nothing about it.
            try (PrintWriter writer = new PrintWriter(new FileWriter(exportFile))) {
                writer.println("=".repeat(80));
                writer.println(tosTitle);
                writer.println("Version: " + tosVersion);
                writer.println("Exported: " + new Date());
                writer.println("=".repeat(80));
                writer.println();

                // Each section is framed by 80-dash rules, with its title above and its full
                // unwrapped content below.
                for (TosSection section : sections) {
                    writer.println("-".repeat(80));
                    writer.println(section.title);
                    writer.println("-".repeat(80));
                    writer.println();
                    writer.println(section.content);
                    writer.println();
                }

                // The footer gets its own heading only when it is non-empty, matching the
                // on-screen behaviour.
                if (!footer.isEmpty()) {
                    writer.println("=".repeat(80));
                    writer.println("ACCEPTANCE NOTICE");
                    writer.println("=".repeat(80));
                    writer.println();
                    writer.println(footer);
                    writer.println();
                }

                writer.println("=".repeat(80));
                writer.println("End of Terms of Service");
                writer.println("=".repeat(80));
            }

            System.out.println("[Tunnely] ✓ TOS exported to: " + exportFile.getAbsolutePath());

            // Log the saved file on the client thread
            this.field_22787.execute(() -> {
                System.out.println("[Tunnely] TOS saved to game directory: " + filename);
            });

        } catch (IOException e) {
            System.err.println("[Tunnely] ✗ Failed to export TOS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void prepareRenderedSections() {
        renderedSections.clear();
        // Content width is capped at 600 px, or the screen width less 50 when that is smaller.
        // Text wraps 30 px narrower to leave room for the indents used when drawing.
        int contentWidth = Math.min(600, this.field_22789 - 50);
        for (TosSection section : sections) {
            List<String> wrappedContent = wrapContentText(section.content, contentWidth - 30);
            renderedSections.add(new RenderedSection(section.title, wrappedContent));
        }

        // Calculate total height
        int totalHeight = 0;
        for (RenderedSection rs : renderedSections) {
            // Each section takes a 22 px title row, 11 px per line and a 10 px gap. Sections of 3
            // and 5 lines give 65 + 87 = 152 px.
            totalHeight += 11 + 11 + rs.wrappedContent.size() * 11 + 10;
        }

        int contentTop = 55;
        int contentBottom = this.field_22790 - 75;
        int viewHeight = contentBottom - contentTop;
        // The view runs from 55 to height - 75. On a 240 px screen that is 110 px, so 152 px of
        // content gives a maximum scroll of 42.
        maxScrollOffset = Math.max(0, totalHeight - viewHeight);
        // A larger window can shrink the range below the current offset.
        scrollOffset = Math.min(scrollOffset, maxScrollOffset);
    }

    private List<String> wrapContentText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Splits on newline characters. Each paragraph is wrapped separately, so the line breaks
        // in the JSON are kept.
        String[] paragraphs = text.split("\\n");

        for (String paragraph : paragraphs) {
            if (paragraph.trim().isEmpty()) {
                // A blank or whitespace-only paragraph becomes an empty line, which is kept as
                // vertical spacing.
                lines.add("");
                continue;
            }

            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();

            for (String word : words) {
                String testLine = line + (line.length() > 0 ? " " : "") + word;
                if (field_22793.method_1727(testLine) > maxWidth) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line = new StringBuilder(word);
                    } else {
                        lines.add(word);
                    }
                } else {
                    line.append(line.length() > 0 ? " " : "").append(word);
                }
            }

            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }

        return lines;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Title
        context.method_25300(this.field_22793, "§6§l" + tosTitle,
            this.field_22789 / 2, 15, ColorUtil.opaque(0xFFFFFF));

        // Version
        context.method_25300(this.field_22793, "§7Version " + tosVersion,
            this.field_22789 / 2, 30, ColorUtil.opaque(0xAAAAAA));

        // Content area (scrollable)
        int contentTop = 55;
        // These bounds and the width must match the ones in prepareRenderedSections, or the scroll
        // range will not fit the drawn content.
        int contentBottom = this.field_22790 - 75;
        int contentWidth = Math.min(600, this.field_22789 - 50);
        int contentLeft = this.field_22789 / 2 - contentWidth / 2;

        // Clip rendering to content area so text doesn't overflow
        context.method_44379(0, contentTop, this.field_22789, contentBottom);

        // Content starts above the top edge by the scroll amount. For example, an offset of 30
        // places the first title row at y = 25.
        int y = contentTop - scrollOffset;

        for (RenderedSection rs : renderedSections) {
            // Section title (only if visible)
            if (y + 8 >= contentTop - 20 && y <= contentBottom) {
                context.method_25303(this.field_22793, "§6§l" + rs.title,
                    contentLeft + 10, y + 8, ColorUtil.opaque(0xFFAA00));
            }
            // Advances 22 px for the title row, matching the 11 + 11 used in the height
            // calculation.
            y += 11 + 11;

            // Section content
            for (String line : rs.wrappedContent) {
                if (y >= contentTop - 20 && y <= contentBottom) {
                    // Empty lines are not drawn but still take their 11 px.
                    if (!line.isEmpty()) {
                        context.method_25303(this.field_22793, "§7" + line,
                            contentLeft + 20, y, ColorUtil.opaque(0xAAAAAA));
                    }
                }
                y += 11;
            }

            // The 10 px gap must stay in step with the per-section total in
            // prepareRenderedSections.
            y += 10; // Spacing between sections
        }

        // Ends the clip before the scrollbar and footer, which lie partly outside the content
        // band.
        context.method_44380();

        // Render scrollbar if content overflows
        if (maxScrollOffset > 0) {
            int scrollbarX = contentLeft + contentWidth + 10;
            int scrollbarHeight = contentBottom - contentTop;
            // The thumb size is proportional to the visible share of the content, with a 20 px
            // minimum. With a 110 px view and a maximum scroll of 42, that is 12100 / 152, giving
            // 79 px.
            int scrollbarThumbHeight = Math.max(20, (int)((float)scrollbarHeight * scrollbarHeight / (scrollbarHeight + maxScrollOffset)));
            // This branch only runs when maxScrollOffset is above zero, so the divisor is never
            // zero. An offset of 21 of 42 moves the thumb half of the 31 px free track, giving 15
            // px.
            int scrollbarThumbY = contentTop + (int)((float)scrollOffset / maxScrollOffset * (scrollbarHeight - scrollbarThumbHeight));
            context.method_25294(scrollbarX, contentTop, scrollbarX + 6, contentBottom, 0x44FFFFFF);
            context.method_25294(scrollbarX, scrollbarThumbY, scrollbarX + 6, scrollbarThumbY + scrollbarThumbHeight, 0xAAFFFFFF);
        }

        // Footer
        if (!footer.isEmpty()) {
            // The footer is rewrapped every frame and placed so its last line ends at height - 75.
            // Three lines on a 240 px screen start at y = 132.
            List<String> footerLines = wrapText(footer, this.field_22789 - 40);
            int startY = this.field_22790 - 75 - footerLines.size() * 11;
            for (int i = 0; i < footerLines.size(); i++) {
                context.method_25300(this.field_22793, "§7§o" + footerLines.get(i),
                    this.field_22789 / 2, startY + i * 11, ColorUtil.opaque(0xAAAAAA));
            }
        }

        // Called last, so the widgets are painted over the text.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScrollOffset > 0) {
            // Each unit of wheel movement scrolls 20 px, and positive amounts move toward the top.
            // The result is clamped to the range 0 to maxScrollOffset.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(verticalAmount * 20)));
            return true;
        }
        // When all the content fits, the scroll event is left to the default handling.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // Closing the screen behaves like Decline and returns to the parent.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while the terms are shown.
        return false;
    }
}
