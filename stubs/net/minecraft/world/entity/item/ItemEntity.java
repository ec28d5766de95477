// Stand-in for Minecraft 1.20.1 (host): a dropped item; falls and despawns after 6000 ticks.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.m_135353_(ItemEntity.class, EntityDataSerializers.ITEM_STACK);

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        lifetime = 6000;
    }

    /**
     * The item starts at rest, unlike Minecraft's constructor, which gives it a small random
     * velocity.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.f_19804_.m_135381_(DATA_ITEM, stack);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
    }

    public ItemStack getItem() {
        return this.f_19804_.m_135370_(DATA_ITEM);
    }

    /**
     * Only the age is saved; Minecraft also saves the stack, health and pickup delay.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", f_19797_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        f_19797_ = tag.m_128451_("Age");
    }
}
