/*
 * Classifies a chat or voice message as noise to ignore, something only to observe, or a reason to
 * open a listening ticket. It returns a relevance score and a reason string naming the signals
 * that fired. Text is lower-cased and cut down to letters, digits, spaces and question marks
 * before any test, so "Alex?!" and "alex ?" score alike. The class holds no state; the caller
 * supplies the player's focus label and cave-or-night flag.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class ListeningIntentPolicy {
   private static final Pattern QUESTION_LIKE_PATTERN = Pattern.compile("^(who|what|where|why|how|is|are|do|did|can|will|would|could)\\b.*");
   /**
    * Matches only when every word is a listed filler, so "ok lol" is noise but "ok alex" is not.
    */
   private static final Pattern NOISE_PATTERN = Pattern.compile("^(ha|haha|hahaha|lol|lmao|ok|okay|yes|no|hmm|huh|uh|um|umm|test|testing)(\\s+(ha|haha|hahaha|lol|lmao|ok|okay|yes|no|hmm|huh|uh|um|umm|test|testing))*$");
   private static final Set<String> THREAT_WORDS = Set.of(
      "alone", "forest", "run", "heard", "sound", "scared", "afraid", "dark", "cave", "mine", "help", "hide", "behind", "something", "someone"
   );
   private static final Map<String, Set<String>> FOCUS_WORDS = Map.of(
      "cave", Set.of("cave", "caves", "dark", "deep", "down", "tunnel", "torch"),
      "mining", Set.of("mine", "mining", "ore", "ores", "diamond", "diamonds", "dig", "digging", "iron", "pickaxe"),
      "house", Set.of("home", "house", "base", "bed", "door", "wall", "window", "chest"),
      "explore", Set.of("where", "lost", "far", "path", "walk", "walking", "going", "map"),
      "social", Set.of("friend", "friends", "who", "someone", "player", "people", "together")
   );
   private static final double BASE_RELEVANCE = 0.3;
   private static final double QUESTION_BONUS = 0.3;
   private static final double THREAT_BONUS = 0.2;
   /**
    * Each threat word past the first adds 0.05, capped at 0.3 in total: one word gives 0.2, three
    * give 0.3, and five still give 0.3.
    */
   private static final double EXTRA_THREAT_BONUS = 0.05;
   private static final double MAX_THREAT_BONUS = 0.3;
   private static final double FOCUS_BONUS = 0.15;
   private static final double ALEX_BONUS = 0.3;
   private static final double YOU_BONUS = 0.1;
   private static final double CAVE_OR_NIGHT_BONUS = 0.08;
   // Kept below the controller's dynamic threshold band, so that threshold makes the final call.
   private static final double OPEN_MIN_RELEVANCE = 0.4;
   private static final double VOICE_MIN_CONFIDENCE = 0.4;

   private ListeningIntentPolicy() {
   }

   /**
    * Scores how much a message asks for an answer. Signals add up from a base, the sum is capped at
    * 1, and a voice score is then multiplied by the recognition confidence.
    */
   static ListeningIntentPolicy.InputDecision classify(String message, boolean voice, double confidence, boolean inCaveOrNight, String focus) {
      // Punctuation becomes spaces before whitespace collapses, so "don't" becomes the two tokens
      // don and t.
      String normalized = message.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ?]", " ").replaceAll("\\s+", " ").trim();
      String words = normalized.replace("?", " ").replaceAll("\\s+", " ").trim();
      // Fewer than two letters or digits, as in "k" or a lone "?", counts as noise.
      if (words.chars().filter(Character::isLetterOrDigit).count() < 2L || NOISE_PATTERN.matcher(words).matches()) {
         return new ListeningIntentPolicy.InputDecision(ListeningIntentPolicy.Action.IGNORE_NOISE, "noise", 0.0);
      } else if (voice && confidence < VOICE_MIN_CONFIDENCE) {
         return new ListeningIntentPolicy.InputDecision(ListeningIntentPolicy.Action.IGNORE_NOISE, "low_confidence", 0.0);
      } else {
         // Tokens form a set, so "run run" counts one threat word and adds 0.2.
         Set<String> tokens = new HashSet<>(Arrays.asList(words.split(" ")));
         List<String> signals = new ArrayList<>();
         double score = BASE_RELEVANCE;
         // A literal ? anywhere or a leading question word earns the bonus; "where" also earns the
         // focus bonus when focus is explore.
         if (normalized.contains("?") || QUESTION_LIKE_PATTERN.matcher(words).matches()) {
            score += QUESTION_BONUS;
            signals.add("question");
         }

         long threats = tokens.stream().filter(THREAT_WORDS::contains).count();
         if (threats > 0L) {
            score += Math.min(MAX_THREAT_BONUS, THREAT_BONUS + (threats - 1L) * EXTRA_THREAT_BONUS);
            signals.add("threat");
         }

         // A focus with no word list, such as none, gets no focus bonus.
         Set<String> focusWords = FOCUS_WORDS.get(focus);
         if (focusWords != null && tokens.stream().anyMatch(focusWords::contains)) {
            score += FOCUS_BONUS;
            signals.add("focus");
         }

         if (tokens.contains("alex")) {
            score += ALEX_BONUS;
            signals.add("alex");
         }

         if (tokens.contains("you") || tokens.contains("u") || tokens.contains("your") || tokens.contains("youre")) {
            score += YOU_BONUS;
            signals.add("you");
         }

         if (inCaveOrNight) {
            score += CAVE_OR_NIGHT_BONUS;
            signals.add("cave_or_night");
         }

         // The cap applies before scaling. Voice "alex where are you?" with focus none scores 0.3
         // + 0.3 + 0.3 + 0.1 = 1.0; at confidence 0.5 that becomes 0.5, which opens a ticket.
         score = Math.min(1.0, score);
         if (voice) {
            score *= Math.min(1.0, confidence);
         }

         String reason = signals.isEmpty() ? "plain" : String.join("+", signals);
         // Plain chat at night scores 0.3 + 0.08 = 0.38, giving OBSERVE_ONLY with reason
         // low_relevance:cave_or_night.
         return score >= OPEN_MIN_RELEVANCE
            ? new ListeningIntentPolicy.InputDecision(ListeningIntentPolicy.Action.OPEN_TICKET, reason, score)
            : new ListeningIntentPolicy.InputDecision(ListeningIntentPolicy.Action.OBSERVE_ONLY, "low_relevance:" + reason, score);
      }
   }

   static enum Action {
      OPEN_TICKET,
      OBSERVE_ONLY,
      IGNORE_NOISE;
   }

   /**
    * relevanceScore is 0.0 for both ignore outcomes.
    */
   static record InputDecision(ListeningIntentPolicy.Action action, String reason, double relevanceScore) {
   }
}
