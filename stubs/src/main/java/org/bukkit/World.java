// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: solid ground up to y 63 and air above, with the blocks that were set kept in a
 * map. No physics: blocks stay where they are set and entities where they are put.
 */
public class World {
    public enum Environment {
        NORMAL
    }

    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    private final String name;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long time = 1000L;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time % 24000L;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public BlockData getBlockDataAt(int x, int y, int z) {
        BlockData data = blocks.get(List.of(x, y, z));
        if (data != null) {
            return data;
        }
        return new BlockData(y <= 63 && y >= MIN_Y ? Material.STONE : Material.AIR);
    }

    public void setBlockDataAt(int x, int y, int z, BlockData data) {
        blocks.put(List.of(x, y, z), data.clone());
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y; y > MIN_Y; y--) {
            if (!getBlockDataAt(x, y, z).getMaterial().isAir()) {
                return y;
            }
        }
        return MIN_Y;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    public Block getHighestBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), getHighestBlockYAt(location), location.getBlockZ());
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Entities whose location lies in the box of the given half-sizes around the centre. */
    public List<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location location = entity.getLocation();
            if (Math.abs(location.getX() - center.getX()) <= x && Math.abs(location.getY() - center.getY()) <= y
                    && Math.abs(location.getZ() - center.getZ()) <= z) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            addEntity(entity, location);
            return entity;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass());
    }

    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        FallingBlock block = spawn(location, FallingBlock.class);
        block.setBlockData(data);
        return block;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location; Bukkit first adds a small random offset.
        Item drop = spawn(location, Item.class);
        drop.setItemStack(item.clone());
        return drop;
    }

    public void addEntity(Entity entity, Location location) {
        entity.teleport(new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch()));
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Sounds are taken and not played. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Particles are taken and not drawn. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    /** One tick: the clock moves on and living entities' effects count down. */
    public void tick() {
        time = (time + 1) % 24000L;
        for (Entity entity : getEntities()) {
            if (entity instanceof LivingEntity living) {
                living.tickEffects();
            }
            entity.setFireTicks(Math.max(0, entity.getFireTicks() - 1));
        }
    }
}
