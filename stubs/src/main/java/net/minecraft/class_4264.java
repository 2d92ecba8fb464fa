// Stand-in for Minecraft's PressableWidget (intermediary class_4264): the base of buttons and checkboxes.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void method_25306();

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        method_25306();
    }

    @Override
    public boolean method_25404(class_11908 key) {
        int k = key.comp_4795();
        if (field_22763 && field_22764 && (k == 257 || k == 32 || k == 335)) {
            // This stub only presses the button, while Minecraft also plays the click sound here.
            method_25306();
            return true;
        }
        return false;
    }
}
