/*
 * Calls ListeningIntentPolicy.classify with a message, a voice flag, a confidence, a cave-or-night
 * flag and a focus word, then checks the returned action, reason tag and relevance score. The
 * first test covers typed chat through chat. The second covers how voice confidence, cave or night
 * and focus change the score.
 */
package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ListeningIntentPolicyTest {
   /**
    * Typed chat: not voice, full confidence, not cave or night, empty focus.
    */
   private static ListeningIntentPolicy.InputDecision chat(String message) {
      return ListeningIntentPolicy.classify(message, false, 1.0, false, "");
   }

   @Test
   void questionsThreatsAndAlexOpenTicketsWhileNoiseAndSmallTalkDoNot() {
      ListeningIntentPolicy.InputDecision question = chat("where are you?");
      assertEquals(ListeningIntentPolicy.Action.OPEN_TICKET, question.action());
      assertTrue(question.reason().contains("question"), question.reason());
      // Over the controller's chat threshold (0.58) on its own.
      assertTrue(question.relevanceScore() >= 0.58, "score " + question.relevanceScore());

      // A bare "Alex" opens a ticket, and adding it to a question raises that question's score.
      ListeningIntentPolicy.InputDecision alex = chat("Alex");
      assertEquals(ListeningIntentPolicy.Action.OPEN_TICKET, alex.action());
      assertTrue(alex.reason().contains("alex"), alex.reason());
      assertTrue(chat("alex where are you?").relevanceScore() > question.relevanceScore());

      // Threat wording scores above small talk, which is only observed.
      ListeningIntentPolicy.InputDecision threat = chat("I heard something in the dark");
      assertTrue(threat.reason().contains("threat"), threat.reason());
      ListeningIntentPolicy.InputDecision smallTalk = chat("nice weather today");
      assertEquals(ListeningIntentPolicy.Action.OBSERVE_ONLY, smallTalk.action());
      assertTrue(threat.relevanceScore() > smallTalk.relevanceScore());

      // Filler and a single letter are ignored outright, with a score of 0.0.
      for (String noise : new String[]{"lol ok", "k"}) {
         ListeningIntentPolicy.InputDecision decision = chat(noise);
         assertEquals(ListeningIntentPolicy.Action.IGNORE_NOISE, decision.action(), noise);
         assertEquals(0.0, decision.relevanceScore(), noise);
      }
   }

   @Test
   void voiceConfidenceScalesTheScoreAndCaveNightAndFocusHelp() {
      // Voice scales the typed score by confidence: at 0.8, a typed score of 0.7 would become
      // 0.56.
      double typed = chat("where are you?").relevanceScore();
      double heard = ListeningIntentPolicy.classify("where are you?", true, 0.8, false, "").relevanceScore();
      assertEquals(typed * 0.8, heard, 1e-9);
      // At 0.2 confidence the message is dropped, with the reason exactly "low_confidence".
      ListeningIntentPolicy.InputDecision unsure = ListeningIntentPolicy.classify("where are you?", true, 0.2, false, "");
      assertEquals(ListeningIntentPolicy.Action.IGNORE_NOISE, unsure.action());
      assertEquals("low_confidence", unsure.reason());

      // The same line scores below 0.58 by day, higher at night, and higher again with focus
      // "cave"; focus "house" adds nothing to the night score.
      String line = "the torch went out in the dark";
      double day = chat(line).relevanceScore();
      double night = ListeningIntentPolicy.classify(line, false, 1.0, true, "").relevanceScore();
      double caveFocus = ListeningIntentPolicy.classify(line, false, 1.0, true, "cave").relevanceScore();
      double houseFocus = ListeningIntentPolicy.classify(line, false, 1.0, true, "house").relevanceScore();
      assertTrue(day < 0.58, "day " + day);
      assertTrue(night > day, "night " + night);
      assertTrue(caveFocus > night, "cave focus " + caveFocus);
      assertEquals(night, houseFocus, 1e-9);
      assertTrue(ListeningIntentPolicy.classify(line, false, 1.0, true, "cave").reason().contains("focus+cave_or_night"));
   }
}
