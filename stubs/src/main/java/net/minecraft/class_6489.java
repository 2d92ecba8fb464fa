// Stand-in for Minecraft's GameVersion (intermediary class_6489), written from the mod's calls.
package net.minecraft;

public interface class_6489 {
    String comp_4025();
}
