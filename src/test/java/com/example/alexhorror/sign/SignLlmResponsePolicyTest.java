package com.example.alexhorror.sign;

import static com.example.alexhorror.TestWorld.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.example.alexhorror.TestWorld;
import com.example.alexhorror.sign.SignController.SignType;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GroqStandIn;

/** LLM sign lines through SignController, with the Groq stand-in (or a scripted reply) on loopback. */
class SignLlmResponsePolicyTest {
   private static final String KEY = "test-groq-key";
   private static final String BASE_URL = "alexhorror.groq.baseUrl";
   private static final List<String> WHERE_ARE_YOU = List.of("Closer than you think.", "Near enough.", "Keep walking.");
   @TempDir
   Path dir;
   private GroqStandIn groq;

   @BeforeEach
   void startStandIn() throws IOException {
      groq = GroqStandIn.start(KEY, 0);
      System.setProperty(BASE_URL, groq.baseUrl());
   }

   @AfterEach
   void stopStandIn() {
      groq.stop();
      System.clearProperty(BASE_URL);
      SignController.clearTemporaryGroqApiKey();
   }

   @Test
   void aListeningChatIsAnsweredWithTheLlmLineAndLocksTheTopic() {
      SignController.setTemporaryGroqApiKey(KEY);
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Asker", 0.5, 64, 0.5, 0);
         long calls = count("calls");
         long successes = count("success");
         chat(p, "alex where are you hiding?");
         assertEquals(GroqStandIn.replyFor("where are you hiding"), w.tickUntilSigns(1).get(0).text());
         assertEquals(calls + 1, count("calls"));
         assertEquals(successes + 1, count("success"));
         assertTrue(SignController.getListeningDebugStatus(p).contains("topicLock=alex,hiding remainingMs="));
      }
   }

   @Test
   void noKeyA401OrAStoppedServiceEndInAFallbackSign() {
      try (TestWorld w = new TestWorld(dir)) {
         String[][] cases = {{null, "no_key"}, {"wrong-key", "http_401"}, {KEY, "connect_failed"}};
         for (int i = 0; i < cases.length; i++) {
            SignController.setTemporaryGroqApiKey(cases[i][0]);
            if (i == 2) {
               groq.stop();
            }
            ServerPlayer p = w.addPlayer("Lost" + i, 8 * i + 0.5, 64, 0.5, 0);
            chat(p, "alex where are you?");
            BlockPos behind = new BlockPos(8 * i, 64, -2);
            String text = w.tickUntilSigns(i + 1).stream().filter(s -> s.pos().equals(behind)).findFirst().orElseThrow().text();
            assertTrue(WHERE_ARE_YOU.contains(text), text);
            assertTrue(SignController.getLlmStatusLine().contains("lastFailure=" + cases[i][1]), SignController.getLlmStatusLine());
         }
      }
   }

   @Test
   void keysAreLookedUpInMemoryThenSettingsFileThenJvmProperty() throws IOException {
      assumeTrue(System.getenv("ALEX_GROQ_API_KEY") == null);
      Path settings = Path.of("config", "alexhorror.properties");
      assumeTrue(!Files.exists(settings));
      boolean madeDir = !Files.isDirectory(settings.getParent());
      String message = "is the torch still lit?";
      String reply = GroqStandIn.replyFor(message);
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Keys", 0.5, 64, 0.5, 0);
         assertFalse(SignController.hasGroqApiKeyConfigured());
         System.setProperty("alexhorror.groq.apiKey", "wrong-key");
         assertTrue(SignController.hasGroqApiKeyConfigured());
         assertNotEquals(reply, SignController.previewLlmResponse(p, message));
         Files.createDirectories(settings.getParent());
         Files.writeString(settings, "groqApiKey=" + KEY + "\n");
         assertEquals(reply, SignController.previewLlmResponse(p, message));
         SignController.setTemporaryGroqApiKey("wrong-key");
         assertNotEquals(reply, SignController.previewLlmResponse(p, message));
         SignController.setTemporaryGroqApiKey("  ");
         assertEquals(reply, SignController.previewLlmResponse(p, message));
         SignController.setTemporaryGroqApiKey("wrong-key");
         SignController.clearTemporaryGroqApiKey();
         assertEquals(reply, SignController.previewLlmResponse(p, message));
         Files.writeString(settings, "groqApiKey=\n");
         assertNotEquals(reply, SignController.previewLlmResponse(p, message));
      } finally {
         System.clearProperty("alexhorror.groq.apiKey");
         Files.deleteIfExists(settings);
         if (madeDir) {
            Files.deleteIfExists(settings.getParent());
         }
      }
      assertFalse(SignController.hasGroqApiKeyConfigured());
   }

   @Test
   void previewAnswersAndChangesNothing() {
      SignController.setTemporaryGroqApiKey(KEY);
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Peek", 0.5, 64, 0.5, 0);
         String status = SignController.getLlmStatusLine();
         assertEquals(GroqStandIn.replyFor("is the cave haunted?"), SignController.previewLlmResponse(p, "is the cave haunted?"));
         assertEquals(status, SignController.getLlmStatusLine());
         assertTrue(SignController.getListeningDebugStatus(p).contains("topicLock=none"));
         assertNull(SignTextDiversity.getRecentSignTexts().get(p.m_20148_()));
         w.tick(3);
         assertTrue(w.signs().isEmpty());
      }
   }

   @Test
   void aLineAlreadyOnASignIsRefusedForTheFallback() {
      SignController.setTemporaryGroqApiKey(KEY);
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Again", 0.5, 64, 0.5, 0);
         // "watched" is the longest word of both the WATCHING seed and the chat, so the stand-in repeats its line.
         assertTrue(SignController.forceSpawnSign(p, SignType.WATCHING));
         assertEquals(GroqStandIn.replyFor("watched"), w.tickUntilSigns(1).get(0).text());
         long failures = count("failures");
         chat(p, "alex, am I being watched?");
         w.tickUntilSigns(2);
         assertEquals(failures + 1, count("failures"));
         assertTrue(SignController.getLlmStatusLine().contains("lastFailure=refused_repeated"), SignController.getLlmStatusLine());
      }
   }

   @Test
   void repliesAreCleanedToOneSignLineAndWeakOnesRefused() throws IOException {
      SignController.setTemporaryGroqApiKey(KEY);
      AtomicReference<String> reply = new AtomicReference<>();
      HttpServer llm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      llm.createContext("/openai/v1/chat/completions", exchange -> {
         byte[] body = ("{\"choices\":[{\"message\":{\"content\":" + new JsonPrimitive(reply.get()) + "}}]}").getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         try (exchange; OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      llm.start();
      System.setProperty(BASE_URL, "http://127.0.0.1:" + llm.getAddress().getPort());
      try (TestWorld w = new TestWorld(dir)) {
         ServerPlayer p = w.addPlayer("Rules", 0.5, 64, 0.5, 0);
         String said = "I found diamonds in the cave";
         String[][] cleaned = {
            {"\"Alex: *I see you*\"\nand more", "I see you"},
            {"<b>Run.</b> \uD83D\uDE42 Now", "Run. Now"},
            {"\u2018Don\u2019t turn around\u2019", "Don't turn around"},
            {"I followed you in. Then I waited by your door all night long.", "I followed you in."}};
         for (String[] c : cleaned) {
            reply.set(c[0]);
            assertEquals(c[1], SignController.previewLlmResponse(p, said));
         }
         reply.set("Diamonds in the cave");
         assertNotEquals("Diamonds in the cave", SignController.previewLlmResponse(p, said));

         String[][] refused = {
            {"", "empty"},
            {"I watched you from the dark trees near your little house tonight", "too_long"},
            {"I am here", "generic"},
            {"As an AI I cannot scare anyone", "stale_template"},
            {"Destiny waits in the void", "low_impact"}};
         for (String[] c : refused) {
            reply.set(c[0]);
            SignController.forceSpawnSign(p, SignType.WATCHING);
            assertTrue(SignController.getLlmStatusLine().contains("lastFailure=refused_" + c[1]), c[1]);
         }
      } finally {
         llm.stop(0);
      }
   }

   private static long count(String name) {
      Matcher m = Pattern.compile(" " + name + "=(\\d+)").matcher(SignController.getLlmStatusLine());
      assertTrue(m.find());
      return Long.parseLong(m.group(1));
   }
}
