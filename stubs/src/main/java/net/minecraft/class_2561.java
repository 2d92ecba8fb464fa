// Stand-in for Minecraft's Text (intermediary class_2561), written from the mod's calls.
package net.minecraft;

public interface class_2561 {
    /** Brigadier Message.getString(), not remapped. */
    String getString();

    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "" : text);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }
}
