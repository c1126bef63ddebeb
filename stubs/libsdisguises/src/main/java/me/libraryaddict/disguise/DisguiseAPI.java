// Stand-in for the LibsDisguises plug-in, written from what ArtifactPlugin calls.
package me.libraryaddict.disguise;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.entity.Entity;

/** Records which entity wears which disguise; nothing is drawn. */
public final class DisguiseAPI {
    static final Map<UUID, Disguise> DISGUISES = new ConcurrentHashMap<>();

    private DisguiseAPI() {
    }

    public static void disguiseEntity(Entity entity, Disguise disguise) {
        DISGUISES.put(entity.getUniqueId(), disguise);
    }

    public static boolean isDisguised(Entity entity) {
        return DISGUISES.containsKey(entity.getUniqueId());
    }

    public static void undisguiseToAll(Entity entity) {
        DISGUISES.remove(entity.getUniqueId());
    }
}
