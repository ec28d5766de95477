/*
 * Builds the one-line listening debug status in one of two shapes: an idle line for when no ticket
 * is held, or a line that lays out the active ticket's relevance, timing and intent details. Both
 * shapes end with the same voice backlog, cooldown, topic lock, intent status and LLM status
 * fields, and Locale.ROOT keeps the number format the same on every server locale.
 */
package com.example.alexhorror.sign;

import java.util.Locale;

final class SignListeningDebugView {
   private SignListeningDebugView() {
   }

   static String noTicket(int voiceBacklog, long cooldownRemainingMs, String topicLock, String intentStatus, String llmStatus) {
      return String.format(
         Locale.ROOT,
         "listening=idle ticket=none voiceBacklog=%d cooldownMs=%d topicLock=%s | %s | %s",
         voiceBacklog,
         cooldownRemainingMs,
         topicLock,
         intentStatus,
         llmStatus
      );
   }

   static String activeTicket(
      String source,
      double relevance,
      long ageMs,
      long expiresInMs,
      String band,
      String reason,
      Double intentScore,
      Double threshold,
      long readyInMs,
      int voiceBacklog,
      long cooldownRemainingMs,
      String topicLock,
      String intentStatus,
      String llmStatus
   ) {
      // The state reads "waiting" while readyInMs is above zero and "ready" once it reaches zero
      // or less. The source is lowercased, relevance shows two decimals (0.456 prints 0.46), and a
      // null intent score or threshold prints "none".
      return String.format(
         Locale.ROOT,
         "listening=%s ticket=%s relevance=%.2f ageMs=%d expiresInMs=%d intent[band=%s reason=%s score=%s threshold=%s readyInMs=%d] voiceBacklog=%d cooldownMs=%d topicLock=%s | %s | %s",
         readyInMs > 0L ? "waiting" : "ready",
         source.toLowerCase(Locale.ROOT),
         relevance,
         ageMs,
         expiresInMs,
         band,
         reason,
         formatScore(intentScore),
         formatScore(threshold),
         readyInMs,
         voiceBacklog,
         cooldownRemainingMs,
         topicLock,
         intentStatus,
         llmStatus
      );
   }

   private static String formatScore(Double value) {
      return value == null ? "none" : String.format(Locale.ROOT, "%.2f", value);
   }
}
