/*
 * Keeps a per-player log of sign outcomes, capped at 64 entries, and counts intent-director
 * events. getRecentStats condenses the log into total and fallback counts over a time window.
 * formatIntentStatus reports the event counts. The caller owns the history map, while the intent
 * counters are plain static ints shared by every caller.
 */
package com.example.alexhorror.sign;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class SignTelemetry {
   private static final int MAX_OUTCOMES_PER_PLAYER = 64;
   private static int intentWindowsOpened = 0;
   private static int intentDelayedTriggers = 0;
   private static int intentImmediateTriggers = 0;

   private SignTelemetry() {
   }

   static void recordOutcome(Map<UUID, Deque<SignTelemetry.Outcome>> history, UUID playerId, boolean fallbackLike, boolean contextual, long nowMs) {
      Deque<SignTelemetry.Outcome> outcomes = history.computeIfAbsent(playerId, k -> new ArrayDeque<>());
      outcomes.addLast(new SignTelemetry.Outcome(nowMs, fallbackLike, contextual));
      // When an entry is added past the cap of 64, the oldest is dropped, so the deque keeps the
      // newest 64.
      while (outcomes.size() > MAX_OUTCOMES_PER_PLAYER) {
         outcomes.removeFirst();
      }
   }

   static SignTelemetry.OutcomeStats getRecentStats(Map<UUID, Deque<SignTelemetry.Outcome>> history, UUID playerId, long windowMs, long nowMs) {
      int total = 0;
      int fallbackLike = 0;
      Deque<SignTelemetry.Outcome> outcomes = history.get(playerId);
      if (outcomes != null) {
         for (SignTelemetry.Outcome outcome : outcomes) {
            // The window is inclusive and the whole deque is scanned. With windowMs 60000, an
            // outcome exactly 60000 ms old still counts.
            if (nowMs - outcome.atMs <= windowMs) {
               total++;
               if (outcome.fallbackLike) {
                  fallbackLike++;
               }
            }
         }
      }

      return new SignTelemetry.OutcomeStats(total, fallbackLike);
   }

   static void recordIntentWindowOpened() {
      intentWindowsOpened++;
   }

   static void recordIntentDelayedTrigger() {
      intentDelayedTriggers++;
   }

   static void recordIntentImmediateTrigger() {
      intentImmediateTriggers++;
   }

   static String formatIntentStatus(boolean enabled) {
      return String.format(
         Locale.ROOT, "intentDirector=%s windows=%d delayed=%d immediate=%d", enabled ? "on" : "off", intentWindowsOpened, intentDelayedTriggers, intentImmediateTriggers
      );
   }

   static final class Outcome {
      final long atMs;
      final boolean fallbackLike;
      final boolean contextual;

      Outcome(long atMs, boolean fallbackLike, boolean contextual) {
         this.atMs = atMs;
         this.fallbackLike = fallbackLike;
         this.contextual = contextual;
      }
   }

   static final class OutcomeStats {
      final int total;
      final int fallbackLike;

      OutcomeStats(int total, int fallbackLike) {
         this.total = total;
         this.fallbackLike = fallbackLike;
      }

      double fallbackRatio() {
         // With no outcomes the ratio is 0.0 rather than a division by zero. Three fallback-like
         // outcomes out of 8 give 0.375.
         return this.total == 0 ? 0.0 : (double)this.fallbackLike / this.total;
      }
   }
}
