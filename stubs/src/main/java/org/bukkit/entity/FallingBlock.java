// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** A falling block that never falls: there is no physics, so dropping and hurting are taken and not used. */
public class FallingBlock extends Entity {
    private BlockData blockData;

    public BlockData getBlockData() {
        return blockData;
    }

    public void setBlockData(BlockData blockData) {
        this.blockData = blockData;
    }

    public void setDropItem(boolean dropItem) {
    }

    public void setHurtEntities(boolean hurtEntities) {
    }
}
