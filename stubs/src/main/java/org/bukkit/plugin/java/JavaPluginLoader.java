// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/** Reads a plugin.yml (main, name, commands) and makes its plug-in. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, ClassLoader loader, URL description) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = description.openStream()) {
            yaml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yaml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.name = String.valueOf(yaml.get("name"));
        plugin.dataFolder = new File(server.getPluginsFolder(), plugin.name);
        plugin.logger = Logger.getLogger(plugin.name);
        if (yaml.get("commands") instanceof Map<?, ?> commands) {
            commands.keySet().forEach(command -> plugin.commands.put(String.valueOf(command).toLowerCase(),
                    new PluginCommand(String.valueOf(command), plugin)));
        }
        return plugin;
    }

    /** Runs onEnable or onDisable; a plug-in whose onEnable fails stays disabled, as on a server. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (enabled) {
            plugin.enabled = true;
            try {
                plugin.onEnable();
            } catch (RuntimeException exception) {
                plugin.enabled = false;
                // Rethrows here, unlike Bukkit, whose loader logs an error from onEnable instead.
                throw exception;
            }
        } else {
            plugin.enabled = false;
            plugin.onDisable();
        }
    }
}
