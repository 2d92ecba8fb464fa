// Stand-in for Minecraft's Util (intermediary class_156), written from the mod's calls: opening a URL prints it.
package net.minecraft;

public final class class_156 {
    private static volatile String lastOpenedUrl;
    /** Test hook: when set, opening a URL throws (the failure path). */
    public static volatile boolean standinFailOpen;

    private class_156() {
    }

    public static class_158 method_668() {
        return class_158.field_1133;
    }

    public static String standinLastOpenedUrl() {
        return lastOpenedUrl;
    }

    /** Util.OperatingSystem */
    public enum class_158 {
        field_1133;

        /**
         * This stub only prints and records the URL, while Minecraft hands it to the system
         * browser.
         */
        public void method_670(String url) {
            if (standinFailOpen) throw new IllegalStateException("Couldn't open " + url);
            lastOpenedUrl = url;
            System.out.println("[Game] Open URL: " + url);
        }
    }
}
