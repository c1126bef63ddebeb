// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise;

import org.bukkit.plugin.java.JavaPlugin;

public class LibsDisguises extends JavaPlugin {
    /** Disguises end with the plug-in. */
    @Override
    public void onDisable() {
        DisguiseAPI.DISGUISES.clear();
    }
}
