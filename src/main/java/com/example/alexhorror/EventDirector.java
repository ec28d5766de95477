/*
 * Samples each non-spectating player in dimension Level.f_46428_ every fifth server tick. For each
 * one it keeps a state record of cave versus surface time, depth below the last surface height,
 * roofed cover, movement and nearby players, while block-break events stamp the mining times
 * directly. The public getters read this state for the LLM prompt and stage. For a player never
 * observed, they first observe that player alone, so social is false on that path. Each scan also
 * drops state for players who left and, unless a system property disables it, fires any ready
 * listening ticket.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.voice.VoiceClipStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Follows each overworld player (cave, surface, depth, mining) and turns that into the escalation
 * snapshot the sign controller reads. Times are in game ticks of the player's level.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
   private static final String AUTONOMOUS_CONTROLLERS_PROPERTY = "alexhorror.autonomousControllers";
   private static final int SCAN_INTERVAL_TICKS = 5;
   private static final int CAVE_MAX_Y = 55;
   private static final long TICKS_PER_MINUTE = 1200L;
   private static final long TICKS_PER_DAY = 24000L;
   private static final long MINING_RECENT_TICKS = 600L;
   private static final long SURFACE_STABILIZED_MINUTES = 5L;
   private static final int DEEPENING_STEP_BLOCKS = 6;
   private static final long DEEPENING_RECENT_TICKS = 1200L;
   private static final double EXPLORE_MIN_BLOCKS_PER_MINUTE = 32.0;
   private static final double SOCIAL_RANGE_BLOCKS = 16.0;
   private static final int DAYS_PER_STAGE = 3;
   private static final int MAX_STAGE = 4;
   // Read from the tick and from LLM worker threads.
   private static final Map<UUID, EventDirector.PlayerState> states = new ConcurrentHashMap<>();

   /**
    * Enabled unless the property is exactly "false", ignoring case and surrounding spaces; an
    * absent property or any other value means enabled.
    */
   public static boolean isAutonomousControllersEnabled() {
      return !"false".equalsIgnoreCase(System.getProperty(AUTONOMOUS_CONTROLLERS_PROPERTY, "").trim());
   }

   public static String getLlmEscalationContext(ServerPlayer player) {
      EventDirector.PlayerState state = stateOf(player);
      // now comes from the same level call that observe and onBlockBreak stamp every tick field
      // with. A typical result is [stage=1, focus=cave, reason=deepening, depthDelta=12,
      // caveMinutes=4, miningMinutes=0, surfaceMinutes=0].
      long now = player.m_9236_().m_46467_();
      return "[stage=" + stage(player, state, now)
         + ", focus=" + focus(state, now)
         + ", reason=" + reason(state, now)
         + ", depthDelta=" + state.depthDelta
         + ", caveMinutes=" + caveMinutes(state, now)
         + ", miningMinutes=" + miningMinutes(state, now)
         + ", surfaceMinutes=" + surfaceMinutes(state, now)
         + "]";
   }

   public static int getLlmEscalationStage(ServerPlayer player) {
      return stage(player, stateOf(player), player.m_9236_().m_46467_());
   }

   public static boolean isMining(ServerPlayer player) {
      return isMining(stateOf(player), player.m_9236_().m_46467_());
   }

   @SubscribeEvent
   public static void onBlockBreak(BlockEvent.BreakEvent event) {
      Player player = event.getPlayer();
      long now = player.m_9236_().m_46467_();
      // A break can arrive before any scan has seen the player, so this may create a state with
      // observed still false; stateOf or the next scan completes it.
      EventDirector.PlayerState state = states.computeIfAbsent(player.m_20148_(), k -> new EventDirector.PlayerState());
      // A new mining run starts only when the previous break is more than 600 ticks old, so steady
      // digging keeps the original start. lastBreakTick starts at Long.MIN_VALUE, so the very
      // first break starts a run.
      if (!isMining(state, now)) {
         state.miningSinceTick = now;
      }

      state.lastBreakTick = now;
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      MinecraftServer server = event.getServer();
      // Runs only in the END phase, and only when the server counter m_129921_ is a multiple of 5.
      if (event.phase != TickEvent.Phase.END || server.m_129921_() % SCAN_INTERVAL_TICKS != 0) {
         return;
      }

      // Speech followed by silence gets no further packet to close its clip.
      VoiceClipStore.flushStaleCaptures();
      List<ServerPlayer> players = new ArrayList<>();
      for (ServerPlayer player : server.m_6846_().m_11314_()) {
         // Skipped players keep their stored state unchanged until they leave the server.
         if (!player.m_5833_() && player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            players.add(player);
         }
      }

      // State is dropped only for players missing from the player list; a player outside the
      // scanned dimension keeps their timers.
      states.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
      for (ServerPlayer player : players) {
         // The whole filtered list is passed so observe can check this player's distance to every
         // other scanned player.
         observe(player, players);
      }

      if (isAutonomousControllersEnabled()) {
         // Nothing else answers a chat ticket in play.
         for (ServerPlayer player : players) {
            if (SignController.hasReadyListeningTicket(player)) {
               SignController.forceTriggerListening(player);
            }
         }
      }
   }

   private static EventDirector.PlayerState stateOf(ServerPlayer player) {
      EventDirector.PlayerState state = states.get(player.m_20148_());
      // An entry created only by a block break has observed false, so it is completed here before
      // anything reads it.
      if (state == null || !state.observed) {
         observe(player, List.of(player));
         state = states.get(player.m_20148_());
      }

      return state;
   }

   private static void observe(ServerPlayer player, List<ServerPlayer> players) {
      long now = player.m_9236_().m_46467_();
      BlockPos pos = player.m_20183_();
      int y = pos.m_123342_();
      boolean sky = player.m_9236_().m_45527_(pos);
      // SignController's cave rule.
      boolean cave = y < CAVE_MAX_Y && !sky;
      EventDirector.PlayerState state = states.computeIfAbsent(player.m_20148_(), k -> new EventDirector.PlayerState());
      // On first sight, both since-ticks and the movement anchor start now, so a player first seen
      // underground counts cave minutes from this scan.
      if (!state.observed) {
         state.observed = true;
         state.inCave = cave;
         state.caveSinceTick = now;
         state.surfaceSinceTick = now;
         state.anchor = pos;
         state.anchorTick = now;
      } else if (cave != state.inCave) {
         state.inCave = cave;
         if (cave) {
            state.caveSinceTick = now;
            // Entering a cave clears the deepening mark, so the first 6-block step of each trip is
            // recorded.
            state.depthMark = 0;
         } else {
            state.surfaceSinceTick = now;
            // reason() needs this flag for surface_stabilized; nothing in this class ever sets it
            // back to false.
            state.wasUnderground = true;
         }
      }

      if (cave) {
         // Depth is measured from the last surface Y seen; surface at Y 64 and now Y 40 gives 24.
         // Until a surface sample exists, depth stays 0.
         state.depthDelta = state.surfaceSeen ? Math.max(0, state.lastSurfaceY - y) : 0;
         // Each further 6 blocks past the mark records a deepening: with mark 0, reaching 6 sets
         // the mark to 6, and the next record needs 12.
         if (state.depthDelta >= state.depthMark + DEEPENING_STEP_BLOCKS) {
            state.depthMark = state.depthDelta;
            state.deepenedAtTick = now;
         }
      } else {
         state.surfaceSeen = true;
         state.lastSurfaceY = y;
         state.depthDelta = 0;
      }

      // Roofed means no sky at or above Y 55, which is covered but not a cave; focus() reports
      // this as house.
      state.roofed = !sky && y >= CAVE_MAX_Y;
      // Movement is judged once per 1200-tick window as the straight-line distance from the
      // window's anchor. A 40-block walk that loops back to its start therefore counts as 0.
      if (now - state.anchorTick >= TICKS_PER_MINUTE) {
         double moved = Math.sqrt(state.anchor.m_123331_(pos));
         // The exploring verdict holds until the next window is judged.
         state.exploring = !cave && sky && moved >= EXPLORE_MIN_BLOCKS_PER_MINUTE;
         state.anchor = pos;
         state.anchorTick = now;
      }

      boolean social = false;
      for (ServerPlayer other : players) {
         // The identity check stops a player counting as their own company.
         if (other != player && player.m_20270_(other) <= SOCIAL_RANGE_BLOCKS) {
            social = true;
            break;
         }
      }

      state.social = social;
   }

   private static boolean isMining(EventDirector.PlayerState state, long now) {
      return state.lastBreakTick >= now - MINING_RECENT_TICKS;
   }

   private static long caveMinutes(EventDirector.PlayerState state, long now) {
      // Minutes are whole and rounded down, so 2399 ticks gives 1.
      return state.inCave ? (now - state.caveSinceTick) / TICKS_PER_MINUTE : 0L;
   }

   private static long surfaceMinutes(EventDirector.PlayerState state, long now) {
      return state.inCave ? 0L : (now - state.surfaceSinceTick) / TICKS_PER_MINUTE;
   }

   private static long miningMinutes(EventDirector.PlayerState state, long now) {
      return isMining(state, now) ? (now - state.miningSinceTick) / TICKS_PER_MINUTE : 0L;
   }

   /**
    * The checks run in fixed priority, so a player breaking blocks inside a cave reports cave, not
    * mining.
    */
   private static String focus(EventDirector.PlayerState state, long now) {
      if (state.inCave) {
         return "cave";
      } else if (isMining(state, now)) {
         return "mining";
      } else if (state.roofed) {
         return "house";
      } else if (state.exploring) {
         return "explore";
      } else {
         return state.social ? "social" : "none";
      }
   }

   private static String reason(EventDirector.PlayerState state, long now) {
      // Deepening needs a new 6-block step within the last 1200 ticks. Failing that, a player who
      // has been underground and has since spent at least 5 minutes on the surface reports
      // surface_stabilized.
      if (state.inCave && state.deepenedAtTick >= now - DEEPENING_RECENT_TICKS) {
         return "deepening";
      } else if (state.wasUnderground && surfaceMinutes(state, now) >= SURFACE_STABILIZED_MINUTES) {
         return "surface_stabilized";
      } else {
         return "none";
      }
   }

   /** One stage per three world days, plus one after 4 and two after 10 minutes in a cave. */
   private static int stage(ServerPlayer player, EventDirector.PlayerState state, long now) {
      // m_46468_ is divided by 24000 to get the day. Day 7 with 5 cave minutes gives 7 / 3 + 1 =
      // 3, and any sum above 4 is capped at 4.
      long day = player.m_9236_().m_46468_() / TICKS_PER_DAY;
      long caveMinutes = caveMinutes(state, now);
      long caveBonus = caveMinutes >= 10L ? 2L : (caveMinutes >= 4L ? 1L : 0L);
      return (int)Math.min(MAX_STAGE, day / DAYS_PER_STAGE + caveBonus);
   }

   /**
    * The two Long.MIN_VALUE defaults keep isMining and the deepening check false until a real
    * event is stamped.
    */
   private static class PlayerState {
      boolean observed;
      boolean inCave;
      boolean wasUnderground;
      boolean surfaceSeen;
      boolean roofed;
      boolean exploring;
      boolean social;
      long caveSinceTick;
      long surfaceSinceTick;
      int lastSurfaceY;
      int depthDelta;
      int depthMark;
      long deepenedAtTick = Long.MIN_VALUE;
      long lastBreakTick = Long.MIN_VALUE;
      long miningSinceTick;
      BlockPos anchor;
      long anchorTick;
   }
}
