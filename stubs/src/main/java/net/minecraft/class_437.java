// Stand-in for Minecraft's Screen (intermediary class_437), written from the mod's calls.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private final List<class_6379> selectables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height): first time init(), afterwards clear the widgets and init again. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) {
            method_25426();
        } else {
            method_37067();
            method_25426();
        }
        initialized = true;
        // This stub fires only AFTER_INIT, and fires it on every init; Fabric API also fires
        // BEFORE_INIT before the screen's own init.
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25393() {
    }

    /** removed: called when another screen replaces this one. */
    public void method_25432() {
    }

    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        return method_25429(widget);
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) {
        children.add(child);
        selectables.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        selectables.remove(child);
        drawables.remove(child);
        if (focused == child) focused = null;
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        selectables.clear();
        focused = null;
    }

    protected void method_41843() {
        method_37067();
        method_25426();
        if (field_22787 != null) {
            ScreenEvents.AFTER_INIT.invoker().afterInit(field_22787, this, field_22789, field_22790);
        }
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused == element) {
            if (element != null) element.method_25365(true);
            return;
        }
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(click.comp_4798(), click.comp_4799()) && child.method_25402(click, doubled)) {
                method_25395(child);
                if (click.method_74245() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(click);
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return focused != null && dragging && click.method_74245() == 0 && focused.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        if (focused != null && focused.method_25404(key)) return true;
        // Tab moves focus through the active, visible class_339 children in list order and wraps
        // at either end. Shift (modifier bit 1) moves backwards. With nothing focused, the first
        // child gets focus. Unlike Minecraft's screens, this stub moves no focus on the arrow
        // keys.
        if (key.comp_4795() == 258) { // TAB: next focusable widget
            List<class_339> order = new ArrayList<>();
            for (class_364 c : children) {
                if (c instanceof class_339 w && w.field_22763 && w.field_22764) order.add(w);
            }
            if (order.isEmpty()) return false;
            int i = order.indexOf(focused);
            boolean back = (key.comp_4797() & 1) != 0;
            int next = i < 0 ? 0 : Math.floorMod(i + (back ? -1 : 1), order.size());
            method_25395(order.get(next));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return true;
    }

    /** Host/Fabric API: the screen's buttons as a live list; adding makes a drawn, clickable child. */
    public static List<class_339> standinButtons(class_437 screen) {
        return new AbstractList<>() {
            private List<class_339> snapshot() {
                List<class_339> out = new ArrayList<>();
                for (class_4068 d : screen.drawables) if (d instanceof class_339 w) out.add(w);
                return out;
            }

            @Override
            public class_339 get(int index) {
                return snapshot().get(index);
            }

            @Override
            public int size() {
                return snapshot().size();
            }

            @Override
            public void add(int index, class_339 widget) {
                List<class_339> now = snapshot();
                int at = index >= now.size() ? screen.drawables.size() : screen.drawables.indexOf(now.get(index));
                screen.drawables.add(at, widget);
                screen.children.add(widget);
                screen.selectables.add(widget);
            }

            @Override
            public class_339 set(int index, class_339 widget) {
                class_339 old = remove(index);
                add(index, widget);
                return old;
            }

            @Override
            public class_339 remove(int index) {
                class_339 old = snapshot().get(index);
                screen.method_37066(old);
                return old;
            }
        };
    }
}
