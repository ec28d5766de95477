// Stand-in for Minecraft 1.20.1 (host): saved data of one dimension, one file per name.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        File file = getDataFile(name);
        T data;
        if (file.exists()) {
            // Minecraft logs a load failure and falls back to the supplier instead of throwing,
            // and it upgrades old data before loading it.
            try {
                data = load.apply(NbtIo.read(file).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    public void save() {
        dataFolder.mkdirs();
        cache.forEach((name, data) -> data.save(getDataFile(name)));
    }

    private File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }
}
