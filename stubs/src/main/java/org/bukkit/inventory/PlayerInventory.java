// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** Slots 0 to 8 are the hotbar (0 held), 9 to 35 storage, 36 to 39 armour (boots to helmet), 40 the off hand. */
public class PlayerInventory extends Inventory {
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;
    private int heldItemSlot;

    public PlayerInventory() {
        super(41, 36);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int heldItemSlot) {
        // Takes any slot, unlike Bukkit, which rejects one outside the hotbar, 0 to 8.
        this.heldItemSlot = heldItemSlot;
    }

    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        System.arraycopy(slots, ARMOR, armor, 0, 4);
        return armor;
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            setItem(ARMOR + i, armor[i]);
        }
    }

    public void setHelmet(ItemStack helmet) {
        setItem(ARMOR + 3, helmet);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
