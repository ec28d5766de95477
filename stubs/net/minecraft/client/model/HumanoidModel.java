// Stand-in for the host (Minecraft 1.20.1 client): the humanoid model with vanilla's walk, head and attack-swing pose.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float DEG_TO_RAD = (float) Math.PI / 180.0F;

    public final ModelPart f_102808_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.getChild("head");
        this.f_102810_ = root.getChild("body");
        this.f_102811_ = root.getChild("right_arm");
        this.f_102812_ = root.getChild("left_arm");
        this.f_102813_ = root.getChild("right_leg");
        this.f_102814_ = root.getChild("left_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * DEG_TO_RAD;
        f_102808_.f_104203_ = headPitch * DEG_TO_RAD;
        f_102810_.f_104203_ = 0.0F;
        f_102810_.f_104204_ = 0.0F;
        f_102811_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount;
        f_102812_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;
        f_102811_.f_104204_ = 0.0F;
        f_102812_.f_104204_ = 0.0F;
        f_102811_.f_104205_ = 0.0F;
        f_102812_.f_104205_ = 0.0F;
        f_102813_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = 0.005F;
        f_102814_.f_104204_ = -0.005F;
        if (f_102608_ > 0.0F) {
            // Vanilla swings the other arm for an off-hand swing; this stub always uses the arm
            // from m_5737_.
            setupAttackAnimation(entity.m_5737_());
        }
    }

    private void setupAttackAnimation(HumanoidArm arm) {
        ModelPart swinging = arm == HumanoidArm.LEFT ? f_102812_ : f_102811_;
        f_102810_.f_104204_ = Mth.m_14031_((float) Math.sqrt(f_102608_) * ((float) Math.PI * 2.0F)) * 0.2F;
        if (arm == HumanoidArm.LEFT) {
            f_102810_.f_104204_ *= -1.0F;
        }
        f_102811_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104203_ += f_102810_.f_104204_;
        float eased = 1.0F - f_102608_;
        eased *= eased;
        eased *= eased;
        eased = 1.0F - eased;
        float lift = Mth.m_14031_(eased * (float) Math.PI);
        float headTilt = Mth.m_14031_(f_102608_ * (float) Math.PI) * -(f_102808_.f_104203_ - 0.7F) * 0.75F;
        swinging.f_104203_ -= lift * 1.2F + headTilt;
        swinging.f_104204_ += f_102810_.f_104204_ * 2.0F;
        swinging.f_104205_ += Mth.m_14031_(f_102608_ * (float) Math.PI) * -0.4F;
    }
}
