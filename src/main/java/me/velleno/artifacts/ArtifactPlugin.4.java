package me.velleno.artifacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private record FireZone(Location center, Map<Location, BlockData> originals, long endAt) {}

    private NamespacedKey projectileKey;
    private NamespacedKey batKey;

    private final Map<UUID, Long> witherShotCooldownUntil = new ConcurrentHashMap<>();

    private final Map<UUID, Long> tornadoActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> tornadoCenters = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lunarDomeUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lunarDomeCenter = new ConcurrentHashMap<>();
    private final Map<UUID, Long> shadowActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sunActiveUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> sunFlaresRemaining = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sunNextFlareAt = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> vampireBat = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> fireOrbCharges = new ConcurrentHashMap<>();
    private final Map<UUID, Long> fireOrbUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Location> toxicCloudCenter = new ConcurrentHashMap<>();
    private final Map<UUID, Long> toxicCloudUntil = new ConcurrentHashMap<>();
    private final Map<UUID, List<UUID>> fireOrbDisplays = new ConcurrentHashMap<>();
    private final Map<UUID, List<UUID>> undeadMinions = new ConcurrentHashMap<>();
    private final Map<UUID, FireZone> fireZones = new ConcurrentHashMap<>();

    private final Random random = new Random();

    private void activateVampire(Player player) {
        // Only one bat per player. A live bat blocks reactivation even when the cooldown has
        // passed.
        if (!checkCooldown(player, ArtifactType.VAMPIRE) || vampireBat.containsKey(player.getUniqueId())) return;
        Bat bat = player.getWorld().spawn(player.getLocation().add(0.6, 1.2, 0.0), Bat.class);
        bat.setCustomName("Vampire Bat");
        bat.setCustomNameVisible(false);
        bat.setSilent(true);
        bat.setAI(true);
        bat.setInvulnerable(true);
        bat.getPersistentDataContainer().set(batKey, PersistentDataType.BYTE, (byte) 1);
        vampireBat.put(player.getUniqueId(), bat.getUniqueId());
        setCooldown(player, ArtifactType.VAMPIRE, 120);

        // Single-element arrays let the lambda cancel its own task and keep a tick counter, since
        // captured locals must be effectively final. The slot is filled only after runTaskTimer
        // returns, hence the null checks before cancel.
        BukkitTask[] taskHolder = new BukkitTask[1];
        int[] ticks = new int[]{0};
        taskHolder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            ticks[0]++;
            // 220 ticks is about 11 seconds at 20 ticks per second. Logout or death also ends the
            // bat.
            if (!player.isOnline() || player.isDead() || ticks[0] > 220) {
                cancelBat(player);
                if (taskHolder[0] != null) taskHolder[0].cancel();
                return;
            }
            Entity entity = Bukkit.getEntity(vampireBat.get(player.getUniqueId()));
            if (!(entity instanceof Bat trackedBat)) {
                vampireBat.remove(player.getUniqueId());
                if (taskHolder[0] != null) taskHolder[0].cancel();
                return;
            }
            // Keeps the bat 0.8 blocks behind the player's facing and 1.5 above the feet.
            Location location = player.getLocation().add(player.getLocation().getDirection().normalize().multiply(-0.8)).add(0, 1.5, 0);
            trackedBat.teleport(location);
            // Heal once per second while the bat is active
            if (ticks[0] % 20 != 0) return;
            // Heals 1, 2 or 3 health with equal chance, capped at max health. No heal happens if
            // the attribute is absent.
            double amount;
            switch (random.nextInt(3)) {
                case 0 -> amount = 1.0;
                case 1 -> amount = 2.0;
                default -> amount = 3.0;
            }
            double heal = amount;
            AttributeInstance attributeInstance = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (attributeInstance != null) player.setHealth(Math.min(attributeInstance.getValue(), player.getHealth() + heal));
        }, 0L, 1L);
    }

    private void activateFire(Player player) {
        if (!checkCooldown(player, ArtifactType.FIRE)) return;
        setCooldown(player, ArtifactType.FIRE, 130);

        // Centre of the player's block column, so the ring is aligned to the block grid.
        Location location = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        Map<Location, BlockData> originals = new HashMap<>();
        World world = player.getWorld();
        // 48 points on a radius-6 circle, 7.5° apart. The -0.1 offset reaches the block beneath
        // foot level, so the ring replaces the floor.
        for (int i = 0; i < 48; i++) {
            double angle = 2 * Math.PI * i / 48.0;
            Block block = location.clone().add(Math.cos(angle) * 6.0, -0.1, Math.sin(angle) * 6.0).getBlock();
            BlockData data = block.getBlockData().clone();
            // The original data is captured before this check, but skipped blocks are never
            // recorded in originals and are left untouched.
            if (block.getState() instanceof Container || block.getType() == Material.BEDROCK || block.getType() == Material.END_PORTAL || block.getType() == Material.END_PORTAL_FRAME) continue;
            originals.put(block.getLocation(), data);
            // Cycles magma, netherrack and blackstone by index. The false argument skips physics
            // updates on placement.
            block.setType(i % 3 == 0 ? Material.MAGMA_BLOCK : (i % 3 == 1 ? Material.NETHERRACK : Material.BLACKSTONE), false);
            Block above = block.getRelative(0, 1, 0);
            if (above.getType().isAir()) above.setType(Material.FIRE, false);
        }
        // The zone lasts 7000 ms. The stored originals are what the replaced floor blocks held
        // beforehand.
        FireZone fireZone = new FireZone(location, originals, System.currentTimeMillis() + 7000L);
        fireZones.put(player.getUniqueId(), fireZone);
        world.playSound(location, Sound.ITEM_FIRECHARGE_USE, 1.0f, 0.8f);
        world.spawnParticle(Particle.FLAME, location, 70, 6.0, 0.15, 6.0, 0.04);
    }

    private void activateToxic(Player player) {
        if (!checkCooldown(player, ArtifactType.TOXIC)) return;
        // The cloud centre is fixed at the activation point and does not follow the player.
        toxicCloudCenter.put(player.getUniqueId(), player.getLocation().clone());
        toxicCloudUntil.put(player.getUniqueId(), System.currentTimeMillis() + 10000L);
        setCooldown(player, ArtifactType.TOXIC, 120);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 1.0f, 0.85f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SLIME_SQUISH, 0.7f, 0.75f);
    }

    private void activateShadow(Player player) {
        if (!checkCooldown(player, ArtifactType.SHADOW)) return;
        shadowActiveUntil.put(player.getUniqueId(), System.currentTimeMillis() + 8000L);
        setCooldown(player, ArtifactType.SHADOW, 120);
        applyShadowConcealment(player);
        player.getWorld().spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1.0, 0), 28, 0.35, 0.55, 0.35, 0.04);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.7f);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.5f, 0.6f);
    }

    private void activateSun(Player player) {
        if (!checkCooldown(player, ArtifactType.SUN)) return;
        long now = System.currentTimeMillis();
        sunActiveUntil.put(player.getUniqueId(), now + 8000L);
        // Twelve flares over the 8-second window, the first due 100 ms after activation.
        sunFlaresRemaining.put(player.getUniqueId(), 12);
        sunNextFlareAt.put(player.getUniqueId(), now + 100L);
        setCooldown(player, ArtifactType.SUN, 125);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.7f);
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.6f, 2.0f);
    }

    private void activateUndead(Player player) {
        if (!checkCooldown(player, ArtifactType.UNDEAD)) return;
        // Clears any previous minions first, so a player has at most one set of three.
        removeUndeadMinions(player.getUniqueId());
        List<UUID> minionIds = new ArrayList<>();
        World world = player.getWorld();
        for (int i = 0; i < 3; i++) {
            double angle = 2 * Math.PI * i / 3.0;
            Location location = player.getLocation().add(Math.cos(angle) * 1.8, 0, Math.sin(angle) * 1.8);
            Zombie zombie = world.spawn(location, Zombie.class);
            zombie.setAdult();
            zombie.setShouldBurnInDay(false);
            zombie.setCanPickupItems(false);
            zombie.setRemoveWhenFarAway(true);
            zombie.setInvulnerable(true);
            zombie.setPersistent(false);
            // 240 ticks is 12 seconds, with amplifier 1 meaning level II. This matches the
            // 240-tick removal scheduled below.
            zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 240, 1, false, false, true));
            zombie.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 240, 1, false, false, true));
            ItemStack helmet = new ItemStack(Material.NETHERITE_HELMET);
            ItemMeta helmetMeta = helmet.getItemMeta();
            helmetMeta.addEnchant(Enchantment.PROTECTION, 4, true);
            helmet.setItemMeta(helmetMeta);
            ItemStack sword = new ItemStack(Material.NETHERITE_SWORD);
            ItemMeta swordMeta = sword.getItemMeta();
            swordMeta.addEnchant(Enchantment.SHARPNESS, 5, true);
            sword.setItemMeta(swordMeta);
            if (zombie.getEquipment() != null) {
                zombie.getEquipment().setHelmet(helmet);
                zombie.getEquipment().setItemInMainHand(sword);
                // Zero drop chance keeps the netherite gear from dropping when the zombie dies.
                zombie.getEquipment().setHelmetDropChance(0.0f);
                zombie.getEquipment().setItemInMainHandDropChance(0.0f);
            }
            minionIds.add(zombie.getUniqueId());
        }
        undeadMinions.put(player.getUniqueId(), minionIds);
        setCooldown(player, ArtifactType.UNDEAD, 140);
        world.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.0f, 0.85f);
        world.playSound(player.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 1.0f, 0.8f);
        Bukkit.getScheduler().runTaskLater(this, () -> removeUndeadMinions(player.getUniqueId()), 240L);
    }

    private void fireWitherSkull(Player player) {
        long now = System.currentTimeMillis();
        // A separate 1-second cooldown, independent of the artifact cooldowns.
        if (now < witherShotCooldownUntil.getOrDefault(player.getUniqueId(), 0L)) return;
        WitherSkull witherSkull = player.launchProjectile(WitherSkull.class);
        // Zero yield and no incendiary flag mean the skull's impact neither breaks blocks nor
        // lights fires.
        witherSkull.setYield(0.0f);
        witherSkull.setIsIncendiary(false);
        // Tags the projectile so it can be recognised later by its persistent data.
        witherSkull.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "wither_skull");
        witherSkull.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(1.8));
        witherShotCooldownUntil.put(player.getUniqueId(), now + 1000L);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.0f, 1.1f);
    }

    private void fireOneOrb(Player player) {
        int charges = fireOrbCharges.getOrDefault(player.getUniqueId(), 0);
        // Spent or absent charges clear the expiry as well, so tickFireOrbs stops tracking the
        // player.
        if (charges <= 0) {
            fireOrbCharges.remove(player.getUniqueId());
            fireOrbUntil.remove(player.getUniqueId());
            return;
        }
        SmallFireball smallFireball = player.launchProjectile(SmallFireball.class);
        smallFireball.setIsIncendiary(false);
        smallFireball.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "fire_orb");
        smallFireball.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(1.35));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.9f, 1.2f);
        removeOneFireOrbDisplay(player.getUniqueId());
        fireOrbCharges.put(player.getUniqueId(), charges - 1);
        // Firing the last charge removes both entries right away instead of leaving a zero count.
        if (charges - 1 <= 0) {
            fireOrbCharges.remove(player.getUniqueId());
            fireOrbUntil.remove(player.getUniqueId());
        }
        // Emits a fire trail every 2 ticks and cancels itself once the fireball is gone.
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (!smallFireball.isValid() || smallFireball.isDead()) {
                task.cancel();
                return;
            }
            createFireTrailAt(smallFireball.getLocation(), player);
        }, 0L, 2L);
    }

    private void tickFireOrbs() {
        long now = System.currentTimeMillis();
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (UUID uuid : new ArrayList<>(fireOrbCharges.keySet())) {
            Integer charges = fireOrbCharges.get(uuid);
            Long until = fireOrbUntil.get(uuid);
            Player player = Bukkit.getPlayer(uuid);
            // Any missing, expired or spent state, or a caster who is offline or dead, clears
            // charges, expiry and displays together so the three maps stay in step.
            if (charges == null || charges <= 0 || until == null || now >= until || player == null || !player.isOnline() || player.isDead()) {
                fireOrbCharges.remove(uuid);
                fireOrbUntil.remove(uuid);
                removeFireOrbDisplays(uuid);
                continue;
            }
            // Reconciles the number of orbiting displays with the remaining charges before
            // positioning them.
            spawnFireOrbDisplays(player, charges);
            List<UUID> list = fireOrbDisplays.get(uuid);
            if (list == null) continue;
            Location location = player.getLocation().add(0, 2.35, 0);
            for (int i = 0; i < list.size(); i++) {
                Entity entity = Bukkit.getEntity(list.get(i));
                if (!(entity instanceof ItemDisplay itemDisplay)) continue;
                // The ring turns one radian every 260 ms. Orbs are spaced evenly, e.g. 3 charges
                // put them 120° apart. Math.max guards the division when the list is empty.
                double angle = (System.currentTimeMillis() / 260.0) + i * (2 * Math.PI / Math.max(1, list.size()));
                // Radius 0.7 around a point 2.35 above the feet, with a vertical bob of ±0.12.
                Location orbLocation = location.clone().add(Math.cos(angle) * 0.7, 0.12 * Math.sin(angle * 1.75), Math.sin(angle) * 0.7);
                itemDisplay.teleport(orbLocation);
                player.getWorld().spawnParticle(Particle.SMALL_FLAME, orbLocation, 1, 0.01, 0.01, 0.01, 0.0);
            }
        }
    }

    private void spawnFireOrbDisplays(Player player, int count) {
        List<UUID> displays = fireOrbDisplays.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>());
        // Drops ids whose entity no longer exists, so the count comparison below reflects live
        // displays only.
        displays.removeIf(id -> Bukkit.getEntity(id) == null);

        while (displays.size() < count) {
            ItemDisplay display = player.getWorld().spawn(player.getLocation().add(0, 2.35, 0), ItemDisplay.class);
            display.setItemStack(new ItemStack(Material.FIRE_CHARGE));
            display.setBillboard(Display.Billboard.CENTER);
            // Non-persistent, so displays are not saved with the chunk if the server stops
            // mid-effect.
            display.setPersistent(false);
            display.setInvulnerable(true);
            displays.add(display.getUniqueId());
        }

        while (displays.size() > count) {
            UUID displayId = displays.remove(displays.size() - 1);
            Entity entity = Bukkit.getEntity(displayId);
            if (entity != null) entity.remove();
        }
    }

    private void removeOneFireOrbDisplay(UUID uuid) {
        List<UUID> list = fireOrbDisplays.get(uuid);
        if (list == null || list.isEmpty()) return;
        UUID displayId = list.remove(list.size() - 1);
        Entity entity = Bukkit.getEntity(displayId);
        if (entity != null) entity.remove();
        // An emptied list is removed so the map holds no empty entries.
        if (list.isEmpty()) fireOrbDisplays.remove(uuid);
    }

    private void removeFireOrbDisplays(UUID uuid) {
        List<UUID> list = fireOrbDisplays.remove(uuid);
        if (list == null) return;
        for (UUID displayId : list) {
            Entity entity = Bukkit.getEntity(displayId);
            if (entity != null) entity.remove();
        }
    }

    private void tickTornadoes() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = tornadoActiveUntil.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Location location = tornadoCenters.get(entry.getKey());

            // A missing centre or an unloaded world drops the tornado. iterator.remove keeps
            // removal safe during iteration.
            if (location == null || location.getWorld() == null) {
                tornadoCenters.remove(entry.getKey());
                iterator.remove();
                continue;
            }

            if (now >= entry.getValue()) {
                tornadoCenters.remove(entry.getKey());
                iterator.remove();
                continue;
            }

            drawTornado(location);
            pullPlayersTowardTornado(location, entry.getKey());
        }
    }

    private void drawTornado(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        for (int i = 0; i < 28; i++) {
            // Angle grows with time and with index, giving a rotating spiral. Radius runs from 0.8
            // to 2.69 and height from 0 to 10.8 over the 28 points.
            double angle = System.currentTimeMillis() / 80.0 + i * 0.55;
            double radius = 0.8 + i * 0.07;
            double height = i * 0.4;

            Location particleLocation = location.clone().add(
                    Math.cos(angle) * radius,
                    height,
                    Math.sin(angle) * radius
            );

            world.spawnParticle(Particle.CLOUD, particleLocation, 2, 0.05, 0.05, 0.05, 0.02);
            if (i % 4 == 0) {
                world.spawnParticle(Particle.WHITE_ASH, particleLocation, 1, 0, 0, 0, 0);
            }
        }
    }

    private void pullPlayersTowardTornado(Location location, UUID uuid) {
        World world = location.getWorld();
        if (world == null) return;

        Player player = Bukkit.getPlayer(uuid);
        // Targets are drawn toward a point 3.8 above the tornado base, not toward the base itself.
        Location pullCenter = location.clone().add(0.0, 3.8, 0.0);

        // Only players within 10 horizontally and 8 vertically are affected. The caster and
        // friendly players are excluded.
        for (Entity entity : world.getNearbyEntities(location, 10.0, 8.0, 10.0)) {
            if (!(entity instanceof Player target) || target.isDead() || !target.isOnline() || target.getUniqueId().equals(uuid) || isFriendly(player, target)) continue;

            Vector toCenter = pullCenter.toVector().subtract(target.getLocation().toVector());
            Vector flat = new Vector(toCenter.getX(), 0.0, toCenter.getZ());
            double distance = flat.length();

            // Normalizing a zero-length vector gives NaN components. A target at the exact axis
            // keeps a zero flat vector and gets no radial pull or swirl.
            if (distance > 0.001) flat.normalize();

            // Perpendicular to the inward direction, so targets orbit the column as well as being
            // drawn in.
            Vector side = new Vector(-flat.getZ(), 0.0, flat.getX()).multiply(0.18);
            double pull = distance > 1.35 ? 0.4 : 0.14;
            // Keeps 60% of the current velocity so the pull blends with the target's own movement.
            Vector velocity = target.getVelocity().multiply(0.60);

            velocity.setX(velocity.getX() + flat.getX() * pull + side.getX());
            velocity.setZ(velocity.getZ() + flat.getZ() * pull + side.getZ());

            double heightDiff = (pullCenter.getY() - target.getLocation().getY()) * 0.18;
            // Vertical speed is clamped to [-0.08, 0.42], so targets are lifted gently and never
            // slammed down.
            velocity.setY(Math.max(-0.08, Math.min(0.42, velocity.getY() * 0.45 + heightDiff + 0.08)));

            // Caps total speed at 1.35 blocks per tick.
            if (velocity.length() > 1.35) {
                velocity = velocity.normalize().multiply(1.35);
            }

            target.setVelocity(velocity);
            // Resets fall distance every pull so being lifted and dropped by the tornado does not
            // add fall damage.
            target.setFallDistance(0.0f);

            // Damage roughly once per second
            if ((System.currentTimeMillis() / 50L) % 20L == 0L) {
                dealTrueHealthDamage(target, 1.0, player);
            }
        }
    }

    private void tickLunarDomes() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = lunarDomeUntil.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Location location = lunarDomeCenter.get(entry.getKey());

            // Same cleanup rule as tornadoes: a dome with no centre or an unloaded world is
            // dropped.
            if (location == null || location.getWorld() == null) {
                lunarDomeCenter.remove(entry.getKey());
                iterator.remove();
                continue;
            }

            if (now >= entry.getValue()) {
                lunarDomeCenter.remove(entry.getKey());
                iterator.remove();
                continue;
            }

            drawLunarDome(location);
            enforceLunarDome(location, entry.getKey());
        }
    }

}
