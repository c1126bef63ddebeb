// Stand-in for the Paper 1.21 server's console: the host that loads and runs the plug-ins here.
package me.velleno.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Loads the plug-in jars named on the command line through one class loader, enables them, ticks 20
 * times a second and runs a line from standard input each tick:
 * a console command (artifact blade Alice); join, quit or op NAME; as NAME LINE, the player runs a
 * command; hold NAME SLOT, the player holds that hotbar slot; use NAME [offhand], the player
 * right-clicks the air; status NAME; tick N; stop.
 */
public final class Console {
    private static final String STOP = "stop";

    private final Server server = new Server(new File("."));
    private int waitTicks;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        URL[] jars = new URL[args.length];
        for (int i = 0; i < args.length; i++) {
            jars[i] = new File(args[i]).toURI().toURL();
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Console console = new Console();
        console.server.setOutput(System.out);
        console.server.loadPlugins(new URLClassLoader(jars, Console.class.getClassLoader()));
        console.server.enablePlugins();
        console.run();
    }

    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // The end of input, or an unreadable one, stops the server like "stop".
            }
            lines.add(STOP);
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis();
        while (true) {
            // Here no line is taken while waitTicks is above zero, and at most one runs per tick,
            // unlike Paper, which runs every queued console command each tick.
            String line = waitTicks == 0 ? lines.poll() : null;
            if (line != null && line.trim().equals(STOP)) {
                server.disablePlugins();
                System.out.println("Server stopped.");
                return;
            }
            if (line != null) {
                handle(line.trim());
            }
            nextTick += 50L;
            Thread.sleep(Math.max(0L, nextTick - System.currentTimeMillis()));
            server.tick();
            waitTicks = Math.max(0, waitTicks - 1);
        }
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        System.out.println("> " + line);
        String[] words = line.split("\\s+", 3);
        try {
            switch (words[0]) {
                case "join" -> System.out.println(server.join(words[1]).getName() + " joined.");
                case "quit" -> server.quit(player(words[1]));
                // Only an online player can be opped here; Paper's op command also takes players
                // who are offline.
                case "op" -> player(words[1]).setOp(true);
                case "as" -> server.dispatchCommand(player(words[1]), words[2]);
                case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                case "use" -> use(player(words[1]), words.length > 2 && words[2].equals("offhand"));
                case "status" -> status(player(words[1]));
                // Here tick N only holds input back for N ticks; in Paper 1.21, tick is the
                // vanilla command for the tick rate.
                case "tick" -> waitTicks = Integer.parseInt(words[1]);
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException exception) {
            System.out.println("Error: " + exception);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private void use(Player player, boolean offHand) {
        PlayerInventory inventory = player.getInventory();
        ItemStack item = offHand ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null,
                offHand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
    }

    private void status(Player player) {
        System.out.printf("%s: health %.1f, food %d, saturation %.1f, walk speed %.2f, fly speed %.2f, flying %s, invisible %s%n",
                player.getName(), player.getHealth(), player.getFoodLevel(), player.getSaturation(), player.getWalkSpeed(),
                player.getFlySpeed(), player.isFlying(), player.isInvisible());
        System.out.println("  effects " + player.getActivePotionEffects());
        System.out.println("  main hand " + describe(player.getInventory().getItemInMainHand())
                + ", off hand " + describe(player.getInventory().getItemInOffHand()));
        System.out.println("  data " + player.getPersistentDataContainer());
    }

    private static String describe(ItemStack item) {
        String name = item.hasItemMeta() ? Server.plain(item.getItemMeta().displayName()) : "";
        return (name.isEmpty() ? "" : name + " ") + "(" + item + ")";
    }
}
