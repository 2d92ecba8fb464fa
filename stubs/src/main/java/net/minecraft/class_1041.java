// Stand-in for Minecraft's Window (intermediary class_1041), written from the mod's calls.
package net.minecraft;

public class class_1041 {
    private int width;
    private int height;
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(int width, int height, int scaledWidth, int scaledHeight) {
        standinResize(width, height, scaledWidth, scaledHeight);
    }

    /**
     * Sets the scaled sizes directly, whereas Minecraft's Window derives them from the framebuffer
     * size and GUI scale.
     */
    public void standinResize(int width, int height, int scaledWidth, int scaledHeight) {
        this.width = width;
        this.height = height;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_4486() { return scaledWidth; }

    public int method_4502() { return scaledHeight; }

    public int method_4480() { return width; }

    public int method_4507() { return height; }
}
