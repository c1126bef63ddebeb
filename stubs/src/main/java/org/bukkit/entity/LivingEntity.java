// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** Health within the max-health attribute, attributes, and potion effects that count down each tick. */
public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20.0;
    private double absorption;
    private boolean invisible;

    public LivingEntity() {
        this(UUID.randomUUID());
    }

    protected LivingEntity(UUID uniqueId) {
        super(uniqueId);
        // Every attribute exists on every living entity here, so getAttribute never gives null;
        // Paper gives null for an attribute the entity's type does not have.
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        double max = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + health + ")");
        }
        this.health = health;
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double absorption) {
        this.absorption = absorption;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** A stronger effect, or as strong and as long or longer, takes the place of the one there. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect current = effects.get(effect.getType());
        if (current != null && (current.getAmplifier() > effect.getAmplifier()
                || current.getAmplifier() == effect.getAmplifier() && current.getDuration() > effect.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /**
     * Not a Paper method: each call lowers every duration by one and removes effects at one tick
     * or less, so an effect with duration -1, which Paper treats as infinite, is removed on the
     * first call.
     */
    public void tickEffects() {
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            if (effect.getDuration() <= 1) {
                effects.remove(effect.getType());
            } else {
                effects.put(effect.getType(), new PotionEffect(effect.getType(), effect.getDuration() - 1, effect.getAmplifier(),
                        effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
            }
        }
    }

    /**
     * Ignored here; on Paper it sets how many ticks the entity is immune to further damage.
     */
    public void setNoDamageTicks(int noDamageTicks) {
    }

    /**
     * Fixed at 1.62 for every living entity and pose; Paper gives each type, and a sneaking
     * player, its own height.
     */
    public double getEyeHeight() {
        return 1.62;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** Spawns the projectile at the eye with this entity as its shooter, moving along the look direction. */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        T projectile = getWorld().spawn(getEyeLocation(), type);
        projectile.setShooter(this);
        projectile.setVelocity(getLocation().getDirection());
        return projectile;
    }

    /**
     * AI, despawning and item pickup are taken and not used here; Paper changes the entity's
     * behaviour for each.
     */
    public void setAI(boolean ai) {
    }

    public void setRemoveWhenFarAway(boolean remove) {
    }

    public void setCanPickupItems(boolean pickup) {
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }
}
