package me.velleno.artifacts;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private NamespacedKey projectileKey;
    /**
     * For each player, the time in epoch ms when each artifact becomes usable again.
     */
    private final Map<UUID, EnumMap<ArtifactType, Long>> cooldowns = new ConcurrentHashMap<>();

    private final Map<UUID, Long> shadowActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sunActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> sunFlaresRemaining = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sunNextFlareAt = new ConcurrentHashMap<>();
    /**
     * Maps a solar flare's entity UUID to the UUID of its target player.
     */
    private final Map<UUID, UUID> solarFlareTargets = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sunPassiveReadyAt = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sunPassiveChargeStart = new ConcurrentHashMap<>();
    private final Map<UUID, Location> sunPassiveAnchors = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> vampireBat = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> fireOrbCharges = new ConcurrentHashMap<>();
    private final Map<UUID, Long> fireOrbUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> toxicCloudCenter = new ConcurrentHashMap<>();
    private final Map<UUID, Long> toxicCloudUntil = new ConcurrentHashMap<>();
    private final Map<UUID, FireZone> fireZones = new ConcurrentHashMap<>();

    private NamespacedKey chargesKey;
    private NamespacedKey chargeItemKey;
    private NamespacedKey overclockerKey;

    /**
     * originals holds each changed block's previous data, so clearTemporaryStates can put it back.
     */
    private record FireZone(Location center, Map<Location, BlockData> originals, long endAt) {
    }

    /**
     * Lowers health directly, so armor, damage events and knockback play no part. Health is
     * floored at 0, e.g. 6 health and 8 damage leaves 0.
     */
    private void dealTrueDamage(LivingEntity target, double damage, Player attacker) {
        if (!target.isValid() || target.isDead()) return;

        // Zeroing no-damage ticks clears leftover invulnerability frames, so the next regular hit
        // is not absorbed.
        target.setNoDamageTicks(0);
        target.setHealth(Math.max(0.0D, target.getHealth() - damage));
        target.playEffect(EntityEffect.HURT);
    }

    /**
     * Behaves exactly like dealTrueDamage.
     */
    private void dealTrueHealthDamage(LivingEntity target, double damage, Player attacker) {
        if (!target.isValid() || target.isDead()) return;

        target.setNoDamageTicks(0);
        target.setHealth(Math.max(0.0D, target.getHealth() - damage));
        target.playEffect(EntityEffect.HURT);
    }

    /**
     * Clears the mapping first; the bat is removed only if it can still be found.
     */
    private void cancelBat(Player player) {
        UUID batId = vampireBat.remove(player.getUniqueId());
        if (batId != null) {
            Entity entity = Bukkit.getEntity(batId);
            if (entity != null) entity.remove();
        }
    }

    /**
     * Ends every timed effect of the player. Cooldowns and sunPassiveReadyAt are kept, so lockouts
     * outlast the cleared effects.
     */
    private void clearTemporaryStates(Player player) {
        endShadowInvisibility(player, false);
        fireOrbCharges.remove(player.getUniqueId());
        fireOrbUntil.remove(player.getUniqueId());
        removeFireOrbDisplays(player.getUniqueId());
        toxicCloudCenter.remove(player.getUniqueId());
        toxicCloudUntil.remove(player.getUniqueId());
        sunActiveUntil.remove(player.getUniqueId());
        sunFlaresRemaining.remove(player.getUniqueId());
        sunNextFlareAt.remove(player.getUniqueId());
        sunPassiveChargeStart.remove(player.getUniqueId());
        sunPassiveAnchors.remove(player.getUniqueId());
        FireZone zone = fireZones.remove(player.getUniqueId());
        if (zone != null) {
            for (Map.Entry<Location, BlockData> entry : zone.originals().entrySet()) {
                // Restores each block the fire zone changed. Passing false skips physics, so a
                // restored block does not update its neighbours while the loop runs.
                entry.getKey().getBlock().setBlockData(entry.getValue(), false);
            }
        }
        removeUndeadMinions(player.getUniqueId());
        cancelBat(player);
    }

    /**
     * Concealment is reapplied every tick, so players who join after activation are hidden as
     * well.
     */
    private void tickShadowInvisibility() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = shadowActiveUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            // Entries of offline or dead players are dropped without calling
            // endShadowInvisibility, so no reveal runs for them here.
            if (player == null || !player.isOnline() || player.isDead()) {
                iterator.remove();
                continue;
            }
            // Removed through the iterator first. The second removal inside endShadowInvisibility
            // then does nothing.
            if (now >= entry.getValue()) {
                iterator.remove();
                endShadowInvisibility(player, true);
                continue;
            }
            applyShadowConcealment(player);
            player.getWorld().spawnParticle(Particle.SMOKE, player.getLocation().add(0.0, 0.95, 0.0), 3, 0.15, 0.35, 0.15, 0.005);
        }
    }

    private void applyShadowConcealment(Player player) {
        player.setInvisible(true);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            online.hidePlayer(this, player);
        }
    }

    /**
     * Removing the entry first stops the next tick from hiding the player again.
     */
    private void endShadowInvisibility(Player player, boolean playEffect) {
        shadowActiveUntil.remove(player.getUniqueId());
        player.setInvisible(false);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            online.showPlayer(this, player);
        }

        if (playEffect) {
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0.0, 1.0, 0.0), 18, 0.28, 0.45, 0.28, 0.12);
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.75F, 1.65F);
        }
    }

    private void tickSunArtifacts() {
        long now = System.currentTimeMillis();
        // Iterates a snapshot, so entries can be removed from the map during the loop.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(sunActiveUntil.entrySet())) {
            Player owner = Bukkit.getPlayer(entry.getKey());
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                sunActiveUntil.remove(entry.getKey());
                sunFlaresRemaining.remove(entry.getKey());
                sunNextFlareAt.remove(entry.getKey());
                continue;
            }
            if (now >= entry.getValue()) {
                sunActiveUntil.remove(entry.getKey());
                sunFlaresRemaining.remove(entry.getKey());
                sunNextFlareAt.remove(entry.getKey());
                continue;
            }

            drawSunAura(owner, now);
            // A missing next-flare time defaults to 0, so the first flare fires on the first tick.
            // Flares come at least 250 ms apart, and a tick with no enemy within 20 blocks only
            // pushes the next attempt back without spending a flare.
            if (now >= sunNextFlareAt.getOrDefault(owner.getUniqueId(), 0L) && sunFlaresRemaining.getOrDefault(owner.getUniqueId(), 0) > 0) {
                Player target = findNearestUnfriendlyPlayer(owner, 20.0D);
                if (target != null) {
                    fireSolarFlare(owner, target);
                    int remaining = sunFlaresRemaining.get(owner.getUniqueId()) - 1;
                    sunFlaresRemaining.put(owner.getUniqueId(), remaining);
                    sunNextFlareAt.put(owner.getUniqueId(), now + 250L);
                } else {
                    sunNextFlareAt.put(owner.getUniqueId(), now + 250L);
                }
            }
        }

        // Steer live solar flares towards their target, dropping flares whose owner or target became invalid
        for (Map.Entry<UUID, UUID> entry : new ArrayList<>(solarFlareTargets.entrySet())) {
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (!(entity instanceof org.bukkit.entity.SmallFireball orb) || !orb.isValid() || orb.isDead()) {
                solarFlareTargets.remove(entry.getKey());
                continue;
            }

            Player owner = getAttackingPlayer(orb);
            Player target = Bukkit.getPlayer(entry.getValue());
            if (owner == null || target == null || !target.isOnline() || target.isDead() || target.getWorld() != owner.getWorld() || isFriendly(owner, target)) {
                orb.remove();
                solarFlareTargets.remove(entry.getKey());
                continue;
            }

            // Aims one block above the target's feet, roughly at body height.
            Vector direction = target.getLocation().add(0.0, 1.0, 0.0).toVector().subtract(orb.getLocation().toVector());
            // Skips steering when the flare sits on the aim point, since normalizing a zero-length
            // vector would give NaN components.
            if (direction.lengthSquared() > 0.00001D) {
                // Blends 65% of the current velocity with a 0.9 push toward the target, then
                // rescales to 0.92, so the flare keeps a constant speed and turns gradually
                // instead of snapping onto the target.
                orb.setVelocity(orb.getVelocity().multiply(0.65D).add(direction.normalize().multiply(0.9D)).normalize().multiply(0.92D));
            }

            orb.getWorld().spawnParticle(Particle.FLAME, orb.getLocation(), 3, 0.02, 0.02, 0.02, 0.01);
            orb.getWorld().spawnParticle(Particle.END_ROD, orb.getLocation(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Draws 18 points on a ring of radius about 0.85 (varying by up to 0.08) at 2.7 blocks above
     * the feet. The ring turns one full circle about every 1.63 s (now/260 radians), with a flame
     * on every third point.
     */
    private void drawSunAura(Player player, long now) {
        Location center = player.getLocation().add(0.0, 2.7D, 0.0);
        World world = player.getWorld();
        Particle.DustOptions core = new Particle.DustOptions(Color.fromRGB(255, 160, 64), 1.6F);
        Particle.DustOptions ray = new Particle.DustOptions(Color.fromRGB(255, 222, 79), 1.1F);

        for (int i = 0; i < 18; i++) {
            double angle = (Math.PI * 2.0D * i / 18.0D) + (now / 260.0D);
            double radius = 0.85D + (0.08D * Math.sin(i + (now / 140.0D)));
            Location point = center.clone().add(Math.cos(angle) * radius, 0.12D * Math.sin(angle * 2.0D), Math.sin(angle) * radius);
            world.spawnParticle(Particle.DUST, point, 1, 0.01, 0.01, 0.01, 0.0, ray);
            if (i % 3 == 0) {
                world.spawnParticle(Particle.FLAME, point, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        world.spawnParticle(Particle.DUST, center, 8, 0.22, 0.22, 0.22, 0.0, core);
        world.spawnParticle(Particle.END_ROD, center, 2, 0.05, 0.05, 0.05, 0.0);
    }

    /**
     * launchProjectile records the player as shooter, and the flare is then moved to the aura 2.7
     * blocks above the feet. If the target is at the start point, the flare uses the look
     * direction. Its speed of 0.92 matches the homing step.
     */
    private void fireSolarFlare(Player shooter, Player target) {
        Location start = shooter.getLocation().add(0.0, 2.7D, 0.0);
        Vector direction = target.getLocation().add(0.0, 1.0, 0.0).toVector().subtract(start.toVector());
        if (direction.lengthSquared() < 0.00001D) {
            direction = shooter.getLocation().getDirection();
        }

        org.bukkit.entity.SmallFireball orb = shooter.launchProjectile(org.bukkit.entity.SmallFireball.class);
        orb.teleport(start);
        // The flare starts no fires and ignores gravity, and it is marked "solar_flare" in its
        // persistent data.
        orb.setIsIncendiary(false);
        orb.setGravity(false);
        orb.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "solar_flare");
        orb.setVelocity(direction.normalize().multiply(0.92D));
        solarFlareTargets.put(orb.getUniqueId(), target.getUniqueId());
        shooter.getWorld().playSound(start, Sound.ENTITY_BLAZE_SHOOT, 0.6F, 1.8F);
        shooter.getWorld().spawnParticle(Particle.FLASH, start, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Every failed condition clears the anchor and start time, so the 5 s charge must be held
     * without a break: Sun artifact accessible, passive off cooldown, sneaking, in daylight.
     */
    private void tickSunPassive(Player player) {
        UUID uuid = player.getUniqueId();
        if (!hasArtifactAccessible(player, ArtifactType.SUN)) {
            sunPassiveChargeStart.remove(uuid);
            sunPassiveAnchors.remove(uuid);
            return;
        }

        long now = System.currentTimeMillis();
        if (now < sunPassiveReadyAt.getOrDefault(uuid, 0L)) {
            sunPassiveChargeStart.remove(uuid);
            sunPassiveAnchors.remove(uuid);
            return;
        }

        if (!player.isSneaking() || !isInDaylight(player)) {
            sunPassiveChargeStart.remove(uuid);
            sunPassiveAnchors.remove(uuid);
            return;
        }

        // Moving more than 0.02 blocks from the anchor restarts the charge
        Location current = player.getLocation().clone();
        Location anchor = sunPassiveAnchors.get(uuid);
        // A world change also restarts the charge. The first qualifying tick only records the
        // anchor and start time, so the 5 s countdown begins there.
        if (anchor == null || anchor.getWorld() != current.getWorld() || current.distanceSquared(anchor) > 0.0004D) {
            sunPassiveAnchors.put(uuid, current);
            sunPassiveChargeStart.put(uuid, now);
            return;
        }

        player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0.0, 1.05, 0.0), 1, 0.12, 0.2, 0.12, 0.0);
        long startedAt = sunPassiveChargeStart.getOrDefault(uuid, now);
        // After 5 s of standing still the player gets full health, food and saturation, and the
        // passive then stays locked for 60 s.
        if (now - startedAt >= 5_000L) {
            AttributeInstance maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (maxHealth != null) {
                player.setHealth(maxHealth.getValue());
            }
            player.setFoodLevel(20);
            player.setSaturation(20.0F);
            sunPassiveReadyAt.put(uuid, now + 60_000L);
            sunPassiveChargeStart.remove(uuid);
            sunPassiveAnchors.remove(uuid);
            player.getWorld().spawnParticle(Particle.GLOW, player.getLocation().add(0.0, 1.0, 0.0), 30, 0.35, 0.55, 0.35, 0.08);
            player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0.0, 1.0, 0.0), 6, 0.35, 0.55, 0.35, 0.0);
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.9F, 1.8F);
        }
    }

    /**
     * Overworld only, and a world time above 12300 ticks counts as night. The Y test needs nothing
     * above the player's column: standing on a top block at y 64 gives Y 65, which passes, while a
     * roof at y 70 fails.
     */
    private boolean isInDaylight(Player player) {
        World world = player.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) return false;

        long time = world.getTime();
        if (time > 12_300L) return false;

        Location location = player.getLocation();
        return location.getY() >= world.getHighestBlockYAt(location);
    }

    /**
     * True for attacks from entities, projectiles and magic; environmental causes such as falling
     * or fire give false.
     */
    private boolean isIncomingAttackCause(EntityDamageEvent.DamageCause cause) {
        return switch (cause) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, ENTITY_EXPLOSION, DRAGON_BREATH, MAGIC, SONIC_BOOM, THORNS -> true;
            default -> false;
        };
    }

    /**
     * Ignores Y; compare the result with a squared radius.
     */
    private double horizontalDistanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Rings of radius 0.05 or less draw nothing. The point count grows with size but is at least
     * 14; radius 3 gives 27. Points alternate between two blue shades, with a cloud on every fifth
     * point.
     */
    private void drawExpandingSpeedRing(Location center, double radius) {
        if (radius <= 0.05D) return;

        World world = center.getWorld();
        if (world == null) return;

        Particle.DustOptions core = new Particle.DustOptions(Color.fromRGB(112, 220, 255), 1.15F);
        Particle.DustOptions aura = new Particle.DustOptions(Color.fromRGB(44, 128, 255), 0.9F);
        int steps = Math.max(14, (int) Math.round(radius * 9.0D));
        for (int i = 0; i < steps; i++) {
            double angle = (Math.PI * 2.0D * i) / steps;
            Location point = center.clone().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            world.spawnParticle(Particle.DUST, point, 1, 0.01D, 0.01D, 0.01D, 0.0D, i % 2 == 0 ? core : aura);
            if (i % 5 == 0) {
                world.spawnParticle(Particle.CLOUD, point.clone().add(0.0D, 0.15D, 0.0D), 1, 0.02D, 0.02D, 0.02D, 0.0D);
            }
        }
    }

    /**
     * Adds damage to every armor piece that has durability. A piece that reaches its max
     * durability is removed, e.g. 360 of 363 used plus 5 breaks it. The array is written back only
     * when some piece changed.
     */
    private void damageArmor(Player player, int damage) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] armor = inventory.getArmorContents();
        boolean changed = false;
        for (int i = 0; i < armor.length; i++) {
            ItemStack piece = armor[i];
            if (piece == null || piece.getType().isAir() || piece.getType().getMaxDurability() <= 0) continue;
            ItemMeta meta = piece.getItemMeta();
            if (meta instanceof Damageable damageable) {
                int nextDamage = damageable.getDamage() + damage;
                if (nextDamage >= piece.getType().getMaxDurability()) {
                    armor[i] = null;
                } else {
                    damageable.setDamage(nextDamage);
                    piece.setItemMeta(damageable);
                }
                changed = true;
            }
        }
        if (changed) {
            inventory.setArmorContents(armor);
        }
    }

    /**
     * Charges live in the player's persistent data; a missing value means 0.
     */
    private int getCharges(Player player) {
        return player.getPersistentDataContainer().getOrDefault(chargesKey, PersistentDataType.INTEGER, 0);
    }

    private void setCharges(Player player, int amount) {
        // Negative totals are stored as 0.
        player.getPersistentDataContainer().set(chargesKey, PersistentDataType.INTEGER, Math.max(0, amount));
    }

    /**
     * All or nothing: with fewer charges than asked for, nothing is taken and false is returned.
     */
    private boolean consumeCharges(Player player, int amount) {
        int current = getCharges(player);
        if (current < amount) return false;
        setCharges(player, current - amount);
        return true;
    }

    private boolean hasOverclocker(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isOverclocker(item)) return true;
        }
        return false;
    }

    /**
     * Only a CLOCK carrying the overclocker tag counts, so a renamed plain clock does not. The
     * tag's value is not checked.
     */
    private boolean isOverclocker(ItemStack item) {
        return item != null
                && item.getType() == Material.CLOCK
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(overclockerKey, PersistentDataType.BYTE);
    }

    private ItemStack createOverclocker() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Overclocker", NamedTextColor.GOLD));
        meta.lore(List.of(
                Component.text("Artifact upgrade", NamedTextColor.GRAY),
                Component.text("Allows Charges above 3", NamedTextColor.YELLOW),
                Component.text("+1 heart and -5s cooldown per consumed Charge", NamedTextColor.YELLOW)
        ));
        meta.getPersistentDataContainer().set(overclockerKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Anything that does not fit is dropped at the player's feet.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        overflow.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
    }

    /**
     * Below 3 charges an item always adds one. At 3 or more the player needs an Overclocker
     * anywhere in the inventory. With one, the item adds a charge, heals 2 health up to max, and
     * cuts every cooldown by 5 s but not below now: 12 s left becomes 7 s, and 3 s left becomes 0.
     */
    private void consumeChargeItem(Player player, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        int charges = getCharges(player);
        if (charges >= 3 && hasOverclocker(player)) {
            setCharges(player, charges + 1);
            AttributeInstance maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (maxHealth != null) {
                player.setHealth(Math.min(maxHealth.getValue(), player.getHealth() + 2.0D));
            }
            EnumMap<ArtifactType, Long> playerCooldowns = cooldowns.get(player.getUniqueId());
            if (playerCooldowns != null) {
                playerCooldowns.replaceAll((type, until) -> Math.max(System.currentTimeMillis(), until - 5_000L));
            }
            player.sendMessage(color("&6Overclocker: &e+1 heart &7and &e-5s cooldown"));
        } else if (charges >= 3) {
            // Returns before the item is taken, so it is not used up.
            player.sendMessage(color("&cYou need an Overclocker to store more than 3 Charges."));
            return;
        } else {
            setCharges(player, charges + 1);
            player.sendMessage(color("&b+1 Charge"));
        }

        // An amount of 0 empties the slot.
        if (item.getAmount() <= 1) {
            item.setAmount(0);
        } else {
            item.setAmount(item.getAmount() - 1);
        }
        // Writes the item back to the same hand it was read from.
        if (hand == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(item);
        } else {
            player.getInventory().setItemInMainHand(item);
        }
    }

    private ItemStack createChargeItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Charge", NamedTextColor.AQUA));
        meta.lore(List.of(Component.text("Artifact Charge", NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(chargeItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Requires both EMERALD and the charge tag.
     */
    private boolean isChargeItem(ItemStack item) {
        return item != null
                && item.getType() == Material.EMERALD
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(chargeItemKey, PersistentDataType.BYTE);
    }

}
