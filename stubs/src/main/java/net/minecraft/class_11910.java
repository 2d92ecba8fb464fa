// Stand-in for Minecraft's MouseInput (intermediary class_11910, record of button and modifiers), written from the mod's calls.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {
}
