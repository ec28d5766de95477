/*
 * Renders FakePlayerMinerEntity through the renderer the mod registers for the client, and checks
 * which skin and model it picks and how it poses the arms. loadClient loads the mod for
 * Dist.CLIENT and builds renderers with a Context that records in BAKED the layer each baked
 * root's "right_arm" came from, so a test can tell which layer the current model was baked from.
 * Each test starts its own MinecraftServer in the temp dir, makes miners with miner, and calls
 * render to pose the model before reading its angles. Skin results change only after
 * Minecraft.m_91087_().runAllTasks() has run the queued callbacks.
 */
package com.example.alexhorror.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.client.model.AnimatedPlayerModel;
import com.example.alexhorror.client.render.FakePlayerMinerRenderer;
import com.example.alexhorror.entity.FakePlayerMinerEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FakePlayerMinerRendererTest {
    /** The layer each baked right arm came from. */
    static final Map<ModelPart, ModelLayerLocation> BAKED = new HashMap<>();
    /**
     * One instance is shared by both tests, and getModel reflects the last render call, so model
     * reads must follow a render.
     */
    static FakePlayerMinerRenderer renderer;

    @TempDir
    Path dir;

    @BeforeAll
    static void loadClient() {
        ModLoader.loadMod(AlexHorrorMod.class, Dist.CLIENT);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context() {
            // Records the baked root's "right_arm" child against the requested layer, then returns
            // the root unchanged.
            @Override
            public ModelPart m_174023_(ModelLayerLocation layer) {
                ModelPart root = super.m_174023_(layer);
                BAKED.put(root.getChild("right_arm"), layer);
                return root;
            }
        };
        // The cast fails during setup unless the renderer registered for FAKE_PLAYER_MINER is a
        // FakePlayerMinerRenderer.
        renderer = (FakePlayerMinerRenderer) EntityRenderers.createEntityRenderers(context).get(AlexHorrorMod.FAKE_PLAYER_MINER.get());
    }

    /**
     * Calls m_7392_ with zero for both float arguments, a fresh PoseStack, a buffer source that
     * overrides nothing and a fixed light value. Only the pose this leaves on the model is used,
     * read back through getModel.
     */
    static AnimatedPlayerModel<FakePlayerMinerEntity> render(FakePlayerMinerEntity miner) {
        renderer.m_7392_(miner, 0.0F, 0.0F, new PoseStack(), new MultiBufferSource() { }, 0xF000F0);
        return renderer.getModel();
    }

    /**
     * Sets every position m_121940_ yields between the two corners to the default state of
     * f_50069_, with flag 3.
     */
    static void fill(ServerLevel level, BlockPos from, BlockPos to) {
        for (BlockPos p : BlockPos.m_121940_(from, to)) {
            level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        }
    }

    /**
     * Creates the miner with the given name and slim flag but does not add it to the level; the
     * slim/wide test renders miners that are never added.
     */
    static FakePlayerMinerEntity miner(ServerLevel level, String name, boolean slim) {
        FakePlayerMinerEntity miner = AlexHorrorMod.FAKE_PLAYER_MINER.get().create(level);
        miner.setPlayerData(name, slim);
        return miner;
    }

    @Test
    void rendersTheMinersSkinAndAPoseThatFollowsMiningAndPlacing() {
        MinecraftServer server = new MinecraftServer(dir);
        ServerLevel level = server.m_129783_();
        // Lays a floor at y 63 under the whole area and a block wall at x 5 to 9, y 64 to 66, z -3
        // to 3 for the miner to mine.
        fill(level, new BlockPos(-6, 63, -6), new BlockPos(12, 63, 6));
        fill(level, new BlockPos(5, 64, -3), new BlockPos(9, 66, 3));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Steve"));
        player.moveTo(-5.5, 64, 0.5, 90.0F, 0.0F);
        server.m_6846_().placeNewPlayer(player);
        FakePlayerMinerEntity miner = miner(level, "Notch", false);
        miner.moveTo(0.5, 64, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(miner);
        UUID profileId = miner.getPlayerProfile().getId();
        // Registers a skin for the imitated profile's id; the renderer sees it only after the
        // queued tasks run.
        Minecraft.m_91087_().m_91109_().setSkin(profileId, "http://textures.minecraft.net/texture/1a2b3c");

        // The default skin of the imitated player shows until the skin manager calls back.
        assertEquals(DefaultPlayerSkin.m_118627_(profileId), renderer.m_5478_(miner));
        Minecraft.m_91087_().runAllTasks();
        ResourceLocation skin = renderer.m_5478_(miner);
        // The message argument prints the full location if the path check fails.
        assertTrue(skin.getPath().startsWith("skins/"), skin.toString());

        boolean sawHeldPose = false;
        boolean sawSwingPose = false;
        // Ticks for up to 200 ticks, stopping as soon as both mining poses have been seen.
        for (int t = 0; t < 200 && !(sawHeldPose && sawSwingPose); t++) {
            server.tickServer(() -> true);
            AnimatedPlayerModel<FakePlayerMinerEntity> model = render(miner);
            // A mining tick with f_102608_ at zero counts as the held pose, and any other mining
            // tick counts as the swing. The 0.11 tolerance lets the main arm range from -0.89 to
            // -0.67 for its wobble, while the off hand must match exactly.
            if (miner.isMiningActive() && model.f_102608_ == 0.0F) {
                // Main arm held up with a slow wobble, off hand at rest.
                assertEquals(-0.78F, model.f_102811_.f_104203_, 0.11F);
                assertEquals(-0.22F, model.f_102812_.f_104203_, 1e-6F);
                sawHeldPose = true;
            } else if (miner.isMiningActive()) {
                assertTrue(model.f_102812_.f_104203_ < -0.22F, "off hand follows the swing");
                sawSwingPose = true;
            }
        }
        // Both poses must occur within the 200 ticks.
        assertTrue(sawHeldPose && sawSwingPose);

        // Stands the player 2.9 blocks from the miner on the -x side with yaw -90, the same setup
        // FakePlayerMinerTest uses to end mining with a stare. The loop below has no tick limit
        // and keeps going until placing starts.
        player.moveTo(miner.m_20185_() - 2.9, 64, miner.m_20189_(), -90.0F, 0.0F);
        while (!miner.isPlacingBlocksActive()) {
            server.tickServer(() -> true);
        }
        AnimatedPlayerModel<FakePlayerMinerEntity> model = render(miner);
        // In the placing pose, f_102810_ is exactly 0.05 and the main arm can be anywhere from
        // -1.05 to -0.35.
        assertEquals(0.05F, model.f_102810_.f_104203_, 1e-6F);
        assertTrue(model.f_102811_.f_104203_ >= -1.05F && model.f_102811_.f_104203_ <= -0.35F);
        server.stopServer();
    }

    @Test
    void picksTheModelFromTheSlimFlagAndTheSkinFromTabListOrDefaults() {
        // This server is never ticked and neither miner is added to the level; only rendering and
        // skin lookup run.
        MinecraftServer server = new MinecraftServer(dir);
        ServerLevel level = server.m_129783_();
        FakePlayerMinerEntity slim = miner(level, "Alex", true);
        FakePlayerMinerEntity wide = miner(level, "Jeb", false);
        // Each render switches the renderer to the model for the miner's slim flag, which BAKED
        // maps back to f_171166_ for slim and to f_171162_ for wide.
        render(slim);
        assertEquals(ModelLayers.f_171166_, BAKED.get(renderer.getModel().f_102811_));
        render(wide);
        assertEquals(ModelLayers.f_171162_, BAKED.get(renderer.getModel().f_102811_));

        // A tab-list entry gives its skin once its textures arrive; its default before then is not kept.
        GameProfile jeb = wide.getPlayerProfile();
        // Both a skin and a tab-list PlayerInfo exist for the profile before the first lookup. The
        // lookup still yields the profile's default until the tasks run, and after that it matches
        // info.m_105337_().
        Minecraft.m_91087_().m_91109_().setSkin(jeb.getId(), "http://textures.minecraft.net/texture/feed");
        PlayerInfo info = new PlayerInfo(jeb);
        Minecraft.m_91087_().m_91403_().addPlayerInfo(info);
        assertEquals(DefaultPlayerSkin.m_118627_(jeb.getId()), renderer.m_5478_(wide));
        Minecraft.m_91087_().runAllTasks();
        assertEquals(info.m_105337_(), renderer.m_5478_(wide));
        assertNotEquals(DefaultPlayerSkin.m_118627_(jeb.getId()), renderer.m_5478_(wide));

        // No skin known for the profile: its default skin; no profile at all: the entity's own default.
        ResourceLocation alexDefault = DefaultPlayerSkin.m_118627_(slim.getPlayerProfile().getId());
        // No skin was registered for this profile, so running the tasks leaves the default
        // unchanged.
        assertEquals(alexDefault, renderer.m_5478_(slim));
        Minecraft.m_91087_().runAllTasks();
        assertEquals(alexDefault, renderer.m_5478_(slim));
        FakePlayerMinerEntity nobody = AlexHorrorMod.FAKE_PLAYER_MINER.get().create(level);
        assertEquals(DefaultPlayerSkin.m_118627_(nobody.m_20148_()), renderer.m_5478_(nobody));
        server.stopServer();
    }
}
