// Stand-in for Minecraft 1.20.1 (host): sign block entity with its front text.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignText m_277142_() {
        return frontText;
    }

    public boolean m_276956_(SignText text, boolean front) {
        // Back text is dropped here, unlike Minecraft, which keeps a back side too.
        if (front) {
            frontText = text;
        }
        return true;
    }
}
