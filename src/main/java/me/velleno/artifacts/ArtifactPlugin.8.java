package me.velleno.artifacts;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    private enum ArtifactType {
        /**
         * Each constant supplies its command id, the sherd material, the display name, a legacy
         * chat colour, an Adventure colour given as one packed RGB integer, two lore lines and the
         * ability cooldown in seconds. The ids are what /artifact accepts and tab-completes, so
         * renaming one changes the command syntax.
         */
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
         * Looks up a type by id, ignoring case. A null or unknown id returns null rather than
         * throwing, so every caller must check for null.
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

    private record GroundEffect(Location location, UUID owner, long endAt) {}

    private record FireZone(Location center, Map<Location, BlockData> originals, long endAt) {}

    private record FrozenState(Location anchor, long endAt) {}

    private File friendsFile;

    private FileConfiguration friendsConfig;

    private final Map<UUID, EnumMap<ArtifactType, Long>> cooldowns = new ConcurrentHashMap<>();

    private final Map<UUID, ArtifactType> pinnedCooldownDisplays = new ConcurrentHashMap<>();

    private final Set<UUID> bladeArmed = ConcurrentHashMap.newKeySet();

    private final Map<UUID, Integer> bladeCombo = new ConcurrentHashMap<>();

    private final Set<UUID> archerPrimed = ConcurrentHashMap.newKeySet();

    private final Map<UUID, Long> breezeSafeFallUntil = new ConcurrentHashMap<>();

    private final Map<UUID, Long> tornadoActiveUntil = new ConcurrentHashMap<>();

    private final Map<UUID, Location> tornadoCenters = new ConcurrentHashMap<>();

    private final Map<UUID, Long> lunarDomeUntil = new ConcurrentHashMap<>();

    private final Map<UUID, Location> lunarDomeCenter = new ConcurrentHashMap<>();

    private final Map<UUID, Set<UUID>> friends = new ConcurrentHashMap<>();

    /**
     * Friendship counts only when each player has listed the other. A one-sided /friend has no
     * effect here. The actor always counts as friendly to itself. A non-player entity or a null
     * actor is never friendly.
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

    private boolean isStandingOnIce(Player player) {
        // The 0.15 offset samples the block under the feet. For example, a player standing on ice
        // whose top is at y=64 has feet at y=65.0, so y=64.85 falls in the ice block, while the
        // feet block itself would be air.
        Material below = player.getLocation().clone().subtract(0, 0.15, 0).getBlock().getType();
        return below == Material.ICE || below == Material.PACKED_ICE || below == Material.BLUE_ICE;
    }

    private boolean isInCobweb(Player player) {
        // Checks the feet block, the head block one above, and the block just below. A web at any
        // of these counts.
        Location location = player.getLocation();
        return location.getBlock().getType() == Material.COBWEB
                || location.clone().add(0, 1, 0).getBlock().getType() == Material.COBWEB
                || location.clone().subtract(0, 0.15, 0).getBlock().getType() == Material.COBWEB;
    }

    private boolean isInLava(Player player) {
        // Checks the feet block and the block just under it, so standing on the lava surface also
        // counts.
        Location location = player.getLocation();
        return location.getBlock().getType() == Material.LAVA
                || location.clone().subtract(0, 0.15, 0).getBlock().getType() == Material.LAVA;
    }

    private boolean isArtifactItem(ItemStack item) {
        return getArtifactType(item) != null;
    }

    private boolean isOnWater(Player player) {
        Block feet = player.getLocation().getBlock();
        Block below = player.getLocation().clone().subtract(0, 0.15, 0).getBlock();
        return feet.getType() == Material.WATER || below.getType() == Material.WATER;
    }

    private String color(String text) {
        // "[Artifact] " with its trailing space is stripped before the bare tag, so no leading
        // space is left behind. After that, '&' colour codes are translated.
        return ChatColor.translateAlternateColorCodes('&', text.replace("[Artifact] ", "").replace("[Artifact]", ""));
    }

    /**
     * This resets every per-player ability state, not only cooldowns: armed and primed hits, combo
     * count, safe-fall window, frozen state, Wither Form, tornado and lunar dome. The player's
     * cooldown map is emptied but kept in place rather than removed.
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

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handled branch returns true, even on errors, so Bukkit never prints the plugin.yml
        // usage text. Only an unrecognised command name falls through to false.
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
                // The player name is optional. Without it the sender receives the item. From the
                // console with no name, the target stays null and "Player not found" is reported.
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
                // Naming yourself is rejected with the same message as an offline or unknown name.
                // Only the exact name of an online player is accepted.
                if (target == null || target.getUniqueId().equals(player.getUniqueId())) {
                    sender.sendMessage(color("&cPlayer not found."));
                    return true;
                }
                // This records only the sender's side. The friendship takes effect in isFriendly
                // once the target also runs /friend.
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
                // "all" is matched before any player lookup, so a player literally named "all"
                // cannot be unfriended on their own.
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
                // The set is copied and replaced rather than edited in place. An owner whose set
                // becomes empty is removed, so no empty list is written to friends.yml. Removing
                // one side is enough to end the mutual friendship.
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
                // Both the mode and the amount must be present. Anything other than set or remove
                // shows the usage text.
                if (args.length < 3 || (!args[0].equalsIgnoreCase("set") && !args[0].equalsIgnoreCase("remove"))) {
                    sender.sendMessage(color("&7Usage: /charge <set|remove> <player> <amount>"));
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                int amount;
                // The amount is parsed before the player lookup. A non-numeric amount is therefore
                // reported even when the player is also unknown. Zero passes both checks.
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
                    // The reported count is capped at the current balance. For example, removing
                    // 10 from a player holding 4 reports 4.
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
                // This is gated on operator status, not on a permission node like the other admin
                // commands.
                if (!sender.isOp()) {
                    sender.sendMessage(color("&cOnly operators can use /overclock."));
                    return true;
                }
                giveOrDrop(player, createOverclocker());
                player.sendMessage(color("&6You received an Overclocker."));
                return true;
            }
            case "rerollall" -> {
                if (!sender.hasPermission("artifactplugin.admin")) {
                    sender.sendMessage(color("&cNo permission."));
                    return true;
                }
                int count = 0;
                // Every online player is rerolled and counted, including the sender.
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
                // The amount is fixed at 1, and any argument is rejected with the usage text.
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

    private void loadFriends() {
        // If the file is missing, the folder and an empty file are created. Creation errors are
        // ignored, and loading then continues with whatever configuration can be read.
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
                // A malformed friend UUID drops only that one entry. A malformed owner key drops
                // the owner's whole list.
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

    private void saveFriends() {
        if (friendsConfig == null) {
            friendsConfig = new YamlConfiguration();
        }
        // The section is cleared before rewriting, so owners no longer in the map disappear from
        // the file. Without this, removed owners would persist across restarts.
        friendsConfig.set("friends", null);
        for (Map.Entry<UUID, Set<UUID>> entry : friends.entrySet()) {
            friendsConfig.set("friends." + entry.getKey(), entry.getValue().stream().map(UUID::toString).toList());
        }
        // A failed save is only logged. The in-memory friend map stays as changed, so the file and
        // memory can differ until the next successful save.
        try {
            friendsConfig.save(friendsFile);
        } catch (IOException exception) {
            getLogger().warning("Could not save friends.yml: " + exception.getMessage());
        }
    }

    private record WitherState(boolean allowFlight, boolean flying, float flySpeed, float walkSpeed) {}
}
