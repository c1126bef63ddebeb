/*
 * Checks each artifact passive on a fresh ServerHarness server. Players get artifacts through
 * console commands, and the server ticks a few times so passives applied over time can take hold.
 * Events go straight through the plug-in's listeners with call. Results are read back as attribute
 * values, potion effects, changed event amounts or cancellation. Emptying hotbar slots then checks
 * that each passive goes, and that only the plug-in's own effects go with it.
 */
package me.velleno.artifacts;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** Each passive while its artifact is in a hand or on the hotbar. */
class PassivesTest extends ServerHarness {
    /**
     * The current value, so it includes any modifiers the plug-in added on top of the base.
     */
    private static double value(Player player, Attribute attribute) {
        return player.getAttribute(attribute).getValue();
    }

    private double hit(Player attacker, Player target) {
        // A 5.0 melee hit; the returned damage is what the listeners left after changing it.
        return call(new EntityDamageByEntityEvent(attacker, target, ENTITY_ATTACK, 5.0)).getDamage();
    }

    @Test
    void attributePassivesHoldWhileCarriedAndGoWithTheArtifact() {
        Player alice = server.join("Alice");
        // The later slot clearing expects these five artifacts in hotbar slots 0 to 4 in this
        // order, with vampire last in slot 4.
        for (String id : List.of("flow", "frost", "breeze", "earth", "vampire")) {
            console("artifact " + id + " Alice");
        }
        // Ice under and a cobweb in block (0, 64, 0), where Alice must stand after joining for the
        // frost and breeze conditions to hold.
        world().getBlockAt(0, 63, 0).setType(Material.ICE);
        world().getBlockAt(0, 64, 0).setType(Material.COBWEB);
        Player bob = holder("Bob", "fire", 0);
        bob.teleport(new Location(world(), 10.5, 64, 0.5));
        // Lava goes into Bob's own block after he moves there, which the fire speed bonus needs.
        world().getBlockAt(10, 64, 0).setType(Material.LAVA);
        server.tick(3);
        // From the 0.1 base seen once the artifacts leave: 0.1 × (1 + 0.05 + 0.10 + 0.10) = 0.125,
        // so the bonuses add; multiplying them would give about 0.1271.
        assertEquals(0.125, value(alice, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9, "flow 5%, frost on ice 10%, breeze in a cobweb 10%");
        assertEquals(0.15, value(alice, Attribute.GENERIC_KNOCKBACK_RESISTANCE), 1e-9);
        // The base 20 plus 4, which goes once vampire leaves the hotbar.
        assertEquals(24.0, value(alice, Attribute.GENERIC_MAX_HEALTH), 1e-9);
        // 0.1 × 1.1 for Bob, who has only fire.
        assertEquals(0.11, value(bob, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9, "fire in lava");

        // Full health at the raised maximum, so dropping the maximum back to 20 must also pull
        // health down to 20.
        alice.setHealth(24.0);
        // The slot 4 item moves to storage slot 20 before the hotbar is emptied, which shows that
        // storage does not count.
        alice.getInventory().setItem(20, alice.getInventory().getItem(4));
        for (int slot = 0; slot <= 4; slot++) {
            alice.getInventory().setItem(slot, null);
        }
        bob.getInventory().setItem(0, null);
        server.tick(3);
        assertEquals(0.1, value(alice, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertEquals(0.0, value(alice, Attribute.GENERIC_KNOCKBACK_RESISTANCE), 1e-9);
        assertEquals(20.0, value(alice, Attribute.GENERIC_MAX_HEALTH), 1e-9, "storage is not the hotbar");
        assertEquals(20.0, alice.getHealth(), 1e-9);
        assertEquals(0.1, value(bob, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void effectPassivesHoldWhileCarriedAndOnlyThePluginsOwnEffectsGo() {
        Player alice = server.join("Alice");
        for (String id : List.of("water", "lunar", "luck")) {
            console("artifact " + id + " Alice");
        }
        Player bob = server.join("Bob");
        // These effects come from outside the plug-in, and fire resistance overlaps what Bob's
        // fire artifact gives, so removing the artifact must strip none of them.
        for (PotionEffectType type : List.of(PotionEffectType.FIRE_RESISTANCE, PotionEffectType.CONDUIT_POWER, PotionEffectType.LUCK, PotionEffectType.HERO_OF_THE_VILLAGE)) {
            bob.addPotionEffect(new PotionEffect(type, 2000, 0, true, true, true));
        }
        console("artifact fire Bob");
        Player carol = holder("Carol", "fire", 0);
        server.tick(3);
        assertTrue(alice.hasPotionEffect(PotionEffectType.CONDUIT_POWER));
        // Amplifiers count from 0: 1 is Luck II and 7 is Hero of the Village VIII.
        assertEquals(1, alice.getPotionEffect(PotionEffectType.LUCK).getAmplifier());
        assertEquals(7, alice.getPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE).getAmplifier());
        assertFalse(alice.hasPotionEffect(PotionEffectType.SPEED), "lunar speed is for the night");
        assertTrue(carol.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));

        // 14000 is night in the day cycle, which turns on lunar's speed.
        world().setTime(14000);
        server.tick(3);
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());

        for (Player player : List.of(alice, bob, carol)) {
            // Slots 0 to 2 hold every artifact these three players were given.
            for (int slot = 0; slot < 3; slot++) {
                player.getInventory().setItem(slot, null);
            }
        }
        server.tick(3);
        assertFalse(alice.hasPotionEffect(PotionEffectType.CONDUIT_POWER) || alice.hasPotionEffect(PotionEffectType.LUCK)
                || alice.hasPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE));
        assertFalse(carol.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        assertTrue(bob.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE) && bob.hasPotionEffect(PotionEffectType.CONDUIT_POWER)
                && bob.hasPotionEffect(PotionEffectType.LUCK) && bob.hasPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE),
                "effects from a potion, a conduit or a raid stay");
    }

    @Test
    void meleePassivesChangeTheHit() {
        Player bob = enemy("Bob", 1.5, 0.5);
        Player alice = holder("Alice", "blade", 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(5.0, hit(alice, bob));
        }
        // Bob's hit resets Alice's count; without the reset, the second hit of the next loop would
        // be the fifth and land boosted.
        call(new EntityDamageByEntityEvent(bob, alice, ENTITY_ATTACK, 1.0));
        for (int i = 0; i < 4; i++) {
            assertEquals(5.0, hit(alice, bob), "the combo starts again when the player is hit");
        }
        // 5.0 × 1.2 on the fifth hit after the reset.
        assertEquals(6.0, hit(alice, bob), "every fifth hit");

        Player carol = holder("Carol", "water", 0);
        carol.teleport(new Location(world(), -3.5, 64, 0.5));
        // Water in Carol's own block after the teleport; 7.5 = 5.0 × 1.5.
        world().getBlockAt(-4, 64, 0).setType(Material.WATER);
        assertEquals(7.5, hit(carol, bob));
        // 5.0 × 1.1 for lunar at the world's starting time.
        assertEquals(5.5, hit(holder("Dave", "lunar", 0), bob));

        Player erin = holder("Erin", "toxic", 0);
        hit(erin, bob);
        assertEquals(1, bob.getPotionEffect(PotionEffectType.POISON).getAmplifier());
        // Cleared so the next check sees only a fresh application.
        bob.removePotionEffect(PotionEffectType.POISON);
        hit(erin, bob);
        assertFalse(bob.hasPotionEffect(PotionEffectType.POISON), "then a 35 s recharge");

        Player frank = holder("Frank", "frost", 0);
        // Frost slows by chance, so hits repeat until slowness appears, capped at 400; if it never
        // appears, getPotionEffect gives null and the test errors.
        for (int i = 0; i < 400 && !bob.hasPotionEffect(PotionEffectType.SLOWNESS); i++) {
            hit(frank, bob);
        }
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    @Test
    void witherHolderNearbyCutsAnEnemysHealingByTenPercent() {
        holder("Alice", "wither", 0);
        Player bob = enemy("Bob", 3.5, 0.5);
        // Bob at x 3.5 is within reach, and healing of 4.0 becomes 4.0 × 0.9 = 3.6.
        assertEquals(3.6, call(new EntityRegainHealthEvent(bob, 4.0)).getAmount(), 1e-9);
        // Friendship is made in both directions, so this does not show whether one side alone is
        // enough.
        as(bob, "friend Alice");
        as(server.getPlayerExact("Alice"), "friend Bob");
        assertEquals(4.0, call(new EntityRegainHealthEvent(bob, 4.0)).getAmount(), 1e-9, "not a friend's");
        Player carol = enemy("Carol", 5.5, 0.5);
        assertEquals(4.0, call(new EntityRegainHealthEvent(carol, 4.0)).getAmount(), 1e-9, "not beyond 4 blocks");
    }

    @Test
    void archerArrowsFlyAndHitTenPercentHarder() {
        Player alice = holder("Alice", "archer", 0);
        Arrow arrow = world().spawn(alice.getEyeLocation(), Arrow.class);
        arrow.setVelocity(new Vector(2, 0, 0));
        call(new EntityShootBowEvent(alice, new ItemStack(Material.BOW), arrow));
        // Velocity 2 and the arrow's starting damage of 2.0 both scale by 1.1.
        assertEquals(2.2, arrow.getVelocity().getX(), 1e-9);
        assertEquals(2.2, arrow.getDamage(), 1e-9);
    }

    @Test
    void breezeHolderIsLiftedByTheirOwnWindChargeAndWindHolderTakesNoFallDamage() {
        Player alice = holder("Alice", "breeze", 0);
        WindCharge charge = world().spawn(alice.getLocation().add(1, 0, 0), WindCharge.class);
        // The shooter makes the charge Alice's own; it then lands on the block below its spawn
        // point.
        charge.setShooter(alice);
        alice.setFallDistance(4.0F);
        call(new ProjectileHitEvent(charge, null, world().getBlockAt(1, 63, 0)));
        server.tick(1);
        // The lift sets an upward velocity of 0.28 and clears the fall distance she had built up.
        assertEquals(0.28, alice.getVelocity().getY(), 1e-9);
        assertEquals(0.0F, alice.getFallDistance());
        assertFalse(call(new EntityDamageEvent(alice, FALL, 6.0)).isCancelled(), "breeze alone keeps fall damage");

        Player bob = holder("Bob", "wind", 0);
        bob.setFallDistance(9.0F);
        // Wind cancels fall damage outright and also clears the 9 blocks of fall distance.
        assertTrue(call(new EntityDamageEvent(bob, FALL, 6.0)).isCancelled());
        assertEquals(0.0F, bob.getFallDistance());
    }

    @Test
    void undeadHolderOnFourHealthIsSavedWithinTwentyHits() {
        Player alice = holder("Alice", "undead", 0);
        alice.setHealth(10.0);
        // At 10 health none of 30 hits is cancelled, so the save only triggers at low health.
        for (int i = 0; i < 30; i++) {
            assertFalse(call(new EntityDamageEvent(alice, ENTITY_ATTACK, 1.0)).isCancelled());
        }
        alice.setHealth(4.0);
        int hits = 0;
        boolean saved = false;
        // The save is by chance, but the loop stops at 20 because it must have happened by then.
        while (!saved && hits < 20) {
            hits++;
            saved = call(new EntityDamageEvent(alice, ENTITY_ATTACK, 1.0)).isCancelled();
        }
        assertTrue(saved, "the 20th hit always saves");
        // Amplifier 254 is Resistance 255, lasting 60 ticks, which is 3 seconds.
        assertEquals(254, alice.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        assertEquals(60, alice.getPotionEffect(PotionEffectType.RESISTANCE).getDuration());
    }

    @Test
    void shadowHolderDodgesSomeAttacksButNoFalls() {
        Player alice = holder("Alice", "shadow", 0);
        int dodged = 0;
        for (int i = 0; i < 400; i++) {
            dodged += call(new EntityDamageEvent(alice, ENTITY_ATTACK, 1.0)).isCancelled() ? 1 : 0;
            assertFalse(call(new EntityDamageEvent(alice, FALL, 1.0)).isCancelled());
        }
        // Dodging is by chance, so the bounds are loose: at least 1 and under 60 of 400, below
        // 15%.
        assertTrue(dodged > 0 && dodged < 60, dodged + " of 400 dodged");
    }

    @Test
    void sunHolderSneakingStillInDaylightIsRestoredThenLockedFor60Seconds() {
        Player alice = holder("Alice", "sun", 0);
        alice.setHealth(10.0);
        alice.setFoodLevel(5);
        alice.setSaturation(0.0F);
        alice.setSneaking(true);
        // 90 ticks is 4.5 s at 20 ticks a second; Alice stays sneaking and still throughout.
        server.tick(90);
        assertEquals(10.0, alice.getHealth(), "not before 5 s");
        // 110 ticks in total, 5.5 s, passes the 5 s mark.
        server.tick(20);
        assertEquals(20.0, alice.getHealth());
        assertEquals(20, alice.getFoodLevel());
        assertEquals(20.0F, alice.getSaturation());

        alice.setHealth(10.0);
        // Another 110 ticks is well inside the 60 s lock, so nothing is restored again.
        server.tick(110);
        assertEquals(10.0, alice.getHealth());
    }

    @Test
    void fireHolderRightClickingMagmaRegeneratesAndTakesTheBlockOnceIn20Seconds() {
        Player alice = holder("Alice", "fire", 0);
        Block first = world().getBlockAt(2, 63, 0);
        Block second = world().getBlockAt(3, 63, 0);
        first.setType(Material.MAGMA_BLOCK);
        second.setType(Material.MAGMA_BLOCK);
        ItemStack hand = alice.getInventory().getItemInMainHand();
        // The click is cancelled, gives Regeneration II (amplifier 1) and turns the magma to air.
        assertTrue(call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, hand, first, EquipmentSlot.HAND)).isCancelled());
        assertEquals(1, alice.getPotionEffect(PotionEffectType.REGENERATION).getAmplifier());
        assertEquals(Material.AIR, first.getType());

        alice.removePotionEffect(PotionEffectType.REGENERATION);
        // Within the 20 s cooldown the click is still cancelled, but it gives nothing and leaves
        // the block.
        assertTrue(call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, hand, second, EquipmentSlot.HAND)).isCancelled());
        assertFalse(alice.hasPotionEffect(PotionEffectType.REGENERATION));
        assertEquals(Material.MAGMA_BLOCK, second.getType());
    }
}
