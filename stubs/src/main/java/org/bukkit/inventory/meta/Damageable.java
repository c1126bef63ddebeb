// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.inventory.meta;

/** The meta of an item that wears: the damage it has taken. */
public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((Damageable) other).damage == damage;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + damage;
    }
}
