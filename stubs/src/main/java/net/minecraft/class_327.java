// Stand-in for Minecraft's TextRenderer (intermediary class_327), written from the mod's calls: 6 px per char, § pairs 0.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    /**
     * Every character counts 6 here, unlike Minecraft's per-glyph widths.
     */
    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += 6;
        }
        return width;
    }
}
