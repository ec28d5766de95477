// Stand-in for Minecraft 1.20.1 (host): entity with position, rotation, movement, tags, name and NBT.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public final RandomSource f_19796_ = RandomSource.create();
    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    private final EntityType<?> type;
    private final Level level;
    private final Set<String> tags = new HashSet<>();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean noGravity;
    private boolean sprinting;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    /** Ticks lived (f_19797_) after which the entity despawns; 0 for never. */
    protected int lifetime;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    protected abstract void m_8097_();

    public abstract void m_7380_(CompoundTag tag);

    public abstract void m_7378_(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Applies gravity, drag and despawn for every entity; Minecraft's Entity.tick only runs
     * baseTick and leaves motion to subclasses.
     */
    public void tick() {
        if (!noGravity) {
            deltaMovement = deltaMovement.m_82520_(0.0, -0.04, 0.0);
        }
        m_6478_(MoverType.SELF, deltaMovement);
        deltaMovement = deltaMovement.m_82490_(0.98);
        if (onGround) {
            deltaMovement = new Vec3(deltaMovement.f_82479_ * 0.7, 0.0, deltaMovement.f_82481_ * 0.7);
        }
        if (lifetime > 0 && f_19797_ >= lifetime) {
            m_146870_();
        }
    }

    // Position and rotation

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot % 360.0F;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F;
    }

    public void m_6021_(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 m_20154_() {
        float pitch = xRot * (float) (Math.PI / 180.0);
        float yaw = -yRot * (float) (Math.PI / 180.0);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        return new Vec3(sinYaw * cosPitch, -Math.sin(pitch), cosYaw * cosPitch);
    }

    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public double m_20238_(Vec3 pos) {
        return m_20182_().m_82546_(pos).m_82556_();
    }

    public float m_20270_(Entity other) {
        return (float) m_20182_().m_82546_(other.m_20182_()).m_82553_();
    }

    // Movement

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** Moves axis by axis (y, x, z); an axis whose move would enter a solid block stops, a fall lands on top. */
    public void m_6478_(MoverType type, Vec3 motion) {
        double dy = motion.f_82480_;
        if (dy != 0.0 && collides(x, y + dy, z)) {
            double top = Math.floor(y + dy) + 1.0;
            if (dy < 0.0 && top <= y && !collides(x, top, z)) {
                y = top;
            }
            onGround = dy < 0.0;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_);
        } else {
            y += dy;
            onGround = collides(x, y - 1.0E-3, z);
        }
        if (!collides(x + motion.f_82479_, y, z)) {
            x += motion.f_82479_;
        }
        if (!collides(x, y, z + motion.f_82481_)) {
            z += motion.f_82481_;
        }
    }

    private boolean collides(double px, double py, double pz) {
        double half = type.getWidth() / 2.0;
        double eps = 1.0E-7;
        for (int bx = (int) Math.floor(px - half + eps); bx <= (int) Math.floor(px + half - eps); bx++) {
            for (int by = (int) Math.floor(py + eps); by <= (int) Math.floor(py + type.getHeight() - eps); by++) {
                for (int bz = (int) Math.floor(pz - half + eps); bz <= (int) Math.floor(pz + half - eps); bz++) {
                    if (level.m_8055_(new BlockPos(bx, by, bz)).m_280296_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Life

    public boolean isRemoved() {
        return removed;
    }

    public void m_146870_() {
        removed = true;
    }

    public ItemEntity m_19998_(ItemLike item) {
        ItemStack stack = new ItemStack(item);
        if (stack.m_41619_() || level.f_46443_) {
            return null;
        }
        ItemEntity drop = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(drop);
        return drop;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        level.playSound(x, y, z, sound, volume, pitch);
    }

    // Tags and names

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public Component m_7755_() {
        return customName != null ? customName : type.getDescription();
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_6052_() {
        return m_20151_() && m_8077_();
    }

    // NBT

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and rotation go under separate keys here; Minecraft saves them as the Pos and
        // Rotation lists, along with Motion, which is not saved here.
        tag.putDouble("PosX", x);
        tag.putDouble("PosY", y);
        tag.putDouble("PosZ", z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("CustomNameVisible", customNameVisible);
        if (customName != null) {
            // The name is stored as plain text; Minecraft stores it as serialized JSON text.
            tag.m_128359_("CustomName", customName.getString());
        }
        // Tags are stored as a compound of true flags; Minecraft stores them as a list of strings.
        CompoundTag tagList = new CompoundTag();
        for (String t : tags) {
            tagList.m_128379_(t, true);
        }
        tag.m_128365_("Tags", tagList);
        m_7380_(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        noGravity = tag.m_128471_("NoGravity");
        customNameVisible = tag.m_128471_("CustomNameVisible");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        tags.clear();
        tags.addAll(tag.m_128469_("Tags").m_128431_());
        m_7378_(tag);
    }
}
