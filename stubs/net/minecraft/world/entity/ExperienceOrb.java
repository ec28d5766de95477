// Stand-in for Minecraft 1.20.1 (host): experience orb; falls and despawns after 6000 ticks.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final EntityDataAccessor<Integer> DATA_VALUE = SynchedEntityData.m_135353_(ExperienceOrb.class, EntityDataSerializers.INT);
    private static final int[] ORB_SIZES = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
        lifetime = 6000;
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.f_19804_.m_135381_(DATA_VALUE, value);
    }

    /** Splits the amount into vanilla orb sizes, one orb each. */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int value = 1;
            for (int size : ORB_SIZES) {
                if (amount >= size) {
                    value = size;
                    break;
                }
            }
            amount -= value;
            // Always adds a new orb; Minecraft first tries to merge the value into a nearby orb
            // that has the same value.
            level.addFreshEntity(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, value));
        }
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_VALUE, 0);
    }

    public int getValue() {
        return this.f_19804_.m_135370_(DATA_VALUE);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128405_("Value", getValue());
        tag.m_128405_("Age", f_19797_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        this.f_19804_.m_135381_(DATA_VALUE, tag.m_128451_("Value"));
        f_19797_ = tag.m_128451_("Age");
    }
}
