// Stand-in for Minecraft's MultilineText (intermediary class_5489), written from the mod's calls: splits on \n and word-wraps.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_5489 {
    List<String> standinLines();

    static class_5489 method_30890(class_327 renderer, class_2561 text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && renderer.method_1727(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
                while (renderer.method_1727(line.toString()) > maxWidth && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && renderer.method_1727(line.substring(0, cut)) > maxWidth) cut--;
                    lines.add(line.substring(0, cut));
                    line = new StringBuilder(line.substring(cut));
                }
            }
            lines.add(line.toString());
        }
        return () -> lines;
    }

    /** draw: one line per lineHeight, aligned on x; returns the y below the last line. */
    default int method_73212(class_332 context, class_11735 align, int x, int y, int lineHeight, boolean shadow, int color) {
        // This stub measures with the client's font rather than the renderer given to
        // method_30890, and it never reads the shadow argument; Minecraft's MultilineText keeps
        // that renderer and honours shadow.
        class_327 renderer = class_310.method_1551() == null ? new class_327() : class_310.method_1551().field_1772;
        for (String line : standinLines()) {
            int w = renderer.method_1727(line);
            int left = align == class_11735.field_62010 ? x - w / 2 : align == class_11735.field_62011 ? x - w : x;
            context.method_25303(renderer, line, left, y, color);
            y += lineHeight;
        }
        return y;
    }

    /** MultilineText.Alignment */
    enum class_11735 {
        field_62009, field_62010, field_62011
    }
}
