// Stand-in for the host (Minecraft 1.20.1 client): makes an entity's renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T> create(Context context);

    class Context {
        private static final String[] HUMANOID_PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
        private final ModelManager modelManager = new ModelManager();

        /** Bakes a fresh part tree; every layer the project bakes is a humanoid one. */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            // Ignores the layer; the host bakes its definition and throws on an unknown layer.
            Map<String, ModelPart> parts = new HashMap<>();
            for (String name : HUMANOID_PARTS) {
                parts.put(name, new ModelPart(Map.of()));
            }
            return new ModelPart(parts);
        }

        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }

        public ModelManager m_266367_() {
            return modelManager;
        }
    }
}
