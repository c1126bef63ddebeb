// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit;

public final class Color {
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color ORANGE = fromRGB(0xFFA500);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        // High bits are masked off here; Bukkit rejects them with an exception.
        return new Color(rgb & 0xFFFFFF);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return fromRGB(red << 16 | green << 8 | blue);
    }
}
