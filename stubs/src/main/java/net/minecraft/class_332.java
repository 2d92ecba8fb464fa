// Stand-in for Minecraft's DrawContext (intermediary class_332), written from the mod's calls: records text instead of drawing.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    /** One drawn string: left x, top y, raw colour int. */
    public static final class DrawnText {
        public final String text;
        public final int x;
        public final int y;
        public final int color;

        DrawnText(String text, int x, int y, int color) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }

    private final int width;
    private final int height;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    public final List<DrawnText> texts = new ArrayList<>();
    /** Widgets whose render ran, in render order (the host lists and clicks them). */
    public final List<class_339> widgets = new ArrayList<>();

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX - renderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) return;
        int w = Math.max(1, renderer.method_1727(text));
        if (!visible(x, y, x + w, y + 9)) return;
        texts.add(new DrawnText(text, x, y, color));
    }

    /**
     * The body is empty, so no fill is drawn or recorded, while Minecraft fills the rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] r = {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
        int[] top = scissors.peek();
        if (top != null) {
            r = new int[]{Math.max(r[0], top[0]), Math.max(r[1], top[1]), Math.min(r[2], top[2]), Math.min(r[3], top[3])};
        }
        scissors.push(r);
    }

    public void method_44380() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    /** True when any part of the box is on screen and inside the current scissor. */
    public boolean visible(int x1, int y1, int x2, int y2) {
        if (x2 <= 0 || y2 <= 0 || x1 >= width || y1 >= height) return false;
        int[] s = scissors.peek();
        return s == null || (x2 > s[0] && y2 > s[1] && x1 < s[2] && y1 < s[3]);
    }
}
