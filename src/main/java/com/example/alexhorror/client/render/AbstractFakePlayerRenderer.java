package com.example.alexhorror.client.render;

import com.example.alexhorror.client.model.AnimatedPlayerModel;
import com.example.alexhorror.entity.FakePlayerAnimationState;
import com.example.alexhorror.entity.FakePlayerSkinProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * Abstract Fake Player Renderer — contains all shared player-model rendering logic.
 *
 * Uses AnimatedPlayerModel for dynamic arm animations and resolves the
 * displayed skin from the entity's player profile.
 *
 * Requires the FakePlayerAnimationState and FakePlayerSkinProvider interfaces on the entity.
 */
public abstract class AbstractFakePlayerRenderer<T extends Mob & FakePlayerAnimationState & FakePlayerSkinProvider>
        extends HumanoidMobRenderer<T, AnimatedPlayerModel<T>> {

    /**
     * Kept for subclasses that need the renderer context after construction.
     */
    protected final EntityRendererProvider.Context context;
    
    // Cache for loaded skins - separate caches for UUID and username lookups,
    // plus the start times of skin loads still in progress.
    private static final Map<UUID, ResourceLocation> SKIN_CACHE_BY_UUID = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> SKIN_CACHE_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Start times of pending loads; an entry older than the retry interval lets a new request go
     * out, so a lost callback does not block the skin for good.
     */
    private static final Map<UUID, Long> LOADING_UUIDS = new ConcurrentHashMap<>();
    private static final Map<String, Long> LOADING_NAMES = new ConcurrentHashMap<>();
    private static final long LOAD_RETRY_INTERVAL_MS = 15_000L;

    // Two model variants — switched per entity based on the slim flag
    private AnimatedPlayerModel<T> normalModel;
    private AnimatedPlayerModel<T> slimModel;

    protected AbstractFakePlayerRenderer(EntityRendererProvider.Context context) {
        // The model passed to the parent is only the initial one; m_7392_ replaces it every frame
        // with one of the two below.
        super(context, new AnimatedPlayerModel<T>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        this.context = context;
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        // Build both model variants once — swapped in m_7392_ each frame
        this.normalModel = new AnimatedPlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel   = new AnimatedPlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        GameProfile profile = entity.getPlayerProfile();
        // Without a usable name the default skin is derived from the entity's own UUID, so each
        // entity keeps a stable default.
        if (profile == null || profile.getName() == null || profile.getName().isEmpty()) {
            return DefaultPlayerSkin.m_118627_(entity.m_20148_());
        }
        
        UUID uuid = profile.getId();
        String name = profile.getName();
        
        
        // 1. Check if already cached by UUID
        if (uuid != null) {
            ResourceLocation cached = SKIN_CACHE_BY_UUID.get(uuid);
            if (cached != null) {
                return cached;
            }
        }
        
        // 2. Check if cached by Name
        ResourceLocation nameCached = SKIN_CACHE_BY_NAME.get(name);
        if (nameCached != null) {
            return nameCached;
        }
        
        // 3. Grab the official tab-list skin when the client has already received player info.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection != null) {
            PlayerInfo playerInfo = uuid != null
                    ? connection.m_104949_(uuid)
                    : connection.m_104938_(name);
            if (playerInfo != null) {
                ResourceLocation skinLocation = playerInfo.m_105337_();
                // Until its textures arrive the entry answers with the default skin, which is not cached.
                if (uuid != null && skinLocation.equals(DefaultPlayerSkin.m_118627_(uuid))) {
                    return skinLocation;
                }
                if (uuid != null) {
                    SKIN_CACHE_BY_UUID.put(uuid, skinLocation);
                }
                SKIN_CACHE_BY_NAME.put(name, skinLocation);
                return skinLocation;
            }
        }

        // 4. Start loading the skin asynchronously only when it is not already in progress.
        if (uuid != null) {
            long now = System.currentTimeMillis();
            Long startedAt = LOADING_UUIDS.get(uuid);
            // Requests repeat at most once per 15 s per key, however many frames ask for the skin.
            if (startedAt == null || now - startedAt >= LOAD_RETRY_INTERVAL_MS) {
                LOADING_UUIDS.put(uuid, now);
                loadSkinAsync(profile);
            }
            // The default skin is keyed by the profile UUID so it matches the player the entity
            // imitates until the real skin arrives.
            return DefaultPlayerSkin.m_118627_(uuid);
        }

        long now = System.currentTimeMillis();
        Long startedAt = LOADING_NAMES.get(name);
        if (startedAt == null || now - startedAt >= LOAD_RETRY_INTERVAL_MS) {
            LOADING_NAMES.put(name, now);
            loadSkinAsync(profile);
        }
        return DefaultPlayerSkin.m_118627_(entity.m_20148_());
    }
    
    /**
     * Load skin asynchronously through the client's skin manager
     */
    private void loadSkinAsync(GameProfile profile) {
        UUID uuid = profile.getId();
        String name = profile.getName();
        
        Minecraft mc = Minecraft.m_91087_();
        SkinManager skinManager = mc.m_91109_();
        
        // The callback may fire for other texture types; only SKIN fills the caches and clears the
        // pending marker.
        skinManager.m_118817_(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                // Cache under both UUID and name for different lookup methods
                if (uuid != null) {
                    SKIN_CACHE_BY_UUID.put(uuid, location);
                    LOADING_UUIDS.remove(uuid);
                }
                // A nameless profile still loads by UUID; only named ones go in the name cache.
                if (name != null && !name.isEmpty()) {
                    SKIN_CACHE_BY_NAME.put(name, location);
                    LOADING_NAMES.remove(name);
                }
            }
        }, true);
    }

    // --- Per-frame model selection ---------------------------------------

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Swap in the correct model variant before vanilla handles the layers.
        // f_115290_ is the protected field holding the active model in LivingEntityRenderer.
        this.f_115290_ = entity.isSlimModel() ? slimModel : normalModel;
        
        // A visible custom name forces the entity's custom-name visibility flag on before vanilla
        // checks it for the name tag.
        if (entity != null && entity.m_8077_() && entity.m_6052_() && !entity.m_20151_()) {
            entity.m_20340_(true);
        }
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected boolean m_6512_(T entity) {
        return entity != null && entity.m_8077_() && entity.m_6052_();
    }
    
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        // Only show name if custom name is set AND visible
        return entity != null && entity.m_8077_() && entity.m_6052_();
    }

    @Override
    protected void m_7546_(T entity, PoseStack poseStack, float partialTickTime) {
        // Scale the model down slightly before the default scaling is applied
        poseStack.m_85841_(0.9375f, 0.9375f, 0.9375f);
        super.m_7546_(entity, poseStack, partialTickTime);
    }

    // --- Cache management ------------------------------------------------

    /**
     * Static method to clear the skin caches and pending loads
     */
    public static void clearCache() {
        // Clearing the pending maps too lets skins be requested again right away instead of
        // waiting out the retry interval.
        SKIN_CACHE_BY_UUID.clear();
        SKIN_CACHE_BY_NAME.clear();
        LOADING_UUIDS.clear();
        LOADING_NAMES.clear();
    }
}
