// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746), written from the mod's calls.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_746 {
    private final String name;
    private final UUID uuid;

    public class_746(String name) {
        this.name = name;
        // The UUID comes from the name alone, as for offline players.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public String method_5845() {
        return uuid.toString();
    }
}
