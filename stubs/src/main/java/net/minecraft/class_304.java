// Stand-in for Minecraft's KeyBinding (intermediary class_304), written from the mod's calls: counts queued presses.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();
    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final class_11900 category;
    private int timesPressed;

    /**
     * Unlike Minecraft, constructing a binding does not make key presses reach it; only
     * standinRegister does.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        // The version string is fixed here, not read from the running game as Minecraft does.
        this.code = code;
        this.category = category;
    }

    /** wasPressed: consumes one queued press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String method_1431() {
        return translationKey;
    }

    /** Host/Fabric API: a registered binding is one that key presses reach. */
    public static void standinRegister(class_304 binding) {
        if (!REGISTERED.contains(binding)) REGISTERED.add(binding);
    }

    /** Host: a key press with this code queues a press on each registered binding of that key; returns them. */
    public static List<class_304> standinPress(int code) {
        List<class_304> hit = new CopyOnWriteArrayList<>();
        for (class_304 b : REGISTERED) {
            if (b.type == class_3675.class_307.field_1668 && b.code == code) {
                synchronized (b) {
                    b.timesPressed++;
                }
                hit.add(b);
            }
        }
        return hit;
    }

    /** KeyBinding.Category */
    public record class_11900(class_2960 comp_4879) {
    }
}
