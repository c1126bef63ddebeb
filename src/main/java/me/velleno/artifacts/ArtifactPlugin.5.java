package me.velleno.artifacts;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Artifact state lives in the maps below, keyed by UUID. The Long values are
 * System.currentTimeMillis() times compared against now on each pass.
 */
public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private final Map<UUID, Long> witherActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> witherShotCooldownUntil = new ConcurrentHashMap<>();
    private final Map<UUID, WitherState> witherStates = new ConcurrentHashMap<>();
    private final Map<UUID, FrozenState> frozenStates = new ConcurrentHashMap<>();
    private final Map<UUID, Location> toxicCloudCenter = new ConcurrentHashMap<>();
    private final Map<UUID, Long> toxicCloudUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> fireTrailDamageUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> toxicRainHitUntil = new ConcurrentHashMap<>();
    private final Map<UUID, List<UUID>> undeadMinions = new ConcurrentHashMap<>();
    private final Map<UUID, FireZone> fireZones = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<GroundEffect> groundEffects = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    /**
     * These are the flight and speed values saved before Wither Form, which endWitherForm puts
     * back.
     */
    private record WitherState(boolean allowFlight, boolean flying, float flySpeed, float walkSpeed) {}
    private record FrozenState(org.bukkit.Location anchor, long endAt) {}
    private record GroundEffect(org.bukkit.Location location, UUID owner, long endAt) {}
    /**
     * originals holds the block data that restoreFireZone writes back when the zone ends.
     */
    private record FireZone(org.bukkit.Location center, Map<org.bukkit.Location, org.bukkit.block.data.BlockData> originals, long endAt) {}

    private void drawLunarDome(org.bukkit.Location center) {
        org.bukkit.World world = center.getWorld();
        if (world == null) {
            return;
        }
    
        double radius = 6.0;
        int layers = 5;
    
        long fightTime = System.currentTimeMillis();
        org.bukkit.Particle.DustOptions pale = new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(188, 156, 255), 1.25f);
        org.bukkit.Particle.DustOptions deep = new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(122, 88, 214), 0.95f);
    
        for (int layer = 0; layer <= layers; layer++) {
            // Layers 0 to 5 give six rings from the base, radius 6, to the top, radius near 0.
            // Layer 2 gives theta 36°, height about 3.53 and ring radius about 4.85.
            double theta = (Math.PI / 2.0) * layer / layers;
            double y = Math.sin(theta) * radius;
            double ringRadius = Math.cos(theta) * radius;
            int points = 30;
            for (int i = 0; i < points; i++) {
                // Adding time turns the rings one radian every 900 ms. The arcs below turn one
                // radian every 1400 ms.
                double angle = (Math.PI * 2.0) * i / points + fightTime / 900.0;
                double x = center.getX() + Math.cos(angle) * ringRadius;
                double z = center.getZ() + Math.sin(angle) * ringRadius;
                org.bukkit.Location pointLoc = new org.bukkit.Location(world, x, center.getY() + y, z);
                world.spawnParticle(org.bukkit.Particle.DUST, pointLoc, 1, 0.01, 0.01, 0.01, 0, layer % 2 == 0 ? pale : deep);
                // End rods mark the base and top rings, plus every sixth point (five per ring) on
                // the others.
                if (layer == 0 || layer == layers || i % 6 == 0) {
                    world.spawnParticle(org.bukkit.Particle.END_ROD, pointLoc, 1, 0, 0, 0, 0);
                }
            }
        }
    
        for (int arc = 0; arc < 8; arc++) {
            double angle = (Math.PI * 2.0) * arc / 8.0 + (fightTime / 1400.0);
            for (int i = 0; i <= 10; i++) {
                double theta = (Math.PI / 2.0) * i / 10.0;
                double y = Math.sin(theta) * radius;
                double ringRadius = Math.cos(theta) * radius;
                double x = center.getX() + Math.cos(angle) * ringRadius;
                double z = center.getZ() + Math.sin(angle) * ringRadius;
                org.bukkit.Location arcLoc = new org.bukkit.Location(world, x, center.getY() + y, z);
                world.spawnParticle(org.bukkit.Particle.WITCH, arcLoc, 1, 0, 0, 0, 0);
            }
        }
    }

    private void enforceLunarDome(org.bukkit.Location center, UUID ownerId) {
        org.bukkit.World world = center.getWorld();
        if (world == null) {
            return;
        }
        org.bukkit.entity.Player owner = org.bukkit.Bukkit.getPlayer(ownerId);
        double radius = 6.0;
        double radiusSquared = radius * radius;
    
        // The query box reaches 0.5 past the wall and 8 blocks up and down, so players just
        // outside the dome are still found and pushed back.
        for (org.bukkit.entity.Entity entity : world.getNearbyEntities(center, radius + 0.5, 8, radius + 0.5)) {
            if (!(entity instanceof org.bukkit.entity.Player target)) {
                continue;
            }
            boolean allied = isFriendly(owner, target) || target.getUniqueId().equals(ownerId);
            org.bukkit.util.Vector toCenter = target.getLocation().toVector().subtract(center.toVector());
            // Only X and Z count, so the dome wall acts as a vertical cylinder of radius 6 for the
            // push.
            double dist2 = toCenter.getX() * toCenter.getX() + toCenter.getZ() * toCenter.getZ();
    
            if (!allied) {
                // The effects last 60 ticks (3 s) and are replaced on each call, so they hold only
                // while calls keep coming.
                target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS, 60, 1, true, false, true));
                target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS, 60, 0, true, false, true));
                target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.GLOWING, 60, 0, true, false, true));
            } else {
                target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.STRENGTH, 60, 1, true, false, true));
            }
    
            // Players outside the dome wall are pushed back towards the center.
            if (dist2 > radiusSquared) {
                // Y is zeroed before normalizing so the push is horizontal, then given a 0.2 lift.
                // This runs only when dist2 > 36, so the vector is never zero when normalized.
                org.bukkit.util.Vector pushOut = toCenter.setY(0).normalize().multiply(-0.45);
                target.setVelocity(pushOut.setY(0.2));
            }
        }
    }

    private void tickToxicClouds() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = toxicCloudUntil.entrySet().iterator();
    
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID ownerId = entry.getKey();
            org.bukkit.entity.Player owner = org.bukkit.Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                toxicCloudCenter.remove(ownerId);
                iterator.remove();
                continue;
            }
    
            // A cloud ends when its owner is gone or dead, or when its time is up. Both maps are
            // cleared for that owner.
            if (now >= entry.getValue()) {
                toxicCloudCenter.remove(ownerId);
                iterator.remove();
                continue;
            }
    
            // The centre follows the owner every pass, 0.08 above their feet.
            org.bukkit.Location center = owner.getLocation().clone().add(0, 0.08, 0);
            toxicCloudCenter.put(ownerId, center.clone());
    
            org.bukkit.World world = center.getWorld();
            if (world == null) {
                iterator.remove();
                continue;
            }
    
            double radius = 6.0;
            org.bukkit.Particle.DustOptions green = new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(77, 208, 70), 1.3f);
            org.bukkit.Particle.DustOptions toxic = new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(161, 255, 99), 0.95f);
            int points = 36;
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0) * i / points + (now / 420.0);
                // The ring radius wobbles by at most 0.08 around 6.
                double cloudRadius = radius + Math.sin(i + (now / 200.0)) * 0.08;
                org.bukkit.Location spot = new org.bukkit.Location(world, center.getX() + Math.cos(angle) * cloudRadius, center.getY(), center.getZ() + Math.sin(angle) * cloudRadius);
                world.spawnParticle(org.bukkit.Particle.DUST, spot, 1, 0.01, 0.01, 0.01, 0, i % 2 == 0 ? green : toxic);
                world.spawnParticle(org.bukkit.Particle.SPORE_BLOSSOM_AIR, spot.clone().add(0, 0.3, 0), 1, 0.0, 0.06, 0.0, 0.0);
    
                if (i % 6 == 0) {
                    world.spawnParticle(org.bukkit.Particle.DUST, spot.clone().add(0, 0.55, 0), 2, 0.03, 0.12, 0.03, 0.0, green);
                }
            }
    
            for (org.bukkit.entity.Entity entity : world.getNearbyEntities(center, radius + 0.5, 2.5, radius + 0.5)) {
                if (!(entity instanceof org.bukkit.entity.Player target) || target.getUniqueId().equals(ownerId)) {
                    continue;
                }
                if (isFriendly(owner, target)) {
                    continue;
                }
    
                if (horizontalDistanceSquared(target.getLocation(), center) <= radius * radius) {
                    // Saturation drops 0.5 per pass and is clamped at 0.
                    target.setSaturation(Math.max(0f, target.getSaturation() - 0.5f));
                    world.spawnParticle(org.bukkit.Particle.SNEEZE, target.getLocation().add(0, 1.0, 0), 2, 0.16, 0.25, 0.16, 0.02);
                }
            }
        }
    }

    private void applyToxicRainDropDamage(org.bukkit.entity.Player owner, org.bukkit.Location center, long now) {
        org.bukkit.World world = center.getWorld();
        if (world == null) {
            return;
        }

        double realDamage = 1.0;
        org.bukkit.Location dropSampleBase = center.clone().add(0, 1.0, 0);
        // The sample box is 1.4 wide and 3.2 tall, centred one block above the drop point.
        for (org.bukkit.entity.Entity entity : world.getNearbyEntities(dropSampleBase, 0.7, 1.6, 0.7)) {
            if (!(entity instanceof org.bukkit.entity.LivingEntity target)) {
                continue;
            }

            if (entity.getUniqueId().equals(owner.getUniqueId())) {
                continue;
            }

            if (entity instanceof org.bukkit.entity.Player player && isFriendly(owner, player)) {
                continue;
            }

            long lastHit = toxicRainHitUntil.getOrDefault(entity.getUniqueId(), 0L);
            if (now < lastHit) {
                continue;
            }

            dealTrueHealthDamage(target, realDamage, owner);
            if (entity instanceof org.bukkit.entity.Player player) {
                damageArmor(player, 5);
            }

            // The stored value is the earliest time of the next hit, 350 ms from now, not the time
            // of this one.
            toxicRainHitUntil.put(entity.getUniqueId(), now + 350L);
            world.playSound(entity.getLocation(), org.bukkit.Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER_INTO_CAULDRON, 0.5f, 0.7f);
        }
    }

    private void tickUndeadMinions() {
        // This loops over a copy because removeUndeadMinions and undeadMinions.remove change the
        // map during the loop.
        for (Map.Entry<UUID, List<UUID>> entry : new ArrayList<>(undeadMinions.entrySet())) {
            UUID ownerId = entry.getKey();
            org.bukkit.entity.Player owner = org.bukkit.Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                removeUndeadMinions(ownerId);
                continue;
            }

            List<UUID> mobIds = entry.getValue();
            // Ids are dropped when the entity is gone, is not a zombie, is invalid or is dead. An
            // owner left with none loses their entry.
            mobIds.removeIf(id -> {
                org.bukkit.entity.Entity e = org.bukkit.Bukkit.getEntity(id);
                return !(e instanceof org.bukkit.entity.Zombie zombie) || !zombie.isValid() || zombie.isDead();
            });

            if (mobIds.isEmpty()) {
                undeadMinions.remove(ownerId);
                continue;
            }

            // The target is looked up once per owner, and every minion of that owner gets the same
            // player. When none is found, each minion keeps its current target.
            org.bukkit.entity.Player nearest = findNearestUnfriendlyPlayer(owner, 20.0);
            for (UUID minionId : mobIds) {
                org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(minionId);
                if (!(entity instanceof org.bukkit.entity.Zombie zombie)) {
                    continue;
                }

                // Invulnerability and the 30-tick effects are reapplied on every pass, so the
                // effects lapse 1.5 s after passes stop.
                zombie.setInvulnerable(true);
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SPEED, 30, 1, false, false, true));
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.STRENGTH, 30, 1, false, false, true));
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.WEAVING, 30, 0, false, false, true));

                if (nearest != null && nearest.isOnline() && !nearest.isDead()) {
                    zombie.setTarget(nearest);
                }
            }
        }
    }

    private org.bukkit.entity.Player findNearestUnfriendlyPlayer(org.bukkit.entity.Player source, double range) {
        org.bukkit.entity.Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // The search area is a cube, not a sphere. At range 20 a corner player can be about 34.6
        // blocks away, and the nearest is picked by squared distance.
        for (org.bukkit.entity.Entity entity : source.getWorld().getNearbyEntities(source.getLocation(), range, range, range)) {
            if (!(entity instanceof org.bukkit.entity.Player target)) {
                continue;
            }
            if (target.getUniqueId().equals(source.getUniqueId())) {
                continue;
            }
            if (isFriendly(source, target)) {
                continue;
            }

            double distance = target.getLocation().distanceSquared(source.getLocation());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = target;
            }
        }

        return nearest;
    }

    private void removeUndeadMinions(UUID ownerId) {
        // The entry is removed before despawning, and a missing entry does nothing.
        List<UUID> mobIds = undeadMinions.remove(ownerId);
        if (mobIds == null) {
            return;
        }
        for (UUID minionId : mobIds) {
            org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(minionId);
            if (entity != null) {
                entity.remove();
            }
        }
    }

    private void createFireTrailAt(org.bukkit.Location center, org.bukkit.entity.Player owner) {
        org.bukkit.World world = center.getWorld();
        if (world == null) {
            return;
        }

        int radius = 3;
        org.bukkit.Location base = center.clone();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // This keeps a rough disc. (3,1) gives 10 and is kept, (3,0) gives 9 and is kept,
                // and (3,2) gives 13 and is skipped.
                if ((x * x + z * z) > 10.5) {
                    continue;
                }

                org.bukkit.Location trailLoc = base.clone().add(x, 0, z);
                // The floor is probed 0.35 below the cell and then one block lower. The cell is
                // skipped if both are air, and the effect sits on the top centre of the floor
                // block.
                org.bukkit.block.Block floor = trailLoc.clone().subtract(0, 0.35, 0).getBlock();
                if (floor.getType().isAir()) {
                    floor = floor.getRelative(0, -1, 0);
                }
                if (floor.getType().isAir()) {
                    continue;
                }
                // A GroundEffect may carry a null owner. tickGroundEffects then skips both the
                // owner exclusion and the friendly check.
                if (!(owner == null)) {
                    groundEffects.add(new GroundEffect(floor.getLocation().add(0.5, 1.0, 0.5), owner.getUniqueId(), System.currentTimeMillis() + 4_500L));
                    continue;
                }
                groundEffects.add(new GroundEffect(floor.getLocation().add(0.5, 1.0, 0.5), null, System.currentTimeMillis() + 4_500L));
            }
        }
    }

    private void tickGroundEffects() {
        long now = System.currentTimeMillis();
        // Iterates over a snapshot, so removing from the list here is safe.
        for (GroundEffect effect : groundEffects) {
            if (now >= effect.endAt()) {
                groundEffects.remove(effect);
                continue;
            }
            org.bukkit.World world = effect.location().getWorld();
            if (world == null) {
                groundEffects.remove(effect);
                continue;
            }

            world.spawnParticle(org.bukkit.Particle.FLAME, effect.location(), 6, 0.28, 0.02, 0.28, 0.01);
            world.spawnParticle(org.bukkit.Particle.SMOKE, effect.location(), 2, 0.18, 0.02, 0.18, 0.01);

            // The owner is null when offline, so the friendly check is skipped. The owner's own
            // UUID is still excluded.
            org.bukkit.entity.Player owner = effect.owner() == null ? null : org.bukkit.Bukkit.getPlayer(effect.owner());
            for (org.bukkit.entity.Entity entity : world.getNearbyEntities(effect.location(), 0.75, 1.2, 0.75)) {
                if (!(entity instanceof org.bukkit.entity.Player target)) {
                    continue;
                }
                if (effect.owner() != null && target.getUniqueId().equals(effect.owner())) {
                    continue;
                }
                if (owner != null && isFriendly(owner, target)) {
                    continue;
                }

                // fireTrailDamageUntil is shared with tickFireZones, so a hit from either a trail
                // or a zone starts the wait for both. Overlapping trail cells also cannot stack
                // damage within 750 ms.
                long damageReadyAt = fireTrailDamageUntil.getOrDefault(target.getUniqueId(), 0L);
                if (now < damageReadyAt) {
                    continue;
                }

                double trueDamage = 1.0;
                dealTrueHealthDamage(target, trueDamage, owner);
                target.setFireTicks(Math.max(target.getFireTicks(), 40));
                // A player takes 1.0 true damage at most every 750 ms from trails, and burning is
                // kept at 40 ticks or more.
                fireTrailDamageUntil.put(target.getUniqueId(), now + 750L);
            }
        }
    }

    private void tickFireZones() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, FireZone> entry : new ArrayList<>(fireZones.entrySet())) {
            FireZone zone = entry.getValue();
            org.bukkit.World world = zone.center().getWorld();
            // A zone whose world is gone or whose time is up has its blocks restored before it is
            // removed.
            if (world == null || now >= zone.endAt()) {
                restoreFireZone(zone);
                fireZones.remove(entry.getKey());
                continue;
            }

            for (Entity ent : world.getNearbyEntities(zone.center(), 6.5, 2.5, 6.5)) {
                if (!(ent instanceof org.bukkit.entity.LivingEntity living) || ent.getUniqueId().equals(entry.getKey())) {
                    continue;
                }
                if (ent instanceof org.bukkit.entity.Player target && isFriendly(org.bukkit.Bukkit.getPlayer(entry.getKey()), target)) {
                    continue;
                }

                // The box finds candidates up to 6.5 out, and this keeps only those within a
                // horizontal radius of 6 (36 = 6 * 6).
                if (horizontalDistanceSquared(ent.getLocation(), zone.center()) > 36.0) {
                    continue;
                }

                // Burning is refreshed on every pass, but the 2.0 damage lands at most once per
                // second per entity.
                living.setFireTicks(Math.max(living.getFireTicks(), 40));
                long nextAllowed = fireTrailDamageUntil.getOrDefault(living.getUniqueId(), 0L);
                if (now < nextAllowed) {
                    continue;
                }

                double fireDamage = 2.0;
                dealTrueHealthDamage(living, fireDamage, org.bukkit.Bukkit.getPlayer(entry.getKey()));
                fireTrailDamageUntil.put(living.getUniqueId(), now + 1_000L);
            }
        }
    }

    private void restoreFireZone(FireZone zone) {
        for (Map.Entry<org.bukkit.Location, org.bukkit.block.data.BlockData> entry : zone.originals().entrySet()) {
            org.bukkit.block.Block block = entry.getKey().getBlock();
            // A block is put back only while it is still magma, netherrack or blackstone, so
            // anything placed over it since is kept. Fire directly above is cleared either way,
            // and both writes skip physics.
            if (block.getType() == org.bukkit.Material.MAGMA_BLOCK || block.getType() == org.bukkit.Material.NETHERRACK || block.getType() == org.bukkit.Material.BLACKSTONE) {
                block.setBlockData(entry.getValue(), false);
            }
            org.bukkit.block.Block up = block.getRelative(0, 1, 0);
            if (up.getType() == org.bukkit.Material.FIRE) {
                up.setType(org.bukkit.Material.AIR, false);
            }
        }
    }

    private void launchEarthChunks(org.bukkit.Location center) {
        org.bukkit.World world = center.getWorld();
        if (world == null) {
            return;
        }

        int pieces = 10;
        for (int i = 0; i < pieces; i++) {
            // There are ten pieces at even angles, each jittered by up to 0.2 rad, at distances
            // from 1.2 to 3.8.
            double angle = (Math.PI * 2.0) * i / pieces + random.nextDouble() * 0.2;
            double radius = 1.2 + random.nextDouble() * 2.6;
            org.bukkit.Location spotBase = center.clone().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            org.bukkit.block.Block target = resolveBurstBlock(spotBase);
            if (target == null || target.getType().isAir()) {
                continue;
            }

            // Each falling block copies the ground block's data, drops no item and hurts no one.
            // It is removed after 20 ticks if still valid.
            org.bukkit.entity.FallingBlock falling = world.spawnFallingBlock(target.getLocation().add(0.5, 1.05, 0.5), target.getBlockData());
            falling.setDropItem(false);
            falling.setHurtEntities(false);
            falling.setVelocity(new org.bukkit.util.Vector(Math.cos(angle) * (0.16 + random.nextDouble() * 0.1), 0.55 + random.nextDouble() * 0.18, Math.sin(angle) * (0.16 + random.nextDouble() * 0.1)));
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (falling.isValid()) {
                    falling.remove();
                }
            }, 20L);
        }
    }

    /**
     * This tries the block 0.25 below, then the one beneath it, and otherwise the highest block in
     * that column. The result may still be air, which callers check.
     */
    private org.bukkit.block.Block resolveBurstBlock(org.bukkit.Location probeBase) {
        org.bukkit.block.Block block = probeBase.clone().subtract(0.0, 0.25, 0.0).getBlock();
        if (block.getType().isAir()) {
            org.bukkit.block.Block fallback = block.getRelative(0, -1, 0);
            if (fallback.getType().isAir()) {
                return probeBase.getWorld().getHighestBlockAt(probeBase);
            }
            return fallback;
        }
        return block;
    }

    private void thawPlayer(UUID playerId, boolean message) {
        // The frozen state is removed even when the player is offline. Speeds are then set to the
        // fixed values 0.2 and 0.1, not to saved ones.
        FrozenState state = frozenStates.remove(playerId);
        org.bukkit.entity.Player player = org.bukkit.Bukkit.getPlayer(playerId);
        if (player == null || state == null) {
            return;
        }

        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        // Any Slowness or Jump Boost is removed, whatever applied it.
        player.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
        player.removePotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST);
        if (message) {
            player.sendMessage(color("&b[Artifact] &fYou are no longer frozen."));
        }
    }

    private void endWitherForm(org.bukkit.entity.Player player, boolean messagePlayer) {
        witherActiveUntil.remove(player.getUniqueId());
        witherShotCooldownUntil.remove(player.getUniqueId());

        tryUndisguise(player);

        WitherState state = witherStates.remove(player.getUniqueId());
        if (state != null) {
            player.setAllowFlight(state.allowFlight());
            // setFlying is passed true only when flight is allowed again, because Bukkit rejects
            // turning flying on for a player who may not fly.
            player.setFlying(state.allowFlight() && state.flying());
            player.setFlySpeed(state.flySpeed());
            player.setWalkSpeed(state.walkSpeed());
        }

        player.removePotionEffect(org.bukkit.potion.PotionEffectType.RESISTANCE);
        player.removePotionEffect(org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE);
        player.removePotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION);
        player.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOW_FALLING);

        if (messagePlayer) {
            player.sendMessage(color("&8[Artifact] &7Wither Form ended."));
        }
    }

    private boolean tryDisguiseWither(org.bukkit.entity.Player player) {
        org.bukkit.plugin.Plugin libsDisguises = org.bukkit.Bukkit.getPluginManager().getPlugin("LibsDisguises");
        if (libsDisguises == null || !libsDisguises.isEnabled()) {
            return false;
        }

        // LibsDisguises is optional, so its API is reached by reflection.
        try {
            Class<?> disguiseApiClass = Class.forName("me.libraryaddict.disguise.DisguiseAPI");
            Class<?> disguiseTypeClass = Class.forName("me.libraryaddict.disguise.disguisetypes.DisguiseType");
            Class<?> mobDisguiseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.MobDisguise");
            Class<?> disguiseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.Disguise");

            @SuppressWarnings({"unchecked", "rawtypes"})
            Object witherType = Enum.valueOf((Class<? extends Enum>) disguiseTypeClass.asSubclass(Enum.class), "WITHER");

            Constructor<?> mobDisguiseCtor = mobDisguiseClass.getConstructor(disguiseTypeClass);
            Object mobDisguise = mobDisguiseCtor.newInstance(witherType);

            mobDisguiseClass.getMethod("setViewSelfDisguise", boolean.class).invoke(mobDisguise, true);
            mobDisguiseClass.getMethod("setReplaceSounds", boolean.class).invoke(mobDisguise, true);
            // Keeping the player's own bounding box leaves their hitbox unchanged while they look
            // like a wither.
            mobDisguiseClass.getMethod("setModifyBoundingBox", boolean.class).invoke(mobDisguise, false);

            Method disguiseEntity = disguiseApiClass.getMethod("disguiseEntity", org.bukkit.entity.Entity.class, disguiseClass);
            disguiseEntity.invoke(null, player, mobDisguise);
            return true;
        } catch (Throwable throwable) {
            getLogger().warning("Failed to start LibsDisguises wither disguise: " + throwable.getMessage());
            return false;
        }
    }

    private void tryUndisguise(org.bukkit.entity.Player player) {
        org.bukkit.plugin.Plugin libsDisguises = org.bukkit.Bukkit.getPluginManager().getPlugin("LibsDisguises");
        if (libsDisguises == null || !libsDisguises.isEnabled()) {
            return;
        }

        try {
            Class<?> disguiseApiClass = Class.forName("me.libraryaddict.disguise.DisguiseAPI");
            Method isDisguised = disguiseApiClass.getMethod("isDisguised", org.bukkit.entity.Entity.class);
            boolean disguised = (boolean) isDisguised.invoke(null, player);
            // Only a player who is currently disguised is undisguised, and failures are logged and
            // ignored.
            if (!disguised) {
                return;
            }

            Method undisguise = disguiseApiClass.getMethod("undisguiseToAll", org.bukkit.entity.Entity.class);
            undisguise.invoke(null, player);
        } catch (Throwable throwable) {
            getLogger().warning("Failed to end LibsDisguises disguise: " + throwable.getMessage());
        }
    }

    /**
     * The total is split into equal parts, and part i runs at intervalTicks * i, so the first
     * comes one interval late. With total 6, ticks 3 and interval 20, 2.0 lands at ticks 20, 40
     * and 60. With ticks of 0 nothing is scheduled.
     */
    private void applyBleedingTrueDamage(org.bukkit.entity.Player attacker, org.bukkit.entity.LivingEntity target, double total, int ticks, long intervalTicks) {
        double perTick = total / ticks;
        for (int i = 1; i <= ticks; i++) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Each part checks validity and friendliness when it runs, and skipped parts are
                // not passed on to later ones.
                if (!target.isValid() || target.isDead()) {
                    return;
                }
                if (target instanceof org.bukkit.entity.Player player && isFriendly(attacker, player)) {
                    return;
                }
                dealTrueDamage(target, perTick, attacker);
            }, intervalTicks * i);
        }
    }
}
