/*
 * Tests FakePlayerMinerEntity in a TestWorld. It covers loading from summon NBT and a save round
 * trip, the feet-then-head tunnel order, a stare that stops mining and leads to a wall and a
 * warning sign, removal when alone or out of time, teleporting out of a far player's view, and
 * what the miner drops on death. The static helpers spawn, fill and air are shared with
 * FakePlayerMinerRulesTest. Each test opens its TestWorld in try-with-resources over a fresh temp
 * dir, adds a player and miners, ticks, then reads block states and entity flags.
 */
package com.example.alexhorror.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.TestWorld;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FakePlayerMinerTest {
    @TempDir
    Path dir;

    /**
     * Creates a non-slim miner named Notch, puts it one block above TestWorld.FLOOR_Y at yaw 0,
     * and adds it to the level so it ticks with the world.
     */
    static FakePlayerMinerEntity spawn(TestWorld w, double x, double z) {
        FakePlayerMinerEntity miner = AlexHorrorMod.FAKE_PLAYER_MINER.get().create(w.level);
        miner.setPlayerData("Notch", false);
        miner.moveTo(x, TestWorld.FLOOR_Y + 1, z, 0.0F, 0.0F);
        w.level.addFreshEntity(miner);
        return miner;
    }

    /**
     * Sets every position m_121940_ yields between the two corners to the block's default state,
     * with flag 3.
     */
    static void fill(TestWorld w, Block block, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            w.level.m_7731_(p, block.m_49966_(), 3);
        }
    }

    /**
     * Returns true when m_60795_ holds for the state at that position.
     */
    static boolean air(TestWorld w, int x, int y, int z) {
        return w.level.m_8055_(new BlockPos(x, y, z)).m_60795_();
    }

    @Test
    void summonedFromNbtKeepsIdentityAndPlacementProgressAcrossSave() {
        try (TestWorld w = new TestWorld(dir)) {
            w.addPlayer("Steve", -9.5, 64, 0.5, 90.0F);
            // Builds the NBT keys the miner reads: the name, a texture value, the placing flag and
            // how many blocks are already placed.
            CompoundTag summon = new CompoundTag();
            summon.m_128359_("PlayerName", "Jeb");
            summon.m_128359_("SkinTextureValue", "e30=");
            summon.m_128379_("IsPlacingBlocks", true);
            summon.m_128405_("BlocksPlaced", 2);
            FakePlayerMinerEntity first = AlexHorrorMod.FAKE_PLAYER_MINER.get().create(w.level);
            first.load(summon);
            // The profile id is derived from "OfflinePlayer:" plus the name in UTF-8, so the same
            // name always gets the same id.
            assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Jeb".getBytes(StandardCharsets.UTF_8)), first.getPlayerProfile().getId());
            // The texture value comes back unchanged from the profile's "textures" property.
            assertEquals("e30=", first.getPlayerProfile().getProperties().get("textures").iterator().next().getValue());
            assertEquals("Jeb", first.m_7755_().getString());
            assertTrue(first.m_20151_() && first.m_6052_());

            // Round trip: the first miner's saved tag loads into a fresh entity, which is then
            // placed at x 0.5, z 0.5 and added to the level.
            FakePlayerMinerEntity loaded = AlexHorrorMod.FAKE_PLAYER_MINER.get().create(w.level);
            loaded.load(first.saveWithoutId(new CompoundTag()));
            loaded.moveTo(0.5, 64, 0.5, 0.0F, 0.0F);
            w.level.addFreshEntity(loaded);
            w.tick(20);
            // Two of three blocks were already placed before the save: only the top one goes down.
            assertTrue(air(w, 0, 64, 2) && air(w, 0, 65, 2));
            assertEquals(Blocks.f_50069_, w.level.m_8055_(new BlockPos(0, 66, 2)).m_60734_());
            // Placing the last block ends with the miner removed.
            assertTrue(loaded.isRemoved());
        }
    }

    @Test
    void minesALevelTunnelIntoTheNearestWallFeetFirst() {
        try (TestWorld w = new TestWorld(dir)) {
            fill(w, Blocks.f_50069_, 5, 64, -3, 9, 66, 3);
            w.addPlayer("Steve", -9.5, 64, 0.5, 90.0F);
            FakePlayerMinerEntity miner = spawn(w, 0.5, 0.5);
            List<BlockPos> broken = new ArrayList<>();
            boolean swung = false;
            // Stops once ten positions are open, or after 400 ticks.
            for (int t = 0; t < 400 && broken.size() < 10; t++) {
                w.tick(1);
                // swinging is sampled every tick, so a swing on any tick counts.
                swung |= miner.swinging;
                // After each tick, scans the five columns by three rows of the wall face at z 0. A
                // position is recorded on the first tick it is air, so the list gives break order,
                // with same-tick breaks listed by x and then y.
                for (int x = 5; x <= 9; x++) {
                    for (int y = 64; y <= 66; y++) {
                        BlockPos p = new BlockPos(x, y, 0);
                        if (air(w, x, y, 0) && !broken.contains(p)) {
                            broken.add(p);
                        }
                    }
                }
            }
            assertTrue(swung);
            // Ten is five columns times the two lower rows; the y 66 row must stay in place.
            assertEquals(10, broken.size(), "broken " + broken);
            // For example, i = 3 gives (6, 65, 0), the head block of the second column.
            for (int i = 0; i < broken.size(); i++) {
                // Column by column, feet (y 64) then head (y 65); never the block above head height.
                assertEquals(new BlockPos(5 + i / 2, 64 + i % 2, 0), broken.get(i));
            }
            // The miner has stepped into the tunnel and still stands at y 64.
            assertTrue(miner.m_20185_() > 5.0, "stands inside the tunnel it opened");
            assertEquals(64.0, miner.m_20186_(), 1e-6);
        }
    }

    @Test
    void stareBuildsAWallMatchingTheFloorThenLeavesAWarningSignBehindTheNearPlayer() {
        try (TestWorld w = new TestWorld(dir)) {
            fill(w, Blocks.f_50069_, 5, 64, -3, 9, 66, 3);
            ServerPlayer player = w.addPlayer("Steve", -9.5, 64, 0.5, 90.0F);
            FakePlayerMinerEntity miner = spawn(w, 0.5, 0.5);
            while (!miner.isMiningActive()) {
                w.tick(1);
            }
            // The block under the miner's feet becomes f_152550_, so the wall can be checked to
            // copy the floor rather than the wall material.
            BlockPos feet = miner.m_20183_();
            w.level.m_7731_(feet.m_7495_(), Blocks.f_152550_.m_49966_(), 3);
            // The player stands 2.9 blocks from the miner on the -x side with yaw -90;
            // behindPlayer is two more blocks along -x.
            player.moveTo(miner.m_20185_() - 2.9, 64, miner.m_20189_(), -90.0F, 0.0F);
            BlockPos behindPlayer = player.m_20183_().m_7918_(-2, 0, 0);
            // One tick is enough for the miner to stop mining.
            w.tick(1);
            assertFalse(miner.isMiningActive());
            // STARE_DURATION - 1 ticks have passed since the move and placing has not started; the
            // next 60 ticks cover building and leaving.
            w.tick(FakePlayerMinerEntity.STARE_DURATION - 2);
            assertFalse(miner.isPlacingBlocksActive(), "still staring");
            w.tick(60);

            assertTrue(miner.isRemoved());
            // Three blocks are stacked from feet height, two blocks toward -x from the miner's
            // feet.
            for (int y = 0; y < 3; y++) {
                assertEquals(Blocks.f_152550_, w.level.m_8055_(feet.m_7918_(-2, y, 0)).m_60734_());
            }
            List<TestWorld.Sign> signs = w.signs();
            assertEquals(1, signs.size());
            assertEquals(behindPlayer, signs.get(0).pos());
            assertEquals(List.of("Do not get near", "or else", "", ""), signs.get(0).lines());
            SignBlockEntity sign = (SignBlockEntity) w.level.m_7702_(behindPlayer);
            // Reads the colour value of line index 1, "or else".
            assertEquals(0xAA0000, sign.m_277142_().getMessage(1, false).getStyle().getColor().getValue());
        }
    }

    @Test
    void leavesWhenNobodyIsNearOrItsTimeIsUpAndStaysLongerOnceSeen() {
        try (TestWorld w = new TestWorld(dir)) {
            // With no player in the world, the miner is removed after one tick.
            FakePlayerMinerEntity alone = spawn(w, 0.5, 0.5);
            w.tick(1);
            assertTrue(alone.isRemoved());

            ServerPlayer player = w.addPlayer("Steve", 0.5, 64, 0.5, -90.0F);
            // Two miners sit on either side of the player along z: the seen one at 6.5 and the
            // unseen one at -5.5.
            FakePlayerMinerEntity seen = spawn(w, 0.5, 6.5);
            FakePlayerMinerEntity unseen = spawn(w, 0.5, -5.5);
            // After 2390 plus 9 ticks the unseen miner is still there, and it is removed on the
            // 2400th tick since it spawned. The seen one stays up to 100 ticks longer and builds a
            // wall at z 4 before it goes.
            w.tick(2390);
            player.moveTo(0.5, 64, 0.5, 0.0F, 0.0F);
            w.tick(9);
            assertFalse(unseen.isRemoved());
            w.tick(1);
            assertTrue(unseen.isRemoved());
            assertFalse(seen.isRemoved());
            w.tick(100);
            assertTrue(seen.isRemoved());
            assertFalse(air(w, 0, 64, 4), "the seen one built its wall before leaving");
        }
    }

    @Test
    void teleportsOutOfViewOfAFarUnseeingPlayerAndDropsItsPickaxeOnDeath() {
        try (TestWorld w = new TestWorld(dir)) {
            // Builds a wall of f_50752_ at x -10, four blocks high and 49 wide in z, between the
            // miner at x -20.5 and the player at x 24.5.
            fill(w, Blocks.f_50752_, -10, 64, -24, -10, 67, 24);
            ServerPlayer player = w.addPlayer("Steve", 24.5, 64, 0.5, -90.0F);
            FakePlayerMinerEntity miner = spawn(w, -20.5, 0.5);
            w.tick(100);
            double distance = miner.m_20270_(player);
            // After 100 ticks, the miner is between 14 and 21 blocks from the player.
            assertTrue(distance >= 14.0 && distance <= 21.0, "distance " + distance);
            // The angle, taken as the acos of a dot product, between player.m_20154_() and the
            // direction from the player's m_146892_() point to the miner must exceed 70 degrees.
            Vec3 toMiner = miner.m_20182_().m_82546_(player.m_146892_()).m_82541_();
            assertTrue(Math.toDegrees(Math.acos(player.m_20154_().m_82526_(toMiner))) > 70.0);

            // Deals 100 damage from a generic source, then allows 20 ticks for death and drops.
            miner.m_6469_(w.level.damageSources().generic(), 100.0F);
            w.tick(20);
            assertTrue(miner.isRemoved());
            int xp = 0;
            boolean pickaxe = false;
            // Sums the value of every experience orb and looks for an item entity holding
            // Items.f_42385_; the orb total must be between 3 and 7.
            for (Entity e : w.level.getAllEntities()) {
                xp += e instanceof ExperienceOrb orb ? orb.getValue() : 0;
                pickaxe |= e instanceof ItemEntity item && item.getItem().m_41720_() == Items.f_42385_;
            }
            assertTrue(pickaxe);
            assertTrue(xp >= 3 && xp <= 7, "xp " + xp);
        }
    }
}
