/*
 * Checks the plugin's nine commands: each must have the plugin as executor and tab completer, then
 * every command's replies, permission refusals, argument errors and effects on players are tested,
 * along with friends persisting in friends.yml across a disable and re-enable. Replies are read as
 * the last line a command sent back.
 */
package me.velleno.artifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerHarness {
    @Test
    void enablesWithItsNineCommandsBound() {
        JavaPlugin plugin = (JavaPlugin) server.getPluginManager().getPlugin("ArtifactPlugin");
        assertTrue(plugin.isEnabled());
        for (String name : List.of("artifact", "acooldown", "friend", "unfriend", "areroller", "charge", "withdraw", "rerollall", "overclock")) {
            assertSame(plugin, plugin.getCommand(name).getExecutor(), name);
            assertSame(plugin, plugin.getCommand(name).getTabCompleter(), name);
        }
    }

    @Test
    void artifactListsGivesAndRefuses() {
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        // The listing begins blade, flow, wither.
        assertTrue(last(console("artifact")).startsWith("Artifacts: blade, flow, wither"));
        alice.setOp(true);
        as(alice, "artifact frost");
        assertEquals("frost", artifactId(alice.getInventory().getItemInMainHand()));
        // Artifact ids are matched regardless of case.
        console("artifact WIND Bob");
        assertEquals("wind", artifactId(bob.getInventory().getItemInMainHand()));

        // A player without op cannot give artifacts; after the refusals below Bob's second slot is
        // still empty, so none of them handed out an item.
        assertEquals("No permission.", last(as(bob, "artifact blade")));
        assertEquals("Unknown artifact.", last(console("artifact sword Bob")));
        assertEquals("Player not found.", last(console("artifact blade Nobody")));
        // From the console a missing player name gets the same reply as an unknown one.
        assertEquals("Player not found.", last(console("artifact blade")));
        assertNull(bob.getInventory().getItem(1));
    }

    @Test
    void arerollerGivesARerollerToTheNamedPlayer() {
        Player bob = server.join("Bob");
        console("areroller Bob");
        ItemStack reroller = bob.getInventory().getItemInMainHand();
        assertEquals(Material.NETHER_STAR, reroller.getType());
        assertEquals("Artifact Reroller", Server.plain(reroller.getItemMeta().displayName()));
        // The console must name a player, and a non-operator is refused.
        assertEquals("Player not found / console must specify player.", last(console("areroller")));
        assertEquals("No permission.", last(as(bob, "areroller")));
    }

    @Test
    void acooldownResetsTheCooldownOfTheNamedPlayer() {
        // From 9 Charges the first use costs 3, leaving 6; the second falls in the cooldown and
        // costs nothing; after acooldown a use costs 3 again, leaving 3.
        Player alice = holder("Alice", "archer", 9);
        use(alice);
        server.tick(3);
        use(alice);
        assertEquals(6, charges(alice), "a cooling artifact costs nothing");
        assertEquals("Console must specify player.", last(console("acooldown")));
        assertEquals("Player not found.", last(console("acooldown Nobody")));
        console("acooldown Alice");
        server.tick(3);
        use(alice);
        assertEquals(3, charges(alice));
    }

    @Test
    void mutualFriendsAreSavedInFriendsYmlAndLoadedByTheNextEnable() throws Exception {
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        // Befriending needs a player sender, one argument, and someone other than oneself.
        assertEquals("Players only.", last(console("friend Bob")));
        assertEquals("Usage: /friend <player>", last(as(alice, "friend")));
        assertEquals("Player not found.", last(as(alice, "friend Alice")));
        as(alice, "friend Bob");
        as(bob, "friend Alice");
        String saved = Files.readString(folder.resolve("plugins/ArtifactPlugin/friends.yml"));
        assertTrue(saved.contains(alice.getUniqueId().toString()) && saved.contains(bob.getUniqueId().toString()), saved);

        // Deleting the file before disabling shows that disabling writes the friends out again,
        // identical to before.
        Files.delete(folder.resolve("plugins/ArtifactPlugin/friends.yml"));
        server.disablePlugins();
        assertEquals(saved, Files.readString(folder.resolve("plugins/ArtifactPlugin/friends.yml")), "disabling saves the friends");
        // A fresh server on the same folder enables the plugin again, which reads the saved
        // friends back; rejoined Alice then adds Carol alongside Bob.
        server = new Server(folder.toFile());
        server.loadPlugins(getClass().getClassLoader());
        server.enablePlugins();
        Player carol = server.join("Carol");
        as(server.join("Alice"), "friend Carol");
        saved = Files.readString(folder.resolve("plugins/ArtifactPlugin/friends.yml"));
        assertTrue(saved.contains(bob.getUniqueId().toString()) && saved.contains(carol.getUniqueId().toString()), saved);

        // Bob clears his whole list, and Alice drops Carol.
        as(server.join("Bob"), "unfriend all");
        as(server.getPlayerExact("Alice"), "unfriend Carol");
        saved = Files.readString(folder.resolve("plugins/ArtifactPlugin/friends.yml"));
        assertTrue(saved.contains(bob.getUniqueId().toString()) && !saved.contains(carol.getUniqueId().toString()), saved);
        // Splitting with limit −1 keeps trailing empty parts, so the piece count minus one counts
        // occurrences of Bob's UUID; one means only Alice's list still names him.
        assertEquals(1, saved.split(bob.getUniqueId().toString(), -1).length - 1, "only Alice's list names Bob: " + saved);
    }

    @Test
    void chargeSetsAndRemovesAndRejectsBadAmounts() {
        Player alice = server.join("Alice");
        assertEquals("✔ Set Alice's Charges to 5.", last(console("charge set Alice 5")));
        assertEquals(5, charges(alice));
        assertEquals("✔ Removed 2 Charges from Alice.", last(console("charge remove Alice 2")));
        // Removing 10 from 3 removes only the 3 held, and the reply reports that amount.
        assertEquals("✔ Removed 3 Charges from Alice.", last(console("charge remove Alice 10")));
        assertEquals(0, charges(alice));

        // A non-numeric amount is rejected before the player lookup, since Nobody would otherwise
        // give "Player not found."
        assertEquals("Amount must be a non-negative integer.", last(console("charge set Nobody many")));
        assertEquals("Amount cannot be negative.", last(console("charge set Alice -1")));
        assertEquals("Player not found.", last(console("charge set Nobody 1")));
        assertEquals("Usage: /charge <set|remove> <player> <amount>", last(console("charge add Alice 1")));
        assertEquals("No permission.", last(as(alice, "charge set Alice 3")));
        // None of the refused commands changed the count.
        assertEquals(0, charges(alice));
    }

    @Test
    void withdrawTurnsOneChargeIntoAChargeItem() {
        Player alice = server.join("Alice");
        // Withdraw refuses at 0 Charges and with any argument, and otherwise turns one Charge into
        // an emerald named Charge.
        assertEquals("You only have 0 Charge(s).", last(as(alice, "withdraw")));
        console("charge set Alice 2");
        assertEquals("Usage: /withdraw", last(as(alice, "withdraw 2")));
        assertEquals("Withdrew 1 Charge.", last(as(alice, "withdraw")));
        ItemStack charge = alice.getInventory().getItemInMainHand();
        assertEquals(Material.EMERALD, charge.getType());
        assertEquals("Charge", Server.plain(charge.getItemMeta().displayName()));
        assertEquals(1, charges(alice));
        assertEquals("Players only.", last(console("withdraw")));
    }

    @Test
    void overclockIsForOperatorsOnly() {
        Player alice = server.join("Alice");
        // A non-operator is refused and gets nothing.
        assertEquals("Only operators can use /overclock.", last(as(alice, "overclock")));
        assertNull(alice.getInventory().getItem(0));
        alice.setOp(true);
        assertEquals("You received an Overclocker.", last(as(alice, "overclock")));
        assertEquals(Material.CLOCK, alice.getInventory().getItemInMainHand().getType());
        assertEquals("Players only.", last(console("overclock")));
    }

    @Test
    void rerollallGivesEveryOnePlayerAnotherArtifact() {
        Player alice = holder("Alice", "blade", 0);
        Player bob = server.join("Bob");
        // Both online players are counted, including Bob who held no artifact.
        assertEquals("✔ Rerolled artifacts for 2 player(s).", last(console("rerollall")));
        String rerolled = artifactId(alice.getInventory().getItemInMainHand());
        assertTrue(rerolled != null && !rerolled.equals("blade"), rerolled);
        assertNotEquals(null, artifactId(bob.getInventory().getItemInMainHand()), "a player without one gets one");
        assertEquals("Your artifact has been rerolled.", last(bob.getMessages()));
        assertEquals("No permission.", last(as(bob, "rerollall")));
    }

    @Test
    void tabCompletionOffersIdsNamesAndModes() {
        server.join("Alice");
        server.join("Bob");
        // An empty prefix offers all 17 ids; "W" matches case-insensitively and keeps the
        // listing's order.
        assertEquals(17, server.tabComplete(server.getConsoleSender(), "artifact ").size());
        assertEquals(List.of("wither", "wind", "water"), server.tabComplete(server.getConsoleSender(), "artifact W"));
        // Player names are matched case-insensitively, and /charge offers its modes before the
        // online names.
        assertEquals(List.of("Bob"), server.tabComplete(server.getConsoleSender(), "artifact blade b"));
        assertEquals(List.of("set", "remove"), server.tabComplete(server.getConsoleSender(), "charge "));
        assertEquals(List.of("Alice", "Bob"), server.tabComplete(server.getConsoleSender(), "charge set "));
        assertEquals(List.of("Alice"), server.tabComplete(server.getConsoleSender(), "friend a"));
        // Unfriend offers all, and withdraw takes no arguments to complete.
        assertEquals(List.of("all"), server.tabComplete(server.getConsoleSender(), "unfriend "));
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "withdraw "));
    }
}
