package com.example.alexhorror.sign;

import static com.example.alexhorror.TestWorld.await;
import static com.example.alexhorror.TestWorld.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.alexhorror.TestWorld;
import com.example.alexhorror.sign.SignController.SignType;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, listening tickets, sign placement and the day-12 signs, through SignController with the mod loaded in the stand-in server (no LLM key). */
class SignControllerTest {
   private static final long DAY_12 = 12L * 24000L;
   @TempDir
   Path dir;

   @Test
   void chatIsKeptLowSignalIsDroppedAndARelevantMessageOpensATicket() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Chatty", 0.5, 64, 0.5, 0);
         List.of("lol", "ok", "hh").forEach(noise -> chat(p, noise));
         assertEquals(0, SignController.getChatHistorySize(p));
         assertFalse(SignController.hasStrongContextSignal(p, 60000L));
         chat(p, "where are you alex?");
         assertTrue(SignController.hasPendingListeningTicket(p));
         assertTrue(SignController.hasStrongContextSignal(p, 60000L));
         await("a ready ticket", () -> SignController.hasReadyListeningTicket(p));
         for (int i = 0; i < 25; i++) {
            chat(p, "digging tunnel number " + i);
         }
         assertEquals(20, SignController.getChatHistorySize(p));
         SignController.clearChatHistory(p);
         assertEquals(0, SignController.getChatHistorySize(p));
      }
   }

   @Test
   void readyTicketIsAnsweredBehindThePlayerThenTheCooldownHolds() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Listener", 0.5, 64, 0.5, 0);
         chat(p, "where are you alex?");
         TestWorld.Sign answer = w.tickUntilSigns(1).get(0);
         assertEquals(new BlockPos(0, 64, -2), answer.pos());
         assertFalse(answer.text().isBlank());
         answer.lines().forEach(line -> assertTrue(line.length() <= 15, line));
         assertFalse(SignController.hasPendingListeningTicket(p));
         chat(p, "alex, are you still there?");
         assertFalse(SignController.hasPendingListeningTicket(p));

         await("the command to answer", () -> SignController.forceTriggerListeningFromCommand(p).success);
         assertEquals(2, w.tickUntilSigns(2).size());
         assertTrue(SignController.forceSpawnChatResponseFromLatest(p));
         assertEquals(3, w.tickUntilSigns(3).size());
         assertTrue(SignController.forceTrigger(p).success);
         assertEquals(4, w.tickUntilSigns(4).size());
      }
   }

   @Test
   void ambientAndTypedSignsShowTheirLook() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Steve", 0.5, 64, 0.5, 0);
         assertFalse(SignController.forceSpawnSign(p, SignType.FIXED_MESSAGE));

         SignText death = spawn(w, p, SignType.FAKE_DEATH);
         assertEquals("Steve died here", line(death, 0).getString());
         assertEquals(0xFF0000, colorOf(line(death, 0), "died"));
         assertEquals(0xFF69B4, colorOf(line(spawn(w, p, SignType.HELP_REQUEST), 0), "Help me "));
         assertEquals(0xFF0000, colorOf(line(spawn(w, p, SignType.TURN_AROUND), 0), "Turn around"));
         assertEquals(0xFF0000, colorOf(line(spawn(w, p, SignType.LOOK_BEHIND_YOU), 0), "Look behind you"));
         assertEquals("X:0 Z:0", line(spawn(w, p, SignType.LOCATION_AWARE), 0).getString());
         p.m_150109_().add(new ItemStack(Items.f_42415_));
         assertEquals("It belongs to him", text(spawn(w, p, SignType.INVENTORY_AWARE)));
         chat(p, "I built a house by the lake");
         SignText quote = spawn(w, p, SignType.CHAT_QUOTE);
         assertEquals("Steve: I built|a house by the|lake|", String.join("|", lines(quote)));
         SignText watching = spawn(w, p, SignType.WATCHING);
         assertEquals("I can see you", line(watching, 0).getString());
         assertTrue(watching.hasGlowingText());
         assertTrue(SignController.forceTriggerAmbient(p).success);
         w.tick(2);
         assertEquals(1, w.signs().size());
      }
   }

   @Test
   void withNoGroundAnywhereBehindTheBlockThereStaysAndNoSignIsPlaced() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Floater", 100.5, 64, 100.5, 0);
         BlockPos behind = new BlockPos(100, 64, 98);
         w.level.m_7731_(behind, Blocks.f_50095_.m_49966_(), 3);
         assertFalse(SignController.forceSpawnSign(p, SignType.WATCHING));
         assertEquals(Blocks.f_50095_, w.level.m_8055_(behind).m_60734_());
      }
   }

   @Test
   void theSameTextTwiceIsSwappedForAnAlternative() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Repeat", 0.5, 64, 0.5, 0);
         assertEquals("I can see you", line(spawn(w, p, SignType.WATCHING), 0).getString());
         assertTrue(List.of("Still watching", "You are visible").contains(line(spawn(w, p, SignType.WATCHING), 0).getString()));
      }
   }

   @Test
   void turningRoundAfterALookBehindSignBringsOneMoreSignBehind() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Turner", 0.5, 64, 0.5, 0);
         assertTrue(SignController.forceSpawnSign(p, SignType.LOOK_BEHIND_YOU));
         w.tick(20);
         assertEquals(1, w.signs().size());
         p.m_146922_(180.0F);
         w.tick(3);
         List<TestWorld.Sign> signs = w.signs();
         assertEquals(2, signs.size());
         TestWorld.Sign followUp = signs.stream().filter(s -> s.pos().equals(new BlockPos(0, 64, 2))).findFirst().orElseThrow();
         assertTrue(List.of("Turn around", "Behind you", "You missed it").contains(followUp.text()), followUp.text());
      }
   }

   @Test
   void day12SignsShowOncePerWorldAndThreeFailedTriesEndAnEvent() {
      try (TestWorld w = new TestWorld(dir.resolve("world"))) {
         w.addPlayer("Twelve", 0.5, 64, 0.5, 0);
         w.level.setDayTime(DAY_12 + 1000L);
         w.tick(3);
         Component here = signLine(w, 0);
         assertEquals("He's here.", here.getString());
         assertEquals(0xAA0000, colorOf(here, "He's here."));
         w.level.m_7731_(w.signs().get(0).pos(), Blocks.f_50016_.m_49966_(), 3);
         w.level.setDayTime(DAY_12 + 14000L);
         w.tick(3);
         Component notNice = signLine(w, 0);
         assertEquals("He's not nice...", notNice.getString());
         assertEquals(0xAA0000, colorOf(notNice, "He's"));
         assertEquals(0x000000, colorOf(notNice, " not nice..."));
      }
      try (TestWorld w = new TestWorld(dir.resolve("world"))) {
         w.addPlayer("Twelve", 0.5, 64, 0.5, 0);
         w.level.setDayTime(DAY_12 + 1000L);
         w.tick(250);
         w.level.setDayTime(DAY_12 + 14000L);
         w.tick(250);
         assertTrue(w.signs().isEmpty());
      }
      try (TestWorld w = new TestWorld(dir.resolve("floating"))) {
         ServerPlayer p = w.addPlayer("Floater", 100.5, 64, 100.5, 0);
         w.level.setDayTime(DAY_12 + 1000L);
         w.tick(410);
         p.m_6021_(0.5, 64, 0.5);
         w.tick(250);
         assertTrue(w.signs().isEmpty());
      }
   }

   @Test
   void outcomesAndListeningStatusAreReported() {
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Stats", 0.5, 64, 0.5, 0);
         assertTrue(SignController.getListeningDebugStatus(p).startsWith("listening=idle ticket=none"));
         chat(p, "alex, where are you hiding?");
         String status = SignController.getListeningDebugStatus(p);
         assertTrue(status.contains(" ticket=chat ") && status.contains("band=strong"), status);
         assertTrue(SignController.getLlmStatusLine().contains("key=missing"));
         assertEquals(0.0, SignController.getRecentFallbackRatio(p, 60000L));
         assertTrue(SignController.forceTriggerAmbient(p).success);
         assertTrue(SignController.forceTriggerAmbient(p).success);
         assertEquals(2, SignController.getRecentSignOutcomeCount(p, 60000L));
      }
   }

   private static SignText spawn(TestWorld w, ServerPlayer p, SignType type) {
      assertTrue(SignController.forceSpawnSign(p, type), type.name());
      w.tick(2);
      List<TestWorld.Sign> signs = w.signs();
      assertEquals(1, signs.size(), type.name());
      SignText text = ((SignBlockEntity)w.level.m_7702_(signs.get(0).pos())).m_277142_();
      w.level.m_7731_(signs.get(0).pos(), Blocks.f_50016_.m_49966_(), 3);
      return text;
   }

   private static Component signLine(TestWorld w, int line) {
      List<TestWorld.Sign> signs = w.signs();
      assertEquals(1, signs.size());
      return line(((SignBlockEntity)w.level.m_7702_(signs.get(0).pos())).m_277142_(), line);
   }

   private static List<String> lines(SignText text) {
      return IntStream.range(0, 4).mapToObj(i -> line(text, i).getString()).toList();
   }

   private static String text(SignText text) {
      return String.join(" ", lines(text)).trim();
   }

   private static Component line(SignText text, int line) {
      return text.getMessage(line, false);
   }

   /** The colour of the part of a line that reads exactly as given. */
   private static int colorOf(Component line, String part) {
      if (line.getString().equals(part) && line.getStyle().getColor() != null) {
         return line.getStyle().getColor().getValue();
      }
      return line.getSiblings().stream().filter(s -> s.getString().equals(part)).findFirst().orElseThrow().getStyle().getColor().getValue();
   }
}
