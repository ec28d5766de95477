// Stand-in for the host (Minecraft 1.20.1 client): the player model layers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = player("player", "main");
    public static final ModelLayerLocation f_171164_ = player("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = player("player", "outer_armor");
    public static final ModelLayerLocation f_171166_ = player("player_slim", "main");

    /**
     * Vanilla's registration also rejects duplicates; this one records nothing.
     */
    private static ModelLayerLocation player(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
