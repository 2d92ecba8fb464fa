// Stand-in for Minecraft's TextFieldWidget (intermediary class_342), written from the mod's calls.
package net.minecraft;

import java.util.Objects;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> predicate = Objects::nonNull;
    private class_2561 placeholder;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 narrationText) {
        super(x, y, width, height, narrationText);
        this.renderer = renderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** setText: rejected text leaves the old text; accepted text is cut to the max length. */
    public void method_1852(String newText) {
        if (newText == null || !predicate.test(newText)) return;
        // No cursor move or change listener here; the game moves the cursor to the end and
        // notifies its changed listener after accepting text.
        text = newText.length() > maxLength ? newText.substring(0, maxLength) : newText;
    }

    public String method_1882() {
        return text;
    }

    public void method_1890(Predicate<String> predicate) {
        this.predicate = predicate;
    }

    /** write: inserts typed text at the end, within the max length and the filter. */
    public void method_1867(String typed) {
        if (typed == null) return;
        String clean = typed.replace("§", "").replaceAll("[\\p{Cntrl}]", "");
        int room = maxLength - text.length();
        if (room <= 0) return;
        if (clean.length() > room) clean = clean.substring(0, room);
        // Always appends at the end; the game inserts at the cursor and replaces any selection.
        String next = text + clean;
        if (predicate.test(next)) text = next;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (!field_22764 || !method_25370()) return false;
        // Only backspace is handled; the game also handles delete, arrow keys, home, end and copy
        // and paste shortcuts.
        if (key.comp_4795() == 259 && !text.isEmpty()) { // backspace
            String next = text.substring(0, text.length() - 1);
            if (predicate.test(next)) text = next;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= method_46426() && mouseY >= method_46427()
                && mouseX < method_46426() + field_22758 && mouseY < method_46427() + field_22759;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return field_22764 && click.method_74245() == 0 && method_25405(click.comp_4798(), click.comp_4799());
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int ty = method_46427() + (field_22759 - 8) / 2;
        if (text.isEmpty()) {
            if (placeholder != null) context.method_25303(renderer, placeholder.getString(), method_46426() + 4, ty, 0xFF707070);
        } else {
            context.method_25303(renderer, text, method_46426() + 4, ty, 0xFFE0E0E0);
        }
    }

    public class_2561 standinPlaceholder() {
        return placeholder;
    }
}
