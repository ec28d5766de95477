package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SignTextQualityTest {
   @Test
   void genericTemplateAndAbstractLinesAreFlaggedButConcreteOnesAreNot() {
      for (String generic : new String[]{"I'm listening", "", "It is what it is"}) {
         assertTrue(SignTextQuality.isVeryGenericResponse(generic), generic);
      }
      for (String concrete : new String[]{"I can see you", "X:12 Z:-40"}) {
         assertFalse(SignTextQuality.isVeryGenericResponse(concrete), concrete);
      }

      assertTrue(SignTextQuality.isStaleTemplateResponse("I'm sorry, the cave is dark"));
      assertFalse(SignTextQuality.isStaleTemplateResponse("I cannot let you leave"));

      assertTrue(SignTextQuality.isAbstractLowImpactLine(SignTextQuality.normalizeForQuality("The void echoes with eternal fate.")));
      assertFalse(SignTextQuality.isAbstractLowImpactLine(SignTextQuality.normalizeForQuality("Your fate is behind you")));
      assertFalse(SignTextQuality.isAbstractLowImpactLine(SignTextQuality.normalizeForQuality("Something ancient sleeps below")));
   }

   @Test
   void replyThatEchoesParrotsOrIgnoresThePlayerIsLowQuality() {
      assertTrue(SignTextQuality.isLowQualityConversationalReply("where are you", "Where are you?"));
      assertTrue(SignTextQuality.isLowQualityConversationalReply("[chat_listening_ticket] I found diamonds in the cave", "found diamonds... cave"));
      assertTrue(SignTextQuality.isLowQualityConversationalReply("is anyone there?", "Okay."));
      assertTrue(SignTextQuality.isLowQualityConversationalReply("i heard a sound", "How can I help you today?"));
      assertTrue(SignTextQuality.isLowQualityConversationalReply("i heard a sound", " "));

      assertFalse(SignTextQuality.isLowQualityConversationalReply("where are you", "Closer than you think"));
      assertFalse(SignTextQuality.isLowQualityConversationalReply("I found diamonds in the cave", "Those diamonds were never yours"));
      assertFalse(SignTextQuality.isLowQualityConversationalReply(null, "Your torch will not save you"));
   }
}
