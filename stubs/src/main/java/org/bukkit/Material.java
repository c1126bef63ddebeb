// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * The materials the plug-in and its tests name. Kinds: b a block, s solid, e edible, c a
 * container; then the stack size and the durability of items that wear.
 */
public enum Material {
    AIR("b"),
    STONE("bs"),
    BEDROCK("bs"),
    BLACKSTONE("bs"),
    NETHERRACK("bs"),
    MAGMA_BLOCK("bs"),
    ICE("bs"),
    PACKED_ICE("bs"),
    BLUE_ICE("bs"),
    CHEST("bsc"),
    END_PORTAL_FRAME("bs"),
    END_PORTAL("b"),
    FIRE("b"),
    WATER("b"),
    LAVA("b"),
    COBWEB("b"),
    ANGLER_POTTERY_SHERD(""),
    ARCHER_POTTERY_SHERD(""),
    BLADE_POTTERY_SHERD(""),
    BURN_POTTERY_SHERD(""),
    DANGER_POTTERY_SHERD(""),
    EXPLORER_POTTERY_SHERD(""),
    FLOW_POTTERY_SHERD(""),
    GUSTER_POTTERY_SHERD(""),
    HEARTBREAK_POTTERY_SHERD(""),
    HEART_POTTERY_SHERD(""),
    HOWL_POTTERY_SHERD(""),
    MINER_POTTERY_SHERD(""),
    PRIZE_POTTERY_SHERD(""),
    SCRAPE_POTTERY_SHERD(""),
    SHELTER_POTTERY_SHERD(""),
    SKULL_POTTERY_SHERD(""),
    SNORT_POTTERY_SHERD(""),
    CLOCK(""),
    EMERALD(""),
    NETHER_STAR(""),
    FIRE_CHARGE(""),
    WIND_CHARGE(""),
    FIREWORK_ROCKET(""),
    EXPERIENCE_BOTTLE(""),
    ENDER_EYE(""),
    ENDER_PEARL("", 16, 0),
    GOLDEN_APPLE("e"),
    ENCHANTED_GOLDEN_APPLE("e"),
    BOW("", 1, 384),
    CROSSBOW("", 1, 465),
    SHIELD("", 1, 336),
    TRIDENT("", 1, 250),
    BRUSH("", 1, 64),
    FLINT_AND_STEEL("", 1, 64),
    SPYGLASS("", 1, 0),
    GOAT_HORN("", 1, 0),
    POTION("", 1, 0),
    SPLASH_POTION("", 1, 0),
    LINGERING_POTION("", 1, 0),
    WRITABLE_BOOK("", 1, 0),
    WRITTEN_BOOK("", 16, 0),
    MILK_BUCKET("", 1, 0),
    WATER_BUCKET("", 1, 0),
    LAVA_BUCKET("", 1, 0),
    POWDER_SNOW_BUCKET("", 1, 0),
    AXOLOTL_BUCKET("", 1, 0),
    TADPOLE_BUCKET("", 1, 0),
    COD_BUCKET("", 1, 0),
    PUFFERFISH_BUCKET("", 1, 0),
    SALMON_BUCKET("", 1, 0),
    TROPICAL_FISH_BUCKET("", 1, 0),
    DIAMOND_SWORD("", 1, 1561),
    NETHERITE_SWORD("", 1, 2031),
    NETHERITE_HELMET("", 1, 407);

    private final String kinds;
    private final int maxStackSize;
    private final short maxDurability;

    Material(String kinds) {
        this(kinds, 64, 0);
    }

    Material(String kinds, int maxStackSize, int maxDurability) {
        this.kinds = kinds;
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    /**
     * Only AIR counts as air here; Bukkit also counts CAVE_AIR and VOID_AIR, which this stub does
     * not define.
     */
    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return kinds.contains("b");
    }

    public boolean isSolid() {
        return kinds.contains("s");
    }

    public boolean isEdible() {
        return kinds.contains("e");
    }

    public boolean isContainer() {
        return kinds.contains("c");
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
