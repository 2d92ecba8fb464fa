// Stand-in for Minecraft's Click (intermediary class_11909, record of x, y and mouse input), written from the mod's calls.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) {
    public class_11909(double x, double y, int button) {
        this(x, y, new class_11910(button, 0));
    }

    public int method_74245() {
        return comp_4800.comp_4801();
    }
}
