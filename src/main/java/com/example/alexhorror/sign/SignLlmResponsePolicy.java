/*
 * Produces one short sign line by posting a system prompt, the player's context and the input to a
 * chat-completions endpoint, then cleaning the reply and vetting it. Requests run either blocking,
 * with a two-second timeout, or asynchronously, with a ten-second one. Both paths share
 * buildRequest, judge and fail, which report an unusable reply as null, and the blocking entry
 * points swap that null for a fallback. Listening calls lock the player's topic keywords for 90
 * seconds, and buildContext feeds any live lock into later prompts. Static counters and
 * lastFailure feed the status lines, and previewResponse leaves them untouched.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.EventDirector;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sign lines from Groq's OpenAI-style chat completions, with SignResponsePolicy's fallbacks when
 * there is no key, the call fails, or the line is refused as weak or repeated.
 */
final class SignLlmResponsePolicy {
   private static final String MODEL = "llama-3.1-8b-instant";
   /**
    * When this system property is set, it replaces the default base URL, and the chat completions
    * path is appended to whichever base is used.
    */
   private static final String BASE_URL_PROPERTY = "alexhorror.groq.baseUrl";
   private static final String DEFAULT_BASE_URL = "https://api.groq.com";
   private static final String CHAT_COMPLETIONS_PATH = "/openai/v1/chat/completions";
   private static final Duration CONNECT_TIMEOUT = Duration.ofMillis(1500L);
   // Blocking calls run on the server thread, so they get little time.
   private static final Duration BLOCKING_TIMEOUT = Duration.ofMillis(2000L);
   private static final Duration ASYNC_TIMEOUT = Duration.ofSeconds(10L);
   private static final int MAX_TOKENS = 40;
   private static final double TEMPERATURE = 0.9;
   /**
    * Only this many of the player's newest chat messages go into the prompt context.
    */
   private static final int PROMPT_CHAT_MESSAGES = 6;
   /**
    * A topic lock lasts 90 seconds from the latest listening input that yielded keywords.
    */
   private static final long TOPIC_LOCK_MS = 90000L;
   /**
    * These give the 15-character by 4-line grid that fitsSign measures each cleaned line against.
    */
   private static final int SIGN_LINE_CHARS = 15;
   private static final int SIGN_LINES = 4;
   private static final String SYSTEM_PROMPT = "You are Alex, an unseen presence haunting this Minecraft world. "
      + "You speak only through a sign placed behind the player. Answer with ONE line of at most 8 words "
      + "(under 60 characters). No quotes, no emoji, no markdown, no explanation. Never sound like an assistant: "
      + "be quiet, specific and unsettling, and answer what the player actually said.";
   /**
    * Captures the inside of a leading bracketed tag. speechOf treats the first word of group 1 as
    * the tag name.
    */
   private static final Pattern LEADING_TAG = Pattern.compile("^\\s*\\[([^\\]]*)]\\s*");
   /**
    * Lazily matches up to the first ., ! or ? that is followed by whitespace or the end of the
    * text. "Turn around. Now." gives "Turn around.", but the dot in "3.5" does not end a sentence.
    */
   private static final Pattern FIRST_SENTENCE = Pattern.compile("^.+?[.!?](?=\\s|$)");
   // Inputs under these tags are instructions, not the player's words.
   private static final Set<String> NON_SPEECH_TAGS = Set.of("batch_response_mode", "event_seed");
   private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
   /**
    * Holds one lock per player. A newer lock replaces the older one, and expired locks stay in the
    * map, but activeTopicLock ignores them.
    */
   private static final Map<UUID, SignLlmResponsePolicy.TopicLock> topicLocks = new ConcurrentHashMap<>();
   private static final AtomicLong calls = new AtomicLong();
   private static final AtomicLong successes = new AtomicLong();
   private static final AtomicLong failures = new AtomicLong();
   /**
    * Holds the reason of the most recent recorded failure, and reads "none" until the first one.
    */
   private static volatile String lastFailure = "none";

   private SignLlmResponsePolicy() {
   }

   /** Completes with null when there is no usable line; SignController then falls back. */
   static CompletableFuture<String> generateListeningResponseAsync(ServerPlayer player, String input, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts, Random random) {
      String speech = speechOf(input);
      // The topic is locked before the key check, so even a call that ends as no_key still steers
      // the prompts that follow.
      lockTopic(player, speech, System.currentTimeMillis());
      // Counted here because this path skips requestLine, which does the counting for the blocking
      // calls.
      calls.incrementAndGet();
      String key = SignLlmKeys.getGroqApiKey();
      if (key == null) {
         return CompletableFuture.completedFuture(fail(true, "no_key"));
      }

      HttpRequest request = buildRequest(key, player, input, chatHistory, recentSignTexts, ASYNC_TIMEOUT);
      // The reply is judged on the server thread, where the recent sign texts are written.
      MinecraftServer server = player.m_20194_();
      return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
         .handleAsync((response, error) -> error != null ? fail(true, failureReason(error)) : judge(player, speech, response, true), server::execute);
   }

   static String generateListeningResponse(ServerPlayer player, String input, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts, Random random) {
      String speech = speechOf(input);
      lockTopic(player, speech, System.currentTimeMillis());
      // record=true makes requestLine count the call and its outcome. A null result gets the
      // rule-based chat fallback.
      String line = requestLine(player, input, speech, chatHistory, recentSignTexts, true);
      return line != null ? line : chatFallback(speech, random);
   }

   static String generateEventResponse(ServerPlayer player, SignController.SignType type, String fallback, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts, Random random) {
      // The event seed leads the input and the caller's fallback is appended as an idea. If the
      // request fails or the reply is refused, that same fallback is returned unchanged.
      String input = buildEventSeedForType(player, type, "event_sign") + " Idea to build on: " + fallback;
      // Empty speech skips the ignores_player check in refusalReason, and no topic gets locked.
      String line = requestLine(player, input, "", chatHistory, recentSignTexts, true);
      return line != null ? line : fallback;
   }

   static String buildEventSeedForType(ServerPlayer player, SignController.SignType type, String reason) {
      String intent = switch (type) {
         case WATCHING -> "let them know they are watched";
         case FOURTH_WALL -> "hint that this is more than a game";
         case IDENTITY_CRISIS -> "make them doubt who they are";
         case LOCATION_AWARE -> "show that you know where they stand";
         case CAVE_WARNING -> "warn them about the dark around them";
         case CRAFTING_AWARE -> "remark on what they have been making";
         case INVENTORY_AWARE -> "remark on what they carry";
         // Any sign type not listed above gets this generic intent.
         default -> "speak to them unprompted";
      };
      // The tag name event_seed is listed in NON_SPEECH_TAGS, so speechOf reads this seed as an
      // instruction and not as player speech.
      return "[event_seed type=" + type.name().toLowerCase(Locale.ROOT) + " reason=" + reason + "] Write a sign for "
         + player.m_36316_().getName() + ": " + intent + ".";
   }

   /** The line the message would get now; counts nothing and locks no topic. */
   static String previewResponse(ServerPlayer player, String message, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts, Random random) {
      String speech = speechOf(message);
      // record=false keeps this request out of the counters and lastFailure.
      String line = requestLine(player, message, speech, chatHistory, recentSignTexts, false);
      return line != null ? line : chatFallback(speech, random);
   }

   static void setTemporaryGroqApiKey(String apiKey) {
      SignLlmKeys.setTemporaryGroqApiKey(apiKey);
   }

   static void clearTemporaryGroqApiKey() {
      SignLlmKeys.clearTemporaryGroqApiKey();
   }

   static boolean hasGroqApiKeyConfigured() {
      return SignLlmKeys.hasGroqApiKeyConfigured();
   }

   static String statusToken() {
      return "calls=" + calls.get() + ",ok=" + successes.get() + ",fail=" + failures.get() + ",last=" + lastFailure;
   }

   static String statusLine() {
      return "LLM groq model=" + MODEL + " key=" + (hasGroqApiKeyConfigured() ? "set" : "missing") + " calls=" + calls.get()
         + " success=" + successes.get() + " failures=" + failures.get() + " lastFailure=" + lastFailure;
   }

   static String topicLockDebugStatus(ServerPlayer player, long nowMs) {
      SignLlmResponsePolicy.TopicLock lock = activeTopicLock(player, nowMs);
      // The output looks like "cave,dark remainingMs=45000", with keywords in the sorted order
      // lockTopic stored them in.
      return lock == null ? "none" : String.join(",", lock.keywords) + " remainingMs=" + (lock.untilMs - nowMs);
   }

   /**
    * First line only, without markup, quotes, a speaker label or odd symbols; a line too long for
    * the sign is cut to its first sentence.
    */
   private static String toSignLine(String raw) {
      String line = raw.strip();
      int newline = line.indexOf('\n');
      if (newline >= 0) {
         line = line.substring(0, newline);
      }

      // The steps run in this order: curly quotes straightened, tags blanked, other symbols
      // blanked, one speaker label dropped, spaces collapsed, edge dashes, quotes and spaces
      // trimmed. Traced example: Alex: "You're not alone." * becomes You're not alone.
      line = line.replace('\u2019', '\'').replace('\u2018', '\'')
         .replaceAll("<[^>]*>", " ")
         .replaceAll("[^\\p{L}\\p{N} .,:!?'-]", " ")
         .replaceFirst("(?i)^[-' ]*(alex|sign|response) *: *", "")
         .replaceAll("\\s+", " ")
         .replaceAll("^[-' ]+|[-' ]+$", "");
      // An overlong line is cut to its first sentence. If no sentence end matches, the line stays
      // too long and refusalReason rejects it as too_long.
      if (!fitsSign(line)) {
         Matcher sentence = FIRST_SENTENCE.matcher(line);
         if (sentence.find()) {
            line = sentence.group().trim();
         }
      }

      return line;
   }

   /** Why a cleaned line may not go on a sign, or null when it may. */
   private static String refusalReason(ServerPlayer player, String speech, String line) {
      // The first check that matches gives the reason. The repetition check passes
      // justPlaced=false, so every recent sign counts against the line.
      if (line.isBlank()) {
         return "empty";
      } else if (!fitsSign(line)) {
         return "too_long";
      } else if (SignTextQuality.isVeryGenericResponse(line)) {
         return "generic";
      } else if (SignTextQuality.isStaleTemplateResponse(line)) {
         return "stale_template";
      } else if (SignTextQuality.isAbstractLowImpactLine(SignTextQuality.normalizeForQuality(line))) {
         return "low_impact";
      } else if (!speech.isBlank() && SignTextQuality.isLowQualityConversationalReply(speech, line)) {
         return "ignores_player";
      } else {
         return SignTextDiversity.isResponseTooCloseToRecent(player, line, false) ? "repeated" : null;
      }
   }

   private static boolean fitsSign(String line) {
      List<String> lines = SignTextLayout.wrapLines(line, SIGN_LINE_CHARS, SIGN_LINES);
      // The line fits only when the wrapped lines, with spaces removed, reproduce the line's
      // non-space characters exactly. Any character the wrapping leaves out or changes makes the
      // line not fit.
      return String.join("", lines).replace(" ", "").equals(line.replace(" ", ""));
   }

   private static String requestLine(ServerPlayer player, String input, String speech, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts, boolean record) {
      if (record) {
         calls.incrementAndGet();
      }

      String key = SignLlmKeys.getGroqApiKey();
      if (key == null) {
         return fail(record, "no_key");
      }

      try {
         HttpRequest request = buildRequest(key, player, input, chatHistory, recentSignTexts, BLOCKING_TIMEOUT);
         // HTTP.send blocks the calling thread for up to BLOCKING_TIMEOUT.
         return judge(player, speech, HTTP.send(request, HttpResponse.BodyHandlers.ofString()), record);
      } catch (InterruptedException e) {
         // Restores the interrupt flag so code further up the stack still sees the interruption.
         Thread.currentThread().interrupt();
         return fail(record, "interrupted");
      } catch (IOException e) {
         return fail(record, failureReason(e));
      }
   }

   private static String judge(ServerPlayer player, String speech, HttpResponse<String> response, boolean record) {
      if (response.statusCode() != 200) {
         // Any status other than 200 is recorded by its code, so 429 becomes "http_429".
         return fail(record, "http_" + response.statusCode());
      }

      String content = parseContent(response.body());
      if (content == null) {
         return fail(record, "bad_response");
      }

      String line = toSignLine(content);
      String refusal = refusalReason(player, speech, line);
      if (refusal != null) {
         // The reason is prefixed, so a generic reply is recorded as "refused_generic".
         return fail(record, "refused_" + refusal);
      }

      if (record) {
         successes.incrementAndGet();
      }

      return line;
   }

   private static String fail(boolean record, String reason) {
      if (record) {
         failures.incrementAndGet();
         // Only recording calls write lastFailure, so a failed preview leaves the last reason in
         // place.
         lastFailure = reason;
      }

      return null;
   }

   private static String failureReason(Throwable error) {
      // sendAsync errors arrive wrapped in CompletionException, so the cause is unwrapped first,
      // while the blocking send throws the IOException directly.
      Throwable cause = error instanceof CompletionException ? error.getCause() : error;
      if (cause instanceof HttpTimeoutException) {
         return "timeout";
      } else {
         return cause instanceof ConnectException ? "connect_failed" : "io_error";
      }
   }

   private static String parseContent(String body) {
      try {
         JsonObject root = JsonParser.parseString(body).getAsJsonObject();
         // Reads choices[0].message.content. An empty choices array, a missing object or a
         // non-object body throws a runtime exception, which the catch below turns into null.
         JsonElement content = root.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").get("content");
         return content == null || content.isJsonNull() ? null : content.getAsString();
      } catch (RuntimeException e) {
         return null;
      }
   }

   private static HttpRequest buildRequest(String key, ServerPlayer player, String input, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts, Duration timeout) {
      JsonArray messages = new JsonArray();
      // The player context follows the system prompt after a newline, and the raw input, tag
      // included, is sent as the only user message.
      messages.add(message("system", SYSTEM_PROMPT + "\n" + buildContext(player, chatHistory, recentSignTexts)));
      messages.add(message("user", input));
      JsonObject body = new JsonObject();
      body.addProperty("model", MODEL);
      body.addProperty("temperature", TEMPERATURE);
      body.addProperty("max_tokens", MAX_TOKENS);
      body.add("messages", messages);
      return HttpRequest.newBuilder(URI.create(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + CHAT_COMPLETIONS_PATH))
         .timeout(timeout)
         .header("Authorization", "Bearer " + key)
         .header("Content-Type", "application/json")
         .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
         .build();
   }

   private static String buildContext(ServerPlayer player, Map<UUID, List<SignController.ChatMessage>> chatHistory, Map<UUID, Deque<String>> recentSignTexts) {
      UUID playerId = player.m_20148_();
      StringBuilder context = new StringBuilder();
      context.append("Player: ").append(player.m_36316_().getName()).append('\n');
      context.append("Director state: ").append(EventDirector.getLlmEscalationContext(player)).append('\n');
      List<SignController.ChatMessage> history = chatHistory.get(playerId);
      List<String> recentChat = new ArrayList<>();
      if (history != null) {
         // Keeps the newest PROMPT_CHAT_MESSAGES entries. With 10 messages in history, this is
         // subList(4, 10).
         for (SignController.ChatMessage msg : history.subList(Math.max(0, history.size() - PROMPT_CHAT_MESSAGES), history.size())) {
            recentChat.add(msg.message);
         }
      }

      context.append("Player's recent chat, oldest first: ").append(recentChat.isEmpty() ? "none" : String.join(" | ", recentChat)).append('\n');
      Deque<String> recentSigns = recentSignTexts.get(playerId);
      if (recentSigns != null && !recentSigns.isEmpty()) {
         context.append("Signs already shown, do not repeat or paraphrase: ").append(String.join(" | ", recentSigns)).append('\n');
      }

      // Only an unexpired lock adds the topic line to the prompt.
      SignLlmResponsePolicy.TopicLock lock = activeTopicLock(player, System.currentTimeMillis());
      if (lock != null) {
         context.append("Stay on the player's topic: ").append(String.join(", ", lock.keywords)).append('\n');
      }

      return context.toString();
   }

   private static JsonObject message(String role, String content) {
      JsonObject message = new JsonObject();
      message.addProperty("role", role);
      message.addProperty("content", content);
      return message;
   }

   /** The player's words without a leading [tag]; "" when the input is an instruction. */
   private static String speechOf(String input) {
      Matcher tag = LEADING_TAG.matcher(input);
      if (!tag.lookingAt()) {
         // Input without a leading tag counts entirely as speech.
         return input.trim();
      }

      String tagName = tag.group(1).trim().split("\\s+")[0];
      // "[event_seed type=watching ...]" yields the name event_seed and so empty speech. A tag
      // such as "[chat] hello" is stripped, leaving "hello".
      return NON_SPEECH_TAGS.contains(tagName) ? "" : input.substring(tag.end()).trim();
   }

   private static String chatFallback(String speech, Random random) {
      return SignResponsePolicy.generateChatFallback(speech, speech.toLowerCase(Locale.ROOT), false, null, false, random);
   }

   private static void lockTopic(ServerPlayer player, String speech, long nowMs) {
      // Blank speech, or speech with no keywords, leaves any existing lock in place.
      if (!speech.isBlank()) {
         Set<String> keywords = SignTextQuality.extractKeywords(speech);
         if (!keywords.isEmpty()) {
            // The TreeSet sorts the keywords before they are copied into an immutable list, so
            // locks always list their keywords alphabetically.
            topicLocks.put(player.m_20148_(), new SignLlmResponsePolicy.TopicLock(List.copyOf(new TreeSet<>(keywords)), nowMs + TOPIC_LOCK_MS));
         }
      }
   }

   private static SignLlmResponsePolicy.TopicLock activeTopicLock(ServerPlayer player, long nowMs) {
      SignLlmResponsePolicy.TopicLock lock = topicLocks.get(player.m_20148_());
      // A lock stops applying at untilMs itself, because the comparison is strict.
      return lock != null && nowMs < lock.untilMs ? lock : null;
   }

   private record TopicLock(List<String> keywords, long untilMs) {
   }
}
