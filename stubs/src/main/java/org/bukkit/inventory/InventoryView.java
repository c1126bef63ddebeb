// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory bottom;

    /**
     * The top inventory is dropped, unlike Bukkit, whose view also returns it.
     */
    public InventoryView(Inventory top, Inventory bottom) {
        this.bottom = bottom;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }
}
