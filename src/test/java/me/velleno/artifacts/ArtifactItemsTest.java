/*
 * Covers what surrounds an artifact besides its ability: Charge items from /withdraw spent by
 * right-click or pickup, a Charge dropped on a kill by another player, rerollers, jackpot item
 * locks, the artifact surviving drops, despawns and death, cleanup on quit, the action-bar
 * countdown, and tagged projectiles that spare friends and terrain. State is set through console
 * commands, Bukkit events are called directly, and the tests check which of them end up cancelled.
 */
package me.velleno.artifacts;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.PROJECTILE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.libraryaddict.disguise.DisguiseAPI;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Charges, rerollers, jackpot locks, the artifact item's life, the action bar and tagged projectiles. */
class ArtifactItemsTest extends ServerHarness {
    /** A stack of Charge items, made by /withdraw. */
    private ItemStack chargeItems(Player player, int amount) {
        // Withdraw takes one Charge, so raising the count by one first leaves the player's Charges
        // where they were once the item is made.
        console("charge set " + player.getName() + " " + (charges(player) + 1));
        as(player, "withdraw");
        // Scans the 36 main inventory slots for the emerald, takes it out of the inventory and
        // resizes it, so a caller needing N items gets one stack of N.
        for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == Material.EMERALD) {
                player.getInventory().setItem(i, null);
                item.setAmount(amount);
                return item;
            }
        }
        // Reached only if withdraw put no emerald in those slots.
        throw new AssertionError("no Charge item");
    }

    @Test
    void chargeItemsAddOneAChargeUpToThreeUnlessOverclocked() {
        Player alice = server.join("Alice");
        alice.getInventory().setItemInMainHand(chargeItems(alice, 1));
        console("charge set Alice 2");
        // 2 + 1 = 3 Charges, and the single item is spent, leaving air in the hand.
        use(alice);
        assertEquals(3, charges(alice));
        assertEquals("+1 Charge", last(alice.getMessages()));
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());

        alice.getInventory().setItemInMainHand(chargeItems(alice, 1));
        console("charge set Alice 3");
        // At the cap of 3 the item is refused and kept.
        use(alice);
        assertEquals("You need an Overclocker to store more than 3 Charges.", last(alice.getMessages()));
        assertEquals(3, charges(alice));
        assertEquals(1, alice.getInventory().getItemInMainHand().getAmount(), "not used up");

        // An operator can take an Overclocker; owning one lifts the cap, so the same item now
        // gives a fourth Charge plus 2 health (one heart, 10 → 12) and 5 seconds off the cooldown.
        alice.setOp(true);
        as(alice, "overclock");
        alice.setHealth(10.0);
        use(alice);
        assertEquals(4, charges(alice));
        assertEquals(12.0, alice.getHealth());
        assertEquals("Overclocker: +1 heart and -5s cooldown", last(alice.getMessages()));
    }

    @Test
    void pickingUpChargeItemsAddsChargesUpToTheCap() {
        Player bob = server.join("Bob");
        console("charge set Bob 1");
        Item five = world().dropItemNaturally(bob.getLocation(), chargeItems(bob, 5));
        // Bob at 1 Charge can take only 2 of the 5 before the cap of 3; the event stays
        // uncancelled and the stack shrinks to 3, so those are picked up as ordinary items.
        EntityPickupItemEvent partly = call(new EntityPickupItemEvent(bob, five));
        assertEquals(3, charges(bob));
        assertFalse(partly.isCancelled());
        assertEquals(3, five.getItemStack().getAmount(), "the rest is picked up as items");
        assertEquals("+2 Charges", last(bob.getMessages()));

        console("charge set Bob 0");
        Item two = world().dropItemNaturally(bob.getLocation(), chargeItems(bob, 2));
        // With 0 Charges a stack of 2 is absorbed whole: the pickup is cancelled and the item
        // entity removed.
        assertTrue(call(new EntityPickupItemEvent(bob, two)).isCancelled());
        assertFalse(two.isValid());
        assertEquals(2, charges(bob));
    }

    @Test
    void aDeathByAnotherPlayersHitDropsACharge() {
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        // The last damage cause decides the drop: a hit by Alice gives Bob's death one Charge
        // item, while a hit by Bob himself gives none.
        bob.setLastDamageCause(new EntityDamageByEntityEvent(alice, bob, ENTITY_ATTACK, 20.0));
        List<ItemStack> drops = call(new PlayerDeathEvent(bob, new ArrayList<>())).getDrops();
        assertEquals(1, drops.size());
        assertEquals("Charge", Server.plain(drops.get(0).getItemMeta().displayName()));

        bob.setLastDamageCause(new EntityDamageByEntityEvent(bob, bob, ENTITY_ATTACK, 20.0));
        assertTrue(call(new PlayerDeathEvent(bob, new ArrayList<>())).getDrops().isEmpty(), "not by one's own hit");
    }

    @Test
    void rerollersTurnTheOtherHandsArtifactElseTheFirstInTheInventory() {
        Player alice = server.join("Alice");
        console("areroller Alice");
        console("areroller Alice");
        console("artifact blade Alice");
        // The two rerollers share the first slot, so the blade lands in slot 1 and is moved to the
        // off hand with Unbreaking III.
        ItemStack blade = alice.getInventory().getItem(1);
        blade.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        alice.getInventory().setItem(1, null);
        alice.getInventory().setItemInOffHand(blade);
        // Using the reroller from the main hand changes the off hand's artifact, keeps its
        // enchantments and spends one of the two.
        use(alice);
        ItemStack rerolled = alice.getInventory().getItemInOffHand();
        assertNotEquals("blade", artifactId(rerolled));
        assertEquals(3, rerolled.getEnchantments().get(Enchantment.UNBREAKING));
        assertEquals(1, alice.getInventory().getItemInMainHand().getAmount(), "one reroller used");

        alice.getInventory().setItemInOffHand(alice.getInventory().getItemInMainHand());
        alice.getInventory().setItemInMainHand(rerolled);
        server.tick(3);
        // Right-clicking with the off hand rerolls the artifact in the main hand, and the last
        // reroller is spent, emptying the off hand.
        call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, alice.getInventory().getItemInOffHand(), null, EquipmentSlot.OFF_HAND));
        assertNotEquals(artifactId(rerolled), artifactId(alice.getInventory().getItemInMainHand()));
        assertEquals(Material.AIR, alice.getInventory().getItemInOffHand().getType());

        ItemStack inStorage = alice.getInventory().getItemInMainHand();
        alice.getInventory().setItem(0, null);
        alice.getInventory().setItem(5, inStorage);
        // With no artifact in the other hand, a fresh reroller in slot 0 falls back to the first
        // artifact in the inventory, here the one moved to slot 5.
        console("areroller Alice");
        server.tick(3);
        use(alice);
        assertNotEquals(artifactId(inStorage), artifactId(alice.getInventory().getItem(5)));
        assertNull(alice.getInventory().getItem(0));
    }

    @Test
    void jackpotLocksTheVictimsCombatItemsForSevenSeconds() {
        Player alice = holder("Alice", "luck", 3);
        Player bob = enemy("Bob", 1.5, 0.5);
        // The outcome is random, so up to 200 rolls run until the jackpot message appears, with
        // the cooldown reset and Charges refilled each time.
        for (int i = 0; i < 200 && !last(alice.getMessages()).equals("🎰 JACKPOT!"); i++) {
            console("acooldown Alice");
            console("charge set Alice 3");
            server.tick(3);
            use(alice);
        }
        // The jackpot takes hold on the next hit, which locks Bob's combat items.
        call(new EntityDamageByEntityEvent(alice, bob, ENTITY_ATTACK, 1.0));
        bob.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        Block web = world().getBlockAt(3, 64, 0);
        web.setType(Material.COBWEB);
        // While locked, using an item, eating, placing a block and clicking in the inventory are
        // all cancelled.
        assertTrue(use(bob).isCancelled());
        assertTrue(call(new PlayerItemConsumeEvent(bob, new ItemStack(Material.GOLDEN_APPLE))).isCancelled());
        assertTrue(call(new BlockPlaceEvent(web, bob)).isCancelled());
        assertTrue(call(new InventoryClickEvent(bob)).isCancelled());

        // 141 ticks pass the seven-second (140-tick) lock, after which all four are allowed again.
        server.tick(141);
        assertFalse(use(bob).isCancelled());
        assertFalse(call(new PlayerItemConsumeEvent(bob, new ItemStack(Material.GOLDEN_APPLE))).isCancelled());
        assertFalse(call(new BlockPlaceEvent(web, bob)).isCancelled());
        assertFalse(call(new InventoryClickEvent(bob)).isCancelled());
    }

    @Test
    void anArtifactIsNotDroppedNorDespawnsAndComesBackAfterDeath() {
        Player alice = holder("Alice", "shadow", 3);
        ItemStack artifact = alice.getInventory().getItemInMainHand();
        Item lying = world().dropItemNaturally(alice.getLocation(), artifact);
        // Dropping an artifact is refused on the action bar, and it will not despawn; the emerald
        // check shows despawn protection covers only artifacts.
        assertTrue(call(new PlayerDropItemEvent(alice, lying)).isCancelled());
        assertEquals("Artifacts cannot be dropped.", last(alice.getActionBars()));
        assertTrue(call(new ItemDespawnEvent(lying)).isCancelled());
        assertFalse(call(new ItemDespawnEvent(world().dropItemNaturally(alice.getLocation(), new ItemStack(Material.EMERALD)))).isCancelled());

        use(alice);
        assertTrue(alice.isInvisible());
        List<ItemStack> drops = new ArrayList<>(List.of(artifact.clone(), new ItemStack(Material.EMERALD)));
        // Death removes the artifact from the drops list in place, leaving other drops, and ends
        // an active ability.
        call(new PlayerDeathEvent(alice, drops));
        assertEquals(List.of(new ItemStack(Material.EMERALD)), drops);
        assertFalse(alice.isInvisible(), "death ends the ability");

        alice.getInventory().setItem(0, null);
        // The artifact is not back at once on respawn; it returns one tick later in slot 0.
        call(new PlayerRespawnEvent(alice));
        assertNull(alice.getInventory().getItem(0));
        server.tick(1);
        assertEquals("shadow", artifactId(alice.getInventory().getItem(0)));
    }

    @Test
    void quittingEndsWitherForm() {
        Player alice = holder("Alice", "wither", 3);
        use(alice);
        assertTrue(alice.isFlying());
        // Quitting during Wither Form takes away flight and the disguise.
        server.quit(alice);
        assertFalse(alice.getAllowFlight() || alice.isFlying());
        assertFalse(DisguiseAPI.isDisguised(alice));
    }

    @Test
    void actionBarShowsTheCooldownInWholeSecondsThenTheReadyState() {
        Player alice = holder("Alice", "archer", 3);
        use(alice);
        server.tick(2);
        // The 80-second cooldown is shown rounded up: 2 ticks in, 79.9 s remain and 80s is shown;
        // 24 ticks in, 78.8 s remain and 79s is shown.
        assertEquals("⌛ Archer Artifact: 80s", last(alice.getActionBars()));
        server.tick(22);
        assertEquals("⌛ Archer Artifact: 79s", last(alice.getActionBars()));

        alice.setOp(true);
        as(alice, "overclock");
        console("charge set Alice 3");
        alice.getInventory().setItem(8, chargeItems(alice, 16));
        alice.getInventory().setHeldItemSlot(8);
        // With an Overclocker each Charge item spent takes 5 seconds off the cooldown; 16 × 5 = 80
        // seconds clears it, so the bar shows the ready state.
        for (int i = 0; i < 16; i++) {
            use(alice);
        }
        alice.getInventory().setHeldItemSlot(0);
        server.tick(2);
        assertEquals("Precision: READY", last(alice.getActionBars()), "16 Charges took 80 s off");
    }

    @Test
    void taggedProjectilesSpareFriendsAndBreakNothingAndTheBatTakesNoDamage() {
        Player alice = server.join("Alice");
        for (String id : List.of("breeze", "vampire", "wither")) {
            // Each artifact is given into its own slot, 0 to 2, and 9 Charges pay 3 for each; Bob
            // stays a mutual friend throughout.
            console("artifact " + id + " Alice");
        }
        console("charge set Alice 9");
        Player bob = enemy("Bob", 3.5, 0.5);
        as(alice, "friend Bob");
        as(bob, "friend Alice");

        use(alice);
        // The wind charge's explosion is cut to radius 0 with no fire.
        ExplosionPrimeEvent burst = call(new ExplosionPrimeEvent(entities(WindCharge.class).get(0), 3.0F, true));
        assertEquals(0.0F, burst.getRadius());
        assertFalse(burst.getFire());

        server.tick(6);
        alice.getInventory().setHeldItemSlot(1);
        use(alice);
        // Damage to the vampire bat is cancelled.
        assertTrue(call(new EntityDamageByEntityEvent(bob, entities(Bat.class).get(0), ENTITY_ATTACK, 5.0)).isCancelled());

        server.tick(3);
        alice.getInventory().setHeldItemSlot(2);
        // The first click enters Wither Form and the second fires a skull.
        use(alice);
        use(alice);
        WitherSkull skull = entities(WitherSkull.class).get(0);
        // A block change by Alice while in Wither Form is cancelled.
        assertTrue(call(new EntityChangeBlockEvent(alice, world().getBlockAt(0, 63, 0), Material.AIR.createBlockData())).isCancelled());
        ExplosionPrimeEvent blast = call(new ExplosionPrimeEvent(skull, 1.0F, true));
        assertEquals(0.0F, blast.getRadius());
        assertFalse(blast.getFire());
        // An untagged skull keeps its radius of 1.0, so only tagged projectiles are disarmed.
        ExplosionPrimeEvent untagged = call(new ExplosionPrimeEvent(world().spawn(bob.getLocation(), WitherSkull.class), 1.0F, true));
        assertEquals(1.0F, untagged.getRadius());

        // The skull's hit on friend Bob is cancelled and the skull removed, leaving his health at
        // 20.
        assertTrue(call(new EntityDamageByEntityEvent(skull, bob, PROJECTILE, 5.0)).isCancelled());
        assertFalse(skull.isValid());
        assertEquals(20.0, bob.getHealth());
    }
}
