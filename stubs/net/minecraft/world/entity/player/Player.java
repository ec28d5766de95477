// Stand-in for Minecraft 1.20.1 (host): player with profile and inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    /**
     * Always the right arm, while Minecraft reads the player's chosen main arm from synced entity
     * data.
     */
    private final HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AttributeSupplier.builder()
                .m_22268_(Attributes.f_22276_, 20.0)
                .add(Attributes.f_22278_)
                .m_22268_(Attributes.f_22279_, 0.1);
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public abstract boolean m_5833_();

    public abstract boolean isCreative();

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    public String m_6302_() {
        return gameProfile.getName();
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    @Override
    public HumanoidArm m_5737_() {
        return mainArm;
    }
}
