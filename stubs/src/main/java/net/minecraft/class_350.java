// Stand-in for Minecraft's EntryListWidget (intermediary class_350), written from the mod's calls.
// As the real game: the 5th constructor argument is the row height, the list spans y..y+height, and entries render
// with the mouse position (their row top is method_46427).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
    protected final class_310 field_22740;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scroll;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.field_22740 = client;
        this.itemHeight = itemHeight;
    }

    protected void method_25339() {
        entries.clear();
        selected = null;
        scroll = 0;
    }

    protected int method_25321(E entry) {
        entry.height = itemHeight;
        entries.add(entry);
        layout();
        return entries.size() - 1;
    }

    public List<E> method_25396() {
        return entries;
    }

    public E method_25336() {
        return selected;
    }

    public void method_25313(E entry) {
        selected = entry;
    }

    public class_364 method_25399() {
        return selected;
    }

    public int method_25322() {
        return 220;
    }

    public int method_25342() {
        return method_46426() + field_22758 / 2 - method_25322() / 2;
    }

    private int top() { return method_46427(); }

    private int bottom() { return method_46427() + field_22759; }

    private int contentHeight() {
        int h = 0;
        for (E e : entries) h += e.method_25364();
        return h;
    }

    private void layout() {
        int left = method_25342();
        int width = method_25322();
        int y = top() + 2 - (int) scroll;
        for (E e : entries) {
            e.x = left;
            e.y = y;
            e.width = width;
            y += e.method_25364();
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        layout();
        context.method_44379(method_46426(), top(), method_46426() + field_22758, bottom());
        for (E e : entries) {
            int h = e.method_25364();
            if (e.y + h > top() && e.y < bottom()) {
                boolean hovered = mouseX >= e.x && mouseX < e.x + e.width && mouseY >= e.y && mouseY < e.y + h;
                e.method_25343(context, mouseX, mouseY, hovered, delta);
            }
        }
        context.method_44380();
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= method_46426() && mouseX < method_46426() + field_22758
                && mouseY >= top() && mouseY < bottom();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!method_25405(click.comp_4798(), click.comp_4799())) return false;
        layout();
        E under = null;
        for (E e : entries) {
            if (click.comp_4798() >= e.x && click.comp_4798() < e.x + e.width
                    && click.comp_4799() >= e.y && click.comp_4799() < e.y + e.method_25364()) under = e;
        }
        if (under != null && under.method_25402(click, doubled)) {
            selected = under;
            return true;
        }
        // Offers the click to every other entry as a fallback; the game offers it only to the
        // entry under the cursor.
        for (E e : new ArrayList<>(entries)) {
            if (e != under && e.method_25402(click, doubled)) {
                selected = e;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double max = Math.max(0, contentHeight() + 4 - (bottom() - top()));
        double before = scroll;
        // One scroll step moves half a row, as in the game: with itemHeight 20 and verticalAmount
        // 1, scroll drops by 10, clamped between 0 and the overflow.
        scroll = Math.max(0, Math.min(max, scroll - verticalAmount * itemHeight / 2.0));
        layout();
        return scroll != before || max > 0;
    }

    /** Entry (intermediary class_350.class_351). */
    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        int x;
        int y;
        int width;
        int height;
        private boolean focused;

        public abstract void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta);

        /** The list's item height, unless the entry overrides this. */
        public int method_25364() {
            return height;
        }

        public int method_46426() { return x; }

        public int method_46427() { return y; }

        public int method_25368() { return width; }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + method_25364();
        }

        @Override
        public boolean method_25370() { return focused; }

        @Override
        public void method_25365(boolean focused) { this.focused = focused; }
    }
}
