/*
 * Defines one key binding in its own category, defaulting to the U key, and registers it through
 * Fabric's KeyBindingHelper.
 */
package org.braretec.tunnelyrefab.ui;

import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

public class TunnelyKeybinds {

    public static final class_304.class_11900 CATEGORY = new class_304.class_11900(class_2960.method_60656("key.categories.tunnely"));

    // 85 is the GLFW key code for U
    public static final class_304 OPEN_MENU = new class_304("key.tunnely.open_menu", class_3675.class_307.field_1668, 85, CATEGORY);

    /**
     * Passes OPEN_MENU to Fabric so the game tracks the key and lists it under CATEGORY.
     */
    public static void register() {
        KeyBindingHelper.registerKeyBinding(OPEN_MENU);
    }
}
