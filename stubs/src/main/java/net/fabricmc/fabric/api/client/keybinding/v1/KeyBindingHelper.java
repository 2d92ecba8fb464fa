// Stand-in for Fabric API's KeyBindingHelper: registered bindings are the ones key presses reach.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        class_304.standinRegister(binding);
        return binding;
    }
}
