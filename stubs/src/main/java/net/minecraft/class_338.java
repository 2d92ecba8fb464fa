// Stand-in for Minecraft's ChatHud (intermediary class_338), written from the mod's calls: the console prints each message.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final List<String> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        String text = message.getString();
        synchronized (messages) {
            // The list is never trimmed here, while Minecraft keeps only the latest 100 messages.
            messages.add(text);
        }
        System.out.println("[Game] Chat: " + text.replaceAll("§.", ""));
    }

    public List<String> standinMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
