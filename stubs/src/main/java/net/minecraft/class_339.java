// Stand-in for Minecraft's ClickableWidget (intermediary class_339), written from the mod's calls.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected int field_22758;
    protected int field_22759;
    private int x;
    private int y;
    private class_2561 message;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        // Records the on-screen widget in the context for the host to list and click; the game's
        // render instead updates the hovered state before renderWidget.
        if (context.visible(x, y, x + field_22758, y + field_22759)) context.widgets.add(this);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget: draws the widget's own text. */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (field_22763 && field_22764 && click.method_74245() == 0 && method_25405(click.comp_4798(), click.comp_4799())) {
            // No button click sound is played here, unlike the game, which plays one before
            // onClick.
            method_25348(click, doubled);
            return true;
        }
        return false;
    }

    /** onClick: what a valid click does. */
    public void method_25348(class_11909 click, boolean doubled) {
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return click.method_74245() == 0 && method_25405(click.comp_4798(), click.comp_4799());
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public boolean method_25370() { return focused; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }

    @Override
    public void method_46421(int x) { this.x = x; }

    @Override
    public void method_46419(int y) { this.y = y; }

    @Override
    public int method_46426() { return x; }

    @Override
    public int method_46427() { return y; }

    @Override
    public int method_25368() { return field_22758; }

    @Override
    public int method_25364() { return field_22759; }
}
