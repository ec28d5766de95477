/*
 * Keeps up to 40 recent lines per player, each tagged as said by the player or by Alex, trimmed
 * and stamped with wall-clock time. Both public methods share one append that evicts the oldest
 * lines beyond the cap. Unlike AlexMind, the map and deques here are not concurrent collections.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** What each player said and what Alex answered, newest last, with wall-clock times. */
public final class PlayerMemoryStore {
   private static final int MAX_ENTRIES_PER_PLAYER = 40;
   private static final Map<UUID, Deque<PlayerMemoryStore.Entry>> entriesByPlayer = new HashMap<>();

   private PlayerMemoryStore() {
   }

   public static void appendChat(ServerPlayer player, String message) {
      append(player, "player", message);
   }

   public static void appendAlexResponse(ServerPlayer player, String response) {
      append(player, "alex", response);
   }

   private static void append(ServerPlayer player, String speaker, String text) {
      Deque<PlayerMemoryStore.Entry> entries = entriesByPlayer.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
      entries.addLast(new PlayerMemoryStore.Entry(speaker, text.trim(), System.currentTimeMillis()));
      // At 41 entries, one removal drops the oldest line and restores 40.
      while (entries.size() > MAX_ENTRIES_PER_PLAYER) {
         entries.removeFirst();
      }
   }

   private record Entry(String speaker, String text, long timeMs) {
   }
}
