// Stand-in for Minecraft 1.20.1 (host): the fluid held by a block state.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER_SOURCE = new FluidState(true);

    private final boolean fluid;

    private FluidState(boolean fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() {
        return !fluid;
    }
}
