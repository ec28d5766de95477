/*
 * Checks two miner rules in a TestWorld, using FakePlayerMinerTest's helpers. First, f_50752_ and
 * water blocks survive while a stuck miner recovers within a bounded number of ticks. Second, a
 * wall block breaks at least twice as fast with the miner's own tool as with an emptied main hand.
 * Each test measures ticks by polling block states next to the wall after every tick.
 */
package com.example.alexhorror.entity;

import static com.example.alexhorror.entity.FakePlayerMinerTest.air;
import static com.example.alexhorror.entity.FakePlayerMinerTest.fill;
import static com.example.alexhorror.entity.FakePlayerMinerTest.spawn;
import static org.junit.jupiter.api.Assertions.*;

import com.example.alexhorror.TestWorld;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FakePlayerMinerRulesTest {
    @TempDir
    Path dir;

    @Test
    void leavesBedrockAndWaterAndRestartsTheWallSearchWithin120StuckTicks() {
        try (TestWorld w = new TestWorld(dir)) {
            fill(w, Blocks.f_50069_, 5, 64, -3, 6, 66, 3);
            // The f_50752_ block at feet height and the water at head height fill the second
            // column of the tunnel line at z 0, so once x 5 is open the miner faces only blocks it
            // must not break.
            w.level.m_7731_(new BlockPos(6, 64, 0), Blocks.f_50752_.m_49966_(), 3);
            w.level.m_7731_(new BlockPos(6, 65, 0), Blocks.WATER.m_49966_(), 3);
            w.addPlayer("Steve", -9.5, 64, 0.5, 90.0F);
            spawn(w, 0.5, 0.5);
            int stuckSince = -1;
            int nextBreak = -1;
            // stuckSince is the first tick on which both x 5 blocks at z 0 are air. nextBreak is
            // the first later tick on which a side block at z -1 or z 1 opens, showing the search
            // has picked a new direction.
            for (int t = 0; t < 400 && nextBreak < 0; t++) {
                w.tick(1);
                if (stuckSince < 0 && air(w, 5, 64, 0) && air(w, 5, 65, 0)) {
                    stuckSince = t;
                } else if (stuckSince >= 0 && (air(w, 5, 64, -1) || air(w, 5, 64, 1))) {
                    nextBreak = t;
                }
            }
            // Opening the first column takes more than the first tick.
            assertTrue(stuckSince > 0);
            // Up to 120 stuck ticks before the recovery, then one stone block (6 ticks with the pickaxe).
            assertTrue(nextBreak > 0 && nextBreak - stuckSince <= 140, "stuck " + stuckSince + " next break " + nextBreak);
            // After 200 more ticks, both blocks are still in place.
            w.tick(200);
            assertEquals(Blocks.f_50752_, w.level.m_8055_(new BlockPos(6, 64, 0)).m_60734_());
            assertEquals(Blocks.WATER, w.level.m_8055_(new BlockPos(6, 65, 0)).m_60734_());
        }
    }

    @Test
    void minesStoneFasterWithThePickaxeThanBareHanded() {
        try (TestWorld w = new TestWorld(dir)) {
            // Two identical walls are built, one facing each miner.
            fill(w, Blocks.f_50069_, 5, 64, -14, 6, 66, -8);
            fill(w, Blocks.f_50069_, 5, 64, 8, 6, 66, 14);
            w.addPlayer("Steve", -9.5, 64, 0.5, 90.0F);
            FakePlayerMinerEntity withPickaxe = spawn(w, 0.5, -10.5);
            FakePlayerMinerEntity bareHanded = spawn(w, 0.5, 11.5);
            int pickaxeStart = -1;
            int bareStart = -1;
            int pickaxeTicks = -1;
            int bareTicks = -1;
            for (int t = 0; t < 300 && (pickaxeTicks < 0 || bareTicks < 0); t++) {
                w.tick(1);
                if (pickaxeStart < 0 && withPickaxe.isMiningActive()) {
                    pickaxeStart = t;
                }
                if (bareStart < 0 && bareHanded.isMiningActive()) {
                    bareStart = t;
                    // The bare-handed miner loses its main-hand item on the tick its mining
                    // starts, so the measured break runs without the tool from the beginning.
                    bareHanded.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                }
                // Each count is fixed once its x 5, y 64 block turns air, measured from that
                // miner's own mining start, and stays -1 until then.
                pickaxeTicks = pickaxeTicks < 0 && air(w, 5, 64, -11) ? t - pickaxeStart : pickaxeTicks;
                bareTicks = bareTicks < 0 && air(w, 5, 64, 11) ? t - bareStart : bareTicks;
            }
            // For example, a pickaxe time of 6 ticks needs 12 or more ticks bare-handed.
            assertTrue(pickaxeTicks > 0 && bareTicks >= 2 * pickaxeTicks, "pickaxe " + pickaxeTicks + " bare " + bareTicks);
        }
    }
}
