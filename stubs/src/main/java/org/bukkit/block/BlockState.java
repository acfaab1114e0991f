// Stand-in for Paper 1.21's org.bukkit.block.BlockState: the state a block item carries.
package org.bukkit.block;

public class BlockState implements Cloneable {
    @Override
    public BlockState clone() {
        try {
            return (BlockState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
