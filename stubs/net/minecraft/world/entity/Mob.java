// Stand-in for Minecraft 1.20.1 (host): mob with navigation and persistence.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation;
    private boolean persistenceRequired;
    private boolean leftHanded;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        if (level != null && !level.f_46443_) {
            this.m_8099_();
        }
    }

    /**
     * Holds only max health, knockback resistance and movement speed; Minecraft's mob set also has
     * armor, armor toughness, follow range and attack knockback.
     */
    public static AttributeSupplier.Builder m_21552_() {
        return AttributeSupplier.builder()
                .add(Attributes.f_22276_)
                .add(Attributes.f_22278_)
                .add(Attributes.f_22279_);
    }

    protected abstract void m_8099_();

    public PathNavigation m_21573_() {
        return navigation;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    @Override
    public HumanoidArm m_5737_() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    @Override
    public void m_8107_() {
        if (!m_9236_().f_46443_) {
            navigation.tick();
        }
        super.m_8107_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("LeftHanded", leftHanded);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        leftHanded = tag.m_128471_("LeftHanded");
    }
}
