package me.velleno.artifacts;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    private NamespacedKey projectileKey;

    /**
     * Artifacts taken from a player's drops, keyed by player, held until that player respawns.
     */
    private final Map<UUID, List<ItemStack>> pendingRespawnArtifacts = new ConcurrentHashMap<>();
    private final Set<UUID> bladeArmed = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> bladeCombo = new ConcurrentHashMap<>();
    private final Set<UUID> archerPrimed = ConcurrentHashMap.newKeySet();

    /**
     * Time maps hold epoch milliseconds from System.currentTimeMillis.
     */
    private final Map<UUID, Long> witherActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> witherShotCooldownUntil = new ConcurrentHashMap<>();
    private final Map<UUID, WitherState> witherStates = new ConcurrentHashMap<>();

    private final Map<UUID, FrozenState> frozenStates = new ConcurrentHashMap<>();
    private final Map<UUID, Long> breezeSafeFallUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> tornadoActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> tornadoCenters = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lunarDomeUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lunarDomeCenter = new ConcurrentHashMap<>();

    @EventHandler(ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        List<ItemStack> stored = new ArrayList<>();
        // Artifact stacks are removed from the drops through the iterator, so they never fall on
        // the ground; clones are kept for respawn.
        Iterator<ItemStack> iterator = event.getDrops().iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (isArtifactItem(stack)) {
                stored.add(stack.clone());
                iterator.remove();
            }
        }
        // A list is stored only when something was found, so a death with no artifacts leaves an
        // earlier pending list untouched.
        if (!stored.isEmpty()) {
            pendingRespawnArtifacts.put(player.getUniqueId(), stored);
        }

        // Every per-player ability state is cleared on death, so no effect carries over into the
        // next life.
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

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Removing the entry first means each stored list is handed back at most once.
        List<ItemStack> stored = pendingRespawnArtifacts.remove(event.getPlayer().getUniqueId());
        if (stored == null || stored.isEmpty()) {
            return;
        }
        // Items are given back one tick after respawn rather than inside the event, so they go to
        // the respawned player.
        Bukkit.getScheduler().runTask(this, () -> {
            Player player = event.getPlayer();
            for (ItemStack artifact : stored) {
                giveOrDrop(player, artifact);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryMove(InventoryClickEvent event) {
        // The click event fires before the inventory changes, so passive states are applied one
        // tick later, once the inventory has changed.
        Bukkit.getScheduler().runTask(this, () -> {
            if (event.getWhoClicked() instanceof Player player) {
                applyPassiveStates(player);
            }
        });
    }

    private void activateArtifact(Player player, ArtifactType type) {
        // Cooldown is checked before any charges are spent, so an artifact that is still cooling
        // down costs nothing.
        if (!checkCooldown(player, type)) {
            return;
        }
        if (getCharges(player) < 3) {
            player.sendMessage(color("&c\u26a1 You need 3 Charges to use your Artifact ability!"));
            return;
        }
        // Charges are checked and then consumed; if consuming still fails, no ability runs.
        if (!consumeCharges(player, 3)) {
            return;
        }

        switch (type) {
            case BLADE -> activateBlade(player);
            case FLOW -> activateFlow(player);
            case WITHER -> activateWither(player);
            case ARCHER -> activateArcher(player);
            case BREEZE -> activateBreeze(player);
            case WIND -> activateWind(player);
            case WATER -> activateWater(player);
            case FROST -> activateFrost(player);
            case EARTH -> activateEarth(player);
            case LUNAR -> activateLunar(player);
            case VAMPIRE -> activateVampire(player);
            case FIRE -> activateFire(player);
            case TOXIC -> activateToxic(player);
            case UNDEAD -> activateUndead(player);
            case SHADOW -> activateShadow(player);
            case SUN -> activateSun(player);
            case LUCK -> activateLuck(player);
            default -> {
            }
        }
    }

    private void activateBlade(Player player) {
        // Activation is refused while the blade is already armed, so arming cannot stack.
        if (bladeArmed.contains(player.getUniqueId()) || !checkCooldown(player, ArtifactType.BLADE)) {
            return;
        }
        bladeArmed.add(player.getUniqueId());
        setCooldown(player, ArtifactType.BLADE, 120);
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.7F, 1.6F);
    }

    private void activateFlow(Player player) {
        if (!checkCooldown(player, ArtifactType.FLOW)) {
            return;
        }
        setCooldown(player, ArtifactType.FLOW, 100);

        World world = player.getWorld();
        // The anchor is the centre of the block at activation, so the ring stays put while the
        // player moves.
        Location anchor = player.getLocation().getBlock().getLocation().add(0.5, 0.08, 0.5);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 140, 5, false, true, true));
        world.playSound(anchor, Sound.ENTITY_BREEZE_WIND_BURST, 0.9F, 1.35F);

        BukkitTask[] taskRef = new BukkitTask[1];
        int[] ticks = {0};
        taskRef[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline() || player.isDead()) {
                taskRef[0].cancel();
                return;
            }

            int tick = ticks[0]++;
            // The radius grows by 6/18 per run and is capped at 6: tick 0 gives 0, tick 9 gives 3,
            // tick 18 gives 6.
            double radius = Math.min(6.0, 6.0 * tick / 18.0);
            drawExpandingSpeedRing(anchor, radius);

            // The query box (6.5) is wider than the largest ring; the horizontal distance check
            // below makes the area circular.
            for (Entity entity : world.getNearbyEntities(anchor, 6.5, 3.0, 6.5)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                    continue;
                }
                // The 0.25 adds slack, so targets just outside the ring edge are still slowed.
                if (horizontalDistanceSquared(target.getLocation(), anchor) <= radius * radius + 0.25) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, true, true));
                }
            }

            // With a 2-tick period, the 19 runs (ticks 0 to 18) last about 36 game ticks.
            if (tick >= 18) {
                taskRef[0].cancel();
            }
        }, 0L, 2L);
    }

    private Location findDashLocation(Player player, double maxDistance) {
        Location current = player.getLocation().clone();
        Vector dir = current.getDirection().clone();
        // A near-zero look vector falls back to +Z, so normalize never divides by zero.
        if (dir.lengthSquared() < 0.0001) {
            dir = new Vector(0, 0, 1);
        }
        dir.normalize();

        Location best = current.clone();
        // The path is walked in half-block steps and stops at the first spot where feet or head
        // are blocked. If the first step is blocked, the start position is returned.
        for (double d = 0.5; d <= maxDistance; d += 0.5) {
            Location candidate = current.clone().add(dir.clone().multiply(d));
            Block feet = candidate.getBlock();
            Block head = candidate.clone().add(0, 1, 0).getBlock();
            if (!feet.isPassable() || !head.isPassable()) {
                break;
            }
            best = candidate;
        }
        return best;
    }

    private void activateWither(Player player) {
        if (witherActiveUntil.containsKey(player.getUniqueId()) || !checkCooldown(player, ArtifactType.WITHER)) {
            return;
        }
        // The disguise is tried before any player state changes, so a failure leaves flight and
        // speeds as they were.
        if (!tryDisguiseWither(player)) {
            player.sendMessage(color("&cWither Artifact requires LibsDisguises to be installed and enabled."));
            return;
        }

        // The previous flight and speed values are saved so they can be restored when the form
        // ends.
        witherStates.put(player.getUniqueId(), new WitherState(
                player.getAllowFlight(),
                player.isFlying(),
                player.getFlySpeed(),
                player.getWalkSpeed()
        ));
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setFlySpeed(0.18F);
        player.setWalkSpeed(0.25F);
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 280, 1, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 280, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 280, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 280, 0, false, false, true));
        // The form lasts 14000 ms, matching the 280-tick (14 s) potion effects.
        witherActiveUntil.put(player.getUniqueId(), System.currentTimeMillis() + 14000L);
        // Zero lets the first shot fire at once.
        witherShotCooldownUntil.put(player.getUniqueId(), 0L);
        setCooldown(player, ArtifactType.WITHER, 140);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0F, 1.0F);
    }

    private void activateArcher(Player player) {
        if (checkCooldown(player, ArtifactType.ARCHER)) {
            archerPrimed.add(player.getUniqueId());
            setCooldown(player, ArtifactType.ARCHER, 80);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_CROSSBOW_LOADING_START, 1.0F, 1.2F);
        }
    }

    private void activateBreeze(Player player) {
        if (!checkCooldown(player, ArtifactType.BREEZE)) {
            return;
        }

        setCooldown(player, ArtifactType.BREEZE, 100);
        World world = player.getWorld();
        Location eye = player.getLocation().add(0, 0.2, 0);
        WindCharge windCharge = (WindCharge) world.spawnEntity(eye, EntityType.WIND_CHARGE);
        // The charge is marked in its persistent data under projectileKey.
        windCharge.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "wind_charge");
        windCharge.setVelocity(new Vector(0, 0.1, 0));

        // The safe-fall window lasts 3000 ms from activation.
        breezeSafeFallUntil.put(player.getUniqueId(), System.currentTimeMillis() + 3000L);
        world.playSound(eye, Sound.ENTITY_BREEZE_WIND_BURST, 1.5F, 0.9F);

        // Five ticks later, targets are searched around where the charge now is. Knockback still
        // points away from the caster's starting position.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Location chargeLoc = windCharge.getLocation();
            for (Entity entity : world.getNearbyEntities(chargeLoc, 8.0, 8.0, 8.0)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                    continue;
                }

                Vector knockback = target.getLocation().toVector().subtract(eye.toVector());
                if (knockback.lengthSquared() < 0.0001) {
                    knockback = new Vector(0, 0, 1);
                }
                // Knockback is flattened to horizontal, scaled to speed 2.4, then given a fixed
                // 0.35 lift.
                knockback.setY(0);
                knockback = knockback.normalize().multiply(2.4);
                knockback.setY(0.35);
                target.setVelocity(knockback);
                target.setFallDistance(0.0F);
                dealTrueHealthDamage(target, 2.0, player);
            }
            // The charge is removed only if it still exists.
            if (windCharge.isValid()) {
                windCharge.remove();
            }
        }, 5L);
    }

    private void activateWind(Player player) {
        if (!checkCooldown(player, ArtifactType.WIND)) {
            return;
        }

        setCooldown(player, ArtifactType.WIND, 120);
        Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        // Only the centre and an end time 8000 ms ahead are recorded here; nothing in this method
        // runs the tornado.
        tornadoCenters.put(player.getUniqueId(), center);
        tornadoActiveUntil.put(player.getUniqueId(), System.currentTimeMillis() + 8000L);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1.0F, 0.55F);
    }

    private void activateWater(Player player) {
        if (!checkCooldown(player, ArtifactType.WATER)) {
            return;
        }

        setCooldown(player, ArtifactType.WATER, 140);
        Location origin = player.getLocation().add(0, 0.15, 0);
        Vector look = player.getLocation().getDirection().clone().setY(0);
        if (look.lengthSquared() < 0.0001) {
            look = new Vector(0, 0, 1);
        }
        Vector forwardDir = look.normalize();
        // This is the horizontal perpendicular to the forward direction, used to spread the wave
        // sideways.
        Vector side = new Vector(-forwardDir.getZ(), 0, forwardDir.getX()).normalize();
        Set<UUID> hit = new HashSet<>();
        BukkitTask[] taskRef = new BukkitTask[1];
        int[] ticks = {0};
        World world = player.getWorld();

        world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.95F);
        world.playSound(player.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.8F, 1.15F);

        taskRef[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            int tick = ticks[0]++;
            // Ticks 0 to 15 draw the wave (16 runs); the run at tick 16 cancels the task.
            if (!player.isOnline() || player.isDead() || tick > 15) {
                if (taskRef[0] != null) {
                    taskRef[0].cancel();
                }
                return;
            }

            double progress = tick / 15.0;
            // The front moves 0.85 blocks per tick: tick 15 puts it 13.75 blocks ahead. Width
            // grows from 1.4 to 3.5.
            double forward = 1.0 + tick * 0.85;
            double width = 1.4 + progress * 2.1;
            Location front = origin.clone().add(forwardDir.clone().multiply(forward));

            if (tick % 3 == 0) {
                world.playSound(front, Sound.BLOCK_BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.75F, 1.1F + (float) (progress * 0.15));
            }

            // This draws seven columns across the width (offsets -1 to 1), each with three lines
            // of particles.
            for (int i = -3; i <= 3; i++) {
                double sideOffset = i / 3.0;
                double baseCrest = 1.3 - Math.abs(sideOffset) * 0.45;
                for (int line = 0; line < 3; line++) {
                    double phase = progress * Math.PI * 2.0 + line * 0.8 + sideOffset * 1.15;
                    double lift = 0.35 + baseCrest + Math.sin(phase) * 0.45;
                    Location point = front.clone()
                            .add(side.clone().multiply(sideOffset * width))
                            .add(0, lift, 0);
                    world.spawnParticle(Particle.SPLASH, point, line == 0 ? 5 : 3, 0.06, 0.08, 0.06, 0.03);
                    world.spawnParticle(Particle.BUBBLE, point, 2, 0.04, 0.05, 0.04, 0.02);
                    world.spawnParticle(Particle.FALLING_WATER, point, 1, 0.02, 0.02, 0.02, 0);
                }
            }

            for (Entity entity : world.getNearbyEntities(front.clone().add(0, 1.2, 0), width + 1.0, 2.1, width + 1.0)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                    continue;
                }
                // The shared set ensures each target is hit only once per wave, even though the
                // front overlaps them on several ticks.
                if (!hit.add(target.getUniqueId())) {
                    continue;
                }

                Vector push = forwardDir.clone().multiply(1.15 + progress * 0.4);
                push.setY(0.38 + Math.sin(progress * Math.PI) * 0.08);
                target.setVelocity(push);
                target.setFallDistance(0.0F);
                dealTrueHealthDamage(target, 6.0, player);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 0.8F, 1.1F);
            }
        }, 0L, 1L);
    }

    private void activateFrost(Player player) {
        if (!checkCooldown(player, ArtifactType.FROST)) {
            return;
        }

        int frozen = 0;
        for (Entity entity : player.getNearbyEntities(8.0, 8.0, 8.0)) {
            if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                continue;
            }
            // Each target keeps its location and an end time 8000 ms ahead. Slowness runs 170
            // ticks (8.5 s), slightly outlasting the freeze.
            frozenStates.put(target.getUniqueId(), new FrozenState(target.getLocation().clone(), System.currentTimeMillis() + 8000L));
            target.setWalkSpeed(0.0F);
            target.setFlySpeed(0.0F);
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 170, 10, false, false, true));
            target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 170, 128, false, false, true));
            frozen++;
        }

        // The cooldown applies even when nobody was frozen; only the sound depends on a hit.
        setCooldown(player, ArtifactType.FROST, 155);
        if (frozen > 0) {
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8F, 1.7F);
        }
    }

    private void activateEarth(Player player) {
        if (!checkCooldown(player, ArtifactType.EARTH)) {
            return;
        }

        World world = player.getWorld();
        Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.1, 0.5);
        setCooldown(player, ArtifactType.EARTH, 120);

        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.85F, 0.75F);
        launchEarthChunks(center);

        for (Entity entity : world.getNearbyEntities(center, 6.0, 3.0, 6.0)) {
            if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                continue;
            }
            // The box query is trimmed to a sphere of radius 6 (6 squared = 36).
            if (target.getLocation().distanceSquared(center) > 36.0) {
                continue;
            }

            dealTrueHealthDamage(target, 6.0, player);
            Vector push = target.getLocation().toVector().subtract(center.toVector());
            // A target standing exactly at the centre gets no outward push, only the lift.
            if (push.lengthSquared() > 0.0001) {
                push = push.normalize().multiply(0.35);
            } else {
                push = new Vector();
            }
            push.setY(0.58);
            // 20% of the target's current velocity is kept, then the outward push and upward lift
            // are added.
            target.setVelocity(target.getVelocity().multiply(0.2).add(push));
            target.setFallDistance(0.0F);
        }
    }

    private void activateLunar(Player player) {
        if (!checkCooldown(player, ArtifactType.LUNAR)) {
            return;
        }

        Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        lunarDomeCenter.put(player.getUniqueId(), center);
        // The dome centre is fixed at the block the player stands on and lasts 10000 ms.
        lunarDomeUntil.put(player.getUniqueId(), System.currentTimeMillis() + 10000L);
        setCooldown(player, ArtifactType.LUNAR, 125);
        player.getWorld().playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1.0F, 1.4F);
    }

    /**
     * The flight and speed values a player had before taking Wither form.
     */
    private record WitherState(boolean allowFlight, boolean flying, float flySpeed, float walkSpeed) {
    }

    /**
     * Where a frozen player is held, and the epoch-ms time the freeze ends.
     */
    private record FrozenState(Location anchor, long endAt) {
    }
}
