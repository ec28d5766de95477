// Stand-in for Minecraft 1.20.1 (host): sign block entity with its front text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public boolean setText(SignText text, boolean front) {
        if (front) {
            frontText = text;
        }
        setChanged();
        return true;
    }
}
