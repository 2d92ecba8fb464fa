/*
 * Adds a full alpha byte only to colors whose alpha byte is zero.
 */
package org.braretec.tunnelyrefab.ui;

public final class ColorUtil {
    private ColorUtil() {
    }

    public static int opaque(int color) {
        return (color & 0xFF000000) != 0 ? color : 0xFF000000 | color;
    }
}
