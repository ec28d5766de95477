/*
 * Greedy word wrap for sign text: words are packed into lines of at most maxChars characters
 * joined by single spaces, and any lines past maxLines are dropped.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;

final class SignTextLayout {
   private SignTextLayout() {
   }

   // Over-long words are split; text past the last line is cut.
   static List<String> wrapLines(String text, int maxChars, int maxLines) {
      List<String> lines = new ArrayList<>();
      if (text == null || text.isBlank()) {
         return lines;
      } else {
         StringBuilder line = new StringBuilder();

         for (String word : text.trim().split("\\s+")) {
            // A word joins the current line only if the space plus the word still fits; otherwise
            // the line is flushed and the word starts a fresh one.
            if (line.length() > 0 && line.length() + 1 + word.length() <= maxChars) {
               line.append(' ').append(word);
               continue;
            }

            if (line.length() > 0) {
               lines.add(line.toString());
               line.setLength(0);
            }

            // Example with maxChars 5 and "ab cdefghijk": "ab" is flushed, "cdefg" is emitted on
            // its own, and "hijk" starts the next line.
            while (word.length() > maxChars) {
               lines.add(word.substring(0, maxChars));
               word = word.substring(maxChars);
            }

            line.append(word);
         }

         if (line.length() > 0) {
            lines.add(line.toString());
         }

         return lines.size() > maxLines ? new ArrayList<>(lines.subList(0, maxLines)) : lines;
      }
   }
}
