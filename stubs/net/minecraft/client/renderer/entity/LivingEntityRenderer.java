// Stand-in for the host (Minecraft 1.20.1 client): poses a living entity's model each frame (no drawing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    /**
     * The shadow radius is ignored here, while Minecraft stores it as the entity's shadow size.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        this.f_115290_ = model;
    }

    public M getModel() {
        return f_115290_;
    }

    protected final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /**
     * This only poses the model, while Minecraft also rotates the body and draws the model and
     * each render layer.
     */
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        f_115290_.f_102608_ = entity.getAttackAnim(partialTicks);
        float bodyRot = entity.f_20883_;
        float ageInTicks = entity.f_19797_ + partialTicks;
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        this.m_7546_(entity, poseStack, partialTicks);
        f_115290_.m_6973_(entity, entity.walkAnimation.position(partialTicks), entity.walkAnimation.speed(partialTicks),
                ageInTicks, entity.getYHeadRot() - bodyRot, entity.getXRot());
        poseStack.popPose();
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
        // Vanilla's default adds no scaling of its own.
    }
}
