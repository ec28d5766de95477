/*
 * Drives a TestWorld tick by tick, moving players between the surface, the space under the rock,
 * another player's side and a placed block. After each step it reads the director's escalation
 * context and stage. MINUTE is 1200 ticks, so the minute counters can be checked exactly. Each
 * test closes its world through try-with-resources.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.alexhorror.sign.SignController;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The director's tracking of each player, and its focus, reason, stage and setting. The floor at y 63 is the rock. */
class EventDirectorTest {
   private static final int MINUTE = 1200;
   @TempDir
   Path dir;

   @Test
   void underRockAfterTheSurfaceGivesCaveDepthAndMinutesAndBreakingMakesMining() {
      try (TestWorld w = new TestWorld(dir)) {
         // Ten ticks at y 70 set the surface height that depth is later measured from; dropping to
         // y 40 gives depthDelta 30.
         ServerPlayer p = w.addPlayer("Digger", 0.5, 70, 0.5, 0);
         w.tick(10);
         p.m_6021_(0.5, 40, 0.5);
         // Three minutes and ten ticks below the rock yield caveMinutes=3.
         w.tick(3 * MINUTE + 10);
         String context = EventDirector.getLlmEscalationContext(p);
         assertTrue(context.contains("focus=cave, ") && context.contains("depthDelta=30,") && context.contains("caveMinutes=3,"), context);
         assertFalse(EventDirector.isMining(p));
         // Breaking a floor block is what switches isMining on.
         assertTrue(p.gameMode.destroyBlock(new BlockPos(3, TestWorld.FLOOR_Y, 3)));
         assertTrue(EventDirector.isMining(p));
      }
   }

   @Test
   void focusReasonAndStageFollowWhereThePlayerHasBeen() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Roamer", 0.5, 64, 0.5, 0);
         w.tick(5);
         // A fresh player standing on the floor has every field at its starting value.
         assertEquals("[stage=0, focus=none, reason=none, depthDelta=0, caveMinutes=0, miningMinutes=0, surfaceMinutes=0]", context(w, p, 0));
         ServerPlayer friend = w.addPlayer("Friend", 6.5, 64, 0.5, 0);
         assertTrue(context(w, p, 5).contains("focus=social"));
         w.server.m_6846_().remove(friend);
         // A stone block placed above the player gives focus=house, and breaking it next gives
         // mining.
         w.level.m_7731_(new BlockPos(0, 70, 0), Blocks.f_50069_.m_49966_(), 3);
         assertTrue(context(w, p, 5).contains("focus=house"));
         assertTrue(p.gameMode.destroyBlock(new BlockPos(0, 70, 0)));
         assertTrue(context(w, p, 5).contains("focus=mining"));
         p.m_6021_(40.5, 64, 0.5);
         // Forty blocks away for one minute gives explore.
         assertTrue(context(w, p, MINUTE).contains("focus=explore"));

         p.m_6021_(0.5, 40, 0.5);
         // Going below the rock gives reason=deepening, which reads none again once stage 1 is
         // reached five minutes later.
         assertTrue(context(w, p, 5).contains("reason=deepening"));
         w.tick(5 * MINUTE);
         assertEquals(1, EventDirector.getLlmEscalationStage(p));
         assertTrue(EventDirector.getLlmEscalationContext(p).contains("reason=none"));
         w.tick(5 * MINUTE);
         assertEquals(2, EventDirector.getLlmEscalationStage(p));
         p.m_6021_(0.5, 64, 0.5);
         // Five minutes back on the surface reset the depth, cave and mining counters to 0 and set
         // the reason to surface_stabilized.
         assertTrue(context(w, p, 5 * MINUTE + 5).contains("reason=surface_stabilized, depthDelta=0, caveMinutes=0, miningMinutes=0, surfaceMinutes=5]"));
         // Setting the day time to 9 days of 24000 ticks lifts the stage to 3.
         w.level.setDayTime(9L * 24000L);
         assertEquals(3, EventDirector.getLlmEscalationStage(p));
      }
   }

   @Test
   void withAutonomousControllersOffAReadyTicketIsNotAnswered() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Quiet", 0.5, 64, 0.5, 0);
         // While the property is false, the ready ticket gets no sign; once it is cleared, the
         // next 40 ticks place exactly one.
         System.setProperty("alexhorror.autonomousControllers", "false");
         TestWorld.chat(p, "where are you alex?");
         TestWorld.await("a ready ticket", () -> SignController.hasReadyListeningTicket(p));
         w.tick(40);
         assertTrue(w.signs().isEmpty());
         System.clearProperty("alexhorror.autonomousControllers");
         w.tick(40);
         assertEquals(1, w.signs().size());
      }
   }

   private static String context(TestWorld w, ServerPlayer p, int ticks) {
      // Ticks first, then reads, so each check sees the state after the wait.
      w.tick(ticks);
      return EventDirector.getLlmEscalationContext(p);
   }
}
