package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.alexhorror.TestWorld;
import com.example.alexhorror.sign.SignController.SignType;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignTextDiversityFollowUpTest {
   @TempDir
   Path dir;

   @Test
   void repeatsWithoutAlternativesStayAndTheCloseCheckLeavesOutTheSignJustPlaced() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Echo", 0.5, 64, 0.5, 0);
         Random random = new Random(7L);
         assertEquals("Echo died here", diversify(p, SignType.FAKE_DEATH, "Echo died here", random));
         assertEquals("Echo died here", diversify(p, SignType.FAKE_DEATH, "Echo died here", random));
         assertTrue(SignTextDiversity.isResponseTooCloseToRecent(p, "Echo died here"));

         diversify(p, SignType.CAVE_WARNING, "The caves remember you", random);
         assertFalse(SignTextDiversity.isResponseTooCloseToRecent(p, "The caves remember you"));
         assertTrue(SignTextDiversity.isResponseTooCloseToRecent(p, "the caves remember you!"));
         assertTrue(SignTextDiversity.isResponseTooCloseToRecent(p, "Caves remember everything"));
         assertFalse(SignTextDiversity.isResponseTooCloseToRecent(p, "Your torch is dying"));

         for (int i = 0; i < 20; i++) {
            diversify(p, SignType.WATCHING, "Watching from tree " + i, random);
         }
         assertEquals(SignController.RECENT_SIGN_TEXT_WINDOW, SignTextDiversity.getRecentSignTexts().get(p.m_20148_()).size());
      }
   }

   @Test
   void followUpComesAtTheTimeoutAndIsDroppedForAPlayerWhoLeft() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer stays = w.addPlayer("Stays", 0.5, 64, 0.5, 0);
         ServerPlayer leaves = w.addPlayer("Leaves", 10.5, 64, 0.5, 0);
         assertTrue(SignController.forceSpawnSign(stays, SignType.TURN_AROUND));
         assertTrue(SignController.forceSpawnSign(leaves, SignType.TURN_AROUND));
         w.server.m_6846_().remove(leaves);
         w.tick(590);
         assertEquals(2, w.signs().size());
         w.tick(20);
         List<TestWorld.Sign> signs = w.signs();
         assertEquals(3, signs.size());
         assertTrue(signs.stream().anyMatch(s -> List.of("Behind you", "You missed it").contains(s.text())), signs.toString());
      }
   }

   private static String diversify(ServerPlayer p, SignType type, String text, Random random) {
      SignController.SignEvent event = new SignController.SignEvent("test", 0L, SignController.TimeOfDay.ANY, true, type, text, 0xFFFFFF, null, 0xFFFFFF);
      return SignTextDiversity.diversifySignText(p, event, random).text1;
   }
}
