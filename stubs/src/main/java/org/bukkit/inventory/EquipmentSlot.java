// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Only the two hand slots, unlike Bukkit, which also lists armour slots.
     */
    HAND, OFF_HAND
}
