// Stand-in for Minecraft's Keyboard (intermediary class_309), written from the mod's calls: holds the clipboard.
package net.minecraft;

public class class_309 {
    private volatile String clipboard = "";

    /**
     * The text is held in a field here, unlike Minecraft, which uses the system clipboard.
     */
    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
    }
}
