// Stand-in for Minecraft 1.20.1 (host): an entity's synched values.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, AtomicInteger> ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** Ids count up along the class hierarchy, so a subclass never reuses its parents' ids. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        AtomicInteger next = ID_POOL.computeIfAbsent(owner, c -> {
            for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
                AtomicInteger parent = ID_POOL.get(s);
                if (parent != null) {
                    return new AtomicInteger(parent.get());
                }
            }
            return new AtomicInteger();
        });
        // Ids have no upper bound here, while Minecraft rejects ids above 254.
        return new EntityDataAccessor<>(next.getAndIncrement(), serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in " + entity.getClass().getName());
        }
        values.put(key.id(), key.serializer().copy(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass().getName());
        }
        return (T) values.get(key.id());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!m_135370_(key).equals(value)) {
            // A change neither marks the value dirty nor notifies the entity, unlike Minecraft,
            // which does both when a value changes.
            values.put(key.id(), key.serializer().copy(value));
        }
    }
}
