// Stand-in for Minecraft's GameMode (intermediary class_1934), written from the mod's calls.
package net.minecraft;

public enum class_1934 {
    field_9215("survival"), field_9220("creative"), field_9216("adventure"), field_9219("spectator");

    private final String id;

    class_1934(String id) {
        this.id = id;
    }

    /** asString: the lower-case id. */
    public String method_8381() {
        return id;
    }
}
