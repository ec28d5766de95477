/*
 * Heuristic checks on generated sign replies. Every check first reduces text with
 * normalizeForQuality to lower-case letters a to z, digits and single spaces. extractKeywords then
 * keeps the longer words that are not stop words. isLowQualityConversationalReply chains the echo,
 * keyword-parrot, generic and template checks into one verdict. isAbstractLowImpactLine instead
 * expects a line that is already normalised.
 */
package com.example.alexhorror.sign;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class SignTextQuality {
   private static final int MIN_KEYWORD_LENGTH = 3;
   private static final int MIN_ECHO_CHARS = 8;
   private static final int MIN_PARROT_KEYWORDS = 2;
   /**
    * Matches one bracketed tag at the very start plus the spaces after it, so "[tag] hi" leaves
    * "hi"; later brackets stay.
    */
   private static final Pattern LEADING_TAG_PATTERN = Pattern.compile("^\\[[^\\]]*\\]\\s*");
   private static final Set<String> STOP_WORDS = Set.of(
      "the", "and", "but", "are", "was", "were", "been", "you", "your", "youre", "its", "this", "that", "for", "with", "does", "did", "not",
      "yes", "what", "where", "who", "why", "how", "when", "can", "will", "just", "there", "here", "she", "they", "them", "him", "her",
      "have", "has", "had", "dont", "cant", "wont", "all", "from", "out", "get", "got", "like", "about", "then", "than", "into", "our",
      "any", "some", "very", "really", "would", "could", "should", "their", "these", "those", "yeah", "okay", "too", "also", "now"
   );
   /**
    * Compared against the whole normalised reply, so "hello there" is not caught by this set.
    */
   private static final Set<String> GENERIC_LINES = Set.of(
      "hello", "hi", "hey", "ok", "okay", "yes", "no", "maybe", "sure", "really", "what", "hmm", "interesting", "i see", "i know",
      "i understand", "thanks", "thank you", "i am here", "im here", "i am listening", "im listening", "go on", "who knows", "nothing",
      "something", "indeed", "of course"
   );
   /**
    * Matched as whole words inside a normalised reply, which is why entries are written without
    * apostrophes, as in "im sorry".
    */
   private static final String[] TEMPLATE_PHRASES = {
      "as an ai", "language model", "i cannot help", "i cannot assist", "i cant help", "i cant assist", "im sorry", "i am sorry", "sorry but",
      "i apologize", "how can i help", "how can i assist", "can i help you", "feel free", "let me know", "here to help", "happy to help",
      "is there anything", "great question", "as requested", "here is a sign", "heres a sign", "sign text", "as a sign"
   };
   private static final Set<String> ABSTRACT_WORDS = Set.of(
      "existence", "destiny", "fate", "essence", "eternity", "eternal", "void", "journey", "universe", "cosmos", "cosmic", "soul", "souls",
      "infinite", "infinity", "oblivion", "realm", "abyss", "whispers", "echoes", "truth", "meaning", "reality"
   );
   private static final Set<String> ANCHOR_WORDS = Set.of(
      "you", "your", "youre", "behind", "here", "now", "run", "turn", "look", "hide", "left", "right", "down", "up", "name", "door", "cave",
      "house", "bed", "light", "torch", "mine", "back"
   );

   private SignTextQuality() {
   }

   static String normalizeForQuality(String text) {
      if (text == null) {
         return "";
      } else {
         // Apostrophes are removed before other symbols become spaces, so "Don't" becomes "dont"
         // rather than "don t". Accented letters also turn into spaces, and null gives the empty
         // string.
         return text.toLowerCase(Locale.ROOT).replaceAll("['\u2019]", "").replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
      }
   }

   static Set<String> extractKeywords(String text) {
      Set<String> keywords = new LinkedHashSet<>();
      String normalized = normalizeForQuality(text);
      if (!normalized.isEmpty()) {
         for (String word : normalized.split(" ")) {
            // A word counts if it has at least three characters or contains a digit, and is not a
            // stop word; "go to room 7" keeps "room" and "7". The linked set keeps first-seen
            // order and drops duplicates.
            if ((word.length() >= MIN_KEYWORD_LENGTH || word.chars().anyMatch(Character::isDigit)) && !STOP_WORDS.contains(word)) {
               keywords.add(word);
            }
         }
      }

      return keywords;
   }

   static boolean isVeryGenericResponse(String response) {
      String normalized = normalizeForQuality(response);
      // A reply made only of stop words and short words, such as "who are you", has no keywords
      // and so counts as generic.
      return normalized.isEmpty() || GENERIC_LINES.contains(normalized) || extractKeywords(normalized).isEmpty();
   }

   static boolean isStaleTemplateResponse(String response) {
      // The spaces on both sides let a phrase match only on word boundaries, including at the
      // start or end of the reply.
      String padded = " " + normalizeForQuality(response) + " ";

      for (String phrase : TEMPLATE_PHRASES) {
         if (padded.contains(" " + phrase + " ")) {
            return true;
         }
      }

      return false;
   }

   // Abstract words and nothing that points at the player or the place.
   static boolean isAbstractLowImpactLine(String normalizedResponse) {
      boolean abstractWord = false;
      // Any anchor word decides at once, even after abstract words: "the void is behind you" is
      // not low-impact, but "the void awaits" is.
      for (String word : normalizedResponse.split(" ")) {
         if (ANCHOR_WORDS.contains(word)) {
            return false;
         }

         abstractWord |= ABSTRACT_WORDS.contains(word);
      }

      return abstractWord;
   }

   /** Weak: blank, an echo of the message or its keywords, generic or boilerplate. The message's leading [tag] is ignored. */
   static boolean isLowQualityConversationalReply(String originalMessage, String response) {
      String reply = normalizeForQuality(response);
      if (reply.isEmpty()) {
         return true;
      } else {
         // The tag is cut before normalising, because normalising would turn its brackets into
         // spaces and keep its words.
         String said = originalMessage == null ? "" : normalizeForQuality(LEADING_TAG_PATTERN.matcher(originalMessage.trim()).replaceFirst(""));
         if (!said.isEmpty()) {
            // Containment counts only when the contained text has at least eight characters. So
            // "hi" inside "hi there" is no echo, but "where are you" inside a longer reply is.
            if (reply.equals(said) || said.length() >= MIN_ECHO_CHARS && reply.contains(said) || reply.length() >= MIN_ECHO_CHARS && said.contains(reply)) {
               return true;
            }

            Set<String> replyKeywords = extractKeywords(reply);
            // Example: message "the cave is dark" and reply "dark cave" pass the echo test, but
            // both reply keywords appear in the message, so the reply is parroting.
            if (replyKeywords.size() >= MIN_PARROT_KEYWORDS && extractKeywords(said).containsAll(replyKeywords)) {
               return true;
            }
         }

         // The raw response is passed here, and both checks normalise it again.
         return isVeryGenericResponse(response) || isStaleTemplateResponse(response);
      }
   }
}
