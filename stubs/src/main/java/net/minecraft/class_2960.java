// Stand-in for Minecraft's Identifier (intermediary class_2960), written from the mod's calls.
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60656(String path) {
        // No path character check here, unlike Minecraft, whose Identifier rejects invalid path
        // characters by throwing.
        return new class_2960("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 i && i.namespace.equals(namespace) && i.path.equals(path);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
