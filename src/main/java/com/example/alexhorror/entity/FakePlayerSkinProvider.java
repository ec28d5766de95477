package com.example.alexhorror.entity;

import com.mojang.authlib.GameProfile;

import org.jetbrains.annotations.Nullable;

/**
 * The player a fake player imitates: its profile for the skin and its arm model.
 */
public interface FakePlayerSkinProvider {

    boolean isSlimModel();

    /**
     * May be null, so every reader needs a fallback skin.
     */
    @Nullable
    GameProfile getPlayerProfile();
}
