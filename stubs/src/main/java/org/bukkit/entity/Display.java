// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

/** Nothing is drawn, so the billboard is taken and not used. */
public class Display extends Entity {
    public enum Billboard {
        CENTER
    }

    public void setBillboard(Billboard billboard) {
    }
}
