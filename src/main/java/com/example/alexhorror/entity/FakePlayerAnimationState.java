package com.example.alexhorror.entity;

/**
 * What a fake player is doing, read by AnimatedPlayerModel to pick its pose.
 */
public interface FakePlayerAnimationState {

    /**
     * The two mining pose styles that the model chooses between.
     */
    enum MiningAnimationStyle {
        VANILLA_SWING,
        KEYFRAME
    }

    boolean isMiningActive();

    boolean isFleeingActive();

    int getMiningTicks();

    MiningAnimationStyle getMiningAnimationStyle();

    boolean isPlacingBlocksActive();
}
