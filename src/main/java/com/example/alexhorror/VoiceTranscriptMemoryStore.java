/*
 * Stores up to 20 trimmed transcripts per player, each marked eligible or not when it is stored.
 * The readers walk a player's transcripts newest first and skip ineligible ones. They return
 * either the age of the latest eligible line or a joined snippet of the latest few. Every method
 * touching the map is synchronized on the class. Because eligibility is fixed at insert, changing
 * the rule does not re-mark stored transcripts.
 */
package com.example.alexhorror;

import com.example.alexhorror.voice.VoiceShortIntentPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Recent approved voice transcripts per player, and the rule for which are good enough to answer. */
public final class VoiceTranscriptMemoryStore {
   private static final int MAX_TRANSCRIPTS_PER_PLAYER = 20;
   private static final double MIN_CONTEXT_CONFIDENCE = 0.65;
   private static final int MIN_CONTEXT_WORDS = 3;
   private static final String NO_SNIPPET = "none";
   private static final String SNIPPET_SEPARATOR = " / ";

   private static final Map<UUID, Deque<Transcript>> TRANSCRIPTS = new HashMap<>();

   private VoiceTranscriptMemoryStore() {
   }

   public static synchronized void appendApprovedTranscript(UUID playerId, String text, double confidence) {
      String trimmed = text.trim();
      Deque<Transcript> deque = TRANSCRIPTS.computeIfAbsent(playerId, id -> new ArrayDeque<>());
      deque.addLast(new Transcript(trimmed, System.currentTimeMillis(), isContextEligibleTranscript(trimmed, confidence)));
      while (deque.size() > MAX_TRANSCRIPTS_PER_PLAYER) {
         deque.removeFirst();
      }
   }

   /**
    * A high-signal phrase ("alex", "help me", ...) is always worth answering; anything else needs
    * enough confidence and at least a few real words.
    */
   public static boolean isContextEligibleTranscript(String text, double confidence) {
      return VoiceShortIntentPolicy.isHighSignalTranscript(text, confidence)
         || confidence >= MIN_CONTEXT_CONFIDENCE && countRealWords(text) >= MIN_CONTEXT_WORDS;
   }

   public static synchronized long getRecentContextEligibleVoiceAgeMs(ServerPlayer player) {
      Deque<Transcript> deque = TRANSCRIPTS.get(player.m_20148_());
      if (deque == null) {
         // No transcripts and no eligible transcript both return Long.MAX_VALUE.
         return Long.MAX_VALUE;
      }
      Iterator<Transcript> newestFirst = deque.descendingIterator();
      while (newestFirst.hasNext()) {
         Transcript transcript = newestFirst.next();
         if (transcript.eligible()) {
            // Clamped at 0 in case the wall clock stepped back after the entry was stored.
            return Math.max(0L, System.currentTimeMillis() - transcript.createdAtMs());
         }
      }
      return Long.MAX_VALUE;
   }

   /** The newest count eligible transcripts, oldest first, or "none". */
   public static synchronized String getRecentContextEligibleVoiceSnippet(ServerPlayer player, int count) {
      Deque<Transcript> deque = TRANSCRIPTS.get(player.m_20148_());
      if (deque == null) {
         return NO_SNIPPET;
      }
      List<String> texts = new ArrayList<>();
      Iterator<Transcript> newestFirst = deque.descendingIterator();
      // Stops after count eligible texts, so a count of 0 or less returns "none".
      while (newestFirst.hasNext() && texts.size() < count) {
         Transcript transcript = newestFirst.next();
         if (transcript.eligible()) {
            // Inserting at the front while walking newest first leaves the list oldest first:
            // stored A, B, C with count 2 gives "B / C".
            texts.add(0, transcript.text());
         }
      }
      return texts.isEmpty() ? NO_SNIPPET : String.join(SNIPPET_SEPARATOR, texts);
   }

   // A real word has at least two letters and a vowel, so "uh hm mm" gives none.
   private static int countRealWords(String text) {
      int words = 0;
      // The split drops digits and punctuation but keeps apostrophes, so "don't" stays one token,
      // and its apostrophe is removed before the length check.
      for (String token : text.toLowerCase(Locale.ROOT).split("[^a-z']+")) {
         String letters = token.replace("'", "");
         if (letters.length() >= 2 && letters.matches(".*[aeiouy].*")) {
            words++;
         }
      }
      return words;
   }

   private record Transcript(String text, long createdAtMs, boolean eligible) {
   }
}
