// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    /**
     * The block and the new data are dropped here; Paper's event returns them from getBlock and
     * getBlockData.
     */
    public EntityChangeBlockEvent(Entity entity, Block block, BlockData to) {
        super(entity);
    }
}
