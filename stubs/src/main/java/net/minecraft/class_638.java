// Stand-in for Minecraft's ClientWorld (intermediary class_638), written from the mod's calls.
package net.minecraft;

public class class_638 {
    private final String description;
    private Runnable onDisconnect;

    public class_638(String description, Runnable onDisconnect) {
        this.description = description;
        this.onDisconnect = onDisconnect;
    }

    /** disconnect: closes the world's connection (once). */
    public void method_8525(class_2561 reason) {
        Runnable r = onDisconnect;
        onDisconnect = null;
        if (r != null) {
            String why = reason == null ? "" : reason.getString();
            System.out.println("[Game] Disconnected from " + description + (why.isEmpty() ? "" : ": " + why));
            r.run();
        }
    }

    public String standinDescription() {
        return description;
    }
}
