// Stand-in for the host (Minecraft 1.20.1 client): loads a profile's skin and calls back on the client thread.
package net.minecraft.client.resources;

import com.google.common.hash.Hashing;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private final Map<UUID, MinecraftProfileTexture> skins = new ConcurrentHashMap<>();

    /** Sets the skin the session service answers for a profile id. */
    public void setSkin(UUID profileId, String url) {
        skins.put(profileId, new MinecraftProfileTexture(url));
    }

    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        // Ignores requireSecure and answers only skins; the host also answers capes and elytra.
        MinecraftProfileTexture texture = profile.getId() != null ? skins.get(profile.getId()) : null;
        if (texture != null) {
            ResourceLocation location = new ResourceLocation("skins/" + Hashing.sha1().hashUnencodedChars(texture.getHash()));
            Minecraft.m_91087_().execute(() -> callback.onSkinTextureAvailable(MinecraftProfileTexture.Type.SKIN, location, texture));
        }
    }

    public interface SkinTextureCallback {
        void onSkinTextureAvailable(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
