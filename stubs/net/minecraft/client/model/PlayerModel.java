// Stand-in for the host (Minecraft 1.20.1 client): the player model; wide or slim arms come with the baked layer.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {

    /**
     * slim is ignored here, whereas vanilla keeps it to place held items.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }
}
