package me.velleno.artifacts;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ArtifactPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    private NamespacedKey artifactKey;

    private NamespacedKey rerollerKey;

    /**
     * Per player, the epoch millisecond until which each artifact's ability stays blocked. A
     * missing entry or a past time means it is ready.
     */
    private final Map<UUID, EnumMap<ArtifactType, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * The artifact whose cooldown this player last started or was refused by. The expiry task
     * unpins it only if it still points at the same type.
     */
    private final Map<UUID, ArtifactType> pinnedCooldownDisplays = new ConcurrentHashMap<>();

    private final Random random = new Random();

    /**
     * A pending Luck roll ("luck", "fortune", "blessing" or "jackpot"). Later qualifying hits use
     * it up.
     */
    private final Map<UUID, String> gambleStates = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> fortuneHits = new ConcurrentHashMap<>();

    /**
     * Keyed by the jackpot victim: the epoch millisecond when that victim's combat-item lock ends.
     */
    private final Map<UUID, Long> jackpotLocks = new ConcurrentHashMap<>();

    /**
     * Keyed by the jackpot victim, with the attacker who locked them as the value. It is cleared
     * together with the lock.
     */
    private final Map<UUID, UUID> jackpotOwners = new ConcurrentHashMap<>();

    /**
     * Turns stored charges into charge items. It returns false and changes nothing when the amount
     * is zero or less, or when the player has fewer charges than the amount.
     */
    private boolean withdrawChargesToItem(Player player, int amount) {
        if (amount <= 0) {
            return false;
        }
        int current = getCharges(player);
        if (current < amount) {
            return false;
        }
        // Charges are deducted before the item is handed out. Items that do not fit are dropped at
        // the player's feet, so nothing is lost.
        setCharges(player, current - amount);
        ItemStack chargeItem = createChargeItem();
        chargeItem.setAmount(amount);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(chargeItem);
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        return true;
    }

    private void rerollPlayerArtifact(Player player) {
        // With no hand given, the search order is main hand, then off hand, then inventory indices
        // 0 to 35.
        int slot = findArtifactSlotForReroll(player, null);
        ItemStack current = slot == Integer.MIN_VALUE ? null : getRerollTargetItem(player, slot);
        ArtifactType currentType = current == null ? null : getArtifactType(current);
        List<ArtifactType> pool = Arrays.stream(ArtifactType.values())
                .filter(type -> currentType == null || type != currentType)
                .toList();
        // The pool never contains the current type, so a reroll always changes the artifact. If
        // the player holds one, at least two artifact types must exist, or nextInt receives zero.
        ArtifactType rerolled = pool.get(random.nextInt(pool.size()));
        ItemStack newArtifact;
        if (currentType == null) {
            newArtifact = createArtifactItem(rerolled);
        } else {
            // This overload copies the old artifact's enchantments onto the new one.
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

    private void activateLuck(Player player) {
        if (!checkCooldown(player, ArtifactType.LUCK)) {
            return;
        }

        String[] rolls = {"luck", "fortune", "blessing", "jackpot"};
        // Each of the four outcomes has a 25% chance.
        String roll = rolls[random.nextInt(4)];

        gambleStates.put(player.getUniqueId(), roll);
        // Restarts the two-hit fortune counter even if a previous fortune was still running.
        if (roll.equals("fortune")) fortuneHits.put(player.getUniqueId(), 0);
        if (roll.equals("blessing")) {
            // 160 ticks is 8 seconds. Amplifier 2 is Speed III.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 160, 2, false, true, true));
        }

        player.sendMessage(color("&a🍀 You gambled your Luck Artifact..."));
        player.sendMessage(color(
                roll.equals("jackpot") ? "&6🎰 JACKPOT!" :
                        roll.equals("fortune") ? "&b💎 FORTUNE!" :
                                roll.equals("blessing") ? "&d✨ BLESSING!" :
                                        "&a🍀 LUCK!"
        ));

        // The cooldown is set only after a roll succeeds. A refused activation leaves the existing
        // cooldown untouched.
        setCooldown(player, ArtifactType.LUCK, 120);
    }

    private void applyGamble(Player attacker, LivingEntity victim) {
        String state = gambleStates.get(attacker.getUniqueId());
        if (state == null) return;

        // Luck is used up on the first qualifying hit, whether or not the 25% chance for 2
        // absorption pays out. Absorption is capped at 20.
        if (state.equals("luck")) {
            if (random.nextDouble() < 0.25) {
                attacker.setAbsorptionAmount(Math.min(20, attacker.getAbsorptionAmount() + 2));
            }
            gambleStates.remove(attacker.getUniqueId());
        } else if (state.equals("fortune")) {
            if (random.nextDouble() < 0.20) {
                attacker.setHealth(Math.min(attacker.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(), attacker.getHealth() + 1));
            }
            // Fortune lasts two hits. Each hit has a 20% chance to heal 1, capped at max health.
            int hits = fortuneHits.merge(attacker.getUniqueId(), 1, Integer::sum);
            if (hits >= 2) {
                fortuneHits.remove(attacker.getUniqueId());
                gambleStates.remove(attacker.getUniqueId());
            }
        } else if (state.equals("jackpot") && victim instanceof Player target) {
            jackpotLocks.put(target.getUniqueId(), System.currentTimeMillis() + 7000);
            jackpotOwners.put(target.getUniqueId(), attacker.getUniqueId());

            // Removes at most 40 experience, and never more than the target has.
            int xp = Math.min(40, target.getTotalExperience());
            target.giveExp(-xp);

            // Armor slots can hold null. The attacker gains 10 experience per worn piece, up to 40
            // for four pieces.
            for (ItemStack armorPiece : attacker.getInventory().getArmorContents()) {
                if (armorPiece != null) attacker.giveExp(10);
            }

            gambleStates.remove(attacker.getUniqueId());
            target.sendMessage(color("&cYour combat items are locked for 7 seconds!"));
        }
    }

    /**
     * Locks expire lazily. The first check after the deadline removes both the lock and its owner.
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
        // Without an overclocker, charges cap at 3. For example, holding 1 and picking up 5 allows
        // 2, leaves 3 on the ground, and sets charges to 3.
        int allowed = hasOverclocker(player) ? n : Math.max(0, 3 - current);

        // When nothing fits, the event is left alone and the pickup proceeds normally.
        if (allowed <= 0) {
            return;
        }

        setCharges(player, current + allowed);

        // The whole stack was absorbed. Cancelling and removing the entity keeps the item out of
        // the inventory.
        if (allowed == n) {
            event.setCancelled(true);
            event.getItem().remove();
        } else {
            event.getItem().getItemStack().setAmount(n - allowed);
        }

        player.sendMessage(color("&b+" + allowed + " Charge" + (allowed == 1 ? "" : "s")));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPvPDeath(PlayerDeathEvent event) {
        EntityDamageEvent lastDamage = event.getPlayer().getLastDamageCause();
        if (!(lastDamage instanceof EntityDamageByEntityEvent damageEvent)) {
            return;
        }

        // Kills by a player's projectile also count. The charge goes into the victim's drops.
        Player killer = getAttackingPlayer(damageEvent.getDamager());
        if (killer == null) {
            return;
        }
        // Self-kills give no charge.
        if (killer.getUniqueId().equals(event.getPlayer().getUniqueId())) {
            return;
        }

        event.getDrops().add(createChargeItem());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGambleHit(EntityDamageByEntityEvent event) {
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null) return;

        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        // Only melee counts. Projectile hits pass getAttackingPlayer but have a different damage
        // cause.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        if (isFriendly(attacker, victim)) return;

        applyGamble(attacker, victim);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedInteract(PlayerInteractEvent event) {
        if (!isLocked(event.getPlayer())) return;
        // Only the main-hand item is checked.
        if (!isCombatItem(event.getPlayer().getInventory().getItemInMainHand())) return;

        event.setCancelled(true);
        event.getPlayer().sendMessage(color("&cThat item is locked!"));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedConsume(PlayerItemConsumeEvent event) {
        if (!isLocked(event.getPlayer())) return;
        // Only plain golden apples are blocked here, not enchanted ones.
        if (event.getItem().getType() != Material.GOLDEN_APPLE) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedPlace(BlockPlaceEvent event) {
        if (!isLocked(event.getPlayer())) return;
        if (event.getBlockPlaced().getType() != Material.COBWEB) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLockedClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!isLocked(player)) return;

        // Any combat item anywhere in the player's own inventory cancels every click, not just
        // clicks on that item.
        for (ItemStack item : event.getView().getBottomInventory().getContents()) {
            if (isCombatItem(item)) {
                event.setCancelled(true);
                return;
            }
        }
    }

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
     * A refused use also pins this artifact's cooldown for display.
     */
    private boolean checkCooldown(Player player, ArtifactType artifactType) {
        long remaining = getRemainingCooldown(player.getUniqueId(), artifactType);
        if (remaining <= 0) {
            return true;
        }
        pinnedCooldownDisplays.put(player.getUniqueId(), artifactType);
        return false;
    }

    private long getRemainingCooldown(UUID playerId, ArtifactType artifactType) {
        // The throwaway default map avoids inserting an entry for players with no cooldowns. The
        // result is in milliseconds and never negative.
        Long until = cooldowns.getOrDefault(playerId, new EnumMap<>(ArtifactType.class)).get(artifactType);
        if (until == null) {
            return 0L;
        }
        return Math.max(0L, until - System.currentTimeMillis());
    }

    private void setCooldown(Player player, ArtifactType artifactType, int seconds) {
        UUID playerId = player.getUniqueId();
        cooldowns.computeIfAbsent(playerId, id -> new EnumMap<>(ArtifactType.class))
                .put(artifactType, System.currentTimeMillis() + seconds * 1000L);
        pinnedCooldownDisplays.put(playerId, artifactType);
        // Captured so the delayed task can tell whether a later setCooldown has replaced this
        // deadline.
        long l = cooldowns.get(playerId).get(artifactType);
        Bukkit.getScheduler().runTaskLater(this, () -> {
            EnumMap<ArtifactType, Long> enumMap = cooldowns.get(playerId);
            if (enumMap == null) {
                return;
            }
            Long storedUntil = enumMap.get(artifactType);
            // Long compared with long unboxes, so this is a numeric comparison.
            if (storedUntil == null || storedUntil != l) {
                return;
            }
            // The entry is removed only once wall-clock time has also passed the deadline.
            if (System.currentTimeMillis() >= storedUntil) {
                enumMap.remove(artifactType);
                if (Objects.equals(pinnedCooldownDisplays.get(playerId), artifactType)) {
                    pinnedCooldownDisplays.remove(playerId);
                }
            }
        }, seconds * 20L);
    }

    /**
     * Counts both hands and hotbar slots 0 to 8 only.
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

    private ArtifactType getArtifactType(ItemStack itemStack) {
        // Air, items without meta, and untagged items are not artifacts.
        if (itemStack == null || itemStack.getType().isAir() || !itemStack.hasItemMeta()) {
            return null;
        }
        String string = itemStack.getItemMeta().getPersistentDataContainer().get(artifactKey, PersistentDataType.STRING);
        return string == null ? null : ArtifactType.byId(string);
    }

    private ItemStack createArtifactItem(ArtifactType artifactType) {
        return createArtifactItem(artifactType, null);
    }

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
        // This tag alone makes an item an artifact. The name and lore are cosmetic.
        itemMeta.getPersistentDataContainer().set(artifactKey, PersistentDataType.STRING, artifactType.id);
        artifactItem.setItemMeta(itemMeta);
        if (sourceItem != null) {
            for (Map.Entry<Enchantment, Integer> entry : sourceItem.getEnchantments().entrySet()) {
                // Unsafe enchanting carries levels and enchantments over unchanged, including ones
                // the new material would normally reject.
                artifactItem.addUnsafeEnchantment(entry.getKey(), entry.getValue());
            }
        }
        return artifactItem;
    }

    private ItemStack createArtifactRerollerItem() {
        ItemStack rerollerItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta itemMeta = rerollerItem.getItemMeta();
        itemMeta.displayName(Component.text("Artifact Reroller", TextColor.color(0xE2C4FF)));
        itemMeta.lore(List.of(Component.text("Rerolls your current artifact into a different one.", NamedTextColor.GRAY)));
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        // Detection only checks that the key is present, not its value.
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

    /**
     * Returns the opposite hand if it holds an artifact. Returns null for any other slot.
     */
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

    private void consumeOneFromHand(Player player, EquipmentSlot equipmentSlot) {
        ItemStack itemStack = equipmentSlot == EquipmentSlot.HAND
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        ItemStack handItem = itemStack;
        if (handItem == null || handItem.getType().isAir()) {
            return;
        }
        // A last item clears the hand. Otherwise the decremented stack is written back.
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

        // When a hand is given, the artifact in the other hand is preferred. The hand holding the
        // reroller is never returned as -1 or -2.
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

        // Indices 0 to 35 cover the hotbar and main storage, not armor or the off hand.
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

    private void useArtifactReroller(Player player, EquipmentSlot equipmentSlot) {
        int slot = findArtifactSlotForReroll(player, equipmentSlot);
        ItemStack itemStack = slot == Integer.MIN_VALUE ? null : getRerollTargetItem(player, slot);
        ItemStack current = itemStack;
        ArtifactType currentType = current == null ? null : getArtifactType(current);
        List<ArtifactType> pool = Arrays.stream(ArtifactType.values())
                .filter(candidate -> currentType == null || candidate != currentType)
                .toList();
        ArtifactType rerolled = pool.get(random.nextInt(pool.size()));

        // The target and the new type are chosen before the reroller is consumed. A target in the
        // other hand is not affected by consuming it.
        consumeOneFromHand(player, equipmentSlot);

        ItemStack artifactItem = currentType == null
                ? createArtifactItem(rerolled)
                : createArtifactItem(rerolled, current);
        ItemStack resultItem = artifactItem;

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
     * Returns the player behind a direct hit or a player-shot projectile. Returns null for
     * anything else.
     */
    private Player getAttackingPlayer(Entity entity) {
        if (entity instanceof Player) return (Player) entity;
        if (entity instanceof Projectile) {
            Projectile p = (Projectile) entity;
            if (p.getShooter() instanceof Player) return (Player) p.getShooter();
        }
        return null;
    }
}
