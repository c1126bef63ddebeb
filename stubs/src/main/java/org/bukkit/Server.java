// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The host: one world, the players, the plug-ins, the scheduler and the command line. Plug-ins are
 * found by the plugin.yml files that their class loader serves.
 */
public class Server {
    private final File root;
    private final World world = new World("world");
    private final Map<UUID, Player> known = new HashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger = Logger.getLogger("Server");
    private PrintStream output;

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    /** Where players' messages and changed action bars are printed; null prints nothing. */
    public void setOutput(PrintStream output) {
        this.output = output;
    }

    public void print(String line) {
        if (output != null) {
            output.println(ChatColor.stripColor(line));
        }
    }

    public File getPluginsFolder() {
        return new File(root, "plugins");
    }

    public Logger getLogger() {
        return logger;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public List<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    public Player getPlayer(UUID id) {
        Player player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Loads every plug-in whose plugin.yml the loader serves; one loader holds all their classes. */
    public void loadPlugins(ClassLoader loader) throws Exception {
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            pluginManager.addPlugin(JavaPluginLoader.load(this, loader, url));
        }
    }

    public void enablePlugins() {
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
    }

    public void disablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
            scheduler.cancelTasks(plugin);
        }
    }

    /** A player joins at the world's spawn; the same name always has the same UUID. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = known.computeIfAbsent(id, key -> new Player(this, name, key));
        if (!player.isOnline()) {
            player.setOnline(true);
            online.add(player);
            world.addEntity(player, new Location(world, 0.5, 64, 0.5));
        }
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        world.removeEntity(player);
        player.setOnline(false);
    }

    /** Runs one command line for the sender, as typed without its slash. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // Command names match only in their exact case and never through an alias, whereas
        // Bukkit's command map lowercases the label and also looks up aliases.
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // No permission from plugin.yml is tested before the executor runs. Bukkit's PluginCommand
        // refuses the sender first.
        boolean handled = command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (!handled) {
            sender.sendMessage("/" + words[0]);
        }
        return handled;
    }

    /** What the command's TabCompleter offers for a partial line; a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand findCommand(String name) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled() && javaPlugin.getCommand(name) != null) {
                return javaPlugin.getCommand(name);
            }
        }
        return null;
    }

    /** One server tick: due tasks, then the world. */
    public void tick() {
        scheduler.tick();
        world.tick();
    }

    /** Lets ticks pass at 20 a second of wall time, as the plug-in times its effects by the clock. */
    public void tick(int ticks) {
        long start = System.currentTimeMillis();
        for (int i = 1; i <= ticks; i++) {
            tick();
            long wait = start + 50L * i - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The plain text of an Adventure component and its children. */
    public static String plain(Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(component instanceof TextComponent textComponent ? textComponent.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }
}
