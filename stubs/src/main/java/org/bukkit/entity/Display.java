// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

public class Display extends Entity {
    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    private Billboard billboard = Billboard.FIXED;

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }
}
