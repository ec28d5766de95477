package com.example.alexhorror.client.model;

import com.example.alexhorror.entity.FakePlayerAnimationState;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Animated Player Model — extends PlayerModel but applies custom animations
 * based on the FakePlayerAnimationState interface methods.
 *
 * Animation types:
 * - Placing: Periodic arm pulse with neutral legs
 * - Mining: Smooth arm swing or a keyframe-style swing cycle
 * - Fleeing: Faster running animation
 * - Idle: Subtle breathing/bobbing when no specific action is active
 *
 * Works independently of any specific entity class.
 */
public class AnimatedPlayerModel<T extends LivingEntity & FakePlayerAnimationState> extends PlayerModel<T> {

    // Angle conversion constant (1 degree = PI/180 radians)
    private static final float DEG_TO_RAD = 0.017453292F;

    public AnimatedPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Call parent to set all the default arm/leg poses
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The clamp bounds the speed factor to 0..1 so a fast entity cannot scale the custom leg
        // damping, run cycle or arm pump beyond a full stride.
        limbSwingAmount = Mth.m_14036_(limbSwingAmount, 0.0F, 1.0F);

        // Apply custom animations based on current action
        if (entity.isPlacingBlocksActive()) {
            applyPlacingAnimation(entity);
        } else if (entity.isMiningActive()) {
            FakePlayerAnimationState.MiningAnimationStyle style = entity.getMiningAnimationStyle();
            if (style == FakePlayerAnimationState.MiningAnimationStyle.KEYFRAME) {
                // Keyframe timing comes from the entity's mining tick counter, not from the attack
                // swing, so it runs even when no swing is in progress.
                applyKeyframeMiningAnimation(entity, ageInTicks);
            } else {
                applyMiningAnimation(entity, ageInTicks, limbSwingAmount);
            }
        } else if (entity.isFleeingActive()) {
            applyFleeingAnimation(limbSwing, limbSwingAmount);
        } else {
            // Idle - subtle breathing/bobbing
            applyIdleBobbing(ageInTicks);
        }
    }

    /**
     * Apply mining animation.
     * Dampens leg movement, leans the body with the attack swing and holds the
     * arms in a mining pose with a slow wobble while not swinging.
     */
    private void applyMiningAnimation(T entity, float ageInTicks, float limbSwingAmount) {
        // Leg movement is dampened depending on how fast the entity moves
        float movementDamp = Mth.m_14036_(limbSwingAmount, 0.0F, 1.0F);
        // Lerp from 0.45 to 0.85: standing still keeps 45% of the parent leg pose, full speed
        // keeps 85%, e.g. amount 0.5 keeps 65%.
        float inverseDamp = Mth.m_14179_(movementDamp, 0.45F, 0.85F);

        f_102813_.f_104203_ *= inverseDamp;
        f_102814_.f_104203_ *= inverseDamp;
        f_102813_.f_104204_ *= inverseDamp;
        f_102814_.f_104204_ *= inverseDamp;

        // Any arm other than RIGHT takes the mirrored branch, so the main arm follows the entity's
        // main-arm side.
        boolean isRightHanded = entity.m_5737_() == HumanoidArm.RIGHT;

        // Smooth swing wave (0..1) over the attack swing.
        float swingWave = Mth.m_14031_(f_102608_ * (float) Math.PI);
        // Peaks at 0.14 radians of body yaw mid-swing, when the sine of half a turn reaches 1.
        float armTwist = swingWave * 0.14F;

        // Body and head follow the swing.
        f_102810_.f_104203_ += 0.04F + swingWave * 0.04F;
        f_102808_.f_104203_ -= swingWave * 0.03F;

        if (isRightHanded) {
            // Off hand follows the swing; main hand wobbles while not swinging.
            f_102810_.f_104204_ += armTwist;

            f_102812_.f_104203_ = -0.22F - swingWave * 0.2F;
            f_102812_.f_104204_ = 0.12F + swingWave * 0.06F;
            f_102812_.f_104205_ = 0.0F;

            // The main arm is only overridden while attack time is near zero; during a swing the
            // parent's attack pose is kept.
            if (f_102608_ <= 0.001F) {
                // Two sines at 0.4 and 0.11 per tick give a wobble of at most 0.11 radians that
                // rarely repeats exactly.
                float slowWobble = Mth.m_14031_(ageInTicks * 0.4F) * 0.08F
                        + Mth.m_14031_(ageInTicks * 0.11F) * 0.03F;
                f_102811_.f_104203_ = -0.78F + slowWobble;
                f_102811_.f_104205_ = 0.02F;
            }
        } else {
            // Left-handed mirror of the same pose.
            f_102810_.f_104204_ -= armTwist;

            f_102811_.f_104203_ = -0.22F - swingWave * 0.2F;
            f_102811_.f_104204_ = -0.12F - swingWave * 0.06F;
            f_102811_.f_104205_ = 0.0F;

            if (f_102608_ <= 0.001F) {
                float slowWobble = Mth.m_14031_(ageInTicks * 0.4F) * 0.08F
                        + Mth.m_14031_(ageInTicks * 0.11F) * 0.03F;
                f_102812_.f_104203_ = -0.78F + slowWobble;
                f_102812_.f_104205_ = -0.02F;
            }
        }
    }

    /**
     * Apply keyframe-based mining animation.
     * The main arm cycles between held forward and lowered over a 10-tick cycle.
     */
    private void applyKeyframeMiningAnimation(T entity, float ageInTicks) {
        // Fractional part of ageInTicks stands in for the partial tick, so the cycle advances
        // smoothly between mining ticks.
        float partialTick = ageInTicks - (float) Math.floor(ageInTicks);
        float currentTickTime = entity.getMiningTicks() + partialTick;
        // Mining ticks 0..9 map to progress 0..0.9; tick 15 with 0.5 partial gives 0.55.
        float swingProgress = (currentTickTime % 10.0F) / 10.0F;
        float x = (float) Math.sin(swingProgress * Math.PI);
        
        // Arm angle range of the swing
        float minStrikeAngle = -1.5707964F;
        float maxLiftAngle = -0.2617994F;

        // At progress 0 and at the cycle end the arm is at -PI/2 (held straight forward); at
        // mid-cycle sine is 1 and it rises to -PI/12.
        float armXRotation = Mth.m_14179_(x, minStrikeAngle, maxLiftAngle);

        boolean isRightHanded = entity.m_5737_() == HumanoidArm.RIGHT;

        if (isRightHanded) {
            f_102811_.f_104203_ = armXRotation;
            // Yaw follows the same sine, so the outward twist peaks with the arm's highest point.
            f_102811_.f_104204_= 0.1F * (float) Math.sin(swingProgress * Math.PI);
            f_102812_.f_104203_ = -0.2F; // Support arm
            f_102812_.f_104204_ = 0.0F;
            f_102812_.f_104205_ = 0.0F;
        } else {
            f_102812_.f_104203_ = armXRotation;
            f_102812_.f_104204_= -0.1F * (float) Math.sin(swingProgress * Math.PI);
            f_102811_.f_104203_ = -0.2F; // Support arm
            f_102811_.f_104204_ = 0.0F;
            f_102811_.f_104205_ = 0.0F;
        }
        // Body lean
        f_102810_.f_104203_ = 0.1F;

        // Pitch and yaw on both legs are zeroed, fully replacing the walk cycle while keyframe
        // mining.
        f_102814_.f_104203_ = 0.0F;
        f_102813_.f_104203_ = 0.0F;
        f_102814_.f_104204_ = 0.0F;
        f_102813_.f_104204_ = 0.0F;

    }

    /**
     * Apply placing animation.
     * Keep legs idle and raise one arm with a loop-friendly periodic pulse.
     */
    private void applyPlacingAnimation(T entity) {
        boolean isRightHanded = entity.m_5737_() == HumanoidArm.RIGHT;
        // Tick count modulo 6 gives a 6-tick loop over half a sine period, shifted into 0..1; e.g.
        // tick 3 gives wave 1.
        float wave = (float) ((Math.sin((entity.f_19797_ % 6) / 6.0F * Math.PI) + 1.0D) * 0.5D);
        // Wave 0 keeps the arm at -1.05 and wave 1 lowers it to -0.35 radians.
        float placingArmX = Mth.m_14179_(wave, -1.05F, -0.35F);

        if (isRightHanded) {
            f_102811_.f_104203_ = placingArmX;
            f_102811_.f_104204_ = 0.0F;
            f_102811_.f_104205_ = 0.0F;
            f_102812_.f_104203_ = -0.25F;
            f_102812_.f_104204_ = 0.25F;
            f_102812_.f_104205_ = 0.0F;
        } else {
            f_102812_.f_104203_ = placingArmX;
            f_102812_.f_104204_ = 0.0F;
            f_102812_.f_104205_ = 0.0F;
            f_102811_.f_104203_ = -0.25F;
            f_102811_.f_104204_ = -0.25F;
            f_102811_.f_104205_ = 0.0F;
        }

        // Slight torso lean for clarity.
        f_102810_.f_104203_ = 0.05F;

        // Neutral legs.
        f_102813_.f_104203_ = 0.0F;
        // Only leg pitch is reset here; leg yaw from the parent pose is left as is.
        f_102814_.f_104203_ = 0.0F;
        
    }

    /**
     * Apply fleeing/running animation.
     * Arms and legs pump faster than the normal walk cycle.
     */
    private void applyFleeingAnimation(float limbSwing, float limbSwingAmount) {
        // Multiplying the vanilla 0.6662 stride frequency by 1.5 makes limbs cycle 50% faster for
        // the same distance walked.
        float urgencyMultiplier = 1.5F; // Fixed constant for urgency scaling

        // Leg running animation with urgency pumping
        f_102813_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier) * 1.4F * limbSwingAmount;
        // The PI offset puts the legs in opposite phase; each arm below is in phase with the
        // opposite leg, as in a normal walk.
        f_102814_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier + (float) Math.PI) * 1.4F * limbSwingAmount;

        // Arms pump with urgency
        f_102811_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier + (float) Math.PI) * limbSwingAmount * 0.8F;
        f_102812_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier) * limbSwingAmount * 0.8F;

        // Slight forward lean
        f_102810_.f_104203_ = 0.1F;
    }

    /**
     * Apply subtle idle bobbing/breathing when no specific action is active.
     */
    private void applyIdleBobbing(float ageInTicks) {
        // Very subtle breathing animation
        f_102808_.f_104203_ += Mth.m_14031_(ageInTicks * 0.067F) * 0.03F;
    }
}
