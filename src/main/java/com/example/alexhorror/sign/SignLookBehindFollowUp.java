/*
 * Tracks at most one pending "look behind" prompt per player, registered when such a sign is
 * placed. On each process call, a prompt comes due once its player faces the sign or its deadline
 * tick passes, and a due prompt gets a turn-around follow-up placed through the caller's Spawner.
 * Prompts whose player is offline or in another level are dropped without a follow-up. The pending
 * map is shared state, so registration and processing must stay on the same thread.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * After a "turn around" style sign, waits for the player to face it (or for a timeout) and then
 * puts one more sign behind them. Runs on the server thread only.
 */
final class SignLookBehindFollowUp {
   private static final String FOLLOW_UP_EVENT_ID = "look_behind_follow_up";
   private static final int TIMEOUT_TICKS = 600;
   // Cosine of the widest angle between the look direction and the sign that still counts as
   // facing it (60 degrees).
   private static final double FACING_MIN_COSINE = 0.5;
   private static final Random RANDOM = new Random();
   /**
    * Insertion order is kept, so prompts that come due in the same pass are spawned in the order
    * they were registered.
    */
   private static final Map<UUID, SignLookBehindFollowUp.Pending> pendingByPlayer = new LinkedHashMap<>();

   interface Spawner {
      boolean spawnBehindAt(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing, SignController.SignEvent signEvent);
   }

   private SignLookBehindFollowUp() {
   }

   /** A newer prompt for the same player replaces the older one; follow-ups register nothing. */
   static void registerIfPrompt(ServerLevel level, ServerPlayer player, SignController.SignEvent signEvent, BlockPos signPos) {
      // The follow-up's own sign comes back through here and must not register a new prompt.
      if (FOLLOW_UP_EVENT_ID.equals(signEvent.id)) {
         return;
      }

      if (signEvent.type == SignController.SignType.LOOK_BEHIND_YOU || signEvent.type == SignController.SignType.TURN_AROUND) {
         // The deadline counts from the server's current tick value at the moment the prompt sign
         // is registered.
         int deadline = level.m_7654_().m_129921_() + TIMEOUT_TICKS;
         pendingByPlayer.put(player.m_20148_(), new SignLookBehindFollowUp.Pending(level, signPos, signEvent.text1, deadline));
      }
   }

   static void process(MinecraftServer server, SignLookBehindFollowUp.Spawner spawner) {
      if (pendingByPlayer.isEmpty()) {
         return;
      }

      List<ServerPlayer> duePlayers = new ArrayList<>();
      List<SignLookBehindFollowUp.Pending> duePrompts = new ArrayList<>();
      Iterator<Map.Entry<UUID, SignLookBehindFollowUp.Pending>> entries = pendingByPlayer.entrySet().iterator();
      while (entries.hasNext()) {
         Map.Entry<UUID, SignLookBehindFollowUp.Pending> entry = entries.next();
         SignLookBehindFollowUp.Pending pending = entry.getValue();
         ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
         // A player who left, or moved to a different level object, loses the prompt with no
         // follow-up.
         if (player == null || player.m_9236_() != pending.level()) {
            entries.remove();
         } else if (server.m_129921_() >= pending.deadlineTick() || isFacing(player, pending.signPos())) {
            entries.remove();
            duePlayers.add(player);
            duePrompts.add(pending);
         }
      }

      // Spawned after the walk, since placing a sign comes back through registerIfPrompt.
      for (int i = 0; i < duePlayers.size(); i++) {
         ServerPlayer player = duePlayers.get(i);
         SignLookBehindFollowUp.Pending pending = duePrompts.get(i);
         // The follow-up is placed from the player's current position and facing, not from the old
         // sign. The spawner's boolean result is ignored.
         spawner.spawnBehindAt(pending.level(), player, player.m_20183_(), player.m_6350_(), followUpEvent(pending.promptText()));
      }
   }

   private static boolean isFacing(ServerPlayer player, BlockPos signPos) {
      Vec3 look = player.m_20154_();
      Vec3 position = player.m_20182_();
      // Only horizontal X and Z are used, aimed at the block's centre. With look (0, 1) and the
      // sign straight ahead, the cosine is 1; at 45 degrees it is about 0.71 and passes; directly
      // to the side it is 0 and fails.
      double toSignX = signPos.m_123341_() + 0.5 - position.f_82479_;
      double toSignZ = signPos.m_123343_() + 0.5 - position.f_82481_;
      double lengths = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_) * Math.sqrt(toSignX * toSignX + toSignZ * toSignZ);
      // Avoids dividing by zero when the look has no horizontal part or the player stands on the
      // sign's centre column.
      if (lengths < 1.0E-6) {
         return false;
      }

      return (look.f_82479_ * toSignX + look.f_82481_ * toSignZ) / lengths >= FACING_MIN_COSINE;
   }

   private static SignController.SignEvent followUpEvent(String promptText) {
      List<String> lines = new ArrayList<>();
      // The prompt's own text is left out so the follow-up says something different.
      for (String line : SignResponsePolicy.repeatedSignAlternatives(SignController.SignType.TURN_AROUND, null)) {
         if (!line.equals(promptText)) {
            lines.add(line);
         }
      }

      String text = lines.get(RANDOM.nextInt(lines.size()));
      // Marks the sign with the follow-up id so registerIfPrompt skips it, with red for the first
      // color value and white for the second.
      return new SignController.SignEvent(FOLLOW_UP_EVENT_ID, 0L, SignController.TimeOfDay.ANY, true, SignController.SignType.TURN_AROUND, text, 0xFF0000, null, 0xFFFFFF);
   }

   private record Pending(ServerLevel level, BlockPos signPos, String promptText, int deadlineTick) {
   }
}
