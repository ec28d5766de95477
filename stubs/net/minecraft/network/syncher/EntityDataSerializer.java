// Stand-in for Minecraft 1.20.1 (host): how a synched value is copied.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    T copy(T value);
}
