// Stand-in for Minecraft's SharedConstants (intermediary class_155), written from the mod's calls.
package net.minecraft;

public final class class_155 {
    private class_155() {
    }

    /** getGameVersion: 1.21.9, or system property standin.gameVersion. */
    public static class_6489 method_16673() {
        String name = System.getProperty("standin.gameVersion", "1.21.9");
        return () -> name;
    }
}
