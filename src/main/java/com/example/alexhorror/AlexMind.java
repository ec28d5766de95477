/*
 * Keeps a bounded per-player log of chat lines and approved voice transcripts, each tagged with
 * its source, confidence and wall-clock time. Both public entry points funnel into one append,
 * which evicts the oldest entries once a player has more than 30.
 */
package com.example.alexhorror;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.server.level.ServerPlayer;

/**
 * What Alex heard from each player, newest last. Voice arrives from the transcription worker and
 * chat from the server thread, so the maps are concurrent.
 */
public final class AlexMind {
   private static final int MAX_HEARD_PER_PLAYER = 30;
   private static final Map<UUID, Deque<AlexMind.Heard>> heardByPlayer = new ConcurrentHashMap<>();

   private AlexMind() {
   }

   public static void rememberPlayerText(ServerPlayer player, String text) {
      // Chat has no recognition step, so it is stored at confidence 1.0.
      remember(player.m_20148_(), "chat", text, 1.0);
   }

   public static void rememberApprovedVoice(UUID playerId, String transcript, double confidence) {
      remember(playerId, "voice", transcript, confidence);
   }

   private static void remember(UUID playerId, String source, String text, double confidence) {
      Deque<AlexMind.Heard> heard = heardByPlayer.computeIfAbsent(playerId, k -> new ConcurrentLinkedDeque<>());
      heard.addLast(new AlexMind.Heard(source, text.trim(), confidence, System.currentTimeMillis()));
      // Trimming from the front keeps the newest 30; at 31 entries, one poll brings the log back
      // to 30.
      while (heard.size() > MAX_HEARD_PER_PLAYER) {
         heard.pollFirst();
      }
   }

   private record Heard(String source, String text, double confidence, long timeMs) {
   }
}
