package me.velleno.artifacts;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private NamespacedKey projectileKey;
    private NamespacedKey batKey;
    private final Set<UUID> bladeArmed = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> bladeCombo = new ConcurrentHashMap<>();
    private final Set<UUID> archerPrimed = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> witherActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, FrozenState> frozenStates = new ConcurrentHashMap<>();
    private final Map<UUID, Long> breezeSafeFallUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> tornadoActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> tornadoCenters = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lunarDomeUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lunarDomeCenter = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> solarFlareTargets = new ConcurrentHashMap<>();
    private final Map<UUID, Long> toxicPassiveReadyAt = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> undeadPassiveStreak = new ConcurrentHashMap<>();
    private final Random random = new Random();

    /**
     * Returns true when the item's normal right-click behavior should be kept: blocks, edibles,
     * the listed usables, and anything whose name ends in a bucket, boat or minecart suffix. Null
     * or air returns false.
     */
    private boolean shouldPreserveNormalUse(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }
        Material type = itemStack.getType();
        if (type.isBlock() || type.isEdible()) {
            return true;
        }
        return switch (type) {
            case BOW,
                    CROSSBOW,
                    SHIELD,
                    TRIDENT,
                    SPYGLASS,
                    GOAT_HORN,
                    BRUSH,
                    FLINT_AND_STEEL,
                    FIRE_CHARGE,
                    ENDER_PEARL,
                    ENDER_EYE,
                    EXPERIENCE_BOTTLE,
                    POTION,
                    SPLASH_POTION,
                    LINGERING_POTION,
                    MILK_BUCKET,
                    WATER_BUCKET,
                    LAVA_BUCKET,
                    POWDER_SNOW_BUCKET,
                    AXOLOTL_BUCKET,
                    TADPOLE_BUCKET,
                    COD_BUCKET,
                    PUFFERFISH_BUCKET,
                    SALMON_BUCKET,
                    TROPICAL_FISH_BUCKET,
                    WRITABLE_BOOK,
                    WRITTEN_BOOK,
                    FIREWORK_ROCKET,
                    WIND_CHARGE -> true;
            default -> {
                String name = type.name();
                yield name.endsWith("_BUCKET") || name.endsWith("_BOAT") || name.endsWith("_CHEST_BOAT") || name.endsWith("_MINECART");
            }
        };
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeDamage(EntityDamageByEntityEvent event) {
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            if (hasArtifactAccessible(attacker, ArtifactType.BLADE)) {
                bladeCombo.merge(attacker.getUniqueId(), 1, Integer::sum);
                int hits = bladeCombo.getOrDefault(attacker.getUniqueId(), 0);
                // Every fifth melee hit (5, 10, 15, …) while BLADE is accessible adds 1 damage.
                // The counter resets only when the player is hit at the end of this handler.
                if (hits % 5 == 0) {
                    event.setDamage(event.getDamage() + 1.0D);
                    attacker.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 18, 0.35, 0.4, 0.35, 0.15);
                }
            }
            // remove() runs before the friendly check, so the armed bonus is used up by the next
            // melee hit even when that target is friendly and gets no bonus.
            if (bladeArmed.remove(attacker.getUniqueId()) && !isFriendly(attacker, target)) {
                event.setDamage(event.getDamage() + 4.0D);
                applyBleedingTrueDamage(attacker, target, 4.0D, 8, 5L);
            }
            if (hasArtifactAccessible(attacker, ArtifactType.WATER) && isOnWater(attacker)) {
                // The additions above are multiplied here, but LUNAR's +0.5 below is not. With
                // base 6, the fifth combo hit and an armed blade: 6 + 1 + 4 = 11, then 16.5 on
                // water, then 17.
                event.setDamage(event.getDamage() * 1.5D);
            }
            // 5% chance per hit. The effect lasts 40 ticks (2 s) at amplifier 1, which is Slowness
            // II.
            if (hasArtifactAccessible(attacker, ArtifactType.FROST) && random.nextDouble() < 0.05 && !isFriendly(attacker, target)) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, true, true));
            }
            if (hasArtifactAccessible(attacker, ArtifactType.LUNAR) && !isFriendly(attacker, target)) {
                event.setDamage(event.getDamage() + 0.5D);
            }
            if (hasArtifactAccessible(attacker, ArtifactType.TOXIC) && !isFriendly(attacker, target)) {
                long now = System.currentTimeMillis();
                // With no stored time the default is 0, so the first qualifying hit always applies
                // poison.
                long readyAt = toxicPassiveReadyAt.getOrDefault(attacker.getUniqueId(), 0L);
                if (now >= readyAt) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 1, true, true, true));
                    target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 22, 0.28, 0.45, 0.28, 0.0, new Particle.DustOptions(Color.LIME, 1.2f));
                    target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 16, 0.20, 0.35, 0.20, 0.0, new Particle.DustOptions(Color.GREEN, 1.0f));
                    // Per-attacker cooldown of 35 s of wall-clock time. Hits during the cooldown
                    // get no poison and do not extend it.
                    toxicPassiveReadyAt.put(attacker.getUniqueId(), now + 35_000L);
                }
            }
        }
        // This is reached only when the early return above was not taken, so a player's combo
        // resets only on hits whose damager resolves to an attacking player.
        if (event.getEntity() instanceof Player defender) {
            bladeCombo.remove(defender.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Projectile projectile)) {
            return;
        }
        ProjectileSource source = projectile.getShooter();
        if (!(source instanceof Player shooter)) {
            return;
        }
        String type = projectile.getPersistentDataContainer().get(projectileKey, PersistentDataType.STRING);
        // Only projectiles tagged under projectileKey are handled. Untagged projectiles keep their
        // normal damage.
        if (type == null) {
            return;
        }
        if (event.getEntity() instanceof Player defender && isFriendly(shooter, defender)) {
            event.setCancelled(true);
            projectile.remove();
            return;
        }
        switch (type) {
            case "wind_charge" -> event.setDamage(event.getDamage() + 1.5D);
            // These types deal their 4 true damage in onProjectileHit, so the normal hit damage is
            // set to zero to keep it from counting twice.
            case "wither_skull", "fire_orb", "solar_flare" -> event.setDamage(0.0D);
            default -> {
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player) || !(event.getProjectile() instanceof AbstractArrow arrow)) {
            return;
        }
        if (hasArtifactAccessible(player, ArtifactType.ARCHER)) {
            // Velocity and damage are both scaled by 1.10. The primed +3 below is added after
            // scaling, so 2.0 becomes 2.2 and then 5.2.
            arrow.setVelocity(arrow.getVelocity().multiply(1.10));
            arrow.setDamage(arrow.getDamage() * 1.10D);
        }
        // The primed bonus is used up by the next bow shot, whoever or whatever it hits.
        if (archerPrimed.remove(player.getUniqueId())) {
            arrow.setDamage(arrow.getDamage() + 3.0D);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // getNearbyEntities takes half-sizes, so this searches an 8×8×8 box around the player.
        boolean nearbyEnemyWither = player.getNearbyEntities(4, 4, 4).stream()
                .filter(Player.class::isInstance)
                .map(Player.class::cast)
                .filter(other -> !other.getUniqueId().equals(player.getUniqueId()))
                .filter(other -> hasArtifactAccessible(other, ArtifactType.WITHER))
                .anyMatch(other -> !isFriendly(other, player));
        if (nearbyEnemyWither) {
            // One or more non-friendly WITHER holders nearby cut healing by 10%. The cut does not
            // stack.
            event.setAmount(event.getAmount() * 0.90D);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        // Every WitherSkull returns here. Only the tagged ones lose their blast radius and fire,
        // so untagged skulls still explode normally.
        if (event.getEntity() instanceof WitherSkull skull) {
            String type = skull.getPersistentDataContainer().get(projectileKey, PersistentDataType.STRING);
            if ("wither_skull".equals(type)) {
                event.setRadius(0.0F);
                event.setFire(false);
            }
            return;
        }
        if (event.getEntity() instanceof WindCharge charge && "wind_charge".equals(charge.getPersistentDataContainer().get(projectileKey, PersistentDataType.STRING))) {
            event.setRadius(0.0F);
            event.setFire(false);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        Player shooter = getAttackingPlayer(projectile);
        String type = projectile.getPersistentDataContainer().get(projectileKey, PersistentDataType.STRING);
        // Only untagged wind charges reach this branch. Tagged ones go on to the type handling
        // below.
        if (projectile instanceof WindCharge charge && type == null) {
            ProjectileSource source = charge.getShooter();
            if (source instanceof Player breezeOwner && hasArtifactAccessible(breezeOwner, ArtifactType.BREEZE)) {
                Location hit = projectile.getLocation();
                // The world check must come first, because distanceSquared throws across worlds.
                // 12.25 is 3.5², so the hit must be within 3.5 blocks. The owner may be at most
                // 2.5 blocks above the hit point.
                if (breezeOwner.getWorld() == hit.getWorld()
                        && breezeOwner.getLocation().distanceSquared(hit) <= 12.25D
                        && breezeOwner.getLocation().getY() <= hit.getY() + 2.5D) {
                    // The boost is applied on a later tick, after this event is done. The player
                    // may have left or died by then, so that is checked again.
                    Bukkit.getScheduler().runTask(this, () -> {
                        if (breezeOwner.isOnline() && !breezeOwner.isDead()) {
                            Vector velocity = breezeOwner.getVelocity().clone();
                            velocity.setY(velocity.getY() + 0.28D);
                            breezeOwner.setVelocity(velocity);
                            // Resetting fall distance stops the extra upward push from adding to
                            // later fall damage.
                            breezeOwner.setFallDistance(0.0F);
                            breezeOwner.getWorld().spawnParticle(Particle.CLOUD, breezeOwner.getLocation().add(0, 0.1, 0), 10, 0.22, 0.08, 0.22, 0.03);
                        }
                    });
                }
            }
            return;
        }
        if (type == null) {
            return;
        }
        if ("wither_skull".equals(type) && event.getHitEntity() instanceof LivingEntity living) {
            // A null shooter skips the friendly check, so an unowned tagged skull damages anything
            // it hits.
            if (shooter == null || !isFriendly(shooter, living)) {
                dealTrueHealthDamage(living, 4.0, shooter);
                living.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0, true, true, true));
            }
        }
        if ("fire_orb".equals(type)) {
            createFireTrailAt(projectile.getLocation(), shooter);
            if (event.getHitEntity() instanceof LivingEntity living && (shooter == null || !isFriendly(shooter, living))) {
                dealTrueHealthDamage(living, 4.0, shooter);
                if (living instanceof Player player) {
                    // Fire Orb also drains hunger and saturation from players it hits.
                    player.setFoodLevel(Math.max(0, player.getFoodLevel() - 4));
                    player.setSaturation(Math.max(0.0F, player.getSaturation() - 4.0F));
                }
            }
        }
        if ("solar_flare".equals(type)) {
            // Clears this flare's target entry on impact. The projectile is then removed so it
            // does not persist after the hit.
            solarFlareTargets.remove(projectile.getUniqueId());
            projectile.getWorld().spawnParticle(Particle.FLASH, projectile.getLocation(), 1, 0, 0, 0, 0);
            projectile.getWorld().spawnParticle(Particle.FLAME, projectile.getLocation(), 16, 0.18, 0.18, 0.18, 0.03);
            projectile.getWorld().spawnParticle(Particle.DUST, projectile.getLocation(), 18, 0.20, 0.20, 0.20, 0, new Particle.DustOptions(Color.ORANGE, 1.6f));
            projectile.getWorld().playSound(projectile.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.7f, 1.6f);
            if (event.getHitEntity() instanceof LivingEntity living && (shooter == null || !isFriendly(shooter, living))) {
                dealTrueHealthDamage(living, 4.0, shooter);
            }
            if (projectile.isValid()) {
                projectile.remove();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        FrozenState frozen = frozenStates.get(event.getPlayer().getUniqueId());
        if (frozen != null) {
            // Expiry is only checked when the player moves, so the thaw happens on the first move
            // at or after endAt.
            if (System.currentTimeMillis() >= frozen.endAt()) {
                thawPlayer(event.getPlayer().getUniqueId(), true);
                return;
            }
            // Every move is sent back to the anchor. A clone is used so later changes to the
            // destination cannot alter the stored anchor.
            event.setTo(frozen.anchor().clone());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // The dodge is checked first. A 5% cancel returns before the fall immunity and UNDEAD
        // checks, so the UNDEAD streak does not advance on dodged hits.
        if (hasArtifactAccessible(player, ArtifactType.SHADOW) && isIncomingAttackCause(event.getCause()) && random.nextDouble() < 0.05) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 22, 0.35, 0.55, 0.35, 0.25);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.55f, 1.8f);
            return;
        }
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            if (hasArtifactAccessible(player, ArtifactType.WIND)) {
                event.setCancelled(true);
                player.setFallDistance(0.0F);
                return;
            }
            long until = breezeSafeFallUntil.getOrDefault(player.getUniqueId(), 0L);
            // The check is inclusive, and a missing entry (0) never matches.
            if (System.currentTimeMillis() <= until) {
                event.setCancelled(true);
                player.setFallDistance(0.0F);
                return;
            }
        }
        // Health is read before this damage lands. An active Resistance effect skips the roll, so
        // the streak does not grow while the proc's own effect lasts.
        if (hasArtifactAccessible(player, ArtifactType.UNDEAD) && player.getHealth() <= 4 && !player.hasPotionEffect(PotionEffectType.RESISTANCE)) {
            UUID playerId = player.getUniqueId();
            int streak = undeadPassiveStreak.getOrDefault(playerId, 0) + 1;
            boolean procByRng = random.nextDouble() < 0.05;
            // Streak pity: each qualifying hit that fails to proc adds one, and the 20th such hit
            // always procs. Either kind of proc resets the streak to 0.
            boolean procByFallback = streak >= 20;
            if (procByRng || procByFallback) {
                undeadPassiveStreak.put(playerId, 0);
                event.setCancelled(true);
                // Amplifier 254 is Resistance 255, which blocks all damage the effect covers, for
                // 60 ticks (3 s).
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 254, false, true, true));
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.9f, 0.85f);
            } else {
                undeadPassiveStreak.put(playerId, streak);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Only whether the key is present matters, not the stored time.
        if (event.getEntity() instanceof Player player && witherActiveUntil.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBatDamage(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        // Bats tagged under batKey cancel all entity-caused damage.
        if (entity instanceof Bat bat && bat.getPersistentDataContainer().has(batKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * This handler has no ignoreCancelled, so artifact drops are cancelled even when an earlier
     * handler already cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDrop(PlayerDropItemEvent event) {
        if (isArtifactItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text("Artifacts cannot be dropped.", NamedTextColor.RED));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
    }

    @EventHandler(ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
    }

    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        // Artifacts lying on the ground never despawn.
        if (isArtifactItem(event.getEntity().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // All per-player entries are removed on quit, so offline UUIDs are not kept in these maps.
        clearTemporaryStates(player);
        endWitherForm(player, false);
        thawPlayer(player.getUniqueId(), false);
        bladeArmed.remove(player.getUniqueId());
        bladeCombo.remove(player.getUniqueId());
        archerPrimed.remove(player.getUniqueId());
        breezeSafeFallUntil.remove(player.getUniqueId());
        tornadoActiveUntil.remove(player.getUniqueId());
        tornadoCenters.remove(player.getUniqueId());
        lunarDomeUntil.remove(player.getUniqueId());
        lunarDomeCenter.remove(player.getUniqueId());
    }

    /**
     * endAt is in System.currentTimeMillis() time. anchor is where a frozen player is held.
     */
    private record FrozenState(Location anchor, long endAt) {
    }
}
