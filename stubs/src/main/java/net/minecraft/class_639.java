// Stand-in for Minecraft's ServerAddress (intermediary class_639), written from the mod's calls.
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
