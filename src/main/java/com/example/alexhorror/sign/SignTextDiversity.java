package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.server.level.ServerPlayer;

/** Keeps each player's recent sign texts and swaps out a text that would repeat one of them. */
final class SignTextDiversity {
   /**
    * With 5 and 3 keywords, 0.6 x 5 = 3 shared keywords are needed.
    */
   private static final double CLOSE_KEYWORD_OVERLAP = 0.6;
   // LLM requests read these off the server thread while signs are recorded on it.
   private static final Map<UUID, Deque<String>> recentSignTexts = new ConcurrentHashMap<>();
   // The text each player's last sign was offered with, until an outcome check reads it.
   private static final Map<UUID, String> placedUncheckedText = new ConcurrentHashMap<>();

   private SignTextDiversity() {
   }

   static Map<UUID, Deque<String>> getRecentSignTexts() {
      return recentSignTexts;
   }

   // A repeated text becomes an unused alternative of its type; with none left, it stays.
   static SignController.SignEvent diversifySignText(ServerPlayer player, SignController.SignEvent signEvent, Random random) {
      // A null player or blank text is passed through unchanged and is not recorded.
      if (player == null || signEvent.text1 == null || signEvent.text1.isBlank()) {
         return signEvent;
      }

      Deque<String> recent = recentSignTexts.computeIfAbsent(player.m_20148_(), k -> new ConcurrentLinkedDeque<>());
      SignController.SignEvent finalEvent = signEvent;
      if (isRecent(recent, signEvent.text1)) {
         List<String> unused = new ArrayList<>();
         for (String alternative : SignResponsePolicy.repeatedSignAlternatives(signEvent.type, SignController.buildCaveWarningFallback(player))) {
            // Each alternative is offered once and only if it is not already recent, so duplicates
            // don't weigh the random pick.
            if (alternative != null && !alternative.isBlank() && !isRecent(recent, alternative) && !unused.contains(alternative)) {
               unused.add(alternative);
            }
         }

         if (!unused.isEmpty()) {
            String replacement = unused.get(random.nextInt(unused.size()));
            finalEvent = new SignController.SignEvent(
               signEvent.id, signEvent.triggerDay, signEvent.timeOfDay, signEvent.repeatable, signEvent.type, replacement, signEvent.color1, signEvent.text2, signEvent.color2
            );
         }
      }

      // This stores the text that was offered, not its replacement. The later skip in
      // isResponseTooCloseToRecent happens only when the response equals this text.
      placedUncheckedText.put(player.m_20148_(), signEvent.text1);
      // The text actually shown is what gets recorded, and the window is trimmed from the oldest
      // end.
      recent.addLast(finalEvent.text1);
      while (recent.size() > SignController.RECENT_SIGN_TEXT_WINDOW) {
         recent.pollFirst();
      }

      return finalEvent;
   }

   /** SignController asks right after placing, so the newest entry, this response's own sign, is left out. */
   static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
      return isResponseTooCloseToRecent(player, response, true);
   }

   /**
    * Close means the same normalized text, or keywords that overlap by 60% of the larger set. Before
    * a sign is placed every recent text counts.
    */
   static boolean isResponseTooCloseToRecent(ServerPlayer player, String response, boolean justPlaced) {
      Deque<String> recent = recentSignTexts.get(player.m_20148_());
      if (recent == null || response == null || response.isBlank()) {
         return false;
      }

      String normalized = SignTextQuality.normalizeForQuality(response);
      Set<String> keywords = SignTextQuality.extractKeywords(response);
      Iterator<String> newestFirst = recent.descendingIterator();
      // remove(key, value) succeeds only on an equal text and clears the entry, so the newest sign
      // is skipped at most once per placement.
      if (justPlaced && placedUncheckedText.remove(player.m_20148_(), response) && newestFirst.hasNext()) {
         newestFirst.next();
      }

      while (newestFirst.hasNext()) {
         String prior = newestFirst.next();
         // An exact normalized match counts as close whatever the keywords are.
         if (normalized.equals(SignTextQuality.normalizeForQuality(prior))) {
            return true;
         }

         Set<String> priorKeywords = SignTextQuality.extractKeywords(prior);
         if (!keywords.isEmpty() && !priorKeywords.isEmpty()) {
            long shared = keywords.stream().filter(priorKeywords::contains).count();
            // Overlap is measured against the larger set, so a short line is not close to a long
            // one just by sharing a few words.
            if (shared >= CLOSE_KEYWORD_OVERLAP * Math.max(keywords.size(), priorKeywords.size())) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean isRecent(Deque<String> recent, String text) {
      String normalized = SignTextQuality.normalizeForQuality(text);
      for (String prior : recent) {
         if (normalized.equals(SignTextQuality.normalizeForQuality(prior))) {
            return true;
         }
      }

      return false;
   }
}
