// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.inventory;

public class EntityEquipment {
    private ItemStack helmet;
    private ItemStack mainHand;

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet;
    }

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack mainHand) {
        this.mainHand = mainHand;
    }

    /**
     * Ignores the chance, unlike Bukkit, which sets the helmet's death-drop chance.
     */
    public void setHelmetDropChance(float chance) {
    }

    public void setItemInMainHandDropChance(float chance) {
    }
}
