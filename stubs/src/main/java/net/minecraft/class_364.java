// Stand-in for Minecraft's Element (intermediary class_364), written from the mod's calls.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }

    default boolean method_25406(class_11909 click) { return false; }

    default boolean method_25403(class_11909 click, double offsetX, double offsetY) { return false; }

    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

    default boolean method_25404(class_11908 key) { return false; }

    default boolean method_25405(double mouseX, double mouseY) { return false; }

    /**
     * Defaults to false here, while the game's Element gives isFocused and setFocused no default
     * body.
     */
    default boolean method_25370() { return false; }

    default void method_25365(boolean focused) { }
}
