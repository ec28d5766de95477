// Stand-in for Minecraft 1.20.1 (host): id <-> value registry.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    Optional<T> m_6612_(ResourceLocation id);
}
