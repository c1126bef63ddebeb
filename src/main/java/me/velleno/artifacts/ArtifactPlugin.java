/*
 * Runs a Bukkit server plugin in which tagged items called artifacts grant passive bonuses while
 * carried in either hand or the hotbar. Each also has an active ability on right-click that costs
 * 3 Charges and starts a per-type cooldown. Nearly all runtime state sits in UUID-keyed concurrent
 * maps and sets. Event handlers and ability methods write entries with epoch-millisecond end
 * times, and repeating scheduler tasks read them to draw particles, move or damage players, and
 * drop expired entries. Friendship, kept in friends.yml, must be mutual and exempts players from
 * ability effects. Commands hand out items and manage Charges.
 */
package me.velleno.artifacts;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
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
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * One instance serves as plugin, listener, command executor and tab completer. onEnable registers
 * this same object for every role, so every handler and timer below shares the instance fields.
 * Handlers and timers all run on the main server thread.
 */
public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
	/**
	 * Holds the artifact id string in an item's persistent data. getArtifactType reads it and
	 * ArtifactType.byId maps it back, so an item counts as an artifact only while this key holds
	 * an id byId recognises.
	 */
	private NamespacedKey artifactKey;
	/**
	 * Tags projectiles spawned by abilities with a string: wind_charge, wither_skull, fire_orb or
	 * solar_flare. The damage, explosion-prime and hit handlers branch on that string and leave
	 * untagged projectiles to vanilla behaviour.
	 */
	private NamespacedKey projectileKey;
	/**
	 * Byte marker that isArtifactReroller looks for on a nether star.
	 */
	private NamespacedKey rerollerKey;
	/**
	 * Byte marker set on the Vampire bat; onBatDamage cancels every damage event against a bat
	 * that carries it.
	 */
	private NamespacedKey batKey;
	/**
	 * Each modifier is created once in onEnable with its own NamespacedKey. setModifierPresent
	 * adds or removes it by that key on every passive tick, so two modifiers must never share a
	 * key.
	 */
	private AttributeModifier flowSpeedModifier;
	private AttributeModifier frostIceSpeedModifier;
	private AttributeModifier earthKnockbackModifier;
	private AttributeModifier breezeCobwebSpeedModifier;
	private AttributeModifier vampireHealthModifier;
	private AttributeModifier fireLavaSpeedModifier;
	/**
	 * Points at friends.yml in the plugin data folder; set by loadFriends and written by
	 * saveFriends.
	 */
	private File friendsFile;
	/**
	 * Loaded from friendsFile at enable. saveFriends rewrites its friends section wholesale from
	 * the in-memory map.
	 */
	private FileConfiguration friendsConfig;

    /**
     * For each player, the time in epoch ms when each artifact becomes usable again.
     * Per player, the epoch millisecond until which each artifact's ability stays blocked. A
     * missing entry or a past time means it is ready.
     */
	private final Map<UUID, EnumMap<ArtifactType, Long>> cooldowns = new ConcurrentHashMap<>();
	/**
	 * The artifact whose cooldown the action bar keeps showing even when another artifact, or
	 * none, is held. checkCooldown and setCooldown set it; updateActionBar clears it once that
	 * cooldown reaches zero.
	 */
	private final Map<UUID, ArtifactType> pinnedCooldownDisplays = new ConcurrentHashMap<>();
	/**
	 * Copies of artifacts pulled out of a player's death drops, waiting to be handed back by
	 * onRespawn.
	 */
	private final Map<UUID, List<ItemStack>> pendingRespawnArtifacts = new ConcurrentHashMap<>();
	/**
	 * One-shot arming from the Blade ability; the next melee hit removes the entry and adds the
	 * bonus.
	 */
	private final Set<UUID> bladeArmed = ConcurrentHashMap.newKeySet();
	/**
	 * Running count of the player's melee hits for the Blade passive. It is cleared whenever the
	 * player is hit by another player in onMeleeDamage.
	 */
	private final Map<UUID, Integer> bladeCombo = new ConcurrentHashMap<>();
	/**
	 * One-shot arming from the Archer ability, spent by the next arrow the player shoots.
	 */
	private final Set<UUID> archerPrimed = ConcurrentHashMap.newKeySet();
	/**
	 * A key here means the player is in Wither Form; the value is the epoch-ms end. The 5-tick
	 * sweep ends the form, and onInteract turns right-clicks into skull shots while the key
	 * exists.
	 */
	private final Map<UUID, Long> witherActiveUntil = new ConcurrentHashMap<>();
	/**
	 * Earliest epoch ms at which the next Wither skull may fire, enforcing a 1 second gap.
	 */
	private final Map<UUID, Long> witherShotCooldownUntil = new ConcurrentHashMap<>();
	private final Map<UUID, WitherState> witherStates = new ConcurrentHashMap<>();
	private final Map<UUID, FrozenState> frozenStates = new ConcurrentHashMap<>();
	/**
	 * Epoch-ms end of the 3 second window after a Breeze activation during which fall damage is
	 * cancelled.
	 */
	private final Map<UUID, Long> breezeSafeFallUntil = new ConcurrentHashMap<>();
	/**
	 * Time of the last interaction that triggered an artifact or reroller, used to drop repeats
	 * within 100 ms.
	 */
	private final Map<UUID, Long> interactDebounce = new ConcurrentHashMap<>();
	/**
	 * Tornado end time per owner. tickTornadoes removes this entry and the matching tornadoCenters
	 * entry together.
	 */
	private final Map<UUID, Long> tornadoActiveUntil = new ConcurrentHashMap<>();
	/**
	 * Block-centred position where the owner stood on activation; the tornado stays there and does
	 * not follow the player.
	 */
	private final Map<UUID, Location> tornadoCenters = new ConcurrentHashMap<>();
	/**
	 * Lunar Dome end time, paired with lunarDomeCenter the same way as the tornado maps.
	 */
	private final Map<UUID, Long> lunarDomeUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Location> lunarDomeCenter = new ConcurrentHashMap<>();
	/**
	 * Shadow invisibility end time. tickShadowInvisibility re-hides the player every tick until it
	 * passes.
	 */
	private final Map<UUID, Long> shadowActiveUntil = new ConcurrentHashMap<>();
	/**
	 * Sun ability end time. tickSunArtifacts clears this together with the two flare maps below.
	 */
	private final Map<UUID, Long> sunActiveUntil = new ConcurrentHashMap<>();

	/**
	 * Solar flares the owner may still fire; activateSun sets 12 and each shot takes one.
	 */
	private final Map<UUID, Integer> sunFlaresRemaining = new ConcurrentHashMap<>();
	/**
	 * Epoch ms of the next flare attempt, spaced 250 ms apart whether or not a target was found.
	 */
	private final Map<UUID, Long> sunNextFlareAt = new ConcurrentHashMap<>();
	/**
	 * Maps a live solar-flare projectile's UUID to the UUID of the player it homes on.
	 */
	private final Map<UUID, UUID> solarFlareTargets = new ConcurrentHashMap<>();
	/**
	 * Epoch ms from which the Sun passive may trigger again, set 60 seconds after each full heal.
	 */
	private final Map<UUID, Long> sunPassiveReadyAt = new ConcurrentHashMap<>();
	/**
	 * When the current still, crouched, daylight charge began; the passive fires 5 seconds after
	 * this.
	 */
	private final Map<UUID, Long> sunPassiveChargeStart = new ConcurrentHashMap<>();
	/**
	 * Position captured at the start of the charge; moving away from it restarts the charge.
	 */
	private final Map<UUID, Location> sunPassiveAnchors = new ConcurrentHashMap<>();
	/**
	 * Owner UUID to the UUID of the owner's single Vampire bat.
	 */
	private final Map<UUID, UUID> vampireBat = new ConcurrentHashMap<>();

	/**
	 * Fire orbs a player has left. tickFireOrbs keeps the same number of item displays circling
	 * overhead, and fireOneOrb spends one per shot.
	 */
	private final Map<UUID, Integer> fireOrbCharges = new ConcurrentHashMap<>();
	private final Map<UUID, Long> fireOrbUntil = new ConcurrentHashMap<>();
	/**
	 * Toxic cloud centre, overwritten with the owner's position on each cloud tick, so the ring
	 * follows the player.
	 */
	private final Map<UUID, Location> toxicCloudCenter = new ConcurrentHashMap<>();
	private final Map<UUID, Long> toxicCloudUntil = new ConcurrentHashMap<>();
	/**
	 * Per-victim gate shared by ground fire effects (750 ms) and fire zones (1000 ms), so standing
	 * in both does not double the damage rate.
	 */
	private final Map<UUID, Long> fireTrailDamageUntil = new ConcurrentHashMap<>();
	/**
	 * Epoch ms from which the Toxic passive may poison again; each poisoning sets it 35 seconds
	 * ahead.
	 */
	private final Map<UUID, Long> toxicPassiveReadyAt = new ConcurrentHashMap<>();
	private final Map<UUID, Long> toxicRainHitUntil = new ConcurrentHashMap<>();
	/**
	 * UUIDs of the ItemDisplay entities drawn as a player's fire orbs, in spawn order; removal
	 * takes from the end.
	 */
	private final Map<UUID, List<UUID>> fireOrbDisplays = new ConcurrentHashMap<>();
	/**
	 * UUIDs of the zombies summoned by a player's Undead ability.
	 */
	private final Map<UUID, List<UUID>> undeadMinions = new ConcurrentHashMap<>();
	/**
	 * One-directional friend lists: an entry means the key player added the value player.
	 * isFriendly needs both directions.
	 */
	private final Map<UUID, Set<UUID>> friends = new ConcurrentHashMap<>();
	/**
	 * Epoch ms until the Fire holder can use a magma block for Regeneration again (20 seconds).
	 */
	private final Map<UUID, Long> magmaRegenCooldownUntil = new ConcurrentHashMap<>();
	// Players whose fire resistance was granted by this plugin, so only that effect gets removed
	private final Set<UUID> pluginFireResistance = ConcurrentHashMap.newKeySet();
	// Likewise for the Water passive's conduit power and the Luck passive's two effects
	private final Set<UUID> pluginConduitPower = ConcurrentHashMap.newKeySet();
	private final Set<UUID> pluginLuck = ConcurrentHashMap.newKeySet();
	/**
	 * Consecutive low-health hits on which the Undead passive failed to proc; reaching 20 forces a
	 * proc.
	 */
	private final Map<UUID, Integer> undeadPassiveStreak = new ConcurrentHashMap<>();
	/**
	 * At most one active fire ring per owner, holding the blocks it replaced so they can be
	 * written back.
	 */
	private final Map<UUID, FireZone> fireZones = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so the tick loop iterates a snapshot while createFireTrailAt keeps appending
	 * and expired effects are removed.
	 */
	private final CopyOnWriteArrayList<GroundEffect> groundEffects = new CopyOnWriteArrayList<>();
	/**
	 * One generator shared by every chance roll, gamble and randomised placement in the plugin.
	 */
	private final Random random = new Random();

	/**
	 * chargesKey stores the Charge count as an integer on the player's own persistent data.
	 * chargeItemKey marks a Charge emerald, and overclockerKey marks an Overclocker clock.
	 */
	private NamespacedKey chargesKey, chargeItemKey, overclockerKey;
	/**
	 * The pending Luck gamble outcome ("luck", "fortune", "blessing" or "jackpot"), applied by
	 * later melee hits in applyGamble.
	 */
	private final Map<UUID, String> gambleStates = new ConcurrentHashMap<>();
	/**
	 * Hits counted under a "fortune" roll; the roll ends after the second one.
	 */
	private final Map<UUID, Integer> fortuneHits = new ConcurrentHashMap<>();
	/**
	 * Epoch ms until which a Jackpot victim cannot use combat items; isLocked expires entries
	 * lazily.
	 */
	private final Map<UUID, Long> jackpotLocks = new ConcurrentHashMap<>();
	private final Map<UUID, UUID> jackpotOwners = new ConcurrentHashMap<>();
	private final Map<UUID, Long> crispLastChanged = new ConcurrentHashMap<>();

	/**
	 * Creates every key and attribute modifier before registering events and starting tasks,
	 * because handlers and timers dereference these fields from their first call. loadFriends also
	 * runs before startTasks, so friendship checks see saved data from the first tick.
	 */
	@Override
	public void onEnable() {
		artifactKey = new NamespacedKey(this, "artifact_type");
		projectileKey = new NamespacedKey(this, "artifact_projectile");
		rerollerKey = new NamespacedKey(this, "artifact_reroller");
		batKey = new NamespacedKey(this, "vampire_bat");

		chargesKey = new NamespacedKey(this, "charges");
		chargeItemKey = new NamespacedKey(this, "charge_item");
		overclockerKey = new NamespacedKey(this, "overclocker");

		// ADD_SCALAR adds amount times the base value: with a base walking speed of 0.1 this adds
		// 0.005, a 5% gain.
		flowSpeedModifier = new AttributeModifier(new NamespacedKey(this, "flow_speed_bonus"), 0.05,
				AttributeModifier.Operation.ADD_SCALAR);
		frostIceSpeedModifier = new AttributeModifier(new NamespacedKey(this, "frost_ice_speed_bonus"), 0.10,
				AttributeModifier.Operation.ADD_SCALAR);
		// ADD_NUMBER adds a flat 0.15 to knockback resistance, whose base is 0 for a player.
		earthKnockbackModifier = new AttributeModifier(new NamespacedKey(this, "earth_knockback_resistance"), 0.15,
				AttributeModifier.Operation.ADD_NUMBER);
		breezeCobwebSpeedModifier = new AttributeModifier(new NamespacedKey(this, "breeze_cobweb_speed_bonus"), 0.10,
				AttributeModifier.Operation.ADD_SCALAR);
		// +4.0 maximum health is two extra hearts on top of the default 20.
		vampireHealthModifier = new AttributeModifier(new NamespacedKey(this, "vampire_health_bonus"), 4.0,
				AttributeModifier.Operation.ADD_NUMBER);
		fireLavaSpeedModifier = new AttributeModifier(new NamespacedKey(this, "fire_lava_speed_bonus"), 0.10,
				AttributeModifier.Operation.ADD_SCALAR);

		// Each name must be declared in the plugin descriptor; otherwise getCommand returns null
		// and requireNonNull throws, which stops the plugin from enabling.
		String[] commandNames = { "artifact", "acooldown", "friend", "unfriend", "areroller", "charge", "withdraw", "rerollall", "overclock" };

		for (String commandName : commandNames) {
			Objects.requireNonNull(getCommand(commandName)).setExecutor(this);
			Objects.requireNonNull(getCommand(commandName)).setTabCompleter(this);
		}

		getServer().getPluginManager().registerEvents(this, this);
		loadFriends();
		startTasks();
		getLogger().info("ArtifactPlugin enabled.");
	}

	/**
	 * Undoes visible per-player effects for everyone online: invisibility, Wither flight and
	 * speeds, frozen speeds, summoned mobs and fire-ring blocks. Friends are then saved.
	 * clearTemporaryStates already restores fire rings of online owners and removes them from the
	 * map, so the closing loop catches rings whose owners are offline.
	 */
	@Override
	public void onDisable() {
		for (Player player : Bukkit.getOnlinePlayers()) {
			clearTemporaryStates(player);
			endWitherForm(player, false);
			thawPlayer(player.getUniqueId(), false);
		}
		saveFriends();
		for (FireZone zone : new ArrayList<>(fireZones.values())) {
			restoreFireZone(zone);
		}
	}

	/**
	 * Registers every repeating task. Delay and period are in ticks, 20 to a second. Passives and
	 * the action bar run every 2 ticks. Wither and frost expiry and fire zones run every 5 ticks
	 * after a 1 second delay. Visual abilities run every 1 to 10 ticks as listed.
	 */
	private void startTasks() {
		Bukkit.getScheduler().runTaskTimer(this, () -> {
			for (Player player : Bukkit.getOnlinePlayers()) {
				updateActionBar(player);
				applyPassiveStates(player);
			}
		}, 2L, 2L);

		Bukkit.getScheduler().runTaskTimer(this, () -> {
			long now = System.currentTimeMillis();

			// Iterates a copy of the keys because endWitherForm removes entries from the map being
			// scanned.
			for (UUID playerId : new ArrayList<>(witherActiveUntil.keySet())) {
				if (now >= witherActiveUntil.getOrDefault(playerId, 0L)) {
					Player target = Bukkit.getPlayer(playerId);
                    if (target != null) {
                        endWitherForm(target, true);
                    } else {
                        // An offline player cannot be restored, so only the expiry entry is
                        // dropped.
                        witherActiveUntil.remove(playerId);
                    }
				}
			}

			// Copies entries for the same reason; thawPlayer removes each frozen state it handles.
			for (Map.Entry<UUID, FrozenState> entry : new ArrayList<>(frozenStates.entrySet())) {
				if (now >= entry.getValue().endAt()) {
					thawPlayer(entry.getKey(), true);
				}
			}
			tickFireZones();
		}, 20L, 5L);

		Bukkit.getScheduler().runTaskTimer(this, this::tickTornadoes, 1L, 1L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickLunarDomes, 1L, 1L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickShadowInvisibility, 1L, 1L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickSunArtifacts, 1L, 1L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickFireOrbs, 1L, 2L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickToxicClouds, 1L, 2L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickGroundEffects, 1L, 4L);
		Bukkit.getScheduler().runTaskTimer(this, this::tickUndeadMinions, 1L, 10L);
	}

	/**
	 * Chooses what the action bar shows, in priority order: the pinned cooldown first, then the
	 * cooldown of the artifact in hand, then an active or primed state of that artifact. If
	 * nothing applies, nothing is sent and the bar fades on its own. Seconds round up, so 1001 ms
	 * left shows "2s" and 1000 ms shows "1s".
	 */
	private void updateActionBar(Player player) {
		UUID playerId = player.getUniqueId();

		ArtifactType pinnedType = pinnedCooldownDisplays.get(playerId);
		if (pinnedType != null) {
			long remaining = getRemainingCooldown(playerId, pinnedType);
			if (remaining > 0L) {
				// Round up to whole seconds
				long seconds = Math.max(1L, (remaining + 999L) / 1000L);
				player.sendActionBar(Component.text("⌛ " + pinnedType.displayName + ": " + seconds + "s", pinnedType.textColor));
				return;
			}
			// Clearing the expired pin lets the same call fall through to the held artifact.
			pinnedCooldownDisplays.remove(playerId);
		}

		// Only the main and off hand count here, so an artifact that sits only in the hotbar never
		// shows on the bar.
		ArtifactType artifactType = getPreferredDisplayedArtifact(player);
		if (artifactType == null) {
			return;
		}

		long remaining = getRemainingCooldown(playerId, artifactType);
		if (remaining > 0L) {
			long seconds = Math.max(1L, (remaining + 999L) / 1000L);
			player.sendActionBar(Component.text("⌛ " + artifactType.displayName + ": " + seconds + "s", artifactType.textColor));
		} else if (artifactType == ArtifactType.BLADE && bladeArmed.contains(playerId)) {
			player.sendActionBar(Component.text("Executioner's Edge: READY", artifactType.textColor));
		} else if (artifactType == ArtifactType.ARCHER && archerPrimed.contains(playerId)) {
			player.sendActionBar(Component.text("Precision: READY", artifactType.textColor));
		} else if (artifactType == ArtifactType.WITHER && witherActiveUntil.containsKey(playerId)) {
			// The stored end may already be past until the 5-tick sweep runs, which would give
			// zero or a negative count; the max keeps the display at 1s.
			long witherSeconds = Math.max(1L, (witherActiveUntil.get(playerId) - System.currentTimeMillis() + 999L) / 1000L);
			player.sendActionBar(Component.text("Wither Form: " + witherSeconds + "s", artifactType.textColor));
		} else if (artifactType == ArtifactType.WIND && tornadoActiveUntil.containsKey(playerId)) {
			long tornadoSeconds = Math.max(1L, (tornadoActiveUntil.get(playerId) - System.currentTimeMillis() + 999L) / 1000L);
			player.sendActionBar(Component.text("Tornado: " + tornadoSeconds + "s", artifactType.textColor));
		} else if (artifactType == ArtifactType.LUNAR && lunarDomeUntil.containsKey(playerId)) {
			long domeSeconds = Math.max(1L, (lunarDomeUntil.get(playerId) - System.currentTimeMillis() + 999L) / 1000L);
			player.sendActionBar(Component.text("Lunar Dome: " + domeSeconds + "s", artifactType.textColor));
		} else if (artifactType == ArtifactType.VAMPIRE && vampireBat.containsKey(playerId)) {
			player.sendActionBar(Component.text("Bat companion active", artifactType.textColor));
		} else if (artifactType == ArtifactType.FIRE && fireOrbCharges.containsKey(playerId)) {
			player.sendActionBar(Component.text("Fire Orbs: " + fireOrbCharges.get(playerId), artifactType.textColor));
		} else if (artifactType == ArtifactType.UNDEAD && undeadMinions.containsKey(playerId)) {
			player.sendActionBar(Component.text("Undead Warriors: " + undeadMinions.get(playerId).size(), artifactType.textColor));
		}
	}

	/**
	 * Main hand wins when both hands hold artifacts; null when neither does.
	 */
	private ArtifactType getPreferredDisplayedArtifact(Player player) {
		ArtifactType artifactType = getArtifactType(player.getInventory().getItemInMainHand());
		return artifactType != null ? artifactType : getArtifactType(player.getInventory().getItemInOffHand());
	}

	/**
	 * Runs every 2 ticks and one tick after each inventory click, so each bonus follows the
	 * artifact's presence in hand or hotbar. Effects given here last 60 ticks, so they stay on
	 * while re-applied and lapse within 3 seconds otherwise. Conduit, fire resistance and luck are
	 * tracked in sets so only the plugin's own copy is removed. Lunar speed is not tracked and
	 * simply runs out.
	 */
	private void applyPassiveStates(Player player) {
		AttributeInstance movementSpeed = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
		if (movementSpeed != null) {
			setModifierPresent(movementSpeed, flowSpeedModifier, hasArtifactAccessible(player, ArtifactType.FLOW));
			setModifierPresent(movementSpeed, frostIceSpeedModifier, hasArtifactAccessible(player, ArtifactType.FROST) && isStandingOnIce(player));
			setModifierPresent(movementSpeed, breezeCobwebSpeedModifier, hasArtifactAccessible(player, ArtifactType.BREEZE) && isInCobweb(player));
			setModifierPresent(movementSpeed, fireLavaSpeedModifier, hasArtifactAccessible(player, ArtifactType.FIRE) && isInLava(player));
		}

		AttributeInstance knockbackResistance = player.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
		if (knockbackResistance != null) {
			setModifierPresent(knockbackResistance, earthKnockbackModifier, hasArtifactAccessible(player, ArtifactType.EARTH));
		}

		AttributeInstance maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
		if (maxHealth != null) {
			boolean vampireActive = hasArtifactAccessible(player, ArtifactType.VAMPIRE);
			setModifierPresent(maxHealth, vampireHealthModifier, vampireActive);
			// Removing the Vampire bonus lowers maximum health, so health above the new maximum is
			// cut down; for example 23 of 24 becomes 20 of 20.
			if (player.getHealth() > maxHealth.getValue()) {
				player.setHealth(maxHealth.getValue());
			}
		}

		if (hasArtifactAccessible(player, ArtifactType.WATER)) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.CONDUIT_POWER, 60, 0, false, false, true));
			pluginConduitPower.add(player.getUniqueId());
		} else if (pluginConduitPower.remove(player.getUniqueId())) {
			player.removePotionEffect(PotionEffectType.CONDUIT_POWER);
		}

		if (hasArtifactAccessible(player, ArtifactType.FIRE)) {
			// Fire resistance is added, and tracked, only when the player has none. A longer
			// effect from another source is therefore never replaced or later removed by this
			// code.
			if (!player.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
				player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 60, 0, false, false, true));
				pluginFireResistance.add(player.getUniqueId());
			}
		} else if (pluginFireResistance.remove(player.getUniqueId())) {
			player.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);
		}

		// Night time in ticks
		long worldTime = player.getWorld().getTime();
		// Minecraft days run 0 to 24000 ticks; 13000 to 23000 is roughly dusk to dawn. Amplifier 1
		// is Speed II.
		if (hasArtifactAccessible(player, ArtifactType.LUNAR) && worldTime >= 13000L && worldTime <= 23000L) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 1, false, false, true));
		}

		if (hasArtifactAccessible(player, ArtifactType.LUCK)) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, 60, 1, false, false, true));
			// Amplifier 7 is Hero of the Village VIII, and amplifier 1 above is Luck II.
			player.addPotionEffect(new PotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE, 60, 7, false, false, true));
			pluginLuck.add(player.getUniqueId());
		} else if (pluginLuck.remove(player.getUniqueId())) {
			player.removePotionEffect(PotionEffectType.LUCK);
			player.removePotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE);
		}

		// The Sun passive is checked here so it shares the 2-tick cadence of the other passives.
		tickSunPassive(player);
	}

	/**
	 * Matches an existing modifier by key rather than by object, so a modifier still on the player
	 * from an earlier add is recognised and never added twice. Repeated calls with the same flag
	 * change nothing.
	 */
	private void setModifierPresent(AttributeInstance attributeInstance, AttributeModifier attributeModifier, boolean present) {
		boolean alreadyPresent = attributeInstance.getModifiers().stream().anyMatch(existing -> Objects.equals(existing.getKey(), attributeModifier.getKey()));
		if (present && !alreadyPresent) {
			attributeInstance.addModifier(attributeModifier);
		} else if (!present && alreadyPresent) {
			attributeInstance.removeModifier(attributeModifier);
		}
	}

	/**
	 * Order matters: right-clicks only, then the Fire magma shortcut, then Charge items, then
	 * Wither Form, then the 100 ms debounce, and last rerollers and artifacts. ignoreCancelled is
	 * not set, so events other listeners have cancelled are still handled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onInteract(PlayerInteractEvent playerInteractEvent) {
		Action action = playerInteractEvent.getAction();
		if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
			return;
		}

		Player player = playerInteractEvent.getPlayer();

		// Right-clicking a magma block while carrying Fire gives Regeneration II for 4 seconds and
		// deletes the block without a physics update, then waits 20 seconds. The event is
		// cancelled even during the wait, so the block is never used normally by that click.
		if (action == Action.RIGHT_CLICK_BLOCK && playerInteractEvent.getClickedBlock() != null
				&& playerInteractEvent.getClickedBlock().getType() == Material.MAGMA_BLOCK
				&& hasArtifactAccessible(player, ArtifactType.FIRE)) {
			UUID playerId = player.getUniqueId();
			long now = System.currentTimeMillis();
			if (now >= magmaRegenCooldownUntil.getOrDefault(playerId, 0L)) {
				player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 80, 1, false, true, true));
				playerInteractEvent.getClickedBlock().setType(Material.AIR, false);
				magmaRegenCooldownUntil.put(playerId, now + 20_000L);
				player.getWorld().playSound(player.getLocation(), Sound.BLOCK_STONE_STEP, 0.8f, 1.2f);
				player.getWorld().spawnParticle(Particle.FLAME, player.getLocation().add(0, 1, 0), 12, 0.25, 0.45, 0.25, 0.03);
			}
			playerInteractEvent.setCancelled(true);
			return;
		}

		// Artifacts and Wither skulls always read the main-hand item, whichever hand fired the
		// event.
		ItemStack itemStack = player.getInventory().getItemInMainHand();

		// Charge items follow the hand the event is for, and Bukkit fires interaction once per
		// hand. This lets a Charge in the off hand be spent too.
		ItemStack chargeStack = player.getInventory().getItemInMainHand();
		EquipmentSlot hand = playerInteractEvent.getHand();
		if (hand == EquipmentSlot.OFF_HAND) chargeStack = player.getInventory().getItemInOffHand();

		if (isChargeItem(chargeStack)) {
			consumeChargeItem(player, hand);
			playerInteractEvent.setCancelled(true);
			return;
		}

		ArtifactType artifactType = getArtifactType(itemStack);
		boolean mainReroller = isArtifactReroller(itemStack);
		boolean offHandReroller = isArtifactReroller(player.getInventory().getItemInOffHand());

		// While in Wither Form every main-hand right-click fires a skull, unless the held item has
		// its own use. Off-hand events do nothing, and the debounce is skipped because
		// fireWitherSkull already allows one shot per second.
		if (witherActiveUntil.containsKey(player.getUniqueId())) {
			if (playerInteractEvent.getHand() == EquipmentSlot.HAND && !shouldPreserveNormalUse(itemStack)) {
				fireWitherSkull(player);
				playerInteractEvent.setCancelled(true);
			}
			return;
		}

		// Ignore repeated interact events fired within 100 ms
		long now = System.currentTimeMillis();
		// The debounce time is written only when an action actually fires, so ignored clicks never
		// extend it.
		if (now - interactDebounce.getOrDefault(player.getUniqueId(), 0L) < 100L) {
			return;
		}

		// A reroller in the main hand is checked before an artifact there. An off-hand reroller
		// works only on the off-hand event and only when the main-hand item has no use of its own,
		// so eating or placing with the main hand still works.
		if (playerInteractEvent.getHand() == EquipmentSlot.HAND) {
			if (mainReroller) {
				interactDebounce.put(player.getUniqueId(), now);
				useArtifactReroller(player, EquipmentSlot.HAND);
				playerInteractEvent.setCancelled(true);
				return;
			}
			if (artifactType != null) {
				interactDebounce.put(player.getUniqueId(), now);
				activateArtifact(player, artifactType);
				playerInteractEvent.setCancelled(true);
			}
		} else if (playerInteractEvent.getHand() == EquipmentSlot.OFF_HAND && offHandReroller
				&& !shouldPreserveNormalUse(itemStack)) {
			interactDebounce.put(player.getUniqueId(), now);
			useArtifactReroller(player, EquipmentSlot.OFF_HAND);
			playerInteractEvent.setCancelled(true);
		}
	}

    /**
     * True when right-clicking the item does something itself, such as placing a block, eating,
     * aiming or emptying a bucket. Null or air gives false. The name suffixes cover every bucket,
     * boat and minecart, so OAK_BOAT and HOPPER_MINECART both return true.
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

    /**
     * Only ENTITY_ATTACK counts, meaning a direct melee hit, even though getAttackingPlayer also
     * accepts projectiles. Flat bonuses before the Water line are multiplied by it, and Lunar's
     * +0.5 comes after. For example, base 6 on a fifth hit while armed and standing in water gives
     * (6 + 1 + 4) × 1.5 + 0.5 = 17.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeDamage(EntityDamageByEntityEvent event) {
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            if (hasArtifactAccessible(attacker, ArtifactType.BLADE)) {
                // merge starts the count at 1 or adds 1, and the new value is then read back. Hits
                // 5, 10, 15 and so on get the extra damage.
                bladeCombo.merge(attacker.getUniqueId(), 1, Integer::sum);
                int hits = bladeCombo.getOrDefault(attacker.getUniqueId(), 0);
                if (hits % 5 == 0) {
                    event.setDamage(event.getDamage() + 1.0D);
                    attacker.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 18, 0.35, 0.4, 0.35, 0.15);
                }
            }
            // remove runs before the friend check, so an armed hit on a friend spends the arming
            // without any bonus.
            if (bladeArmed.remove(attacker.getUniqueId()) && !isFriendly(attacker, target)) {
                event.setDamage(event.getDamage() + 4.0D);
                // Spreads 4 extra health loss over 8 scheduled hits, 5 ticks apart: 0.5 each from
                // tick 5 to tick 40, on top of the +4 to this hit.
                applyBleedingTrueDamage(attacker, target, 4.0D, 8, 5L);
            }
            if (hasArtifactAccessible(attacker, ArtifactType.WATER) && isOnWater(attacker)) {
                event.setDamage(event.getDamage() * 1.5D);
            }
            // 5% chance per hit of Slowness II for 2 seconds (40 ticks, amplifier 1).
            if (hasArtifactAccessible(attacker, ArtifactType.FROST) && random.nextDouble() < 0.05 && !isFriendly(attacker, target)) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, true, true));
            }
            if (hasArtifactAccessible(attacker, ArtifactType.LUNAR) && !isFriendly(attacker, target)) {
                event.setDamage(event.getDamage() + 0.5D);
            }
            if (hasArtifactAccessible(attacker, ArtifactType.TOXIC) && !isFriendly(attacker, target)) {
                long now = System.currentTimeMillis();
                long readyAt = toxicPassiveReadyAt.getOrDefault(attacker.getUniqueId(), 0L);
                if (now >= readyAt) {
                    // Poison II for 4 seconds, after which the passive waits 35 seconds before it
                    // can poison again.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 1, true, true, true));
                    target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 22, 0.28, 0.45, 0.28, 0.0, new Particle.DustOptions(Color.LIME, 1.2f));
                    target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 16, 0.20, 0.35, 0.20, 0.0, new Particle.DustOptions(Color.GREEN, 1.0f));
                    toxicPassiveReadyAt.put(attacker.getUniqueId(), now + 35_000L);
                }
            }
        }
        // Reached for any hit a player takes from a player or a player's projectile, whatever the
        // cause, and clears the victim's own Blade streak.
        if (event.getEntity() instanceof Player defender) {
            bladeCombo.remove(defender.getUniqueId());
        }
    }

    /**
     * Acts only on projectiles shot by a player and tagged by this plugin. Hitting a mutual friend
     * cancels the damage and deletes the projectile. Skulls, fire orbs and flares have their event
     * damage set to 0 because onProjectileHit applies their damage directly to health.
     */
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
            case "wither_skull", "fire_orb", "solar_flare" -> event.setDamage(0.0D);
            default -> {
            }
        }
    }

    /**
     * The Archer passive scales both speed and damage by 1.10; a primed shot then adds a flat 3. A
     * base damage of 2.0 becomes 2.2, and 5.2 when primed. Any bow or crossbow shot that fires an
     * arrow uses up the priming.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player) || !(event.getProjectile() instanceof AbstractArrow arrow)) {
            return;
        }
        if (hasArtifactAccessible(player, ArtifactType.ARCHER)) {
            arrow.setVelocity(arrow.getVelocity().multiply(1.10));
            arrow.setDamage(arrow.getDamage() * 1.10D);
        }
        if (archerPrimed.remove(player.getUniqueId())) {
            arrow.setDamage(arrow.getDamage() + 3.0D);
        }
    }

    /**
     * Cuts healing by 10% while any other player within a 4-block box carries Wither and is not a
     * mutual friend; for example 2.0 becomes 1.8. Several such players still cut it only once.
     */
    @EventHandler(ignoreCancelled = true)
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        boolean nearbyEnemyWither = player.getNearbyEntities(4, 4, 4).stream()
                .filter(Player.class::isInstance)
                .map(Player.class::cast)
                .filter(other -> !other.getUniqueId().equals(player.getUniqueId()))
                .filter(other -> hasArtifactAccessible(other, ArtifactType.WITHER))
                .anyMatch(other -> !isFriendly(other, player));
        if (nearbyEnemyWither) {
            event.setAmount(event.getAmount() * 0.90D);
        }
    }

    /**
     * Setting the radius to 0 and turning fire off leaves the tagged skulls and wind charges with
     * no explosion or block damage. Untagged wither skulls return early and explode as usual.
     */
    @EventHandler(ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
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

    /**
     * Untagged wind charges are vanilla ones. When the shooter carries Breeze, stands within 3.5
     * blocks of the impact (12.25 is 3.5 squared) and no more than 2.5 blocks below it, they get
     * 0.28 extra upward speed on the next tick and their fall distance is cleared.
     */
    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        Player shooter = getAttackingPlayer(projectile);
        String type = projectile.getPersistentDataContainer().get(projectileKey, PersistentDataType.STRING);
        if (projectile instanceof WindCharge charge && type == null) {
            ProjectileSource source = charge.getShooter();
            if (source instanceof Player breezeOwner && hasArtifactAccessible(breezeOwner, ArtifactType.BREEZE)) {
                Location hit = projectile.getLocation();
                if (breezeOwner.getWorld() == hit.getWorld()
                        && breezeOwner.getLocation().distanceSquared(hit) <= 12.25D
                        && breezeOwner.getLocation().getY() <= hit.getY() + 2.5D) {
                    Bukkit.getScheduler().runTask(this, () -> {
                        if (breezeOwner.isOnline() && !breezeOwner.isDead()) {
                            Vector velocity = breezeOwner.getVelocity().clone();
                            velocity.setY(velocity.getY() + 0.28D);
                            breezeOwner.setVelocity(velocity);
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
            if (shooter == null || !isFriendly(shooter, living)) {
                dealTrueHealthDamage(living, 4.0, shooter);
                living.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0, true, true, true));
            }
        }
        // A fire orb leaves a burning patch where it lands, even on a miss. A non-friendly living
        // target loses 4 health, and players also lose 4 food and 4 saturation, each floored at
        // zero.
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
        // Stops homing before anything else, so tickSunArtifacts stops steering it. The hit costs
        // a target 4 health, and the orb is removed whatever it struck.
        if ("solar_flare".equals(type)) {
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

    /**
     * Each move of a frozen player is sent back to the anchor, including its facing, so turning
     * the head is undone too. The anchor is cloned so nothing downstream can change the stored
     * copy. An expired freeze is thawed here in case the 5-tick sweep has not caught it yet.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        FrozenState frozen = frozenStates.get(event.getPlayer().getUniqueId());
        if (frozen != null) {
            if (System.currentTimeMillis() >= frozen.endAt()) {
                thawPlayer(event.getPlayer().getUniqueId(), true);
                return;
            }
            event.setTo(frozen.anchor().clone());
        }
    }

    /**
     * Checks run in order. First, Shadow gives a 5% dodge against attack causes only. Next, fall
     * damage is ignored for Wind holders and during the Breeze window. Last comes the Undead
     * emergency. A dodge or a cancelled fall returns at once.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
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
            if (System.currentTimeMillis() <= until) {
                event.setCancelled(true);
                player.setFallDistance(0.0F);
                return;
            }
        }
        // Health is read before this hit lands, so the check is on 4 health (2 hearts) or less,
        // and only while no Resistance is active. Each eligible hit rolls 5%; after 19 failures
        // the next one procs anyway. Resistance amplifier 254 is level 255, which blocks all
        // damage for 3 seconds.
        if (hasArtifactAccessible(player, ArtifactType.UNDEAD) && player.getHealth() <= 4 && !player.hasPotionEffect(PotionEffectType.RESISTANCE)) {
            UUID playerId = player.getUniqueId();
            int streak = undeadPassiveStreak.getOrDefault(playerId, 0) + 1;
            boolean procByRng = random.nextDouble() < 0.05;
            boolean procByFallback = streak >= 20;
            if (procByRng || procByFallback) {
                undeadPassiveStreak.put(playerId, 0);
                event.setCancelled(true);
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 254, false, true, true));
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.9f, 0.85f);
            } else {
                undeadPassiveStreak.put(playerId, streak);
            }
        }
    }

    /**
     * Stops a player in Wither Form from changing blocks through entity block-change events.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (event.getEntity() instanceof Player player && witherActiveUntil.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBatDamage(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Bat bat && bat.getPersistentDataContainer().has(batKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGHEST priority and also for events already cancelled, so an artifact can never
     * leave the inventory by dropping.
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

    /**
     * Artifact items already on the ground never despawn.
     */
    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        if (isArtifactItem(event.getEntity().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /**
     * Clears everything tied to the session, but keeps cooldowns, Charges, friends and any pending
     * respawn artifacts.
     */
    @EventHandler(ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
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
     * Moves each artifact out of the drop list into a list kept for respawn, so artifacts are not
     * dropped on death. The same cleanup as on quit then ends abilities in progress.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        List<ItemStack> stored = new ArrayList<>();
        Iterator<ItemStack> iterator = event.getDrops().iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (isArtifactItem(stack)) {
                stored.add(stack.clone());
                iterator.remove();
            }
        }
        if (!stored.isEmpty()) {
            pendingRespawnArtifacts.put(player.getUniqueId(), stored);
        }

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
     * The item return waits one tick, so it lands in the respawned player's inventory; anything
     * that does not fit is dropped at their feet.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        List<ItemStack> stored = pendingRespawnArtifacts.remove(event.getPlayer().getUniqueId());
        if (stored == null || stored.isEmpty()) {
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> {
            Player player = event.getPlayer();
            for (ItemStack artifact : stored) {
                giveOrDrop(player, artifact);
            }
        });
    }

    /**
     * A click event fires before the inventory changes, so passives are re-evaluated on the next
     * tick, when the moved item is in its new slot.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryMove(InventoryClickEvent event) {
        Bukkit.getScheduler().runTask(this, () -> {
            if (event.getWhoClicked() instanceof Player player) {
                applyPassiveStates(player);
            }
        });
    }

    /**
     * Charges are taken only after the cooldown check passes. The per-type methods then start
     * their own cooldown. Blade, Vampire, and Wither when the disguise cannot start, refund the 3
     * Charges when they refuse.
     */
    private void activateArtifact(Player player, ArtifactType type) {
        if (!checkCooldown(player, type)) {
            return;
        }
        if (getCharges(player) < 3) {
            player.sendMessage(color("&c\u26a1 You need 3 Charges to use your Artifact ability!"));
            return;
        }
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
        // Activation is refused while the blade is already armed, so arming cannot stack. The 3
        // Charges activateArtifact spent are given back.
        if (bladeArmed.contains(player.getUniqueId()) || !checkCooldown(player, ArtifactType.BLADE)) {
            setCharges(player, getCharges(player) + 3);
            return;
        }
        // Arming sets the cooldown at once, so the next use is timed from activation, not from the
        // hit.
        bladeArmed.add(player.getUniqueId());
        setCooldown(player, ArtifactType.BLADE);
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.7F, 1.6F);
    }

    /**
     * Gives the caster Speed VI (amplifier 5) for 7 seconds and grows a ring at the block where
     * they stood. The ring task runs every 2 ticks for 19 runs. Its radius is 6 × tick / 18, so
     * run 9 is 3.0 and run 18 reaches 6. Non-friendly players inside the ring, plus 0.25 on the
     * squared distance, get Slowness II for 2 seconds.
     */
    private void activateFlow(Player player) {
        if (!checkCooldown(player, ArtifactType.FLOW)) {
            return;
        }
        setCooldown(player, ArtifactType.FLOW);

        World world = player.getWorld();
        Location anchor = player.getLocation().getBlock().getLocation().add(0.5, 0.08, 0.5);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 140, 5, false, true, true));
        world.playSound(anchor, Sound.ENTITY_BREEZE_WIND_BURST, 0.9F, 1.35F);

        // One-element arrays let the lambda cancel its own task and keep a counter, since locals
        // captured by a lambda must be effectively final.
        BukkitTask[] taskRef = new BukkitTask[1];
        int[] ticks = {0};
        taskRef[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline() || player.isDead()) {
                taskRef[0].cancel();
                return;
            }

            int tick = ticks[0]++;
            double radius = Math.min(6.0, 6.0 * tick / 18.0);
            drawExpandingSpeedRing(anchor, radius);

            for (Entity entity : world.getNearbyEntities(anchor, 6.5, 3.0, 6.5)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                    continue;
                }
                if (horizontalDistanceSquared(target.getLocation(), anchor) <= radius * radius + 0.25) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, true, true));
                }
            }

            if (tick >= 18) {
                taskRef[0].cancel();
            }
        }, 0L, 2L);
    }

    private Location findDashLocation(Player player, double maxDistance) {
        Location current = player.getLocation().clone();
        Vector dir = current.getDirection().clone();
        if (dir.lengthSquared() < 0.0001) {
            dir = new Vector(0, 0, 1);
        }
        dir.normalize();

        Location best = current.clone();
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

    /**
     * Refused while already in the form. The player's flight and speed settings are saved before
     * they are changed, so endWitherForm can put them back. All four effects last 280 ticks,
     * matching the 14000 ms form; the shot gap starts at 0, so the first skull can fire at once.
     */
    private void activateWither(Player player) {
        if (witherActiveUntil.containsKey(player.getUniqueId()) || !checkCooldown(player, ArtifactType.WITHER)) {
            return;
        }
        // Without a working disguise the form never starts; the Charges are refunded and no
        // cooldown is set.
        if (!tryDisguiseWither(player)) {
            player.sendMessage(color("&cWither Artifact requires LibsDisguises to be installed and enabled."));
            setCharges(player, getCharges(player) + 3);
            return;
        }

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
        witherActiveUntil.put(player.getUniqueId(), System.currentTimeMillis() + 14000L);
        witherShotCooldownUntil.put(player.getUniqueId(), 0L);
        setCooldown(player, ArtifactType.WITHER);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0F, 1.0F);
    }

    /**
     * Priming only; the bonus is added in onShootBow.
     */
    private void activateArcher(Player player) {
        if (checkCooldown(player, ArtifactType.ARCHER)) {
            archerPrimed.add(player.getUniqueId());
            setCooldown(player, ArtifactType.ARCHER);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_CROSSBOW_LOADING_START, 1.0F, 1.2F);
        }
    }

    /**
     * Spawns a tagged wind charge drifting slowly upward and gives the caster 3 seconds of fall
     * protection. Five ticks later, non-friendly players within an 8-block box of the charge are
     * pushed away and lose 2 health, and the charge is deleted. The push direction is measured
     * from the caster's activation point, not from the charge.
     */
    private void activateBreeze(Player player) {
        if (!checkCooldown(player, ArtifactType.BREEZE)) {
            return;
        }

        setCooldown(player, ArtifactType.BREEZE);
        World world = player.getWorld();
        Location origin = player.getLocation().add(0, 0.2, 0);
        WindCharge windCharge = (WindCharge) world.spawnEntity(origin, EntityType.WIND_CHARGE);
        windCharge.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "wind_charge");
        windCharge.setVelocity(new Vector(0, 0.1, 0));

        breezeSafeFallUntil.put(player.getUniqueId(), System.currentTimeMillis() + 3000L);
        world.playSound(origin, Sound.ENTITY_BREEZE_WIND_BURST, 1.5F, 0.9F);

        Bukkit.getScheduler().runTaskLater(this, () -> {
            Location chargeLoc = windCharge.getLocation();
            for (Entity entity : world.getNearbyEntities(chargeLoc, 8.0, 8.0, 8.0)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                    continue;
                }

                // The vertical part is dropped so the push is horizontal. A target standing
                // exactly at the origin gets a fixed +Z direction instead of an undefined
                // normalised zero vector.
                Vector knockback = target.getLocation().toVector().subtract(origin.toVector()).setY(0);
                if (knockback.lengthSquared() < 0.0001) {
                    knockback = new Vector(0, 0, 1);
                }
                // The flattened knockback is scaled to speed 2.4, then given a fixed 0.35 lift.
                knockback = knockback.normalize().multiply(2.4);
                knockback.setY(0.35);
                target.setVelocity(knockback);
                target.setFallDistance(0.0F);
                dealTrueHealthDamage(target, 2.0, player);
            }
            if (windCharge.isValid()) {
                windCharge.remove();
            }
        }, 5L);
    }

    /**
     * Only records the centre and an 8 second end; tickTornadoes draws and pulls each tick.
     */
    private void activateWind(Player player) {
        if (!checkCooldown(player, ArtifactType.WIND)) {
            return;
        }

        setCooldown(player, ArtifactType.WIND);
        Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        tornadoCenters.put(player.getUniqueId(), center);
        tornadoActiveUntil.put(player.getUniqueId(), System.currentTimeMillis() + 8000L);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1.0F, 0.55F);
    }

    /**
     * Sends a wave along the caster's horizontal facing for 16 ticks. The front starts 1 block out
     * and advances 0.85 a tick, and the half-width grows from 1.4 to 3.5. At tick 15 the front is
     * 13.75 blocks away. Each non-friendly player is hit once, losing 6 health and getting a
     * forward push of 1.15 to 1.55 plus a lift.
     */
    private void activateWater(Player player) {
        if (!checkCooldown(player, ArtifactType.WATER)) {
            return;
        }

        setCooldown(player, ArtifactType.WATER);
        Location origin = player.getLocation().add(0, 0.15, 0);
        Vector look = player.getLocation().getDirection().clone().setY(0);
        if (look.lengthSquared() < 0.0001) {
            look = new Vector(0, 0, 1);
        }
        Vector forwardDir = look.normalize();
        // A horizontal vector at right angles to the facing, used to spread the crest sideways.
        Vector side = new Vector(-forwardDir.getZ(), 0, forwardDir.getX()).normalize();
        Set<UUID> hit = new HashSet<>();
        BukkitTask[] taskRef = new BukkitTask[1];
        int[] ticks = {0};
        World world = player.getWorld();

        world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.95F);
        world.playSound(player.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.8F, 1.15F);

        taskRef[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            int tick = ticks[0]++;
            // Runs for ticks 0 to 15 and cancels on the next run or as soon as the caster leaves
            // or dies.
            if (!player.isOnline() || player.isDead() || tick > 15) {
                if (taskRef[0] != null) {
                    taskRef[0].cancel();
                }
                return;
            }

            double progress = tick / 15.0;
            double forward = 1.0 + tick * 0.85;
            double width = 1.4 + progress * 2.1;
            Location front = origin.clone().add(forwardDir.clone().multiply(forward));

            if (tick % 3 == 0) {
                world.playSound(front, Sound.BLOCK_BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.75F, 1.1F + (float) (progress * 0.15));
            }

            for (int i = -3; i <= 3; i++) {
                double sideOffset = i / 3.0;
                double baseCrest = 1.3 - Math.abs(sideOffset) * 0.45;
                for (int line = 0; line < 3; line++) {
                    // Seven side offsets times three lines make 21 crest points. The sine phase
                    // shifts with progress, line and side, so the crest rolls as it travels.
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

            // The hit box is a square centred 1.2 above the front with half-size width + 1; it
            // does not follow the wave's line exactly.
            for (Entity entity : world.getNearbyEntities(front.clone().add(0, 1.2, 0), width + 1.0, 2.1, width + 1.0)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                    continue;
                }
                // add returns false for a player already hit, which limits each target to one push
                // and one damage per wave.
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

    /**
     * Freezes every non-friendly player within an 8-block box for 8 seconds: anchored in
     * onPlayerMove, with walk and fly speed set to 0. Slowness and Jump Boost last 170 ticks, a
     * little longer than the freeze, so they are still on when thawPlayer removes them. The
     * cooldown starts even if nobody was caught.
     */
    private void activateFrost(Player player) {
        if (!checkCooldown(player, ArtifactType.FROST)) {
            return;
        }

        int frozen = 0;
        for (Entity entity : player.getNearbyEntities(8.0, 8.0, 8.0)) {
            if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                continue;
            }
            frozenStates.put(target.getUniqueId(), new FrozenState(target.getLocation().clone(), System.currentTimeMillis() + 8000L));
            target.setWalkSpeed(0.0F);
            target.setFlySpeed(0.0F);
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 170, 10, false, false, true));
            target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 170, 128, false, false, true));
            frozen++;
        }

        setCooldown(player, ArtifactType.FROST);
        if (frozen > 0) {
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8F, 1.7F);
        }
    }

    /**
     * The box search is narrowed to a 6-block sphere (36 is 6 squared). Each target loses 6 health
     * and is thrown 0.35 outward and 0.58 up, keeping 20% of their previous velocity. A target
     * exactly at the centre only gets the lift.
     */
    private void activateEarth(Player player) {
        if (!checkCooldown(player, ArtifactType.EARTH)) {
            return;
        }

        World world = player.getWorld();
        Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.1, 0.5);
        setCooldown(player, ArtifactType.EARTH);

        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.85F, 0.75F);
        launchEarthChunks(center);

        for (Entity entity : world.getNearbyEntities(center, 6.0, 3.0, 6.0)) {
            if (!(entity instanceof Player target) || target.getUniqueId().equals(player.getUniqueId()) || isFriendly(player, target)) {
                continue;
            }
            if (target.getLocation().distanceSquared(center) > 36.0) {
                continue;
            }

            dealTrueHealthDamage(target, 6.0, player);
            Vector push = target.getLocation().toVector().subtract(center.toVector());
            if (push.lengthSquared() > 0.0001) {
                push = push.normalize().multiply(0.35);
            } else {
                push = new Vector();
            }
            push.setY(0.58);
            target.setVelocity(target.getVelocity().multiply(0.2).add(push));
            target.setFallDistance(0.0F);
        }
    }

    /**
     * Records the dome for 10 seconds; tickLunarDomes draws it and applies its effects each tick.
     */
    private void activateLunar(Player player) {
        if (!checkCooldown(player, ArtifactType.LUNAR)) {
            return;
        }

        Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        lunarDomeCenter.put(player.getUniqueId(), center);
        lunarDomeUntil.put(player.getUniqueId(), System.currentTimeMillis() + 10000L);
        setCooldown(player, ArtifactType.LUNAR);
        player.getWorld().playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1.0F, 1.4F);
    }

    private void activateVampire(Player player) {
        // Only one bat per player. A live bat blocks reactivation even when the cooldown has
        // passed, and the 3 Charges activateArtifact spent are given back.
        if (!checkCooldown(player, ArtifactType.VAMPIRE) || vampireBat.containsKey(player.getUniqueId())) {
            setCharges(player, getCharges(player) + 3);
            return;
        }
        // The bat is invulnerable and tagged with batKey, so onBatDamage also cancels any damage
        // event aimed at it.
        Bat bat = player.getWorld().spawn(player.getLocation().add(0.6, 1.2, 0.0), Bat.class);
        bat.setCustomName("Vampire Bat");
        bat.setCustomNameVisible(false);
        bat.setSilent(true);
        bat.setAI(true);
        bat.setInvulnerable(true);
        bat.getPersistentDataContainer().set(batKey, PersistentDataType.BYTE, (byte) 1);
        vampireBat.put(player.getUniqueId(), bat.getUniqueId());
        setCooldown(player, ArtifactType.VAMPIRE);

        BukkitTask[] taskHolder = new BukkitTask[1];
        int[] ticks = new int[]{0};
        // Runs every tick for up to 220 ticks (11 seconds). It keeps the bat 0.8 blocks behind the
        // player's facing and 1.5 up, and ends early if the player leaves or dies or the bat is
        // gone. A heal lands on ticks 20, 40 … 220, eleven in all, each 1, 2 or 3 health with
        // equal odds and capped at maximum health.
        taskHolder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            ticks[0]++;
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
            Location location = player.getLocation().add(player.getLocation().getDirection().normalize().multiply(-0.8)).add(0, 1.5, 0);
            trackedBat.teleport(location);
            // Heal once per second while the bat is active
            if (ticks[0] % 20 != 0) return;
            double amount;
            switch (random.nextInt(3)) {
                case 0 -> amount = 1.0;
                case 1 -> amount = 2.0;
                default -> amount = 3.0;
            }
            AttributeInstance attributeInstance = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (attributeInstance != null) player.setHealth(Math.min(attributeInstance.getValue(), player.getHealth() + amount));
        }, 0L, 1L);
    }

    /**
     * Replaces 48 points on a 6-block circle at foot level with a magma, netherrack and blackstone
     * pattern by i % 3. Fire is lit on top only where the space is air. Containers, bedrock and
     * end portal blocks are skipped. physics false avoids block updates. Point 0 lies at +6 X and
     * becomes magma.
     */
    private void activateFire(Player player) {
        if (!checkCooldown(player, ArtifactType.FIRE)) return;
        setCooldown(player, ArtifactType.FIRE);

        Location location = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        Map<Location, BlockData> originals = new HashMap<>();
        World world = player.getWorld();
        for (int i = 0; i < 48; i++) {
            double angle = 2 * Math.PI * i / 48.0;
            Block block = location.clone().add(Math.cos(angle) * 6.0, -0.1, Math.sin(angle) * 6.0).getBlock();
            BlockData data = block.getBlockData().clone();
            if (block.getState() instanceof Container || block.getType() == Material.BEDROCK || block.getType() == Material.END_PORTAL || block.getType() == Material.END_PORTAL_FRAME) continue;
            // Nearby angles can land on the same block; putIfAbsent keeps the data from the first
            // visit, which is the block's real original state.
            originals.putIfAbsent(block.getLocation(), data);
            block.setType(i % 3 == 0 ? Material.MAGMA_BLOCK : (i % 3 == 1 ? Material.NETHERRACK : Material.BLACKSTONE), false);
            Block above = block.getRelative(0, 1, 0);
            if (above.getType().isAir()) above.setType(Material.FIRE, false);
        }
        // The ring lasts 7 seconds. tickFireZones applies its damage and restores the blocks when
        // it ends.
        FireZone fireZone = new FireZone(location, originals, System.currentTimeMillis() + 7000L);
        fireZones.put(player.getUniqueId(), fireZone);
        world.playSound(location, Sound.ITEM_FIRECHARGE_USE, 1.0f, 0.8f);
        world.spawnParticle(Particle.FLAME, location, 70, 6.0, 0.15, 6.0, 0.04);
    }

    /**
     * The cloud centre is refreshed from the owner's position every cloud tick, so the value
     * stored here is only the starting point.
     */
    private void activateToxic(Player player) {
        if (!checkCooldown(player, ArtifactType.TOXIC)) return;
        toxicCloudCenter.put(player.getUniqueId(), player.getLocation().clone());
        toxicCloudUntil.put(player.getUniqueId(), System.currentTimeMillis() + 10000L);
        setCooldown(player, ArtifactType.TOXIC);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 1.0f, 0.85f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SLIME_SQUISH, 0.7f, 0.75f);
    }

    /**
     * Concealment is applied once now and again every tick by tickShadowInvisibility, which also
     * hides the player from anyone who joins during the 8 seconds.
     */
    private void activateShadow(Player player) {
        if (!checkCooldown(player, ArtifactType.SHADOW)) return;
        shadowActiveUntil.put(player.getUniqueId(), System.currentTimeMillis() + 8000L);
        setCooldown(player, ArtifactType.SHADOW);
        applyShadowConcealment(player);
        player.getWorld().spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1.0, 0), 28, 0.35, 0.55, 0.35, 0.04);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.7f);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.5f, 0.6f);
    }

    /**
     * The Sun lasts 8 seconds with up to 12 flares; the first may fire 100 ms after activation.
     */
    private void activateSun(Player player) {
        if (!checkCooldown(player, ArtifactType.SUN)) return;
        long now = System.currentTimeMillis();
        sunActiveUntil.put(player.getUniqueId(), now + 8000L);
        sunFlaresRemaining.put(player.getUniqueId(), 12);
        sunNextFlareAt.put(player.getUniqueId(), now + 100L);
        setCooldown(player, ArtifactType.SUN);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.7f);
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.6f, 2.0f);
    }

    /**
     * Any earlier minions are removed first, so one player has at most one set. Three zombies
     * spawn 120° apart, 1.8 blocks out. Each has a Protection IV helmet and a Sharpness V sword,
     * neither of which can drop. All are removed after 240 ticks (12 seconds).
     */
    private void activateUndead(Player player) {
        if (!checkCooldown(player, ArtifactType.UNDEAD)) return;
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
                zombie.getEquipment().setHelmetDropChance(0.0f);
                zombie.getEquipment().setItemInMainHandDropChance(0.0f);
            }
            minionIds.add(zombie.getUniqueId());
        }
        undeadMinions.put(player.getUniqueId(), minionIds);
        setCooldown(player, ArtifactType.UNDEAD);
        world.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.0f, 0.85f);
        world.playSound(player.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 1.0f, 0.8f);
        Bukkit.getScheduler().runTaskLater(this, () -> removeUndeadMinions(player.getUniqueId()), 240L);
    }

    /**
     * The 1 second gap is checked and written here, which is what rate-limits shots in Wither
     * Form. Yield 0 and no incendiary mean the skull relies on onProjectileHit for its effect.
     */
    private void fireWitherSkull(Player player) {
        long now = System.currentTimeMillis();
        if (now < witherShotCooldownUntil.getOrDefault(player.getUniqueId(), 0L)) return;
        WitherSkull witherSkull = player.launchProjectile(WitherSkull.class);
        witherSkull.setYield(0.0f);
        witherSkull.setIsIncendiary(false);
        witherSkull.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "wither_skull");
        witherSkull.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(1.8));
        witherShotCooldownUntil.put(player.getUniqueId(), now + 1000L);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.0f, 1.1f);
    }

    private void fireOneOrb(Player player) {
        int charges = fireOrbCharges.getOrDefault(player.getUniqueId(), 0);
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
        if (charges - 1 <= 0) {
            fireOrbCharges.remove(player.getUniqueId());
            fireOrbUntil.remove(player.getUniqueId());
        }
        // This overload passes the task to the lambda, so it can cancel itself once the fireball
        // is gone. Every 2 ticks it lays a fresh fire patch at the fireball's position.
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (!smallFireball.isValid() || smallFireball.isDead()) {
                task.cancel();
                return;
            }
            createFireTrailAt(smallFireball.getLocation(), player);
        }, 0L, 2L);
    }

    /**
     * Every 2 ticks it drops orb state for owners who are offline, dead, out of orbs or past their
     * end time. Otherwise it makes the number of displays match the orb count and spaces them
     * evenly on a 0.7 radius circle 2.35 above the head. The angle advances by one radian per 260
     * ms, so a full turn takes about 1.6 seconds.
     */
    private void tickFireOrbs() {
        long now = System.currentTimeMillis();
        for (UUID uuid : new ArrayList<>(fireOrbCharges.keySet())) {
            Integer charges = fireOrbCharges.get(uuid);
            Long until = fireOrbUntil.get(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (charges == null || charges <= 0 || until == null || now >= until || player == null || !player.isOnline() || player.isDead()) {
                fireOrbCharges.remove(uuid);
                fireOrbUntil.remove(uuid);
                removeFireOrbDisplays(uuid);
                continue;
            }
            spawnFireOrbDisplays(player, charges);
            List<UUID> list = fireOrbDisplays.get(uuid);
            if (list == null) continue;
            Location location = player.getLocation().add(0, 2.35, 0);
            for (int i = 0; i < list.size(); i++) {
                Entity entity = Bukkit.getEntity(list.get(i));
                if (!(entity instanceof ItemDisplay itemDisplay)) continue;
                double angle = (System.currentTimeMillis() / 260.0) + i * (2 * Math.PI / Math.max(1, list.size()));
                Location orbLocation = location.clone().add(Math.cos(angle) * 0.7, 0.12 * Math.sin(angle * 1.75), Math.sin(angle) * 0.7);
                itemDisplay.teleport(orbLocation);
                player.getWorld().spawnParticle(Particle.SMALL_FLAME, orbLocation, 1, 0.01, 0.01, 0.01, 0.0);
            }
        }
    }

    /**
     * Drops ids whose entity no longer exists, then spawns or removes displays until the list
     * matches count. Displays are non-persistent, so none survive a restart.
     */
    private void spawnFireOrbDisplays(Player player, int count) {
        List<UUID> displays = fireOrbDisplays.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>());
        displays.removeIf(id -> Bukkit.getEntity(id) == null);

        while (displays.size() < count) {
            ItemDisplay display = player.getWorld().spawn(player.getLocation().add(0, 2.35, 0), ItemDisplay.class);
            display.setItemStack(new ItemStack(Material.FIRE_CHARGE));
            display.setBillboard(Display.Billboard.CENTER);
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

    /**
     * Removes the most recent display and drops the map entry when the list empties.
     */
    private void removeOneFireOrbDisplay(UUID uuid) {
        List<UUID> list = fireOrbDisplays.get(uuid);
        if (list == null || list.isEmpty()) return;
        UUID displayId = list.remove(list.size() - 1);
        Entity entity = Bukkit.getEntity(displayId);
        if (entity != null) entity.remove();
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

    /**
     * Runs each tick. The entry-set iterator of a ConcurrentHashMap supports remove, which deletes
     * an expired tornado and its centre in the same pass. A centre whose world is gone is treated
     * as expired.
     */
    private void tickTornadoes() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = tornadoActiveUntil.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Location location = tornadoCenters.get(entry.getKey());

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

    /**
     * Draws a 28-point spiral rising 0.4 per point to about 10.8 blocks and widening from 0.8 to
     * 2.69. The time-based angle makes it spin.
     */
    private void drawTornado(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        for (int i = 0; i < 28; i++) {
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

    /**
     * Pulls each non-friendly player toward a point 3.8 blocks above the base. The pull is 0.4
     * beyond 1.35 blocks and 0.14 inside, plus a 0.18 sideways part that makes them circle. Old
     * velocity is kept at 60%. Vertical speed is clamped to -0.08..0.42: a player 3.8 below the
     * point at rest gets 0.684 + 0.08, cut to 0.42. Total speed is capped at 1.35.
     */
    private void pullPlayersTowardTornado(Location location, UUID uuid) {
        World world = location.getWorld();
        if (world == null) return;

        Player player = Bukkit.getPlayer(uuid);
        Location pullCenter = location.clone().add(0.0, 3.8, 0.0);

        for (Entity entity : world.getNearbyEntities(location, 10.0, 8.0, 10.0)) {
            // isFriendly gives false for a null owner, so when the owner is offline every other
            // player in range is pulled.
            if (!(entity instanceof Player target) || target.isDead() || !target.isOnline() || target.getUniqueId().equals(uuid) || isFriendly(player, target)) continue;

            Vector toCenter = pullCenter.toVector().subtract(target.getLocation().toVector());
            Vector flat = new Vector(toCenter.getX(), 0.0, toCenter.getZ());
            double distance = flat.length();

            if (distance > 0.001) flat.normalize();

            Vector side = new Vector(-flat.getZ(), 0.0, flat.getX()).multiply(0.18);
            double pull = distance > 1.35 ? 0.4 : 0.14;
            Vector velocity = target.getVelocity().multiply(0.60);

            velocity.setX(velocity.getX() + flat.getX() * pull + side.getX());
            velocity.setZ(velocity.getZ() + flat.getZ() * pull + side.getZ());

            double heightDiff = (pullCenter.getY() - target.getLocation().getY()) * 0.18;
            velocity.setY(Math.max(-0.08, Math.min(0.42, velocity.getY() * 0.45 + heightDiff + 0.08)));

            if (velocity.length() > 1.35) {
                velocity = velocity.normalize().multiply(1.35);
            }

            target.setVelocity(velocity);
            target.setFallDistance(0.0f);

            // Damage roughly once per second
            if ((System.currentTimeMillis() / 50L) % 20L == 0L) {
                dealTrueHealthDamage(target, 1.0, player);
            }
        }
    }

    /**
     * Same iteration and expiry pattern as tickTornadoes, for domes.
     */
    private void tickLunarDomes() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = lunarDomeUntil.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Location location = lunarDomeCenter.get(entry.getKey());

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

    /**
     * Draws a hemisphere of radius 6 from six horizontal rings and eight slowly turning meridian
     * arcs. Ring k sits at angle k × 90° / 5. Ring 0 is the 6-block base circle at ground level,
     * and ring 5 collapses to a single point 6 blocks up.
     */
    private void drawLunarDome(Location center) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
    
        double radius = 6.0;
        int layers = 5;
    
        long now = System.currentTimeMillis();
        Particle.DustOptions pale = new Particle.DustOptions(Color.fromRGB(188, 156, 255), 1.25f);
        Particle.DustOptions deep = new Particle.DustOptions(Color.fromRGB(122, 88, 214), 0.95f);
    
        for (int layer = 0; layer <= layers; layer++) {
            double theta = (Math.PI / 2.0) * layer / layers;
            double y = Math.sin(theta) * radius;
            double ringRadius = Math.cos(theta) * radius;
            int points = 30;
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0) * i / points + now / 900.0;
                double x = center.getX() + Math.cos(angle) * ringRadius;
                double z = center.getZ() + Math.sin(angle) * ringRadius;
                Location pointLoc = new Location(world, x, center.getY() + y, z);
                world.spawnParticle(Particle.DUST, pointLoc, 1, 0.01, 0.01, 0.01, 0, layer % 2 == 0 ? pale : deep);
                if (layer == 0 || layer == layers || i % 6 == 0) {
                    world.spawnParticle(Particle.END_ROD, pointLoc, 1, 0, 0, 0, 0);
                }
            }
        }
    
        for (int arc = 0; arc < 8; arc++) {
            double angle = (Math.PI * 2.0) * arc / 8.0 + (now / 1400.0);
            for (int i = 0; i <= 10; i++) {
                double theta = (Math.PI / 2.0) * i / 10.0;
                double y = Math.sin(theta) * radius;
                double ringRadius = Math.cos(theta) * radius;
                double x = center.getX() + Math.cos(angle) * ringRadius;
                double z = center.getZ() + Math.sin(angle) * ringRadius;
                Location arcLoc = new Location(world, x, center.getY() + y, z);
                world.spawnParticle(Particle.WITCH, arcLoc, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Scans a box 6.5 wide and 8 tall around the centre. The owner and mutual friends get Strength
     * II; everyone else gets Slowness II, Blindness and Glowing, all for 3 seconds and renewed
     * every tick. The push applies to allies and enemies alike.
     */
    private void enforceLunarDome(Location center, UUID ownerId) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        Player owner = Bukkit.getPlayer(ownerId);
        double radius = 6.0;
        double radiusSquared = radius * radius;
    
        for (Entity entity : world.getNearbyEntities(center, radius + 0.5, 8, radius + 0.5)) {
            if (!(entity instanceof Player target)) {
                continue;
            }
            boolean allied = isFriendly(owner, target) || target.getUniqueId().equals(ownerId);
            Vector toCenter = target.getLocation().toVector().subtract(center.toVector());
            double dist2 = toCenter.getX() * toCenter.getX() + toCenter.getZ() * toCenter.getZ();
    
            if (!allied) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1, true, false, true));
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, true, false, true));
                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, true, false, true));
            } else {
                target.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60, 1, true, false, true));
            }
    
            // Players outside the dome wall are pushed back towards the center.
            if (dist2 > radiusSquared) {
                Vector pushOut = toCenter.setY(0).normalize().multiply(-0.45);
                target.setVelocity(pushOut.setY(0.2));
            }
        }
    }

    /**
     * Runs every 2 ticks, ending the cloud when its owner is offline, dead or past the end. It
     * draws a 36-point ring of radius 6 around the owner. Each non-friendly player inside that
     * radius and within 2.5 blocks vertically loses 0.5 saturation per run, 5 per second.
     */
    private void tickToxicClouds() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = toxicCloudUntil.entrySet().iterator();
    
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID ownerId = entry.getKey();
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                toxicCloudCenter.remove(ownerId);
                iterator.remove();
                continue;
            }
    
            if (now >= entry.getValue()) {
                toxicCloudCenter.remove(ownerId);
                iterator.remove();
                continue;
            }
    
            Location center = owner.getLocation().clone().add(0, 0.08, 0);
            toxicCloudCenter.put(ownerId, center.clone());
    
            World world = center.getWorld();
            if (world == null) {
                iterator.remove();
                continue;
            }
    
            double radius = 6.0;
            Particle.DustOptions green = new Particle.DustOptions(Color.fromRGB(77, 208, 70), 1.3f);
            Particle.DustOptions toxic = new Particle.DustOptions(Color.fromRGB(161, 255, 99), 0.95f);
            int points = 36;
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0) * i / points + (now / 420.0);
                double cloudRadius = radius + Math.sin(i + (now / 200.0)) * 0.08;
                Location spot = new Location(world, center.getX() + Math.cos(angle) * cloudRadius, center.getY(), center.getZ() + Math.sin(angle) * cloudRadius);
                world.spawnParticle(Particle.DUST, spot, 1, 0.01, 0.01, 0.01, 0, i % 2 == 0 ? green : toxic);
                world.spawnParticle(Particle.SPORE_BLOSSOM_AIR, spot.clone().add(0, 0.3, 0), 1, 0.0, 0.06, 0.0, 0.0);
    
                if (i % 6 == 0) {
                    world.spawnParticle(Particle.DUST, spot.clone().add(0, 0.55, 0), 2, 0.03, 0.12, 0.03, 0.0, green);
                }
            }
    
            for (Entity entity : world.getNearbyEntities(center, radius + 0.5, 2.5, radius + 0.5)) {
                if (!(entity instanceof Player target) || target.getUniqueId().equals(ownerId)) {
                    continue;
                }
                if (isFriendly(owner, target)) {
                    continue;
                }
    
                if (horizontalDistanceSquared(target.getLocation(), center) <= radius * radius) {
                    target.setSaturation(Math.max(0f, target.getSaturation() - 0.5f));
                    world.spawnParticle(Particle.SNEEZE, target.getLocation().add(0, 1.0, 0), 2, 0.16, 0.25, 0.16, 0.02);
                }
            }
        }
    }

    private void applyToxicRainDropDamage(Player owner, Location center, long now) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        Location dropSampleBase = center.clone().add(0, 1.0, 0);
        for (Entity entity : world.getNearbyEntities(dropSampleBase, 0.7, 1.6, 0.7)) {
            if (!(entity instanceof LivingEntity target)) {
                continue;
            }

            if (entity.getUniqueId().equals(owner.getUniqueId())) {
                continue;
            }

            if (entity instanceof Player player && isFriendly(owner, player)) {
                continue;
            }

            long lastHit = toxicRainHitUntil.getOrDefault(entity.getUniqueId(), 0L);
            if (now < lastHit) {
                continue;
            }

            dealTrueHealthDamage(target, 1.0, owner);
            if (entity instanceof Player player) {
                damageArmor(player, 5);
            }

            toxicRainHitUntil.put(entity.getUniqueId(), now + 350L);
            world.playSound(entity.getLocation(), Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER_INTO_CAULDRON, 0.5f, 0.7f);
        }
    }

    /**
     * Runs every 10 ticks. Minions that no longer exist are pruned, and the owner's entry goes
     * when none are left. The survivors' Speed, Strength and Weaving are renewed for 30 ticks,
     * which spans the gap to the next run. All are set on the nearest non-friendly player within
     * 20 blocks.
     */
    private void tickUndeadMinions() {
        for (Map.Entry<UUID, List<UUID>> entry : new ArrayList<>(undeadMinions.entrySet())) {
            UUID ownerId = entry.getKey();
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                removeUndeadMinions(ownerId);
                continue;
            }

            List<UUID> mobIds = entry.getValue();
            mobIds.removeIf(id -> {
                Entity e = Bukkit.getEntity(id);
                return !(e instanceof Zombie zombie) || !zombie.isValid() || zombie.isDead();
            });

            if (mobIds.isEmpty()) {
                undeadMinions.remove(ownerId);
                continue;
            }

            Player nearest = findNearestUnfriendlyPlayer(owner, 20.0);
            for (UUID minionId : mobIds) {
                Entity entity = Bukkit.getEntity(minionId);
                if (!(entity instanceof Zombie zombie)) {
                    continue;
                }

                zombie.setInvulnerable(true);
                zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 1, false, false, true));
                zombie.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 30, 1, false, false, true));
                zombie.addPotionEffect(new PotionEffect(PotionEffectType.WEAVING, 30, 0, false, false, true));

                if (nearest != null && nearest.isOnline() && !nearest.isDead()) {
                    zombie.setTarget(nearest);
                }
            }
        }
    }

    /**
     * Searches a cube of side 2 × range around the source and compares squared distances. Null
     * when no other non-friendly player is in range.
     */
    private Player findNearestUnfriendlyPlayer(Player source, double range) {
        Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (Entity entity : source.getWorld().getNearbyEntities(source.getLocation(), range, range, range)) {
            if (!(entity instanceof Player target)) {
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

    /**
     * Removing the map entry first means the loop and any repeated call handle each minion at most
     * once.
     */
    private void removeUndeadMinions(UUID ownerId) {
        List<UUID> mobIds = undeadMinions.remove(ownerId);
        if (mobIds == null) {
            return;
        }
        for (UUID minionId : mobIds) {
            Entity entity = Bukkit.getEntity(minionId);
            if (entity != null) {
                entity.remove();
            }
        }
    }

    /**
     * Lays burning patches on the floor in a 7×7 grid around the point. Cells with x² + z² above
     * 10.5 are skipped, leaving 37 cells. The floor is looked for 0.35 below the point, then one
     * block lower; a cell with air at both is skipped. Each patch sits on top of its floor block
     * for 4.5 seconds.
     */
    private void createFireTrailAt(Location center, Player owner) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        int radius = 3;
        Location base = center.clone();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if ((x * x + z * z) > 10.5) {
                    continue;
                }

                Location trailLoc = base.clone().add(x, 0, z);
                Block floor = trailLoc.clone().subtract(0, 0.35, 0).getBlock();
                if (floor.getType().isAir()) {
                    floor = floor.getRelative(0, -1, 0);
                }
                if (floor.getType().isAir()) {
                    continue;
                }
                if (owner != null) {
                    groundEffects.add(new GroundEffect(floor.getLocation().add(0.5, 1.0, 0.5), owner.getUniqueId(), System.currentTimeMillis() + 4_500L));
                    continue;
                }
                groundEffects.add(new GroundEffect(floor.getLocation().add(0.5, 1.0, 0.5), null, System.currentTimeMillis() + 4_500L));
            }
        }
    }

    /**
     * Runs every 4 ticks. Each patch costs a non-friendly player standing on it 1 health and sets
     * them burning for at least 40 ticks. The 750 ms gate in fireTrailDamageUntil limits this to
     * about one hit per 0.75 s however many patches overlap. An ownerless patch spares nobody.
     */
    private void tickGroundEffects() {
        long now = System.currentTimeMillis();
        // Iterates over a snapshot, so removing from the list here is safe.
        for (GroundEffect effect : groundEffects) {
            if (now >= effect.endAt()) {
                groundEffects.remove(effect);
                continue;
            }
            World world = effect.location().getWorld();
            if (world == null) {
                groundEffects.remove(effect);
                continue;
            }

            world.spawnParticle(Particle.FLAME, effect.location(), 6, 0.28, 0.02, 0.28, 0.01);
            world.spawnParticle(Particle.SMOKE, effect.location(), 2, 0.18, 0.02, 0.18, 0.01);

            Player owner = effect.owner() == null ? null : Bukkit.getPlayer(effect.owner());
            for (Entity entity : world.getNearbyEntities(effect.location(), 0.75, 1.2, 0.75)) {
                if (!(entity instanceof Player target)) {
                    continue;
                }
                if (effect.owner() != null && target.getUniqueId().equals(effect.owner())) {
                    continue;
                }
                if (owner != null && isFriendly(owner, target)) {
                    continue;
                }

                long damageReadyAt = fireTrailDamageUntil.getOrDefault(target.getUniqueId(), 0L);
                if (now < damageReadyAt) {
                    continue;
                }

                dealTrueHealthDamage(target, 1.0, owner);
                target.setFireTicks(Math.max(target.getFireTicks(), 40));
                fireTrailDamageUntil.put(target.getUniqueId(), now + 750L);
            }
        }
    }

    /**
     * Called from the 5-tick sweep. A zone whose world is gone or whose time is up has its blocks
     * restored and is removed. Otherwise every living entity, not just players, within horizontal
     * distance 6 keeps burning. It also loses 2 health at most once a second, with the owner and
     * mutual friends spared.
     */
    private void tickFireZones() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, FireZone> entry : new ArrayList<>(fireZones.entrySet())) {
            FireZone zone = entry.getValue();
            World world = zone.center().getWorld();
            if (world == null || now >= zone.endAt()) {
                restoreFireZone(zone);
                fireZones.remove(entry.getKey());
                continue;
            }

            for (Entity ent : world.getNearbyEntities(zone.center(), 6.5, 2.5, 6.5)) {
                if (!(ent instanceof LivingEntity living) || ent.getUniqueId().equals(entry.getKey())) {
                    continue;
                }
                if (ent instanceof Player target && isFriendly(Bukkit.getPlayer(entry.getKey()), target)) {
                    continue;
                }

                if (horizontalDistanceSquared(ent.getLocation(), zone.center()) > 36.0) {
                    continue;
                }

                living.setFireTicks(Math.max(living.getFireTicks(), 40));
                long nextAllowed = fireTrailDamageUntil.getOrDefault(living.getUniqueId(), 0L);
                if (now < nextAllowed) {
                    continue;
                }

                dealTrueHealthDamage(living, 2.0, Bukkit.getPlayer(entry.getKey()));
                fireTrailDamageUntil.put(living.getUniqueId(), now + 1_000L);
            }
        }
    }

    /**
     * A saved block is written back only while it is still one of the three ring materials, so a
     * block changed since by something else is left alone. Fire directly above each is cleared.
     */
    private void restoreFireZone(FireZone zone) {
        for (Map.Entry<Location, BlockData> entry : zone.originals().entrySet()) {
            Block block = entry.getKey().getBlock();
            if (block.getType() == Material.MAGMA_BLOCK || block.getType() == Material.NETHERRACK || block.getType() == Material.BLACKSTONE) {
                block.setBlockData(entry.getValue(), false);
            }
            Block up = block.getRelative(0, 1, 0);
            if (up.getType() == Material.FIRE) {
                up.setType(Material.AIR, false);
            }
        }
    }

    /**
     * Tosses ten falling-block copies of nearby ground blocks outward for show. They neither drop
     * items nor hurt anyone and are deleted after one second. The source blocks are not changed.
     * Angles are evenly spaced with up to 0.2 rad of jitter, at 1.2 to 3.8 blocks from the centre.
     */
    private void launchEarthChunks(Location center) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        int pieces = 10;
        for (int i = 0; i < pieces; i++) {
            double angle = (Math.PI * 2.0) * i / pieces + random.nextDouble() * 0.2;
            double radius = 1.2 + random.nextDouble() * 2.6;
            Location spotBase = center.clone().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            Block target = resolveBurstBlock(spotBase);
            if (target == null || target.getType().isAir()) {
                continue;
            }

            FallingBlock falling = world.spawnFallingBlock(target.getLocation().add(0.5, 1.05, 0.5), target.getBlockData());
            falling.setDropItem(false);
            falling.setHurtEntities(false);
            falling.setVelocity(new Vector(Math.cos(angle) * (0.16 + random.nextDouble() * 0.1), 0.55 + random.nextDouble() * 0.18, Math.sin(angle) * (0.16 + random.nextDouble() * 0.1)));
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (falling.isValid()) {
                    falling.remove();
                }
            }, 20L);
        }
    }

    /**
     * Looks 0.25 below the point, then one block lower, and falls back to the highest block in
     * that column when both are air.
     */
    private Block resolveBurstBlock(Location probeBase) {
        Block block = probeBase.clone().subtract(0.0, 0.25, 0.0).getBlock();
        if (block.getType().isAir()) {
            Block fallback = block.getRelative(0, -1, 0);
            if (fallback.getType().isAir()) {
                return probeBase.getWorld().getHighestBlockAt(probeBase);
            }
            return fallback;
        }
        return block;
    }

    /**
     * Removing the state first makes repeat calls no-ops. When the player is offline the state is
     * dropped without touching speeds. Walk speed 0.2 and fly speed 0.1 are the default player
     * values.
     */
    private void thawPlayer(UUID playerId, boolean message) {
        FrozenState state = frozenStates.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || state == null) {
            return;
        }

        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
        if (message) {
            player.sendMessage(color("&b[Artifact] &fYou are no longer frozen."));
        }
    }

    /**
     * The form's maps are cleared before anything else, so the sweep and onInteract stop treating
     * the player as transformed. The saved flight state is then restored. Flying is re-enabled
     * only together with allowFlight, because Bukkit rejects flying for a player not allowed to
     * fly.
     */
    private void endWitherForm(Player player, boolean messagePlayer) {
        witherActiveUntil.remove(player.getUniqueId());
        witherShotCooldownUntil.remove(player.getUniqueId());

        tryUndisguise(player);

        WitherState state = witherStates.remove(player.getUniqueId());
        if (state != null) {
            player.setAllowFlight(state.allowFlight());
            player.setFlying(state.allowFlight() && state.flying());
            player.setFlySpeed(state.flySpeed());
            player.setWalkSpeed(state.walkSpeed());
        }

        player.removePotionEffect(PotionEffectType.RESISTANCE);
        player.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);

        if (messagePlayer) {
            player.sendMessage(color("&8[Artifact] &7Wither Form ended."));
        }
    }

    /**
     * Reaches the disguise plugin's API entirely by reflection, so this class needs none of its
     * types to compile or load. It builds a WITHER mob disguise that the player can also see,
     * replaces the player's sounds and keeps the player's own hitbox. Any failure is logged and
     * returns false, and activateWither then refunds the Charges.
     */
    private boolean tryDisguiseWither(Player player) {
        Plugin libsDisguises = Bukkit.getPluginManager().getPlugin("LibsDisguises");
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
            Object witherType = Enum.valueOf(disguiseTypeClass.asSubclass(Enum.class), "WITHER");

            Constructor<?> mobDisguiseCtor = mobDisguiseClass.getConstructor(disguiseTypeClass);
            Object mobDisguise = mobDisguiseCtor.newInstance(witherType);

            mobDisguiseClass.getMethod("setViewSelfDisguise", boolean.class).invoke(mobDisguise, true);
            mobDisguiseClass.getMethod("setReplaceSounds", boolean.class).invoke(mobDisguise, true);
            mobDisguiseClass.getMethod("setModifyBoundingBox", boolean.class).invoke(mobDisguise, false);

            Method disguiseEntity = disguiseApiClass.getMethod("disguiseEntity", Entity.class, disguiseClass);
            disguiseEntity.invoke(null, player, mobDisguise);
            return true;
        } catch (Throwable throwable) {
            getLogger().warning("Failed to start LibsDisguises wither disguise: " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Checks whether the player is disguised first, so calls on a player who never transformed
     * change nothing; reflection failures are only logged.
     */
    private void tryUndisguise(Player player) {
        Plugin libsDisguises = Bukkit.getPluginManager().getPlugin("LibsDisguises");
        if (libsDisguises == null || !libsDisguises.isEnabled()) {
            return;
        }

        try {
            Class<?> disguiseApiClass = Class.forName("me.libraryaddict.disguise.DisguiseAPI");
            Method isDisguised = disguiseApiClass.getMethod("isDisguised", Entity.class);
            boolean disguised = (boolean) isDisguised.invoke(null, player);
            if (!disguised) {
                return;
            }

            Method undisguise = disguiseApiClass.getMethod("undisguiseToAll", Entity.class);
            undisguise.invoke(null, player);
        } catch (Throwable throwable) {
            getLogger().warning("Failed to end LibsDisguises disguise: " + throwable.getMessage());
        }
    }

    /**
     * Schedules one delayed task per installment rather than a repeating task. Each checks at run
     * time that the target is still alive and not a mutual friend. With total 4.0, 8 installments
     * and interval 5 this gives 0.5 health at ticks 5, 10 … 40.
     */
    private void applyBleedingTrueDamage(Player attacker, LivingEntity target, double total, int ticks, long intervalTicks) {
        double perTick = total / ticks;
        for (int i = 1; i <= ticks; i++) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (!target.isValid() || target.isDead()) {
                    return;
                }
                if (target instanceof Player player && isFriendly(attacker, player)) {
                    return;
                }
                dealTrueDamage(target, perTick, attacker);
            }, intervalTicks * i);
        }
    }

    /**
     * Subtracts health directly, so no damage event fires and armour, enchantments and potion
     * effects do not reduce it. Clearing the no-damage ticks first keeps vanilla invulnerability
     * frames from blocking later hits, and the hurt effect shows the red flash. Health is floored
     * at 0, which kills.
     */
    private void dealTrueDamage(LivingEntity target, double damage, Player attacker) {
        if (!target.isValid() || target.isDead()) return;

        target.setNoDamageTicks(0);
        target.setHealth(Math.max(0.0D, target.getHealth() - damage));
        target.playEffect(EntityEffect.HURT);
    }

    /**
     * Works the same way as dealTrueDamage: direct health loss, no damage event, floored at zero.
     */
    private void dealTrueHealthDamage(LivingEntity target, double damage, Player attacker) {
        if (!target.isValid() || target.isDead()) return;

        target.setNoDamageTicks(0);
        target.setHealth(Math.max(0.0D, target.getHealth() - damage));
        target.playEffect(EntityEffect.HURT);
    }

    /**
     * Both the map entry and the bat entity are removed; the Vampire task then cancels itself when
     * it no longer finds the bat.
     */
    private void cancelBat(Player player) {
        UUID batId = vampireBat.remove(player.getUniqueId());
        if (batId != null) {
            Entity entity = Bukkit.getEntity(batId);
            if (entity != null) entity.remove();
        }
    }

    /**
     * Ends effects that outlive a click: invisibility, fire orbs, toxic cloud, Sun flares and
     * charge, fire ring, minions and bat. The fire ring's saved blocks are written back whatever
     * they are now, and fire above them is not cleared here.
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
                entry.getKey().getBlock().setBlockData(entry.getValue(), false);
            }
        }
        removeUndeadMinions(player.getUniqueId());
        cancelBat(player);
    }

    /**
     * Runs each tick. Expired entries go through the iterator before endShadowInvisibility, which
     * removes the same key again with no effect. Entries for absent or dead players are dropped
     * without showing them again.
     */
    private void tickShadowInvisibility() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = shadowActiveUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline() || player.isDead()) {
                iterator.remove();
                continue;
            }
            if (now >= entry.getValue()) {
                iterator.remove();
                endShadowInvisibility(player, true);
                continue;
            }
            applyShadowConcealment(player);
            player.getWorld().spawnParticle(Particle.SMOKE, player.getLocation().add(0.0, 0.95, 0.0), 3, 0.15, 0.35, 0.15, 0.005);
        }
    }

    /**
     * Invisibility alone leaves armour and held items visible; hidePlayer also takes the player
     * entity off each other viewer's client.
     */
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
     * Reverses both parts of the concealment for every online viewer.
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

    /**
     * Runs each tick in two passes. The first ends expired or orphaned Sun states, draws the aura
     * and fires a flare at the nearest non-friendly player within 20 blocks when one is due. A
     * missed attempt costs no flare but still waits 250 ms. The second pass steers every live
     * flare toward its target.
     */
    private void tickSunArtifacts() {
        long now = System.currentTimeMillis();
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
            if (!(entity instanceof SmallFireball orb) || !orb.isValid() || orb.isDead()) {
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

            Vector direction = target.getLocation().add(0.0, 1.0, 0.0).toVector().subtract(orb.getLocation().toVector());
            if (direction.lengthSquared() > 0.00001D) {
                // Blends 65% of the current velocity with a 0.9 pull toward the target's chest,
                // then normalises to a fixed speed of 0.92. The flare therefore turns gradually
                // without speeding up.
                orb.setVelocity(orb.getVelocity().multiply(0.65D).add(direction.normalize().multiply(0.9D)).normalize().multiply(0.92D));
            }

            orb.getWorld().spawnParticle(Particle.FLAME, orb.getLocation(), 3, 0.02, 0.02, 0.02, 0.01);
            orb.getWorld().spawnParticle(Particle.END_ROD, orb.getLocation(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Draws an 18-point ring of radius 0.85 (±0.08) with a gentle wobble, plus a dense core, 2.7
     * blocks above the player.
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
     * The projectile is launched from the player, then moved to the aura 2.7 blocks above their
     * head and aimed at the target's chest with gravity off. If the target sits exactly at that
     * point, the player's facing is used instead. Registering it in solarFlareTargets hands it to
     * the homing pass.
     */
    private void fireSolarFlare(Player shooter, Player target) {
        Location start = shooter.getLocation().add(0.0, 2.7D, 0.0);
        Vector direction = target.getLocation().add(0.0, 1.0, 0.0).toVector().subtract(start.toVector());
        if (direction.lengthSquared() < 0.00001D) {
            direction = shooter.getLocation().getDirection();
        }

        SmallFireball orb = shooter.launchProjectile(SmallFireball.class);
        orb.teleport(start);
        orb.setIsIncendiary(false);
        orb.setGravity(false);
        orb.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING, "solar_flare");
        orb.setVelocity(direction.normalize().multiply(0.92D));
        solarFlareTargets.put(orb.getUniqueId(), target.getUniqueId());
        shooter.getWorld().playSound(start, Sound.ENTITY_BLAZE_SHOOT, 0.6F, 1.8F);
        shooter.getWorld().spawnParticle(Particle.FLASH, start, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Called every 2 ticks from applyPassiveStates. The charge restarts if the artifact is not
     * carried, the 60 second recharge is running, the player stops sneaking, leaves daylight or
     * moves off the anchor. After 5 seconds without a restart, health, food and saturation are
     * filled. Sneaking from t = 0 ms heals at the first check at or after 5000 ms.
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
        // 0.0004 is 0.02 squared. A fresh anchor also resets the start time, so leaving and coming
        // back never resumes an earlier charge.
        if (anchor == null || anchor.getWorld() != current.getWorld() || current.distanceSquared(anchor) > 0.0004D) {
            sunPassiveAnchors.put(uuid, current);
            sunPassiveChargeStart.put(uuid, now);
            return;
        }

        player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0.0, 1.05, 0.0), 1, 0.12, 0.2, 0.12, 0.0);
        long startedAt = sunPassiveChargeStart.getOrDefault(uuid, now);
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
     * Only the overworld counts, up to time 12300. The player must also stand at or above the
     * highest block in their column, so any roof above, of any block type, counts as shade.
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
     * Lists the damage causes the Shadow dodge covers; falls, fire, drowning and the rest are
     * never dodged.
     */
    private boolean isIncomingAttackCause(EntityDamageEvent.DamageCause cause) {
        return switch (cause) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, ENTITY_EXPLOSION, DRAGON_BREATH, MAGIC, SONIC_BOOM, THORNS -> true;
            default -> false;
        };
    }

    private double horizontalDistanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Below radius 0.05 nothing is drawn. Point count grows with size, about 9 per block of radius
     * with a minimum of 14, so radius 6 gives 54 points.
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
     * Adds the same durability loss to every damageable armour piece. A piece whose damage would
     * reach its maximum is removed outright. The array is written back only when something
     * changed.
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
     * Charges live in the player's persistent data, so they last across logins and restarts. A
     * player with none stored has 0.
     */
    private int getCharges(Player player) {
        return player.getPersistentDataContainer().getOrDefault(chargesKey, PersistentDataType.INTEGER, 0);
    }

    /**
     * Clamps at zero, so callers may pass a negative result, as /charge remove does.
     */
    private void setCharges(Player player, int amount) {
        player.getPersistentDataContainer().set(chargesKey, PersistentDataType.INTEGER, Math.max(0, amount));
    }

    /**
     * Leaves the balance untouched and returns false when it is too small.
     */
    private boolean consumeCharges(Player player, int amount) {
        int current = getCharges(player);
        if (current < amount) return false;
        setCharges(player, current - amount);
        return true;
    }

    /**
     * Any Overclocker anywhere in the inventory contents counts; it does not need to be held.
     */
    private boolean hasOverclocker(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isOverclocker(item)) return true;
        }
        return false;
    }

    /**
     * Checks material, meta and marker, so a renamed plain clock or another emerald-like item does
     * not match.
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
     * addItem returns whatever did not fit, and that part is dropped at the player's feet.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        overflow.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
    }

    /**
     * Below 3 Charges, one Charge is added. At 3 or more, only an Overclocker owner may go higher;
     * they also heal 2 health and every cooldown is cut by 5 seconds, not below now. A cooldown
     * ending in 12 s then ends in 7 s, and one ending in 3 s ends now. Without an Overclocker the
     * item is kept. Otherwise one item leaves the hand.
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
            player.sendMessage(color("&cYou need an Overclocker to store more than 3 Charges."));
            return;
        } else {
            setCharges(player, charges + 1);
            player.sendMessage(color("&b+1 Charge"));
        }

        if (item.getAmount() <= 1) {
            // An amount of 0 empties the stack, and writing it back clears the hand slot.
            item.setAmount(0);
        } else {
            item.setAmount(item.getAmount() - 1);
        }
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

    private boolean isChargeItem(ItemStack item) {
        return item != null
                && item.getType() == Material.EMERALD
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(chargeItemKey, PersistentDataType.BYTE);
    }

    /**
     * A zero or negative amount, or a balance below the amount, changes nothing and returns false.
     * The balance is reduced before the item is given, and leftovers are dropped at the player's
     * feet.
     */
    private boolean withdrawChargesToItem(Player player, int amount) {
        if (amount <= 0) {
            return false;
        }
        int current = getCharges(player);
        if (current < amount) {
            return false;
        }
        setCharges(player, current - amount);
        ItemStack chargeItem = createChargeItem();
        chargeItem.setAmount(amount);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(chargeItem);
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        return true;
    }

    /**
     * Finds an artifact in the main hand, then the off hand, then inventory slots 0–35. It
     * replaces it with a different random type that keeps the old item's enchantments. If the
     * player holds no artifact, any of the 17 types may come out and the new artifact is added to
     * the inventory.
     */
    private void rerollPlayerArtifact(Player player) {
        int slot = findArtifactSlotForReroll(player, null);
        ItemStack current = slot == Integer.MIN_VALUE ? null : getRerollTargetItem(player, slot);
        ArtifactType currentType = current == null ? null : getArtifactType(current);
        List<ArtifactType> pool = Arrays.stream(ArtifactType.values())
                .filter(type -> currentType == null || type != currentType)
                .toList();
        ArtifactType rerolled = pool.get(random.nextInt(pool.size()));
        ItemStack newArtifact;
        if (currentType == null) {
            newArtifact = createArtifactItem(rerolled);
        } else {
            newArtifact = createArtifactItem(rerolled, current);
        }
        if (slot != Integer.MIN_VALUE) {

            setRerollTargetItem(player, slot, newArtifact);
        } else {

            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(newArtifact);
            leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
        player.getWorld().playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1.2f);
    }

    /**
     * Picks one of four outcomes with equal odds and stores it for applyGamble. Blessing also
     * gives Speed III for 8 seconds at once. Fortune resets its hit count. The other outcomes act
     * only on later melee hits.
     */
    private void activateLuck(Player player) {
        if (!checkCooldown(player, ArtifactType.LUCK)) {
            return;
        }

        String[] rolls = {"luck", "fortune", "blessing", "jackpot"};
        String roll = rolls[random.nextInt(rolls.length)];

        gambleStates.put(player.getUniqueId(), roll);
        if (roll.equals("fortune")) fortuneHits.put(player.getUniqueId(), 0);
        if (roll.equals("blessing")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 160, 2, false, true, true));
        }

        player.sendMessage(color("&a🍀 You gambled your Luck Artifact..."));
        player.sendMessage(color(
                roll.equals("jackpot") ? "&6🎰 JACKPOT!" :
                        roll.equals("fortune") ? "&b💎 FORTUNE!" :
                                roll.equals("blessing") ? "&d✨ BLESSING!" :
                                        "&a🍀 LUCK!"
        ));

        setCooldown(player, ArtifactType.LUCK);
    }

    /**
     * "luck" ends on the first hit, with a 25% chance of +2 absorption up to a cap of 20.
     * "fortune" lasts two hits, each with a 20% chance to heal 1. "jackpot" fires only on a player
     * victim, so hitting a mob leaves it waiting. The victim's combat items are locked for 7
     * seconds and they lose up to 40 experience. The attacker gains 10 per non-null armour slot,
     * up to 40.
     */
    private void applyGamble(Player attacker, LivingEntity victim) {
        String state = gambleStates.get(attacker.getUniqueId());
        if (state == null) return;

        if (state.equals("luck")) {
            if (random.nextDouble() < 0.25) {
                attacker.setAbsorptionAmount(Math.min(20, attacker.getAbsorptionAmount() + 2));
            }
            gambleStates.remove(attacker.getUniqueId());
        } else if (state.equals("fortune")) {
            if (random.nextDouble() < 0.20) {
                attacker.setHealth(Math.min(attacker.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(), attacker.getHealth() + 1));
            }
            int hits = fortuneHits.merge(attacker.getUniqueId(), 1, Integer::sum);
            if (hits >= 2) {
                fortuneHits.remove(attacker.getUniqueId());
                gambleStates.remove(attacker.getUniqueId());
            }
        } else if (state.equals("jackpot") && victim instanceof Player target) {
            jackpotLocks.put(target.getUniqueId(), System.currentTimeMillis() + 7000);
            jackpotOwners.put(target.getUniqueId(), attacker.getUniqueId());

            int xp = Math.min(40, target.getTotalExperience());
            target.giveExp(-xp);

            for (ItemStack armorPiece : attacker.getInventory().getArmorContents()) {
                if (armorPiece != null) attacker.giveExp(10);
            }

            gambleStates.remove(attacker.getUniqueId());
            target.sendMessage(color("&cYour combat items are locked for 7 seconds!"));
        }
    }

    /**
     * Expired locks are deleted when checked, so no timer is needed to clear them.
     */
    private boolean isLocked(Player player) {
        Long until = jackpotLocks.get(player.getUniqueId());
        if (until == null) return false;

        if (System.currentTimeMillis() >= until) {
            jackpotLocks.remove(player.getUniqueId());
            jackpotOwners.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    /**
     * Without an Overclocker only enough Charges to reach 3 are absorbed. With 1 Charge and a
     * stack of 5, 2 are absorbed and the remaining 3 are picked up as ordinary Charge items. A
     * full absorb cancels the pickup and deletes the ground item. At 3 or more without an
     * Overclocker the whole stack is picked up as items.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChargePickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!isChargeItem(event.getItem().getItemStack())) {
            return;
        }

        int n = event.getItem().getItemStack().getAmount();
        int current = getCharges(player);
        int allowed = hasOverclocker(player) ? n : Math.min(n, Math.max(0, 3 - current));

        if (allowed <= 0) {
            return;
        }

        setCharges(player, current + allowed);

        if (allowed == n) {
            event.setCancelled(true);
            event.getItem().remove();
        } else {
            event.getItem().getItemStack().setAmount(n - allowed);
        }

        player.sendMessage(color("&b+" + allowed + " Charge" + (allowed == 1 ? "" : "s")));
    }

    /**
     * Adds one Charge item to the drops when the last damage came from another player, directly or
     * by projectile. Suicide gives nothing. onDeath keeps only artifacts, so this Charge stays in
     * the drops.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPvPDeath(PlayerDeathEvent event) {
        EntityDamageEvent lastDamage = event.getPlayer().getLastDamageCause();
        if (!(lastDamage instanceof EntityDamageByEntityEvent damageEvent)) {
            return;
        }

        Player killer = getAttackingPlayer(damageEvent.getDamager());
        if (killer == null) {
            return;
        }
        if (killer.getUniqueId().equals(event.getPlayer().getUniqueId())) {
            return;
        }

        event.getDrops().add(createChargeItem());
    }

    /**
     * Only melee hits on non-friends advance or trigger a stored gamble.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGambleHit(EntityDamageByEntityEvent event) {
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null) return;

        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        if (isFriendly(attacker, victim)) return;

        applyGamble(attacker, victim);
    }

    /**
     * While locked, right-clicking with a sword, axe, golden apple or cobweb in the main hand is
     * cancelled with a message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedInteract(PlayerInteractEvent event) {
        if (!isLocked(event.getPlayer())) return;
        if (!isCombatItem(event.getPlayer().getInventory().getItemInMainHand())) return;

        event.setCancelled(true);
        event.getPlayer().sendMessage(color("&cThat item is locked!"));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedConsume(PlayerItemConsumeEvent event) {
        if (!isLocked(event.getPlayer())) return;
        // Of the combat items, only plain and enchanted golden apples can be eaten.
        if (!isCombatItem(event.getItem())) return;
        event.setCancelled(true);
    }

    /**
     * While locked, only cobweb placement is blocked; other blocks place normally.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedPlace(BlockPlaceEvent event) {
        if (!isLocked(event.getPlayer())) return;
        if (event.getBlockPlaced().getType() != Material.COBWEB) return;
        event.setCancelled(true);
    }

    /**
     * While locked, any click is cancelled if the player's own inventory holds a combat item
     * anywhere, so a locked player with a sword cannot rearrange the inventory at all.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!isLocked(player)) return;

        for (ItemStack item : event.getView().getBottomInventory().getContents()) {
            if (isCombatItem(item)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * The "_SWORD" and "_AXE" suffixes match every sword and axe, but not pickaxes, whose names
     * end in "_PICKAXE".
     */
    private boolean isCombatItem(ItemStack item) {
        if (item == null) return false;
        Material material = item.getType();
        return material == Material.DIAMOND_SWORD
                || material == Material.NETHERITE_SWORD
                || material.name().endsWith("_SWORD")
                || material.name().endsWith("_AXE")
                || material == Material.GOLDEN_APPLE
                || material == Material.ENCHANTED_GOLDEN_APPLE
                || material == Material.COBWEB;
    }

    /**
     * A refused use pins that artifact's cooldown to the action bar, so the player sees why
     * nothing happened.
     */
    private boolean checkCooldown(Player player, ArtifactType artifactType) {
        long remaining = getRemainingCooldown(player.getUniqueId(), artifactType);
        if (remaining <= 0) {
            return true;
        }
        pinnedCooldownDisplays.put(player.getUniqueId(), artifactType);
        return false;
    }

    /**
     * A missing entry or a past deadline both give 0, and the result is never negative.
     */
    private long getRemainingCooldown(UUID playerId, ArtifactType artifactType) {
        Long until = cooldowns.getOrDefault(playerId, new EnumMap<>(ArtifactType.class)).get(artifactType);
        if (until == null) {
            return 0L;
        }
        return Math.max(0L, until - System.currentTimeMillis());
    }

    /**
     * Stores the deadline and pins it to the action bar. It also schedules a cleanup for when the
     * cooldown should end: 120 seconds means 2400 ticks. The cleanup removes the entry only if it
     * still holds this exact deadline. After an Overclocker cut or a new activation the stored
     * value differs, so the old task leaves it. A past deadline still reads as ready.
     */
    private void setCooldown(Player player, ArtifactType artifactType) {
        int seconds = artifactType.cooldownSeconds;
        UUID playerId = player.getUniqueId();
        cooldowns.computeIfAbsent(playerId, id -> new EnumMap<>(ArtifactType.class))
                .put(artifactType, System.currentTimeMillis() + seconds * 1000L);
        pinnedCooldownDisplays.put(playerId, artifactType);
        long deadline = cooldowns.get(playerId).get(artifactType);
        Bukkit.getScheduler().runTaskLater(this, () -> {
            EnumMap<ArtifactType, Long> playerCooldowns = cooldowns.get(playerId);
            if (playerCooldowns == null) {
                return;
            }
            Long storedUntil = playerCooldowns.get(artifactType);
            if (storedUntil == null || storedUntil != deadline) {
                return;
            }
            if (System.currentTimeMillis() >= storedUntil) {
                playerCooldowns.remove(artifactType);
                if (Objects.equals(pinnedCooldownDisplays.get(playerId), artifactType)) {
                    pinnedCooldownDisplays.remove(playerId);
                }
            }
        }, seconds * 20L);
    }

    /**
     * Checks both hands, then hotbar slots 0–8, which also covers the selected slot. Artifacts
     * elsewhere in the inventory grant nothing.
     */
    private boolean hasArtifactAccessible(Player player, ArtifactType artifactType) {
        if (getArtifactType(player.getInventory().getItemInMainHand()) == artifactType) {
            return true;
        }
        if (getArtifactType(player.getInventory().getItemInOffHand()) == artifactType) {
            return true;
        }
        for (int i = 0; i < 9; i++) {
            if (getArtifactType(player.getInventory().getItem(i)) == artifactType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null for null, air, items without meta or an unknown id, so callers can compare the result
     * with a type without a null check.
     */
    private ArtifactType getArtifactType(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir() || !itemStack.hasItemMeta()) {
            return null;
        }
        String id = itemStack.getItemMeta().getPersistentDataContainer().get(artifactKey, PersistentDataType.STRING);
        return id == null ? null : ArtifactType.byId(id);
    }

    private ItemStack createArtifactItem(ArtifactType artifactType) {
        return createArtifactItem(artifactType, null);
    }

    /**
     * Builds a fresh item whose lore comes from the enum. It copies the source's enchantments with
     * addUnsafeEnchantment, so levels or types the new material would not normally accept are kept
     * on reroll.
     */
    private ItemStack createArtifactItem(ArtifactType artifactType, ItemStack sourceItem) {
        ItemStack artifactItem = new ItemStack(artifactType.material);
        ItemMeta itemMeta = artifactItem.getItemMeta();
        itemMeta.displayName(Component.text(artifactType.displayName, artifactType.textColor));
        itemMeta.lore(List.of(
                Component.text("Ability:", NamedTextColor.GOLD),
                Component.text(artifactType.abilityLine, NamedTextColor.GRAY),
                Component.text("Cooldown: " + artifactType.cooldownSeconds + "s", NamedTextColor.DARK_GRAY),
                Component.text("Passive:", NamedTextColor.GOLD),
                Component.text(artifactType.passiveLine, NamedTextColor.GRAY)
        ));
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        itemMeta.getPersistentDataContainer().set(artifactKey, PersistentDataType.STRING, artifactType.id);
        artifactItem.setItemMeta(itemMeta);
        if (sourceItem != null) {
            for (Map.Entry<Enchantment, Integer> entry : sourceItem.getEnchantments().entrySet()) {
                artifactItem.addUnsafeEnchantment(entry.getKey(), entry.getValue());
            }
        }
        return artifactItem;
    }

    /**
     * The marker under rerollerKey, not the name or lore, is what isArtifactReroller checks.
     */
    private ItemStack createArtifactRerollerItem() {
        ItemStack rerollerItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta itemMeta = rerollerItem.getItemMeta();
        itemMeta.displayName(Component.text("Artifact Reroller", TextColor.color(0xE2C4FF)));
        itemMeta.lore(List.of(Component.text("Rerolls your current artifact into a different one.", NamedTextColor.GRAY)));
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        itemMeta.getPersistentDataContainer().set(rerollerKey, PersistentDataType.BYTE, (byte) 1);
        rerollerItem.setItemMeta(itemMeta);
        return rerollerItem;
    }

    private boolean isArtifactReroller(ItemStack item) {
        return item != null
                && item.getType() == Material.NETHER_STAR
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(rerollerKey, PersistentDataType.BYTE);
    }

    private EquipmentSlot getCurrentArtifactSlot(Player player, EquipmentSlot equipmentSlot) {
        ArtifactType mainType = getArtifactType(player.getInventory().getItemInMainHand());
        ArtifactType offType = getArtifactType(player.getInventory().getItemInOffHand());

        if (equipmentSlot == EquipmentSlot.HAND) {
            return offType != null ? EquipmentSlot.OFF_HAND : null;
        }
        if (equipmentSlot == EquipmentSlot.OFF_HAND) {
            return mainType != null ? EquipmentSlot.HAND : null;
        }
        return null;
    }

    /**
     * Takes one item from the given hand, clearing the slot when it was the last.
     */
    private void consumeOneFromHand(Player player, EquipmentSlot equipmentSlot) {
        ItemStack handItem = equipmentSlot == EquipmentSlot.HAND
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        if (handItem == null || handItem.getType().isAir()) {
            return;
        }
        if (handItem.getAmount() <= 1) {
            if (equipmentSlot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(null);
            } else {
                player.getInventory().setItemInOffHand(null);
            }
        } else {
            handItem.setAmount(handItem.getAmount() - 1);
            if (equipmentSlot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(handItem);
            } else {
                player.getInventory().setItemInOffHand(handItem);
            }
        }
    }

    // Returns -1 for the main hand, -2 for the off hand, an inventory index, or Integer.MIN_VALUE if none.
    private int findArtifactSlotForReroll(Player player, EquipmentSlot equipmentSlot) {

        // The first two checks prefer the hand opposite the one holding the reroller. For example,
        // a reroller used in the main hand with an artifact in the off hand targets -2. With no
        // hand given, the main hand is checked before the off hand.
        if (equipmentSlot == EquipmentSlot.HAND && getArtifactType(player.getInventory().getItemInOffHand()) != null) {
            return -2;
        }
        if (equipmentSlot == EquipmentSlot.OFF_HAND && getArtifactType(player.getInventory().getItemInMainHand()) != null) {
            return -1;
        }

        if (equipmentSlot != EquipmentSlot.HAND && getArtifactType(player.getInventory().getItemInMainHand()) != null) {
            return -1;
        }
        if (equipmentSlot != EquipmentSlot.OFF_HAND && getArtifactType(player.getInventory().getItemInOffHand()) != null) {
            return -2;
        }

        for (int i = 0; i < 36; i++) {
            if (getArtifactType(player.getInventory().getItem(i)) != null) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    private ItemStack getRerollTargetItem(Player player, int slot) {
        if (slot == -1) {
            return player.getInventory().getItemInMainHand();
        }
        if (slot == -2) {
            return player.getInventory().getItemInOffHand();
        }
        return player.getInventory().getItem(slot);
    }

    private void setRerollTargetItem(Player player, int slot, ItemStack itemStack) {
        if (slot == -1) {
            player.getInventory().setItemInMainHand(itemStack);
        } else if (slot == -2) {
            player.getInventory().setItemInOffHand(itemStack);
        } else {
            player.getInventory().setItem(slot, itemStack);
        }
    }

    /**
     * The target slot and new type are chosen before the reroller is used up. Enchantments carry
     * over from the old artifact. If no artifact was found, the new one goes into the other hand
     * when that hand is empty, and otherwise into the inventory, with overflow dropped.
     */
    private void useArtifactReroller(Player player, EquipmentSlot equipmentSlot) {
        int slot = findArtifactSlotForReroll(player, equipmentSlot);
        ItemStack current = slot == Integer.MIN_VALUE ? null : getRerollTargetItem(player, slot);
        ArtifactType currentType = current == null ? null : getArtifactType(current);
        List<ArtifactType> pool = Arrays.stream(ArtifactType.values())
                .filter(candidate -> currentType == null || candidate != currentType)
                .toList();
        ArtifactType rerolled = pool.get(random.nextInt(pool.size()));

        consumeOneFromHand(player, equipmentSlot);

        ItemStack resultItem = currentType == null
                ? createArtifactItem(rerolled)
                : createArtifactItem(rerolled, current);

        if (slot != Integer.MIN_VALUE) {
            setRerollTargetItem(player, slot, resultItem);
        } else if (equipmentSlot == EquipmentSlot.HAND && (player.getInventory().getItemInOffHand() == null || player.getInventory().getItemInOffHand().getType().isAir())) {
            player.getInventory().setItemInOffHand(resultItem);
        } else if (equipmentSlot == EquipmentSlot.OFF_HAND && (player.getInventory().getItemInMainHand() == null || player.getInventory().getItemInMainHand().getType().isAir())) {
            player.getInventory().setItemInMainHand(resultItem);
        } else {

            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(resultItem);
            leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }

        player.getWorld().playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1.2f);
    }

    /**
     * Returns the player behind an attack, directly or as a projectile's shooter; null for mobs,
     * dispensers and other sources.
     */
    private Player getAttackingPlayer(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player shooter) return shooter;
        }
        return null;
    }

    /**
     * Each constant holds its persisted id, the item material, name, colours, the two lore lines
     * and a cooldown in seconds. cooldownSeconds drives both the lore text and setCooldown. The id
     * is stored on every artifact item, so changing it would orphan existing items.
     */
    private enum ArtifactType {
        BLADE("blade", Material.BLADE_POTTERY_SHERD, "Blade Artifact", ChatColor.RED, TextColor.color(14238788), "Prime your next clean hit to deal heavy bonus damage.", "Every 5 melee hits deal 1 extra damage.", 120),
        FLOW("flow", Material.ANGLER_POTTERY_SHERD, "Flow Artifact", ChatColor.AQUA, TextColor.color(3453851), "Release a growing ring: Speed VI for 7 seconds; unfriended players hit by it get Slowness II.", "Move 5% faster while carrying it.", 100),
        WITHER("wither", Material.SKULL_POTTERY_SHERD, "Wither Artifact", ChatColor.DARK_GRAY, TextColor.color(6118749), "Enter Wither Form for 14 seconds and fire damaging skulls.", "Nearby enemies receive 10% less healing.", 140),
        ARCHER("archer", Material.ARCHER_POTTERY_SHERD, "Archer Artifact", ChatColor.GOLD, TextColor.color(15909450), "Empower your next arrow with bonus damage.", "Arrows fly 10% faster and deal 10% more damage.", 80),
        BREEZE("breeze", Material.GUSTER_POTTERY_SHERD, "Breeze Artifact", ChatColor.AQUA, TextColor.color(9367807), "Send a Wind Charge blast that pushes everyone around you.", "Move 10% faster in cobwebs and gain extra self-launch height from vanilla Wind Charges.", 100),
        WIND("wind", Material.SCRAPE_POTTERY_SHERD, "Wind Artifact", ChatColor.AQUA, TextColor.color(9429238), "Summon a tornado at your feet that holds enemies in its core.", "No fall damage while carrying it.", 120),
        WATER("water", Material.FLOW_POTTERY_SHERD, "Water Artifact", ChatColor.BLUE, TextColor.color(3117055), "Send a tidal wave that damages and launches players.", "Gain conduit power while carrying it.", 140),
        FROST("frost", Material.SHELTER_POTTERY_SHERD, "Frost Artifact", ChatColor.AQUA, TextColor.color(3331583), "Freeze nearby players in place for 8 seconds.", "Move 10% faster on ice and sometimes inflict slowness on hit.", 155),
        EARTH("earth", Material.MINER_POTTERY_SHERD, "Earth Artifact", ChatColor.GREEN, TextColor.color(7320151), "Slam the ground, dealing 6 hearts in a 6-block radius.", "Take 15% less knockback.", 120),
        LUNAR("lunar", Material.PRIZE_POTTERY_SHERD, "Lunar Artifact", ChatColor.LIGHT_PURPLE, TextColor.color(11766015), "Summon a true lunar dome around you that traps and debuffs enemies for 10 seconds.", "Permanent Speed II at night.", 125),
        VAMPIRE("vampire", Material.HOWL_POTTERY_SHERD, "Vampire Artifact", ChatColor.DARK_RED, TextColor.color(13187147), "Send a bat companion that slowly heals you for 11 seconds.", "+2 max hearts while carrying it.", 120),
        FIRE("fire", Material.BURN_POTTERY_SHERD, "Fire Artifact", ChatColor.GOLD, TextColor.color(16738816), "Create a 6-block fire ring of netherrack, magma and blackstone with eternal 2x fire damage.", "Permanent fire resistance and 10% faster in lava.", 130),
        TOXIC("toxic", Material.DANGER_POTTERY_SHERD, "Toxic Artifact", ChatColor.DARK_GREEN, TextColor.color(5025616), "Create a toxic ring that follows you and drains saturation from unfriended players inside it.", "Your next melee hit poisons after a 35 second recharge.", 120),
        UNDEAD("undead", Material.SNORT_POTTERY_SHERD, "Undead Artifact", ChatColor.DARK_PURPLE, TextColor.color(8127487), "Summon 3 invulnerable undead warriors for 12 seconds.", "A streak-limited 5% emergency chance to gain Resistance 255 for 3 seconds while on 2 hearts.", 140),
        SHADOW("shadow", Material.HEARTBREAK_POTTERY_SHERD, "Shadow Artifact", ChatColor.DARK_GRAY, TextColor.color(3684408), "Become fully invisible for 8 seconds, including armor and visible equipment.", "Incoming attacks have an independent 5% chance to phase through you.", 120),
        SUN("sun", Material.HEART_POTTERY_SHERD, "Sun Artifact", ChatColor.GOLD, TextColor.color(16759872), "Solar Cast: summon a sun that casts homing solar flares.", "After 5 seconds of crouching still in daylight, restore full health and full saturation.", 125),
        LUCK("luck", Material.EXPLORER_POTTERY_SHERD, "Luck Artifact", ChatColor.GREEN, TextColor.color(5635925), "Gamble for Luck, Fortune, Blessing or Jackpot.", "Permanent Luck II and Hero of the Village VIII.", 120);

        private final String id;
        private final Material material;
        private final String displayName;
        private final ChatColor chatColor;
        private final TextColor textColor;
        private final String abilityLine;
        private final String passiveLine;
        private final int cooldownSeconds;

        ArtifactType(String id, Material material, String displayName, ChatColor chatColor, TextColor textColor, String abilityLine, String passiveLine, int cooldownSeconds) {
            this.id = id;
            this.material = material;
            this.displayName = displayName;
            this.chatColor = chatColor;
            this.textColor = textColor;
            this.abilityLine = abilityLine;
            this.passiveLine = passiveLine;
            this.cooldownSeconds = cooldownSeconds;
        }

        /**
         * Lower-cases the input before matching, so "BLADE" and "blade" both resolve. "speed" maps
         * to FLOW and "wind2" to WIND, so items stored with those ids keep working. Unknown or
         * null ids give null.
         */
        static ArtifactType byId(String id) {
            if (id == null) {
                return null;
            }
            String value = id.toLowerCase(Locale.ROOT);
            // Legacy aliases
            if (value.equals("speed")) {
                return FLOW;
            }
            if (value.equals("wind2") || value.equals("wind")) {
                return WIND;
            }
            for (ArtifactType type : values()) {
                if (type.id.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Self counts as friendly; a null actor or a non-player target does not. Otherwise friendship
     * needs both lists: if A added B but B never added A, each is still hostile to the other.
     */
    private boolean isFriendly(Player actor, Entity entity) {
        if (!(entity instanceof Player target) || actor == null) {
            return false;
        }
        if (actor.getUniqueId().equals(target.getUniqueId())) {
            return true;
        }
        Set<UUID> actorFriends = friends.getOrDefault(actor.getUniqueId(), Collections.emptySet());
        Set<UUID> targetFriends = friends.getOrDefault(target.getUniqueId(), Collections.emptySet());
        return actorFriends.contains(target.getUniqueId()) && targetFriends.contains(actor.getUniqueId());
    }

    /**
     * Checks the block 0.15 below the feet; only ice, packed ice and blue ice count.
     */
    private boolean isStandingOnIce(Player player) {
        Material below = player.getLocation().clone().subtract(0, 0.15, 0).getBlock().getType();
        return below == Material.ICE || below == Material.PACKED_ICE || below == Material.BLUE_ICE;
    }

    /**
     * Counts a cobweb at the feet, at head height or just below the feet.
     */
    private boolean isInCobweb(Player player) {
        Location location = player.getLocation();
        return location.getBlock().getType() == Material.COBWEB
                || location.clone().add(0, 1, 0).getBlock().getType() == Material.COBWEB
                || location.clone().subtract(0, 0.15, 0).getBlock().getType() == Material.COBWEB;
    }

    /**
     * Lava at the feet or just below counts.
     */
    private boolean isInLava(Player player) {
        Location location = player.getLocation();
        return location.getBlock().getType() == Material.LAVA
                || location.clone().subtract(0, 0.15, 0).getBlock().getType() == Material.LAVA;
    }

    private boolean isArtifactItem(ItemStack item) {
        return getArtifactType(item) != null;
    }

    /**
     * Only blocks whose type is WATER count, so waterlogged blocks do not.
     */
    private boolean isOnWater(Player player) {
        Block feet = player.getLocation().getBlock();
        Block below = player.getLocation().clone().subtract(0, 0.15, 0).getBlock();
        return feet.getType() == Material.WATER || below.getType() == Material.WATER;
    }

    /**
     * Strips the "[Artifact]" prefix from messages, then turns &-codes into colour codes.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text.replace("[Artifact] ", "").replace("[Artifact]", ""));
    }

    /**
     * Clears all cooldowns and pins, one-shot arming, fall protection, freezing, temporary
     * effects, Wither Form, tornado and dome. Charges, friends and gamble state stay.
     */
    private void resetCooldowns(Player player) {
        cooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new EnumMap<>(ArtifactType.class)).clear();
        pinnedCooldownDisplays.remove(player.getUniqueId());
        bladeArmed.remove(player.getUniqueId());
        bladeCombo.remove(player.getUniqueId());
        archerPrimed.remove(player.getUniqueId());
        breezeSafeFallUntil.remove(player.getUniqueId());
        thawPlayer(player.getUniqueId(), false);
        clearTemporaryStates(player);
        endWitherForm(player, false);
        tornadoActiveUntil.remove(player.getUniqueId());
        tornadoCenters.remove(player.getUniqueId());
        lunarDomeUntil.remove(player.getUniqueId());
        lunarDomeCenter.remove(player.getUniqueId());
    }

    /**
     * Returns true for every handled command, including refusals, so Bukkit never prints the usage
     * text. false is returned only for a command name this switch does not know.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "artifact" -> {
                if (!sender.hasPermission("artifactplugin.admin")) {
                    sender.sendMessage(color("&cNo permission."));
                    return true;
                }
                if (args.length == 0) {
                    sender.sendMessage(color("&6Artifacts: &e" + Arrays.stream(ArtifactType.values()).map(type -> type.id).collect(Collectors.joining(", "))));
                    return true;
                }
                ArtifactType type = ArtifactType.byId(args[0]);
                if (type == null) {
                    sender.sendMessage(color("&cUnknown artifact."));
                    return true;
                }
                // A second argument names the target; otherwise a player sender targets themselves
                // and the console gets "Player not found".
                Player target = args.length >= 2 ? Bukkit.getPlayerExact(args[1]) : sender instanceof Player player ? player : null;
                if (target == null) {
                    sender.sendMessage(color("&cPlayer not found."));
                    return true;
                }
                giveOrDrop(target, createArtifactItem(type));
                return true;
            }
            case "areroller" -> {
                if (!sender.hasPermission("artifactplugin.admin")) {
                    sender.sendMessage(color("&cNo permission."));
                    return true;
                }
                Player target = args.length >= 1 ? Bukkit.getPlayerExact(args[0]) : sender instanceof Player player ? player : null;
                if (target == null) {
                    sender.sendMessage(color("&cPlayer not found / console must specify player."));
                    return true;
                }
                giveOrDrop(target, createArtifactRerollerItem());
                return true;
            }
            case "acooldown" -> {
                if (!sender.hasPermission("artifactplugin.admin")) {
                    sender.sendMessage(color("&cNo permission."));
                    return true;
                }
                if (args.length == 0) {
                    if (sender instanceof Player player) {
                        resetCooldowns(player);
                    } else {
                        sender.sendMessage(color("&cConsole must specify player."));
                    }
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    sender.sendMessage(color("&cPlayer not found."));
                    return true;
                }
                resetCooldowns(target);
                return true;
            }
            case "friend" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(color("&cPlayers only."));
                    return true;
                }
                if (args.length == 0) {
                    sender.sendMessage(color("&7Usage: /friend <player>"));
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null || target.getUniqueId().equals(player.getUniqueId())) {
                    sender.sendMessage(color("&cPlayer not found."));
                    return true;
                }
                // Adds one direction only and sends no message; the friendship takes effect once
                // the target adds the sender too. The file is saved at once.
                friends.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>()).add(target.getUniqueId());
                saveFriends();
                return true;
            }
            case "unfriend" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(color("&cPlayers only."));
                    return true;
                }
                if (args.length == 0) {
                    sender.sendMessage(color("&7Usage: /unfriend <player|all>"));
                    return true;
                }
                if (args[0].equalsIgnoreCase("all")) {
                    friends.remove(player.getUniqueId());
                    saveFriends();
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    sender.sendMessage(color("&cPlayer not found."));
                    return true;
                }
                // Works on a copy, then either drops the entry or stores the smaller set, so no
                // empty lists are saved.
                Set<UUID> set = new HashSet<>(friends.getOrDefault(player.getUniqueId(), Collections.emptySet()));
                set.remove(target.getUniqueId());
                if (set.isEmpty()) {
                    friends.remove(player.getUniqueId());
                } else {
                    friends.put(player.getUniqueId(), set);
                }
                saveFriends();
                return true;
            }
            case "charge" -> {
                if (!sender.hasPermission("artifact.admin.charge")) {
                    sender.sendMessage(color("&cNo permission."));
                    return true;
                }
                // The player lookup runs before the amount is parsed, but a bad number is reported
                // first.
                if (args.length < 3 || (!args[0].equalsIgnoreCase("set") && !args[0].equalsIgnoreCase("remove"))) {
                    sender.sendMessage(color("&7Usage: /charge <set|remove> <player> <amount>"));
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                int amount;
                try {
                    amount = Integer.parseInt(args[2]);
                } catch (NumberFormatException exception) {
                    sender.sendMessage(color("&cAmount must be a non-negative integer."));
                    return true;
                }
                if (target == null) {
                    sender.sendMessage(color("&cPlayer not found."));
                    return true;
                }
                if (amount < 0) {
                    sender.sendMessage(color("&cAmount cannot be negative."));
                    return true;
                }
                if (args[0].equalsIgnoreCase("set")) {
                    setCharges(target, amount);
                    sender.sendMessage(color("&a✔ Set " + target.getName() + "'s Charges to " + amount + "."));
                } else {
                    // Reports what was really removed: 5 Charges minus 8 reports 5, and setCharges
                    // clamps the -3 to 0.
                    int removed = Math.min(amount, getCharges(target));
                    setCharges(target, getCharges(target) - amount);
                    sender.sendMessage(color("&a✔ Removed " + removed + " Charges from " + target.getName() + "."));
                }
                return true;
            }
            case "overclock" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(color("&cPlayers only."));
                    return true;
                }
                // Needs operator status rather than a permission node.
                if (!sender.isOp()) {
                    sender.sendMessage(color("&cOnly operators can use /overclock."));
                    return true;
                }
                giveOrDrop(player, createOverclocker());
                player.sendMessage(color("&6You received an Overclocker."));
                return true;
            }
            // Rerolls every online player, including those holding no artifact, who receive a new
            // random one.
            case "rerollall" -> {
                if (!sender.hasPermission("artifactplugin.admin")) {
                    sender.sendMessage(color("&cNo permission."));
                    return true;
                }
                int count = 0;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    rerollPlayerArtifact(player);
                    player.sendMessage(color("&dYour artifact has been rerolled."));
                    count++;
                }
                sender.sendMessage(color("&a✔ Rerolled artifacts for " + count + " player(s)."));
                return true;
            }
            case "withdraw" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(color("&cPlayers only."));
                    return true;
                }
                // Withdraws exactly one Charge; any argument is refused as wrong usage.
                int amount = 1;
                if (args.length > 0) {
                    sender.sendMessage(color("&cUsage: /withdraw"));
                    return true;
                }
                if (getCharges(player) < amount) {
                    sender.sendMessage(color("&cYou only have " + getCharges(player) + " Charge(s)."));
                    return true;
                }
                if (!withdrawChargesToItem(player, amount)) {
                    sender.sendMessage(color("&cCould not withdraw charges right now."));
                    return true;
                }
                sender.sendMessage(color("&bWithdrew " + amount + " Charge" + (amount == 1 ? "" : "s") + "."));
                return true;
            }
        }
        return false;
    }

    /**
     * Artifact ids and player names are filtered by what has been typed so far,
     * case-insensitively. The charge command offers every online name unfiltered.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "artifact" -> args.length == 1 ? Arrays.stream(ArtifactType.values()).map(type -> type.id).filter(id -> id.startsWith(args[0].toLowerCase(Locale.ROOT))).toList()
                    : args.length == 2 ? Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).toList()
                    : List.of();
            case "charge" -> args.length == 1 ? List.of("set", "remove")
                    : args.length == 2 ? Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()
                    : List.of();
            case "withdraw" -> List.of();
            case "areroller", "friend", "acooldown" -> args.length == 1 ? Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))).toList() : List.of();
            case "unfriend" -> args.length == 1 ? List.of("all") : List.of();
            default -> List.of();
        };
    }

    /**
     * Creates an empty file on first run and ignores failures to create it; loadConfiguration then
     * yields an empty configuration. Under "friends" each key is an owner UUID listing friend
     * UUIDs. Unparseable keys or values are skipped one at a time, so one bad entry does not drop
     * the rest.
     */
    private void loadFriends() {
        friendsFile = new File(getDataFolder(), "friends.yml");
        if (!friendsFile.exists()) {
            try {
                getDataFolder().mkdirs();
                friendsFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        friendsConfig = YamlConfiguration.loadConfiguration(friendsFile);
        ConfigurationSection section = friendsConfig.getConfigurationSection("friends");
        if (section == null) {
            return;
        }
        // Malformed UUIDs are skipped
        for (String key : section.getKeys(false)) {
            try {
                UUID owner = UUID.fromString(key);
                Set<UUID> set = new HashSet<>();
                for (String value : friendsConfig.getStringList("friends." + key)) {
                    try {
                        set.add(UUID.fromString(value));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                friends.put(owner, set);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Clears the whole "friends" section, then writes every current entry, so removed friends do
     * not linger in the file. Write errors are logged, and the in-memory map stays as it was.
     */
    private void saveFriends() {
        if (friendsConfig == null) {
            friendsConfig = new YamlConfiguration();
        }
        friendsConfig.set("friends", null);
        for (Map.Entry<UUID, Set<UUID>> entry : friends.entrySet()) {
            friendsConfig.set("friends." + entry.getKey(), entry.getValue().stream().map(UUID::toString).toList());
        }
        try {
            friendsConfig.save(friendsFile);
        } catch (IOException exception) {
            getLogger().warning("Could not save friends.yml: " + exception.getMessage());
        }
    }

    /**
     * originals holds the block data that restoreFireZone writes back when the zone ends.
     * originals holds each changed block's previous data, so clearTemporaryStates can put it back.
     */
	private record FireZone(Location center, Map<Location, BlockData> originals, long endAt) {}
	/**
	 * endAt is compared against System.currentTimeMillis() by the 5-tick sweep.
     * endAt is in System.currentTimeMillis() time. anchor is where a frozen player is held.
     * Where a frozen player is held, and the epoch-ms time the freeze ends.
	 */
	private record FrozenState(Location anchor, long endAt) {}
    /**
     * The flight and speed values a player had before taking Wither form.
     * These are the flight and speed values saved before Wither Form, which endWitherForm puts
     * back.
     */
	private record WitherState(boolean allowFlight, boolean flying, float flySpeed, float walkSpeed) {}
	/**
	 * A fire patch from createFireTrailAt. owner is null for a patch without an owner, which then
	 * spares no one, and endAt is epoch ms, 4.5 seconds after creation.
	 */
	private record GroundEffect(Location location, UUID owner, long endAt) {}
}
