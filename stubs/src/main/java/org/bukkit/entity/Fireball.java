// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

/** Explosions are the plug-in's events alone here, so yield and fire are taken and not used. */
public class Fireball extends Projectile {
    public void setYield(float yield) {
    }

    public void setIsIncendiary(boolean incendiary) {
    }
}
