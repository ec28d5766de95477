// Stand-in for the host (Minecraft 1.20.1 client): a tab-list entry whose skin loads through the skin manager.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;
    private volatile ResourceLocation skinLocation;
    private boolean pendingTextures;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public ResourceLocation m_105337_() {
        synchronized (this) {
            if (!pendingTextures) {
                pendingTextures = true;
                Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, texture) -> {
                    // Only the skin texture is kept here, while Minecraft's PlayerInfo also
                    // records the cape and elytra textures and the skin model.
                    if (type == MinecraftProfileTexture.Type.SKIN) {
                        skinLocation = location;
                    }
                }, true);
            }
        }
        ResourceLocation loaded = skinLocation;
        return loaded != null ? loaded : DefaultPlayerSkin.m_118627_(profile.getId());
    }
}
