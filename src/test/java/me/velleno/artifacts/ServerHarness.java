/*
 * Base of the plug-in tests. Before each test JUnit gives a new temporary folder and a new Server
 * that loads and enables the plug-ins; after it, the plug-ins are disabled. The helpers act as the
 * console, a player or the event bus would, and console and as return only what their own command
 * printed.
 */
package me.velleno.artifacts;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the plug-ins whose plugin.yml the test class path serves, as a
 * server loads its plug-in jars, and drives it as players and the console would.
 */
abstract class ServerHarness {
    /**
     * A new folder for each test, so one test's server files never reach the next.
     */
    @TempDir
    Path folder;
    Server server;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(folder.toFile());
        server.loadPlugins(getClass().getClassLoader());
        server.enablePlugins();
    }

    @AfterEach
    void stopServer() {
        server.disablePlugins();
    }

    /** A console command line. */
    List<String> console(String line) {
        // Counting first lets the result hold just this command's messages; it is a subList view,
        // so read it before more messages arrive.
        int before = server.getConsoleSender().getMessages().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> messages = server.getConsoleSender().getMessages();
        return messages.subList(before, messages.size());
    }

    /** The player runs a command line; returns the messages it sent them. */
    List<String> as(Player player, String line) {
        int before = player.getMessages().size();
        server.dispatchCommand(player, line);
        return player.getMessages().subList(before, player.getMessages().size());
    }

    /** A player who joined and holds the artifact with the given id and Charges. */
    Player holder(String name, String artifactId, int charges) {
        Player player = server.join(name);
        console("artifact " + artifactId + " " + name);
        console("charge set " + name + " " + charges);
        return player;
    }

    /** A player who joined and stands at x, 64, z. */
    Player enemy(String name, double x, double z) {
        Player player = server.join(name);
        player.teleport(new Location(world(), x, 64, z));
        return player;
    }

    World world() {
        return server.getWorld("world");
    }

    <T> List<T> entities(Class<T> type) {
        return world().getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A right-click in the air with the main hand, as the server fires it. */
    PlayerInteractEvent use(Player player) {
        return call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(), null, EquipmentSlot.HAND));
    }

    <T extends Event> T call(T event) {
        // callEvent runs the listeners before returning, so the returned event carries their
        // changes.
        server.getPluginManager().callEvent(event);
        return event;
    }

    static int charges(Player player) {
        // 0 when the player has no charges entry yet.
        return player.getPersistentDataContainer().getOrDefault(key("charges"), PersistentDataType.INTEGER, 0);
    }

    /** The id of the artifact that the item is, else null. */
    static String artifactId(ItemStack item) {
        // Null for a null item, an item without meta, or meta that lacks the artifact_type key.
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer().get(key("artifact_type"), PersistentDataType.STRING);
    }

    static NamespacedKey key(String name) {
        // The artifactplugin namespace must match the plug-in's own, or the reads above find
        // nothing.
        return new NamespacedKey("artifactplugin", name);
    }

    static String last(List<String> messages) {
        // The last message with colours stripped, or an empty string when nothing was printed.
        return messages.isEmpty() ? "" : ChatColor.stripColor(messages.get(messages.size() - 1));
    }
}
