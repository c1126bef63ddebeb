/*
 * Drives every artifact ability through the harness and checks its effect. holder gives a player
 * an artifact and a number of Charges, enemy joins an opponent at the given x and z, use
 * right-clicks the held item, and server.tick advances scheduled tasks so timed effects can be
 * checked before and after they end. Each test fires the ability once, then asserts on health,
 * velocity, potion effects, spawned entities or blocks. Tick counts sit a few ticks past each
 * duration so expiry checks don't hang on exact scheduling. Projectiles are matched to their
 * ability through the string that tag() reads.
 */
package me.velleno.artifacts;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.libraryaddict.disguise.DisguiseAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Each ability, from the right-click that a server fires, on an enemy who is no friend or on the world. */
class AbilitiesTest extends ServerHarness {
    /**
     * Reads the string stored under the artifact_projectile key, which names the ability that
     * launched the projectile; the container returns null for a projectile that carries no such
     * tag.
     */
    private static String tag(Projectile projectile) {
        return projectile.getPersistentDataContainer().get(key("artifact_projectile"), PersistentDataType.STRING);
    }

    @Test
    void gatesRefuseWithoutChargesOrOnCooldownAndSpareMutualFriends() {
        Player alice = holder("Alice", "frost", 2);
        Player bob = enemy("Bob", 3.5, 0.5);
        Player carol = enemy("Carol", -2.5, 0.5);
        // Alice holds only 2 Charges and the ability needs 3, so this click is refused with a
        // message, spends nothing and leaves Carol's walk speed at the default 0.2.
        use(alice);
        assertEquals("⚡ You need 3 Charges to use your Artifact ability!", last(alice.getMessages()));
        assertEquals(2, charges(alice));
        assertEquals(0.2F, carol.getWalkSpeed());

        // Six Charges pay for exactly two uses, so the third click can only be refused by the
        // cooldown, not by a lack of Charges.
        console("charge set Alice 6");
        // A friend is spared only when both sides have added each other, so both commands are
        // needed before Bob is left unfrozen.
        as(alice, "friend Bob");
        as(bob, "friend Alice");
        server.tick(3);
        // The frost costs 3 Charges, 6 − 3 = 3, and freezes Carol to walk speed 0 while mutual
        // friend Bob keeps 0.2.
        use(alice);
        assertEquals(3, charges(alice));
        assertEquals(0.0F, carol.getWalkSpeed());
        assertEquals(0.2F, bob.getWalkSpeed(), "a mutual friend is spared");

        server.tick(3);
        // Still 3 afterwards shows that the click refused by the cooldown charged nothing.
        use(alice);
        assertEquals(3, charges(alice), "a cooldown spends nothing");
    }

    /**
     * The empowered hit reports 5 + 4 = 9 and the following plain hit stays at 5. Bob's health is
     * then checked against the bleed alone: 16.5 after 36 ticks and 16.0, four below 20, after 41,
     * so the last half point lands between the two checks.
     */
    @Test
    void bladeAddsFourToTheNextHitAndBleedsFourMore() {
        Player alice = holder("Alice", "blade", 3);
        Player bob = enemy("Bob", 1.5, 0.5);
        use(alice);
        assertEquals(9.0, call(new EntityDamageByEntityEvent(alice, bob, ENTITY_ATTACK, 5.0)).getDamage());
        assertEquals(5.0, call(new EntityDamageByEntityEvent(alice, bob, ENTITY_ATTACK, 5.0)).getDamage(), "only the next hit");
        server.tick(36);
        assertEquals(16.5, bob.getHealth(), 1e-9);
        server.tick(5);
        assertEquals(16.0, bob.getHealth(), 1e-9);
    }

    /**
     * Potion amplifiers count from zero, so amplifier 5 is Speed VI for the user and amplifier 1
     * on Bob, three and a half blocks away, is Slowness II; by 40 ticks the ring has reached him.
     */
    @Test
    void flowGivesSpeedSixAndSlowsEnemiesInTheRing() {
        Player alice = holder("Alice", "flow", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        use(alice);
        assertEquals(5, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        server.tick(40);
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    /**
     * Flight is granted with a fly speed of 0.18 against the default 0.1, and the player stays
     * disguised through LibsDisguises while the form lasts.
     */
    @Test
    void witherFormFliesFiresSkullsAndEndsAfterFourteenSeconds() {
        Player alice = holder("Alice", "wither", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        use(alice);
        assertTrue(alice.getAllowFlight() && alice.isFlying());
        assertEquals(0.18F, alice.getFlySpeed());
        assertTrue(DisguiseAPI.isDisguised(alice));

        // The first click entered the form; these two further clicks in the same tick yield a
        // single skull, as the form fires at most one a second.
        use(alice);
        use(alice);
        List<WitherSkull> skulls = entities(WitherSkull.class);
        assertEquals(1, skulls.size(), "one skull a second");
        assertSame(alice, skulls.get(0).getShooter());
        assertEquals("wither_skull", tag(skulls.get(0)));
        // The hit is delivered by calling the event with Bob as the struck entity; 20 − 16 = 4
        // damage plus the Wither effect show the skull's own hit handling ran.
        call(new ProjectileHitEvent(skulls.get(0), bob, null));
        assertEquals(16.0, bob.getHealth(), 1e-9);
        assertTrue(bob.hasPotionEffect(PotionEffectType.WITHER));

        // 290 ticks pass the fourteen-second (280-tick) form, after which flight is off, fly and
        // walk speed are back to 0.1 and 0.2, the disguise is gone and Alice is told.
        server.tick(290);
        assertFalse(alice.getAllowFlight() || alice.isFlying());
        assertEquals(0.1F, alice.getFlySpeed());
        assertEquals(0.2F, alice.getWalkSpeed());
        assertFalse(DisguiseAPI.isDisguised(alice));
        assertEquals("Wither Form ended.", last(alice.getMessages()));
    }

    @Test
    void witherWithoutLibsDisguisesSaysSoAndTakesNoForm() {
        // With LibsDisguises disabled the use is refused with a message, and neither flight nor a
        // disguise is applied.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("LibsDisguises"));
        Player alice = holder("Alice", "wither", 3);
        use(alice);
        assertEquals("Wither Artifact requires LibsDisguises to be installed and enabled.", last(alice.getMessages()));
        assertFalse(alice.getAllowFlight());
        assertFalse(DisguiseAPI.isDisguised(alice));
    }

    /**
     * The arrow starts at the vanilla base damage of 2.0; the expected 5.2 is 2.0 × 1.1 = 2.2 for
     * the ten percent, then + 3 for the empowered shot. Adding the 3 first would give 5.5, so the
     * order is part of what is checked.
     */
    @Test
    void archerAddsThreeToTheNextShotAfterTheTenPercent() {
        Player alice = holder("Alice", "archer", 3);
        use(alice);
        Arrow arrow = world().spawn(alice.getLocation(), Arrow.class);
        call(new EntityShootBowEvent(alice, new ItemStack(Material.BOW), arrow));
        assertEquals(5.2, arrow.getDamage(), 1e-9);
    }

    @Test
    void breezeBlastKnocksEnemiesAwayAndSparesTheUserFallDamage() {
        Player alice = holder("Alice", "breeze", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        Player carol = enemy("Carol", 20.5, 0.5);
        // Bob at 3.5 blocks takes 2 damage and is thrown outward at 2.4 on x and 0.35 up, while
        // Carol at 20.5 is out of range; the charge is removed once it bursts.
        use(alice);
        WindCharge charge = entities(WindCharge.class).get(0);
        assertEquals("wind_charge", tag(charge));
        server.tick(6);
        assertEquals(18.0, bob.getHealth(), 1e-9);
        assertEquals(2.4, bob.getVelocity().getX(), 1e-9);
        assertEquals(0.35, bob.getVelocity().getY(), 1e-9);
        assertEquals(20.0, carol.getHealth());
        assertFalse(charge.isValid());
        // A 6-point fall for the user is cancelled after the blast.
        assertTrue(call(new EntityDamageEvent(alice, FALL, 6.0)).isCancelled());
    }

    @Test
    void windTornadoPullsEnemiesWithinTenBlocksTowardItsCore() {
        Player alice = holder("Alice", "wind", 3);
        Player bob = enemy("Bob", 5.5, 0.5);
        Player carol = enemy("Carol", 15.5, 0.5);
        // After two ticks Bob, at 5.5 blocks, is moving back toward the user faster than 0.3 on x,
        // while Carol at 15.5, outside ten blocks, still has zero velocity.
        use(alice);
        server.tick(2);
        assertTrue(bob.getVelocity().getX() < -0.3, bob.getVelocity().toString());
        assertEquals(0.0, carol.getVelocity().length());
    }

    @Test
    void waterWaveLaunchesEnemiesInFrontAndHitsEachOnce() {
        Player alice = holder("Alice", "water", 3);
        Player bob = enemy("Bob", 0.5, 5.5);
        Player carol = enemy("Carol", 0.5, -5.5);
        // Bob stands ahead on positive z and Carol behind on negative z. After 20 ticks Bob has
        // lost exactly 6 (20 → 14), one hit although the wave runs over many ticks, and is
        // launched forward and up, while Carol is untouched.
        use(alice);
        server.tick(20);
        assertEquals(14.0, bob.getHealth(), 1e-9);
        assertTrue(bob.getVelocity().getZ() > 1.0 && bob.getVelocity().getY() > 0.3);
        assertEquals(20.0, carol.getHealth());
    }

    @Test
    void frostFreezesEnemiesInPlaceForEightSeconds() {
        Player alice = holder("Alice", "frost", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        Location stood = bob.getLocation();
        use(alice);
        assertEquals(0.0F, bob.getWalkSpeed());
        // Frozen means walk speed 0 and any move is sent back: the event's destination is replaced
        // with where Bob stood.
        assertEquals(stood, call(new PlayerMoveEvent(bob, stood, new Location(world(), 9, 64, 9))).getTo());

        // 170 ticks clear the eight-second (160-tick) freeze; walk speed returns to 0.2, Slowness
        // is gone and Bob is told.
        server.tick(170);
        assertEquals(0.2F, bob.getWalkSpeed());
        assertFalse(bob.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals("You are no longer frozen.", last(bob.getMessages()));
    }

    @Test
    void earthSlamHurtsAndThrowsEnemiesAndBurstsTheGround() {
        Player alice = holder("Alice", "earth", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        // The slam acts on the same tick: Bob loses 6 (20 → 14), is thrown up at 0.58, and ten
        // falling blocks of the stone floor are spawned.
        use(alice);
        assertEquals(14.0, bob.getHealth(), 1e-9);
        assertEquals(0.58, bob.getVelocity().getY(), 1e-9);
        List<FallingBlock> chunks = entities(FallingBlock.class);
        assertEquals(10, chunks.size());
        assertEquals(Material.STONE, chunks.get(0).getBlockData().getMaterial());
    }

    @Test
    void lunarDomeDebuffsEnemiesAndStrengthensTheUser() {
        Player alice = holder("Alice", "lunar", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        use(alice);
        // Two ticks let the dome apply its effects: amplifier 1 is Slowness II on Bob alongside
        // Blindness and Glowing, and Strength goes to the user.
        server.tick(2);
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(bob.hasPotionEffect(PotionEffectType.BLINDNESS) && bob.hasPotionEffect(PotionEffectType.GLOWING));
        assertTrue(alice.hasPotionEffect(PotionEffectType.STRENGTH));
    }

    @Test
    void vampireBatFollowsAndHealsOnceASecondForElevenSeconds() {
        Player alice = holder("Alice", "vampire", 3);
        // Alice starts at 10 health so a heal is visible; nothing changes in the first 19 ticks,
        // and by tick 21 a heal of 1 to 3 has landed, so the first heal comes after about a second
        // rather than on use.
        alice.setHealth(10.0);
        use(alice);
        Bat bat = entities(Bat.class).get(0);
        assertTrue(bat.isInvulnerable());
        server.tick(19);
        assertEquals(10.0, alice.getHealth());
        server.tick(2);
        assertTrue(alice.getHealth() >= 11.0 && alice.getHealth() <= 13.0, "healed " + alice.getHealth());
        // The bat keeps within 2 blocks of Alice as it follows her.
        assertTrue(bat.getLocation().distance(alice.getLocation()) < 2.0);
        // 226 ticks in all pass the eleven-second (220-tick) life, after which the bat has been
        // removed.
        server.tick(205);
        assertFalse(bat.isValid());
    }

    @Test
    void fireRingBurnsEnemiesAndPutsTheFloorBackAfterSevenSeconds() {
        Player alice = holder("Alice", "fire", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        use(alice);
        // The ring sits six blocks out: magma at y 63 and fire at y 64 are checked at x 6.
        assertEquals(Material.MAGMA_BLOCK, world().getBlockAt(6, 63, 0).getType());
        assertEquals(Material.FIRE, world().getBlockAt(6, 64, 0).getType());
        // After 21 ticks Bob has taken 2 and is burning.
        server.tick(21);
        assertEquals(18.0, bob.getHealth(), 1e-9);
        assertTrue(bob.getFireTicks() > 0);
        // 151 ticks in all pass seven seconds (140 ticks); every block of the 15-by-15 square
        // around the centre must then be stone at y 63 and air at y 64 again.
        server.tick(130);
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                assertEquals(Material.STONE, world().getBlockAt(x, 63, z).getType(), x + ", " + z);
                assertEquals(Material.AIR, world().getBlockAt(x, 64, z).getType(), x + ", " + z);
            }
        }
    }

    @Test
    void toxicRingFollowsTheUserAndDrainsSaturation() {
        Player alice = holder("Alice", "toxic", 3);
        Player bob = enemy("Bob", 3.5, 0.5);
        Player carol = enemy("Carol", 33.5, 0.5);
        use(alice);
        server.tick(4);
        // Saturation is compared with 5.0, the vanilla starting value.
        float drained = bob.getSaturation();
        assertTrue(drained < 5.0F);
        // After Alice moves to x 30.5, Carol at 33.5 is drained while Bob's saturation stays
        // exactly where it was, so the ring moved with the user rather than staying at its first
        // spot.
        alice.teleport(new Location(world(), 30.5, 64, 0.5));
        server.tick(4);
        assertTrue(carol.getSaturation() < 5.0F);
        assertEquals(drained, bob.getSaturation());
    }

    @Test
    void undeadWarriorsTargetTheNearestEnemyAndGoAfterTwelveSeconds() {
        Player alice = holder("Alice", "undead", 3);
        Player bob = enemy("Bob", 5.5, 0.5);
        use(alice);
        // Three invulnerable zombies in netherite helmets and swords are spawned; within 11 ticks
        // each targets Bob, the only enemy, and 241 ticks in all pass the twelve-second (240-tick)
        // life.
        List<Zombie> zombies = entities(Zombie.class);
        assertEquals(3, zombies.size());
        for (Zombie zombie : zombies) {
            assertTrue(zombie.isInvulnerable());
            assertEquals(Material.NETHERITE_HELMET, zombie.getEquipment().getHelmet().getType());
            assertEquals(Material.NETHERITE_SWORD, zombie.getEquipment().getItemInMainHand().getType());
        }
        server.tick(11);
        zombies.forEach(zombie -> assertSame(bob, zombie.getTarget()));
        server.tick(230);
        zombies.forEach(zombie -> assertFalse(zombie.isValid()));
    }

    @Test
    void shadowHidesTheUserFromEveryoneForEightSeconds() {
        Player alice = holder("Alice", "shadow", 3);
        // Bob joins without being made an enemy and still loses sight of Alice, so the hiding
        // covers every player; 165 ticks pass eight seconds (160 ticks).
        Player bob = server.join("Bob");
        use(alice);
        assertTrue(alice.isInvisible());
        assertFalse(bob.canSee(alice));
        server.tick(165);
        assertFalse(alice.isInvisible());
        assertTrue(bob.canSee(alice));
    }

    @Test
    void sunFlaresHomeOnTheNearestEnemyTwelveAtMost() {
        Player alice = holder("Alice", "sun", 3);
        Player bob = enemy("Bob", 5.5, 0.5);
        use(alice);
        // After 3 ticks exactly one flare exists.
        server.tick(3);
        List<SmallFireball> flares = entities(SmallFireball.class);
        assertEquals(1, flares.size());
        assertEquals("solar_flare", tag(flares.get(0)));
        assertSame(alice, flares.get(0).getShooter());
        // Hitting Bob deals 4 (20 → 16) and removes the flare; 83 ticks later 11 remain, which
        // with the removed one makes the cap of twelve.
        call(new ProjectileHitEvent(flares.get(0), bob, null));
        assertEquals(16.0, bob.getHealth(), 1e-9);
        assertFalse(flares.get(0).isValid());
        server.tick(80);
        assertEquals(11, entities(SmallFireball.class).size());
    }

    @Test
    void luckRollsLuckFortuneBlessingOrJackpot() {
        Player alice = holder("Alice", "luck", 3);
        Player bob = enemy("Bob", 1.5, 0.5);
        bob.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        Set<String> seen = new HashSet<>();
        // The outcome is random, so up to 200 tries run until all four messages have been seen;
        // before each try acooldown resets the cooldown and Charges are refilled to 3.
        for (int i = 0; i < 200 && seen.size() < 4; i++) {
            console("acooldown Alice");
            console("charge set Alice 3");
            server.tick(3);
            use(alice);
            String roll = last(alice.getMessages());
            seen.add(roll);
            if (roll.equals("✨ BLESSING!")) {
                // Amplifier 2 is Speed III.
                assertEquals(2, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
            } else if (roll.equals("🎰 JACKPOT!")) {
                // Jackpot arms the next hit: hitting Bob locks his items, and right-clicking his
                // diamond sword is then cancelled with a message.
                call(new EntityDamageByEntityEvent(alice, bob, ENTITY_ATTACK, 1.0));
                assertEquals("Your combat items are locked for 7 seconds!", last(bob.getMessages()));
                assertTrue(use(bob).isCancelled());
                assertEquals("That item is locked!", last(bob.getMessages()));
            }
        }
        assertEquals(Set.of("🍀 LUCK!", "💎 FORTUNE!", "✨ BLESSING!", "🎰 JACKPOT!"), seen);
    }
}
