// Stand-in for Minecraft 1.20.1 (host): living entity with health, equipment, swing, gravity and death.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final int SWING_DURATION = 6;

    public float f_20883_;
    public float yHeadRot;
    public int f_20919_;
    public boolean swinging;
    public int swingTime;
    public int invulnerableTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final AttributeSupplier attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        setHealth(getMaxHealth());
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return this.f_19804_.m_135370_(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        this.f_19804_.m_135381_(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.f_22276_);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    public abstract HumanoidArm m_5737_();

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void m_5616_(float yaw) {
        this.yHeadRot = yaw;
    }

    /**
     * Eyes sit at 0.9 of the type's height in this stub; Minecraft's default eye height is 0.85 of
     * the height.
     */
    @Override
    public float getEyeHeight() {
        return getType().getHeight() * 0.9F;
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    /**
     * The hand argument is ignored and the stack always goes to the main hand, unlike Minecraft,
     * which puts an off-hand stack in the off-hand slot.
     */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(EquipmentSlot.MAINHAND, stack);
    }

    /**
     * Both arguments are ignored in this stub, while Minecraft also records which arm swings and,
     * on a server, sends the swing to clients tracking the entity.
     */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
        }
    }

    public float getAttackAnim(float partialTick) {
        return swinging ? Math.min(1.0F, Math.max(0.0F, (swingTime + partialTick) / SWING_DURATION)) : 0.0F;
    }

    public void m_21190_(InteractionHand hand) {
        m_5496_(SoundEvents.ITEM_BREAK, 0.8F, 0.8F + (float) f_19796_.m_188500_() * 0.4F);
    }

    // Sight

    /** Steps along the eye-to-eye ray; any solid block on the way blocks the view. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 ray = other.m_146892_().m_82546_(from);
        double length = ray.m_82553_();
        if (length > 128.0) {
            return false;
        }
        int steps = (int) Math.ceil(length / 0.1);
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.m_82549_(ray.m_82490_((double) i / steps));
            if (m_9236_().m_8055_(BlockPos.containing(point.f_82479_, point.f_82480_, point.f_82481_)).m_280296_()) {
                return false;
            }
        }
        return true;
    }

    // Damage and death

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || isDeadOrDying() || invulnerableTime > 0) {
            return false;
        }
        // Each accepted hit blocks all damage for the next 10 ticks, and no armor, effects or
        // knockback apply; Minecraft sets 20 ticks and, after the first 10, lets a bigger hit
        // through for the difference.
        invulnerableTime = 10;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            m_5496_(m_5592_(), 1.0F, 1.0F);
        } else {
            m_5496_(m_7975_(source), 1.0F, 1.0F);
        }
        return true;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.GENERIC_DEATH;
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ >= 20 && !m_9236_().f_46443_ && !isRemoved()) {
            m_146870_();
        }
    }

    // Ticking

    @Override
    public void tick() {
        baseTick();
        if (!isRemoved() && !isDeadOrDying()) {
            m_8107_();
        }
    }

    protected void baseTick() {
        if (invulnerableTime > 0) {
            --invulnerableTime;
        }
        if (swinging && ++swingTime >= SWING_DURATION) {
            swinging = false;
            swingTime = 0;
        }
        if (isDeadOrDying()) {
            m_6153_();
        }
    }

    /** Applies gravity, moves, then slows down by ground or air friction. */
    public void m_8107_() {
        Vec3 start = m_20182_();
        Vec3 motion = m_20184_();
        if (!isNoGravity()) {
            motion = motion.m_82520_(0.0, -0.08, 0.0);
        }
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        Vec3 after = m_20184_();
        double friction = onGround() ? 0.546 : 0.91;
        m_20256_(new Vec3(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction));
        Vec3 moved = m_20182_().m_82546_(start);
        walkAnimation.update((float) Math.min(1.0, Math.sqrt(moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_) * 4.0), 0.4F);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        f_20919_ = tag.m_128451_("DeathTime");
    }
}
