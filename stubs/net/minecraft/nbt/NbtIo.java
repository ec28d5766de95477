// Stand-in for Minecraft 1.20.1 (host): reads and writes NBT files.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            tag.write(out);
        }
    }

    /**
     * A missing file throws here, while Minecraft returns null.
     */
    public static CompoundTag read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            return CompoundTag.read(in);
        }
    }
}
