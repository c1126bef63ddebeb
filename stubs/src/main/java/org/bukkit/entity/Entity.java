// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Any entity. Velocity is kept but never moves it: there is no physics. Names, sounds, saving and
 * gravity are taken and not used.
 */
public class Entity {
    private final UUID uniqueId;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector();
    private float fallDistance;
    private int fireTicks;
    private boolean invulnerable;
    private boolean removed;
    private EntityDamageEvent lastDamageCause;

    /**
     * A new entity has no location until teleport is called, so getLocation throws and getWorld
     * gives null; Paper entities always have a location.
     */
    public Entity() {
        this(UUID.randomUUID());
    }

    protected Entity(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Always succeeds, copies the destination and fires no event; on Paper a teleport can be
     * refused or cancelled, and then this returns false.
     */
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public void setCustomName(String customName) {
    }

    public void setCustomNameVisible(boolean customNameVisible) {
    }

    public void setSilent(boolean silent) {
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setPersistent(boolean persistent) {
    }

    public void setGravity(boolean gravity) {
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public void remove() {
        removed = true;
        if (getWorld() != null) {
            getWorld().removeEntity(this);
        }
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    /** The other entities in the box of the given half-sizes around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = getWorld().getNearbyEntities(location, x, y, z);
        nearby.remove(this);
        return nearby;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent lastDamageCause) {
        this.lastDamageCause = lastDamageCause;
    }

    /** Effects are taken and not shown. */
    public void playEffect(EntityEffect effect) {
    }
}
