// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit;

public enum Particle {
    BUBBLE, CLOUD, CRIT, DUST, END_ROD, FALLING_WATER, FLAME, FLASH, GLOW, HEART, PORTAL, SMALL_FLAME, SMOKE,
    SNEEZE, SPLASH, SPORE_BLOSSOM_AIR, WHITE_ASH, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
