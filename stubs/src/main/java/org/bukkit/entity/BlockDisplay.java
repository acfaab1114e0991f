// Stand-in for Paper 1.21's org.bukkit.entity.BlockDisplay: a display showing a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block;

    public BlockData getBlock() { return block; }
    public void setBlock(BlockData block) { this.block = block; }
}
