// Stand-in for Minecraft's Selectable (intermediary class_6379), written from the mod's calls.
package net.minecraft;

public interface class_6379 {
}
