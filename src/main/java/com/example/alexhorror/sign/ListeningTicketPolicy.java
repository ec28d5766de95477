/*
 * Holds the rules the sign controller applies to listening tickets: how long a ticket lives, when
 * a cooldown has passed, what relevance a message needs, and how long to wait before answering.
 * The methods work on maps the caller owns, keyed by player id: tickets, intent windows, pending
 * voice clip ids and last callback times. Tickets and windows are added and removed together.
 * Pending clip marks go only through the clip-specific clear or a successful use that asks for it.
 * All times are wall-clock milliseconds supplied by the caller.
 */
package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class ListeningTicketPolicy {
   private static final double THRESHOLD_MIN = 0.45;
   private static final double THRESHOLD_MAX = 0.8;
   private static final double CAVE_OR_NIGHT_THRESHOLD_DROP = 0.04;
   private static final double FOREST_THRESHOLD_DROP = 0.02;
   private static final long RECENT_CALLBACK_WINDOW_MS = 300000L;
   private static final double RECENT_CALLBACK_THRESHOLD_RISE = 0.06;
   private static final int VOICE_BACKLOG_FREE = 1;
   private static final double VOICE_BACKLOG_RISE_PER_CLIP = 0.02;
   private static final double VOICE_BACKLOG_MAX_RISE = 0.06;
   private static final long STALE_CHAT_MS = 120000L;
   private static final double STALE_CHAT_THRESHOLD_RISE = 0.05;
   private static final double STRONG_MARGIN = 0.2;
   private static final double CLEAR_MARGIN = 0.08;
   private static final long STRONG_DELAY_MS = 0L;
   private static final long CLEAR_DELAY_MS = 4000L;
   private static final long BORDERLINE_DELAY_MS = 8000L;
   private static final double CAVE_OR_NIGHT_DELAY_FACTOR = 0.6;
   private static final double VOICE_DELAY_FACTOR = 0.75;
   private static final long NOT_NOVEL_EXTRA_DELAY_MS = 5000L;
   private static final double DELAY_JITTER = 0.2;

   private ListeningTicketPolicy() {
   }

   static long computeTicketTtlMs(long minMs, long maxMs, Random random) {
      // The +1 makes maxMs reachable, so 1000 and 2000 give a value from 1000 to 2000 inclusive;
      // an equal or reversed range returns minMs.
      return maxMs <= minMs ? minMs : minMs + (long)(random.nextDouble() * (maxMs - minMs + 1L));
   }

   static boolean isCooldownReady(Long lastMs, long nowMs, long cooldownMs) {
      // A null last time means never used, so the first call is always ready.
      return lastMs == null || nowMs - lastMs >= cooldownMs;
   }

   static void markPendingVoiceClip(Map<UUID, UUID> pending, UUID playerId, UUID clipId) {
      pending.put(playerId, clipId);
   }

   static boolean isPendingVoiceClip(Map<UUID, UUID> pending, UUID playerId, UUID clipId) {
      // Comparing from clipId makes a player with no pending clip give false rather than fail on
      // null.
      return clipId.equals(pending.get(playerId));
   }

   static void clearPendingVoiceClip(Map<UUID, UUID> pending, UUID playerId, UUID clipId) {
      // The two-argument remove clears the mark only if it still names this clip, so a newer clip
      // for the same player survives.
      pending.remove(playerId, clipId);
   }

   /**
    * Lowered where a scare fits, raised right after an answer, for a voice backlog (only the best
    * line is answered) and for stale chat. lastCallbackMs 0 is "no callback yet".
    */
   static double computeDynamicThreshold(double base, boolean inCaveOrNight, boolean inForest, long nowMs, long lastCallbackMs, boolean voiceSource, int voiceBacklog, long chatAgeMs) {
      double threshold = base;
      if (inCaveOrNight) {
         threshold -= CAVE_OR_NIGHT_THRESHOLD_DROP;
      }

      if (inForest) {
         threshold -= FOREST_THRESHOLD_DROP;
      }

      // Within 300000 ms of the last callback, the bar rises by 0.06.
      if (lastCallbackMs > 0L && nowMs - lastCallbackMs < RECENT_CALLBACK_WINDOW_MS) {
         threshold += RECENT_CALLBACK_THRESHOLD_RISE;
      }

      if (voiceSource && voiceBacklog > VOICE_BACKLOG_FREE) {
         // The first backlog clip is free and each further one adds 0.02, up to 0.06: a backlog of
         // 3 adds 0.04, and 10 adds 0.06.
         threshold += Math.min(VOICE_BACKLOG_MAX_RISE, (voiceBacklog - VOICE_BACKLOG_FREE) * VOICE_BACKLOG_RISE_PER_CLIP);
      }

      // Long.MAX_VALUE marks an unknown chat age and is excluded; chat older than 120000 ms adds
      // 0.05.
      if (!voiceSource && chatAgeMs != Long.MAX_VALUE && chatAgeMs > STALE_CHAT_MS) {
         threshold += STALE_CHAT_THRESHOLD_RISE;
      }

      // Clamped to [0.45, 0.8]. Base 0.5 at night in a forest right after a callback gives 0.5 -
      // 0.04 - 0.02 + 0.06 = 0.5.
      return Math.max(THRESHOLD_MIN, Math.min(THRESHOLD_MAX, threshold));
   }

   /** The candidate replaces an absent, expired or weaker ticket; an equal score keeps the existing one. */
   static ListeningTicketPolicy.OpenResult applyOpenTicket(
      Map<UUID, SignController.ListeningTicket> tickets,
      Map<UUID, SignController.ListeningIntentWindow> windows,
      UUID playerId,
      SignController.ListeningTicket candidate,
      long nowMs,
      boolean intentDirectorEnabled,
      boolean voiceSource,
      boolean inCaveOrNight,
      boolean novelRelative,
      double thresholdUsed,
      Random random
   ) {
      SignController.ListeningTicket existing = tickets.get(playerId);
      // A losing candidate returns a null window and leaves both maps untouched.
      if (existing != null && existing.expiresAtMs > nowMs && existing.relevanceScore >= candidate.relevanceScore) {
         return new ListeningTicketPolicy.OpenResult(false, null);
      } else {
         tickets.put(playerId, candidate);
         windows.remove(playerId);
         // A margin of 0.2 or more answers at once, 0.08 or more waits 4000 ms, and anything less
         // waits 8000 ms.
         double margin = candidate.relevanceScore - thresholdUsed;
         String band;
         long delay;
         if (margin >= STRONG_MARGIN) {
            band = "strong";
            delay = STRONG_DELAY_MS;
         } else if (margin >= CLEAR_MARGIN) {
            band = "clear";
            delay = CLEAR_DELAY_MS;
         } else {
            band = "borderline";
            delay = BORDERLINE_DELAY_MS;
         }

         StringBuilder reason = new StringBuilder(String.format(Locale.ROOT, "margin:%.2f", margin));
         if (inCaveOrNight) {
            // The multipliers stack and round down at each step: a clear voice ticket at night
            // waits 4000 × 0.6 = 2400, then × 0.75 = 1800 ms.
            delay = (long)(delay * CAVE_OR_NIGHT_DELAY_FACTOR);
            reason.append("+cave_or_night");
         }

         if (voiceSource) {
            delay = (long)(delay * VOICE_DELAY_FACTOR);
            reason.append("+voice");
         }

         if (!novelRelative) {
            // This flat 5000 ms is added after the multipliers, so even a strong ticket on a
            // repeated topic waits at least 5 s.
            delay += NOT_NOVEL_EXTRA_DELAY_MS;
            reason.append("+repeat_topic");
         }

         // Jitter only lengthens the wait, by up to 20%: 1800 ms becomes 1800 to just under 2160
         // ms, and a zero delay stays zero.
         delay += (long)(delay * DELAY_JITTER * random.nextDouble());
         SignController.ListeningIntentWindow window = new SignController.ListeningIntentWindow(
            nowMs, nowMs + delay, band, reason.toString(), candidate.relevanceScore, thresholdUsed
         );
         windows.put(playerId, window);
         return new ListeningTicketPolicy.OpenResult(true, window);
      }
   }

   // Pending-clip marks stay: the next voice refresh then consumes that clip as stalled.
   static SignController.ListeningTicket getActiveTicket(
      Map<UUID, SignController.ListeningTicket> tickets, Map<UUID, SignController.ListeningIntentWindow> windows, Map<UUID, UUID> pending, UUID playerId, long nowMs
   ) {
      SignController.ListeningTicket ticket = tickets.get(playerId);
      if (ticket == null) {
         return null;
      } else if (ticket.expiresAtMs <= nowMs) {
         tickets.remove(playerId);
         windows.remove(playerId);
         return null;
      } else {
         return ticket;
      }
   }

   // Also drops windows left without a ticket; pending-clip marks stay.
   static void pruneExpiredTickets(
      Map<UUID, SignController.ListeningTicket> tickets, Map<UUID, SignController.ListeningIntentWindow> windows, Map<UUID, UUID> pending, long nowMs
   ) {
      tickets.values().removeIf(ticket -> ticket.expiresAtMs <= nowMs);
      windows.keySet().retainAll(tickets.keySet());
   }

   static void clearAfterSuccessfulUse(
      Map<UUID, SignController.ListeningTicket> tickets,
      Map<UUID, SignController.ListeningIntentWindow> windows,
      Map<UUID, UUID> pending,
      Map<UUID, Long> lastCallbackMs,
      UUID playerId,
      long nowMs,
      boolean clearPendingVoiceClip
   ) {
      tickets.remove(playerId);
      windows.remove(playerId);
      lastCallbackMs.put(playerId, nowMs);
      // When requested, the player's pending mark is removed whichever clip it names.
      if (clearPendingVoiceClip) {
         pending.remove(playerId);
      }
   }

   /**
    * replaced is false with a null window when the candidate lost; otherwise window carries the
    * scheduled answer time.
    */
   static final class OpenResult {
      final boolean replaced;
      final SignController.ListeningIntentWindow window;

      OpenResult(boolean replaced, SignController.ListeningIntentWindow window) {
         this.replaced = replaced;
         this.window = window;
      }
   }
}
