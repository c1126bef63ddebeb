// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit;

public enum Particle {
    BUBBLE, CLOUD, CRIT, DUST, END_ROD, FALLING_WATER, FLAME, FLASH, GLOW, HEART, PORTAL, SMALL_FLAME, SMOKE,
    SNEEZE, SPLASH, SPORE_BLOSSOM_AIR, WHITE_ASH, WITCH;

    /** Particles are not drawn, so their colour and size are taken and not used. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
