// Stand-in for Minecraft's Mouse (intermediary class_312), written from the mod's calls: raw window-pixel cursor.
package net.minecraft;

public class class_312 {
    private double x;
    private double y;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    public void standinMoveTo(double rawX, double rawY) {
        x = rawX;
        y = rawY;
    }
}
