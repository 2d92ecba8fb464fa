// Stand-in for Minecraft's CheckboxWidget (intermediary class_4286), written from the mod's calls.
package net.minecraft;

public class class_4286 extends class_4264 {
    private final class_327 renderer;
    private final class_8930 callback;
    private boolean checked;

    private class_4286(int x, int y, class_2561 message, class_327 renderer, boolean checked, class_8930 callback) {
        super(x, y, 17 + 4 + renderer.method_1727(message.getString()), 17, message);
        this.renderer = renderer;
        this.checked = checked;
        this.callback = callback;
    }

    public static class_8929 method_54787(class_2561 message, class_327 renderer) {
        return new class_8929(message, renderer);
    }

    public boolean method_20372() {
        return checked;
    }

    /** onPress: toggles and reports the new state. */
    @Override
    public void method_25306() {
        checked = !checked;
        if (callback != null) callback.method_54795(this, checked);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the label is drawn, 21 pixels right of the widget's left edge, so no box or tick
        // appears; Minecraft draws the checkbox sprite and a tick when checked.
        context.method_25303(renderer, method_25369().getString(), method_46426() + 21, method_46427() + (field_22759 - 8) / 2,
                field_22763 ? 0xFFE0E0E0 : 0xFFA0A0A0);
    }

    /** CheckboxWidget.Builder */
    public static class class_8929 {
        private final class_2561 message;
        private final class_327 renderer;
        private int x;
        private int y;
        private boolean checked;
        private class_8930 callback;

        class_8929(class_2561 message, class_327 renderer) {
            this.message = message;
            this.renderer = renderer;
        }

        public class_8929 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8929 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_8929 method_54791(class_8930 callback) {
            this.callback = callback;
            return this;
        }

        public class_4286 method_54788() {
            return new class_4286(x, y, message, renderer, checked, callback);
        }
    }

    /** CheckboxWidget.Callback */
    @FunctionalInterface
    public interface class_8930 {
        void method_54795(class_4286 checkbox, boolean checked);
    }
}
