// Stand-in for Minecraft 1.20.1 (host): the level's damage sources.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource generic = new DamageSource();

    public DamageSource generic() {
        return generic;
    }
}
