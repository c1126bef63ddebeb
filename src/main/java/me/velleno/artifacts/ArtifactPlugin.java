package me.velleno.artifacts;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
	private NamespacedKey artifactKey;
	private NamespacedKey projectileKey;
	private NamespacedKey rerollerKey;
	private NamespacedKey batKey;
	private AttributeModifier flowSpeedModifier;
	private AttributeModifier frostIceSpeedModifier;
	private AttributeModifier earthKnockbackModifier;
	private AttributeModifier breezeCobwebSpeedModifier;
	private AttributeModifier vampireHealthModifier;
	private AttributeModifier fireLavaSpeedModifier;
	private File friendsFile;
	private FileConfiguration friendsConfig;

	private final Map<UUID, EnumMap<ArtifactType, Long>> cooldowns = new ConcurrentHashMap<>();
	private final Map<UUID, ArtifactType> pinnedCooldownDisplays = new ConcurrentHashMap<>();
	private final Map<UUID, List<org.bukkit.inventory.ItemStack>> pendingRespawnArtifacts = new ConcurrentHashMap<>();
	private final Set<UUID> bladeArmed = ConcurrentHashMap.newKeySet();
	private final Map<UUID, Integer> bladeCombo = new ConcurrentHashMap<>();
	private final Set<UUID> archerPrimed = ConcurrentHashMap.newKeySet();
	private final Map<UUID, Long> witherActiveUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Long> witherShotCooldownUntil = new ConcurrentHashMap<>();
	private final Map<UUID, WitherState> witherStates = new ConcurrentHashMap<>();
	private final Map<UUID, FrozenState> frozenStates = new ConcurrentHashMap<>();
	private final Map<UUID, Long> breezeSafeFallUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Long> interactDebounce = new ConcurrentHashMap<>();
	private final Map<UUID, Long> tornadoActiveUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Location> tornadoCenters = new ConcurrentHashMap<>();
	private final Map<UUID, Long> lunarDomeUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Location> lunarDomeCenter = new ConcurrentHashMap<>();
	private final Map<UUID, Long> shadowActiveUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Long> sunActiveUntil = new ConcurrentHashMap<>();

	private final Map<UUID, Integer> sunFlaresRemaining = new ConcurrentHashMap<>();
	private final Map<UUID, Long> sunNextFlareAt = new ConcurrentHashMap<>();
	private final Map<UUID, UUID> solarFlareTargets = new ConcurrentHashMap<>();
	private final Map<UUID, Long> sunPassiveReadyAt = new ConcurrentHashMap<>();
	private final Map<UUID, Long> sunPassiveChargeStart = new ConcurrentHashMap<>();
	private final Map<UUID, Location> sunPassiveAnchors = new ConcurrentHashMap<>();
	private final Map<UUID, UUID> vampireBat = new ConcurrentHashMap<>();

	private final Map<UUID, Integer> fireOrbCharges = new ConcurrentHashMap<>();
	private final Map<UUID, Long> fireOrbUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Location> toxicCloudCenter = new ConcurrentHashMap<>();
	private final Map<UUID, Long> toxicCloudUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Long> fireTrailDamageUntil = new ConcurrentHashMap<>();
	private final Map<UUID, Long> toxicPassiveReadyAt = new ConcurrentHashMap<>();
	private final Map<UUID, Long> toxicRainHitUntil = new ConcurrentHashMap<>();
	private final Map<UUID, List<UUID>> fireOrbDisplays = new ConcurrentHashMap<>();
	private final Map<UUID, List<UUID>> undeadMinions = new ConcurrentHashMap<>();
	private final Map<UUID, Set<UUID>> friends = new ConcurrentHashMap<>();
	private final Map<UUID, Long> magmaRegenCooldownUntil = new ConcurrentHashMap<>();
	// Players whose fire resistance was granted by this plugin, so only that effect gets removed
	private final Set<UUID> pluginFireResistance = ConcurrentHashMap.newKeySet();
	private final Map<UUID, Integer> undeadPassiveStreak = new ConcurrentHashMap<>();
	private final Map<UUID, FireZone> fireZones = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write lets the ground-effect tick iterate while effects are added or removed.
	 */
	private final CopyOnWriteArrayList<GroundEffect> groundEffects = new CopyOnWriteArrayList<>();
	private final Random random = new Random();

	private NamespacedKey chargesKey, chargeItemKey, overclockerKey;
	private final Map<UUID, String> gambleStates = new ConcurrentHashMap<>();
	private final Map<UUID, Integer> fortuneHits = new ConcurrentHashMap<>();
	private final Map<UUID, Long> jackpotLocks = new ConcurrentHashMap<>();
	private final Map<UUID, UUID> jackpotOwners = new ConcurrentHashMap<>();
	private final Map<UUID, Long> crispLastChanged = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		artifactKey = new NamespacedKey(this, "artifact_type");
		projectileKey = new NamespacedKey(this, "artifact_projectile");
		rerollerKey = new NamespacedKey(this, "artifact_reroller");
		batKey = new NamespacedKey(this, "vampire_bat");

		chargesKey = new NamespacedKey(this, "charges");
		chargeItemKey = new NamespacedKey(this, "charge_item");
		overclockerKey = new NamespacedKey(this, "overclocker");

		// ADD_SCALAR adds amount times the base value. For example, a base speed of 0.1 with 0.05
		// becomes 0.105.
		flowSpeedModifier = new AttributeModifier(new NamespacedKey(this, "flow_speed_bonus"), 0.05,
				AttributeModifier.Operation.ADD_SCALAR);
		frostIceSpeedModifier = new AttributeModifier(new NamespacedKey(this, "frost_ice_speed_bonus"), 0.10,
				AttributeModifier.Operation.ADD_SCALAR);
		earthKnockbackModifier = new AttributeModifier(new NamespacedKey(this, "earth_knockback_resistance"), 0.15,
				AttributeModifier.Operation.ADD_SCALAR);
		breezeCobwebSpeedModifier = new AttributeModifier(new NamespacedKey(this, "breeze_cobweb_speed_bonus"), 0.10,
				AttributeModifier.Operation.ADD_SCALAR);
		// ADD_NUMBER adds flat health. 4.0 is two hearts.
		vampireHealthModifier = new AttributeModifier(new NamespacedKey(this, "vampire_health_bonus"), 4.0,
				AttributeModifier.Operation.ADD_NUMBER);
		fireLavaSpeedModifier = new AttributeModifier(new NamespacedKey(this, "fire_lava_speed_bonus"), 0.10,
				AttributeModifier.Operation.ADD_SCALAR);

		// Each name must be declared in plugin.yml. getCommand returns null otherwise, and
		// requireNonNull then fails plugin startup.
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

	@Override
	public void onDisable() {
		// Temporary states are undone per online player before friends are saved, so nothing stays
		// applied after shutdown.
		for (Player player : Bukkit.getOnlinePlayers()) {
			clearTemporaryStates(player);
			endWitherForm(player, false);
			thawPlayer(player.getUniqueId(), false);
		}
		saveFriends();
		// Restores from a snapshot so restoring may remove zones from the map.
		for (FireZone zone : new ArrayList<>(fireZones.values())) {
			restoreFireZone(zone);
		}
	}

	private void startTasks() {
		// Runs every 2 ticks. The 60-tick (3 s) potion effects below are refreshed long before
		// they expire. Effects that are not explicitly removed, such as Lunar speed, can linger up
		// to 3 s after the condition ends.
		Bukkit.getScheduler().runTaskTimer(this, () -> {
			for (Player player : Bukkit.getOnlinePlayers()) {
				updateActionBar(player);
				applyPassiveStates(player);
			}
		}, 2L, 2L);

		// Starts after 20 ticks and repeats every 5 ticks. Expiry can therefore lag by up to 250
		// ms. Both loops iterate a snapshot because ending a state removes its entry.
		Bukkit.getScheduler().runTaskTimer(this, () -> {
			long now = System.currentTimeMillis();

			for (UUID playerId : new ArrayList<>(witherActiveUntil.keySet())) {
				if (now >= witherActiveUntil.getOrDefault(playerId, 0L)) {
					Player target = Bukkit.getPlayer(playerId);
                    if (target != null) {
                        endWitherForm(target, true);
                    } else {
                        // An offline player's expired wither entry is only dropped, without
                        // running the end-of-form handling.
                        witherActiveUntil.remove(playerId);
                    }
				}
			}

			for (Map.Entry<UUID, FrozenState> entry : new ArrayList<>(frozenStates.entrySet())) {
				if (now >= entry.getValue().endAt()) {
					// Thawing goes by UUID, so offline players are thawed too.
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
			// A pinned display is dropped once its cooldown reaches zero, and the bar falls back
			// to the held artifact.
			pinnedCooldownDisplays.remove(playerId);
		}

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
			// Clamped to 1 because the entry can outlive its end time until the 5-tick sweep. For
			// example, an end time 200 ms in the past gives 799 / 1000 = 0, which is shown as 1s.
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
	 * The main hand takes precedence over the off hand.
	 */
	private ArtifactType getPreferredDisplayedArtifact(Player player) {
		ArtifactType artifactType = getArtifactType(player.getInventory().getItemInMainHand());
		return artifactType != null ? artifactType : getArtifactType(player.getInventory().getItemInOffHand());
	}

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
			// Removing the Vampire bonus lowers max health, so current health is clamped. For
			// example, a base max of 20 gains 4 to become 24, and 24 health drops back to 20.
			if (player.getHealth() > maxHealth.getValue()) {
				player.setHealth(maxHealth.getValue());
			}
		}

		if (hasArtifactAccessible(player, ArtifactType.WATER)) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.CONDUIT_POWER, 60, 0, false, false, true));
		} else {
			player.removePotionEffect(PotionEffectType.CONDUIT_POWER);
		}

		if (hasArtifactAccessible(player, ArtifactType.FIRE)) {
			// Only grants fire resistance when the player has none at all, so an effect from a
			// potion or another source is never flagged and never removed here. The 60-tick plugin
			// effect is not refreshed while active; it lapses and is re-added within one 2-tick
			// pass.
			if (!player.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
				player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 60, 0, false, false, true));
				pluginFireResistance.add(player.getUniqueId());
			}
		} else if (pluginFireResistance.remove(player.getUniqueId())) {
			player.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);
		}

		// Night time in ticks
		long worldTime = player.getWorld().getTime();
		if (hasArtifactAccessible(player, ArtifactType.LUNAR) && worldTime >= 13000L && worldTime <= 23000L) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 1, false, false, true));
		}

		if (hasArtifactAccessible(player, ArtifactType.LUCK)) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, 60, 1, false, false, true));
			// Amplifiers are zero-based, so 1 is Luck II and 7 is Hero of the Village VIII.
			player.addPotionEffect(new PotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE, 60, 7, false, false, true));
		} else {
			player.removePotionEffect(PotionEffectType.LUCK);
			player.removePotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE);
		}

		tickSunPassive(player);
	}

	/**
	 * Presence is decided by modifier key, not amount. Adding and removing only when the state
	 * changes keeps the 2-tick pass from stacking duplicates.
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
	 * HIGHEST runs after lower-priority listeners. Without ignoreCancelled, this still runs for
	 * events another listener already cancelled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onInteract(PlayerInteractEvent playerInteractEvent) {
		Action action = playerInteractEvent.getAction();
		if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
			return;
		}

		Player player = playerInteractEvent.getPlayer();

		// Right-clicking magma with Fire accessible is always cancelled, even while the 20 s
		// cooldown runs. Vanilla use and artifact activation never happen on magma. Regeneration
		// II lasts 80 ticks (4 s). The block is removed without a physics update.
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

		// Artifact and reroller checks always use the main-hand item, whichever hand fired the
		// event.
		org.bukkit.inventory.ItemStack itemStack = player.getInventory().getItemInMainHand();

		org.bukkit.inventory.ItemStack chargeStack = player.getInventory().getItemInMainHand();
		EquipmentSlot hand = playerInteractEvent.getHand();
		if (hand == EquipmentSlot.OFF_HAND) chargeStack = player.getInventory().getItemInOffHand();

		// Charge items are handled before the Wither Form and debounce checks, and they follow the
		// hand of the event. The other checks always read the main hand.
		if (isChargeItem(chargeStack)) {
			consumeChargeItem(player, hand);
			playerInteractEvent.setCancelled(true);
			return;
		}

		ArtifactType artifactType = getArtifactType(itemStack);
		boolean mainReroller = isArtifactReroller(itemStack);
		boolean offHandReroller = isArtifactReroller(player.getInventory().getItemInOffHand());

		// While Wither Form is active, every right click ends here. Main-hand clicks fire a skull
		// unless the held item keeps its normal use, and off-hand clicks do nothing, so artifacts
		// and rerollers are blocked. Skull firing bypasses the debounce.
		if (witherActiveUntil.containsKey(player.getUniqueId())) {
			if (playerInteractEvent.getHand() == EquipmentSlot.HAND && !shouldPreserveNormalUse(itemStack)) {
				fireWitherSkull(player);
				playerInteractEvent.setCancelled(true);
			}
			return;
		}

		// Ignore repeated interact events fired within 100 ms
		long now = System.currentTimeMillis();
		if (now - interactDebounce.getOrDefault(player.getUniqueId(), 0L) < 100L) {
			return;
		}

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

	private record FireZone(Location center, Map<Location, BlockData> originals, long endAt) {}
	/**
	 * endAt is compared against System.currentTimeMillis() by the 5-tick sweep.
	 */
	private record FrozenState(org.bukkit.Location anchor, long endAt) {}
	private record WitherState(boolean allowFlight, boolean flying, float flySpeed, float walkSpeed) {}
	private record GroundEffect(org.bukkit.Location location, UUID owner, long endAt) {}
}
