/*
 * Records player chat and approved voice transcripts, turns the relevant ones into per-player
 * listening tickets, and later spends a ticket by requesting a reply asynchronously from
 * SignLlmResponsePolicy and placing it as a sign through SignPlacement. A server tick handler
 * fires the fixed day-12 events whose progress is kept in a saved State, runs look-behind
 * follow-ups, prunes expired tickets and runs a voice watchdog that forces a reply after long
 * silence. All per-player data sits in static maps keyed by UUID that these paths share. Callers
 * refresh the voice ticket before reading the active ticket, and pendingAsyncChatResponses allows
 * one reply in flight per player.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.AlexMessageReactionController;
import com.example.alexhorror.AlexMind;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.PlayerMemoryStore;
import com.example.alexhorror.VoiceTranscriptMemoryStore;
import com.example.alexhorror.voice.VoiceClipStore;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SignController {
   /**
    * Fixed scheduled events keyed by id, filled only by the static block and walked on every
    * server tick; temporary events built for forced signs never enter this map.
    */
   private static final Map<String, SignController.SignEvent> SIGN_EVENTS = new HashMap<>();
   /**
    * One shared generator for ticket lifetimes, sign type picks, chat quote selection and every
    * policy helper it is passed to, so each result depends on the order of all those calls.
    */
   private static final Random RANDOM = new Random();
   /**
    * Each player's recent chat, oldest first, holding at most MAX_CHAT_HISTORY entries that passed
    * the low-signal filter; the whole map is handed to SignLlmResponsePolicy as context for
    * replies.
    */
   private static final Map<UUID, List<SignController.ChatMessage>> playerChatHistory = new HashMap<>();
   /**
    * UUIDs that have an asynchronous reply in flight; add() returning false refuses a second
    * request, and the completion callback removes the id before doing anything else, so a failed
    * generation also frees the slot.
    */
   private static final Set<UUID> pendingAsyncChatResponses = new HashSet<>();
   private static final int MAX_CHAT_HISTORY = 20;
   /**
    * Chat up to 5 minutes old puts getChatRecencyMode in CHAT_FIRST; CHAT_STALE_MS (20 minutes) is
    * the upper age for HYBRID, beyond which STATE_FIRST is used.
    */
   private static final long CHAT_FRESH_MS = 300000L;
   private static final long CHAT_STALE_MS = 1200000L;
   /**
    * Only approved transcripts at most 90 seconds old are peeked when a voice ticket is refreshed.
    */
   private static final long APPROVED_VOICE_MAX_AGE_MS = 90000L;
   /**
    * Watchdog timing: a scan at most every 10 s; it acts only when the last replies are at least 3
    * minutes old, eligible voice is at most 3.5 minutes old, and 75 s have passed since that
    * player's last watchdog attempt.
    */
   private static final long VOICE_WATCHDOG_SCAN_INTERVAL_MS = 10000L;
   private static final long VOICE_WATCHDOG_MIN_ALEX_SILENCE_MS = 180000L;
   private static final long VOICE_WATCHDOG_RECENT_VOICE_MAX_AGE_MS = 210000L;
   private static final long VOICE_WATCHDOG_RETRY_MS = 75000L;
   /**
    * Ticket lifetime bounds handed to computeTicketTtlMs, so each ticket lives somewhere between
    * 35 and 75 seconds.
    */
   private static final long LISTENING_TICKET_MIN_MS = 35000L;
   private static final long LISTENING_TICKET_MAX_MS = 75000L;
   /**
    * After a listening callback, a new ticket cannot be opened for 2 minutes unless the caller
    * bypasses the cooldown.
    */
   private static final long LISTENING_CALLBACK_COOLDOWN_MS = 120000L;
   /**
    * Base relevance minimums fed to computeDynamicListeningThreshold, which adjusts them per
    * situation; a decision whose relevanceScore is below the adjusted value opens no ticket.
    */
   private static final double LISTENING_RELEVANCE_VOICE_MIN = 0.62;
   private static final double LISTENING_RELEVANCE_CHAT_MIN = 0.58;
   /**
    * forceTrigger uses an available ticket only when RANDOM.nextDouble() is below 0.72; otherwise
    * it goes straight to an ambient sign.
    */
   private static final double LISTENING_PICK_CHANCE = 0.72;
   // Intent Director is permanently enabled.
   private static final boolean INTENT_DIRECTOR_ENABLED = true;
   private static final Pattern QUESTION_LIKE_PATTERN = Pattern.compile("^(who|what|where|why|how|is|are|do|did|can|will|would|could)\\b.*");
   /**
    * Matches only when the whole normalized message is made of these words separated by single
    * spaces: "haha lol" matches, while "ok?" does not because normalization keeps the question
    * mark.
    */
   private static final Pattern PURE_NOISE_PATTERN = Pattern.compile("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing)(\\s+(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing))*$");
   /**
    * Checked only when the normalized message is a single word, such as "brb" or "wtf".
    */
   private static final Set<String> LOW_SIGNAL_CHAT_TOKENS = Set.of("h", "hh", "hhh", "ok", "k", "kk", "no", "yes", "yo", "brb", "idk", "lol", "lmao", "xd", "tf", "wtf", "uh", "umm", "hmm");
   private static final boolean TEMP_DEBUG_LOGS = false;
   /**
    * Per player, the chat texts already quoted by CHAT_QUOTE signs; the set is emptied once every
    * message in the history has been used.
    */
   private static final Map<UUID, Set<String>> usedChatMessages = new HashMap<>();
   /**
    * Last ambient sign type chosen per player, used by forceTriggerAmbient to reroll once when the
    * new pick repeats it.
    */
   private static final Map<UUID, SignController.SignType> lastDirectorSignType = new HashMap<>();
   /**
    * At most one ticket per player; reads go through ListeningTicketPolicy.getActiveTicket
    * together with the window and pending-clip maps, never straight from this map.
    */
   private static final Map<UUID, SignController.ListeningTicket> listeningTickets = new HashMap<>();
   /**
    * Optional delay window per player; a missing window counts as ready, otherwise the ticket may
    * only fire once readyAtMs has passed.
    */
   private static final Map<UUID, SignController.ListeningIntentWindow> listeningIntentWindows = new HashMap<>();
   /**
    * Time of the last listening callback, which gates the cooldown; it is written by
    * recordChatResponseSpawned and passed to clearAfterSuccessfulUse.
    */
   private static final Map<UUID, Long> lastListeningCallbackAtMs = new HashMap<>();
   /**
    * Wall-clock time of the last reply sign, combined with lastListeningCallbackAtMs to measure
    * how long the player has gone without a reply for the watchdog.
    */
   private static final Map<UUID, Long> lastAlexResponseAtMs = new HashMap<>();
   /**
    * Per-player time of the last watchdog attempt that triggered or queued something, enforcing
    * VOICE_WATCHDOG_RETRY_MS between attempts.
    */
   private static final Map<UUID, Long> lastVoiceWatchdogAttemptAtMs = new HashMap<>();
   /**
    * The clip id last turned into a ticket or rejected; when the newest peeked transcript still
    * carries this id, refreshVoiceListeningTicket consumes it and looks at the next one instead of
    * reprocessing it.
    */
   private static final Map<UUID, UUID> pendingVoiceClipByPlayer = new HashMap<>();
   /**
    * Per-player outcome deques maintained by SignTelemetry and read back for the count and
    * fallback-ratio queries.
    */
   private static final Map<UUID, Deque<SignTelemetry.Outcome>> signOutcomeHistoryByPlayer = new HashMap<>();
   static final int RECENT_SIGN_TEXT_WINDOW = 12;
   /**
    * Starting at 0 makes the first server tick run a watchdog scan at once.
    */
   private static long nextVoiceWatchdogScanAtMs = 0L;

   /**
    * Refreshes first, honouring the cooldown, so a fresh approved transcript can open a ticket
    * before the check; reports true even while the ticket's intent window is still waiting.
    */
   public static boolean hasPendingListeningTicket(ServerPlayer player) {
      refreshVoiceListeningTicket(player, false);
      return getActiveListeningTicket(player) != null;
   }

   /**
    * Like hasPendingListeningTicket, but also requires the intent window to have reached
    * readyAtMs.
    */
   public static boolean hasReadyListeningTicket(ServerPlayer player) {
      refreshVoiceListeningTicket(player, false);
      SignController.ListeningTicket ticket = getActiveListeningTicket(player);
      if (ticket == null) {
         return false;
      } else {
         return isListeningIntentReady(player, System.currentTimeMillis());
      }
   }

   /**
    * A ready ticket is enough; otherwise chat is scanned newest to oldest, and the scan gives up
    * at the first non-blank message older than maxChatAgeMs because everything before it is older.
    * With maxChatAgeMs 60000 and a newest message "where are you" 30 s old, the result is true.
    */
   public static boolean hasStrongContextSignal(ServerPlayer player, long maxChatAgeMs) {
      if (player == null) {
         return false;
      } else if (hasReadyListeningTicket(player)) {
         return true;
      } else {
         List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
         if (history != null && !history.isEmpty()) {
            long now = System.currentTimeMillis();

            for (int i = history.size() - 1; i >= 0; i--) {
               SignController.ChatMessage msg = history.get(i);
               if (msg != null && msg.message != null && !msg.message.isBlank()) {
                  // Clamped at zero so a wall clock that moved backwards cannot produce a negative
                  // age.
                  long age = Math.max(0L, now - msg.realTimeMs);
                  if (age > maxChatAgeMs) {
                     return false;
                  }

                  // The first recent message that is not low-signal decides the result; low-signal
                  // ones are skipped and the scan continues further back.
                  if (!isLowSignalChatMessage(msg.message)) {
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Number of recorded outcomes inside windowMs as counted by SignTelemetry; 0 for a null player.
    */
   public static int getRecentSignOutcomeCount(ServerPlayer player, long windowMs) {
      if (player == null) {
         return 0;
      } else {
         SignTelemetry.OutcomeStats stats = getRecentSignOutcomeStats(player.m_20148_(), windowMs);
         return stats.total;
      }
   }

   /**
    * Share of outcomes inside the window that were flagged fallback-like by recordSignOutcome; 0.0
    * for a null player.
    */
   public static double getRecentFallbackRatio(ServerPlayer player, long windowMs) {
      if (player == null) {
         return 0.0;
      } else {
         SignTelemetry.OutcomeStats stats = getRecentSignOutcomeStats(player.m_20148_(), windowMs);
         return stats.fallbackRatio();
      }
   }

   /**
    * Reads focus, reason and surfaceMinutes from the escalation snapshot; surfaceStabilized holds
    * when reason contains "surface_stabilized" or surfaceMinutes is at least 5, and a missing
    * surfaceMinutes parses to -1 so it never counts. A negative stage is clamped to 0.
    */
   private static SignController.SignType chooseDirectorAwareSignType(ServerPlayer player, boolean listeningPath) {
      String escalation = EventDirector.getLlmEscalationContext(player);
      String focus = parseEscalationField(escalation, "focus");
      String reason = parseEscalationField(escalation, "reason");
      int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
      long surfaceMinutes = parseEscalationLong(escalation, "surfaceMinutes");
      boolean surfaceStabilized = reason.contains("surface_stabilized") || surfaceMinutes >= 5L;
      return SignResponsePolicy.chooseDirectorAwareSignType(focus, stage, surfaceStabilized, isInCave(player), listeningPath, RANDOM);
   }

   private static void maybeCreateChatListeningTicket(ServerPlayer player, String rawMessage) {
      maybeCreateChatListeningTicket(player, rawMessage, false);
   }

   /**
    * Chat ticket pipeline: cooldown, trim and blank check, low-signal filter, classification as
    * non-voice with confidence 1.0, then the dynamic threshold. If the threshold comes out at
    * 0.58, a score of 0.60 opens a ticket and 0.55 is dropped.
    */
   private static void maybeCreateChatListeningTicket(ServerPlayer player, String rawMessage, boolean bypassCooldown) {
      if (player != null && rawMessage != null) {
         long nowMs = System.currentTimeMillis();
         // bypassCooldown is true only on the command path, which lets a manual test create a
         // ticket during the 2-minute cooldown.
         if (bypassCooldown || isListeningCooldownReady(player, nowMs)) {
            String message = rawMessage.trim();
            if (message.isBlank()) {
               return;
            }

            if (isLowSignalChatMessage(message)) {
               debugLog("chatTicket low_signal_skip player={} message='{}'", player.m_36316_().getName(), truncateMessage(message, 60));
               return;
            }

            // The cave-or-night flag and the escalation focus let the policy judge relevance
            // against the player's current situation.
            ListeningIntentPolicy.InputDecision decision = ListeningIntentPolicy.classify(message, false, 1.0, isInCave(player) || isNight(player), parseEscalationField(EventDirector.getLlmEscalationContext(player), "focus"));
            if (decision.action() != ListeningIntentPolicy.Action.OPEN_TICKET) {
               debugLog("chatTicket {} player={} reason={} message='{}'", decision.action().name().toLowerCase(Locale.ROOT), player.m_36316_().getName(), decision.reason(), truncateMessage(message, 80));
               return;
            }

            double score = decision.relevanceScore();
            double threshold = computeDynamicListeningThreshold(player, SignController.ListeningSource.CHAT, nowMs);
            if (score < threshold) {
               debugLog("chatTicket score_rejected player={} score={} threshold={} message='{}'", player.m_36316_().getName(), String.format(Locale.ROOT, "%.2f", score), String.format(Locale.ROOT, "%.2f", threshold), truncateMessage(message, 80));
               return;
            }

            openListeningTicket(player, SignController.ListeningSource.CHAT, message, score, null, nowMs, threshold);
            return;
         }

         debugLog("chatTicket cooldown_block player={} message='{}'", player.m_36316_().getName(), truncateMessage(rawMessage, 60));
         return;
      }
   }

   private static void refreshVoiceListeningTicket(ServerPlayer player) {
      refreshVoiceListeningTicket(player, false);
   }

   /**
    * An active VOICE ticket is left untouched, but an active CHAT ticket does not stop a fresh
    * transcript from being offered through openListeningTicket. The cooldown applies unless
    * bypassed, and only one stale pending clip is skipped per call.
    */
   private static void refreshVoiceListeningTicket(ServerPlayer player, boolean bypassCooldown) {
      if (player != null) {
         long nowMs = System.currentTimeMillis();
         SignController.ListeningTicket active = getActiveListeningTicket(player);
         if (active != null && active.source == SignController.ListeningSource.VOICE) {
            return;
         }

         if (!bypassCooldown && !isListeningCooldownReady(player, nowMs)) {
            debugLog(
               "refreshVoiceTicket cooldown_block player={} remainingMs={}",
               player.m_36316_().getName(),
               Math.max(0L, LISTENING_CALLBACK_COOLDOWN_MS - (nowMs - lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), nowMs)))
            );
            return;
         }

         // Peeking leaves the transcript in the store; it is removed only by a consume call,
         // either here on skip or non-open decisions, or after a ticket is successfully used.
         VoiceClipStore.VoiceTranscriptSnippet transcript = VoiceClipStore.peekApprovedTranscript(player.m_20148_(), APPROVED_VOICE_MAX_AGE_MS);
         if (transcript != null && transcript.text() != null) {
            UUID clipId = transcript.clipId();
            // The newest transcript was already handled once (ticket opened or rejected), so it is
            // consumed and its marker cleared, and the next newest transcript gets a chance.
            if (ListeningTicketPolicy.isPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId)) {
               boolean consumed = VoiceClipStore.consumeApprovedTranscript(player.m_20148_(), clipId);
               ListeningTicketPolicy.clearPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
               debugLog(
                  "refreshVoiceTicket skipped_stalled_pending_clip player={} clipId={} consumed={}", player.m_36316_().getName(), clipId, consumed
               );
               transcript = VoiceClipStore.peekApprovedTranscript(player.m_20148_(), APPROVED_VOICE_MAX_AGE_MS);
               if (transcript == null || transcript.text() == null) {
                  debugLog(
                     "refreshVoiceTicket no_fresh_transcript_after_skip player={} approvedBacklog={} maxAgeMs={}",
                     player.m_36316_().getName(),
                     VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()),
                     APPROVED_VOICE_MAX_AGE_MS
                  );
                  return;
               }

               clipId = transcript.clipId();
            }

            String text = transcript.text().trim();
            if (text.isBlank()) {
               return;
            }

            // A context-ineligible transcript is marked pending but not consumed, so the next
            // refresh consumes it through the pending-clip branch and moves past it.
            if (!VoiceTranscriptMemoryStore.isContextEligibleTranscript(text, transcript.confidence())) {
               ListeningTicketPolicy.markPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
               debugLog(
                  "refreshVoiceTicket context_rejected player={} clipId={} confidence={} text='{}'",
                  player.m_36316_().getName(),
                  clipId,
                  String.format(Locale.ROOT, "%.2f", transcript.confidence()),
                  truncateMessage(text, 80)
               );
               return;
            }

            ListeningIntentPolicy.InputDecision decision = ListeningIntentPolicy.classify(text, true, transcript.confidence(), isInCave(player) || isNight(player), parseEscalationField(EventDirector.getLlmEscalationContext(player), "focus"));
            // Any decision other than OPEN_TICKET consumes the transcript at once, so it is not
            // classified again.
            if (decision.action() != ListeningIntentPolicy.Action.OPEN_TICKET) {
               VoiceClipStore.consumeApprovedTranscript(player.m_20148_(), clipId);
               debugLog("refreshVoiceTicket {} player={} clipId={} reason={} text='{}'", decision.action().name().toLowerCase(Locale.ROOT), player.m_36316_().getName(), clipId, decision.reason(), truncateMessage(text, 80));
               return;
            }

            double score = decision.relevanceScore();
            double threshold = computeDynamicListeningThreshold(player, SignController.ListeningSource.VOICE, nowMs);
            // A transcript below the threshold is marked pending rather than consumed, which makes
            // the next refresh skip it in the same way as a context rejection.
            if (score < threshold) {
               ListeningTicketPolicy.markPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
               debugLog(
                  "refreshVoiceTicket score_rejected player={} clipId={} score={} threshold={} text='{}'",
                  player.m_36316_().getName(),
                  clipId,
                  String.format(Locale.ROOT, "%.2f", score),
                  String.format(Locale.ROOT, "%.2f", threshold),
                  truncateMessage(text, 80)
               );
               return;
            }

            openListeningTicket(player, SignController.ListeningSource.VOICE, text, score, clipId, nowMs, threshold);
            // Marking the clip pending right after opening keeps later refreshes from turning the
            // same clip into a second ticket.
            ListeningTicketPolicy.markPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
            debugLog(
               "refreshVoiceTicket ticket_opened player={} clipId={} score={} text='{}'",
               player.m_36316_().getName(),
               clipId,
               String.format(Locale.ROOT, "%.2f", score),
               truncateMessage(text, 80)
            );
            return;
         }

         debugLog("refreshVoiceTicket no_fresh_transcript player={} approvedBacklog={} maxAgeMs={}", player.m_36316_().getName(), VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()), APPROVED_VOICE_MAX_AGE_MS);
         return;
      }
   }

   /**
    * Builds a candidate with a random lifetime between 35 and 75 seconds and content cut to 120
    * characters, then lets ListeningTicketPolicy.applyOpenTicket decide whether it replaces the
    * existing ticket and whether an intent window opens, using the voice, cave-or-night and
    * novelty flags and the threshold that admitted it.
    */
   private static void openListeningTicket(ServerPlayer player, SignController.ListeningSource source, String content, double score, UUID voiceClipId, long nowMs, double thresholdUsed) {
      long ttl = ListeningTicketPolicy.computeTicketTtlMs(LISTENING_TICKET_MIN_MS, LISTENING_TICKET_MAX_MS, RANDOM);
      SignController.ListeningTicket candidate = new SignController.ListeningTicket(source, truncateMessage(content, 120), nowMs, nowMs + ttl, score, voiceClipId);
      SignController.ListeningTicket existing = listeningTickets.get(player.m_20148_());
      boolean inCaveOrNight = isInCave(player) || isNight(player);
      // Novelty is judged against the player's recent sign texts, so a ticket that repeats
      // something already shown can be treated differently by the policy.
      boolean novelRelative = isNovelRelativeToRecentSigns(player, candidate.content);
      ListeningTicketPolicy.OpenResult result = ListeningTicketPolicy.applyOpenTicket(
         listeningTickets,
         listeningIntentWindows,
         player.m_20148_(),
         candidate,
         nowMs,
         INTENT_DIRECTOR_ENABLED,
         candidate.source == SignController.ListeningSource.VOICE,
         inCaveOrNight,
         novelRelative,
         thresholdUsed,
         RANDOM
      );
      if (result.replaced) {
         debugLog(
            "openListeningTicket player={} source={} score={} ttlMs={} clipId={} text='{}'",
            player.m_36316_().getName(),
            source,
            String.format(Locale.ROOT, "%.2f", score),
            ttl,
            voiceClipId,
            truncateMessage(content, 80)
         );
      } else {
         debugLog(
            "openListeningTicket kept_existing player={} existingScore={} candidateScore={} source={}",
            player.m_36316_().getName(),
            String.format(Locale.ROOT, "%.2f", existing.relevanceScore),
            String.format(Locale.ROOT, "%.2f", candidate.relevanceScore),
            source
         );
      }

      // A non-null window means the policy opened a delay window for this candidate, which
      // SignTelemetry counts.
      if (result.window != null) {
         SignTelemetry.recordIntentWindowOpened();
         debugLog(
            "intentDirector window_open player={} source={} band={} score={} threshold={} readyInMs={} reason={} text='{}'",
            player.m_36316_().getName(),
            candidate.source,
            result.window.band,
            String.format(Locale.ROOT, "%.2f", result.window.intentScore),
            String.format(Locale.ROOT, "%.2f", result.window.thresholdUsed),
            Math.max(0L, result.window.readyAtMs - nowMs),
            result.window.reason,
            truncateMessage(candidate.content == null ? "" : candidate.content, 80)
         );
      }
   }

   /**
    * No window means nothing is delaying the ticket; with a window, the ticket becomes ready once
    * nowMs reaches readyAtMs.
    */
   private static boolean isListeningIntentReady(ServerPlayer player, long nowMs) {
      if (player == null) {
         return false;
      } else {
         SignController.ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
         if (window == null) {
            return true;
         } else {
            return nowMs >= window.readyAtMs;
         }
      }
   }

   /**
    * Milliseconds until readyAtMs, clamped to 0, and 0 when there is no window or player.
    */
   private static long getListeningIntentRemainingMs(ServerPlayer player, long nowMs) {
      if (player == null) {
         return 0L;
      } else {
         SignController.ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
         if (window == null) {
            return 0L;
         } else {
            return Math.max(0L, window.readyAtMs - nowMs);
         }
      }
   }

   /**
    * Both strings are lowercased, every character outside a-z, 0-9 and space becomes a space, and
    * runs of spaces collapse. Content "Where are you?" normalizes to "where are you", and a prior
    * sign "where are you going" contains it, so the result is false. Empty input, no history or a
    * probe that normalizes to blank all count as novel.
    */
   private static boolean isNovelRelativeToRecentSigns(ServerPlayer player, String content) {
      if (player != null && content != null && !content.isBlank()) {
         Deque<String> recent = SignTextDiversity.getRecentSignTexts().get(player.m_20148_());
         if (recent != null && !recent.isEmpty()) {
            String probe = content.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
            if (probe.isBlank()) {
               return true;
            } else {
               for (String prior : recent) {
                  if (prior != null && !prior.isBlank()) {
                     String normalizedPrior = prior.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
                     if (normalizedPrior.isBlank()) {
                        continue;
                     }

                     // Containment is checked both ways, so a shorter prior inside the probe also
                     // counts as a repeat.
                     if (probe.equals(normalizedPrior) || probe.contains(normalizedPrior) || normalizedPrior.contains(probe)) {
                        return false;
                     }
                  }
               }

               return true;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * The policy decides whether the stored ticket is still usable from the ticket, window and
    * pending-clip maps at the current wall-clock time.
    */
   private static SignController.ListeningTicket getActiveListeningTicket(ServerPlayer player) {
      if (player == null) {
         return null;
      } else {
         return ListeningTicketPolicy.getActiveTicket(
            listeningTickets, listeningIntentWindows, pendingVoiceClipByPlayer, player.m_20148_(), System.currentTimeMillis()
         );
      }
   }

   /**
    * Called at the end of every server tick so that tickets and their windows do not outlive their
    * expiry.
    */
   private static void pruneExpiredListeningTickets() {
      ListeningTicketPolicy.pruneExpiredTickets(listeningTickets, listeningIntentWindows, pendingVoiceClipByPlayer, System.currentTimeMillis());
   }

   /**
    * Gathers the inputs for ListeningTicketPolicy.computeDynamicThreshold: the approved-voice
    * backlog only for voice, the last chat age only for chat (Long.MAX_VALUE when there is no
    * chat), and a last callback of 0 when none was recorded.
    */
   private static double computeDynamicListeningThreshold(ServerPlayer player, SignController.ListeningSource source, long nowMs) {
      boolean voiceSource = source == SignController.ListeningSource.VOICE;
      // Voice needs a higher base because transcripts can be misheard.
      double baseThreshold = voiceSource ? LISTENING_RELEVANCE_VOICE_MIN : LISTENING_RELEVANCE_CHAT_MIN;
      boolean inCaveOrNight = player != null && (isInCave(player) || isNight(player));
      boolean inForest = player != null && isInForest(player);
      long lastCallback = player == null ? 0L : lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), 0L);
      int voiceBacklog = voiceSource && player != null ? VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()) : 0;
      long chatAgeMs = !voiceSource && player != null ? getLastChatAgeMs(player) : 0L;
      return ListeningTicketPolicy.computeDynamicThreshold(baseThreshold, inCaveOrNight, inForest, nowMs, lastCallback, voiceSource, voiceBacklog, chatAgeMs);
   }

   /**
    * Requires a non-null player; lastMs is null when no callback has been recorded, and
    * isCooldownReady receives it as is.
    */
   private static boolean isListeningCooldownReady(ServerPlayer player, long nowMs) {
      Long lastMs = lastListeningCallbackAtMs.get(player.m_20148_());
      return ListeningTicketPolicy.isCooldownReady(lastMs, nowMs, LISTENING_CALLBACK_COOLDOWN_MS);
   }

   /**
    * Finds the first "key=" and returns the trimmed, lowercased text after it. For the snapshot
    * "[stage=2, focus=Cave]" and key "focus" there is no later comma, the ']' ends the value, and
    * the result is "cave". A null, blank or keyless snapshot gives "".
    */
   private static String parseEscalationField(String snapshot, String key) {
      if (snapshot != null && !snapshot.isBlank()) {
         String token = key + "=";
         int idx = snapshot.indexOf(token);
         if (idx < 0) {
            return "";
         } else {
            int start = idx + token.length();
            // The value ends at the next ',' or ']', or at the end of the snapshot.
            int end = snapshot.indexOf(',', start);
            if (end < 0) {
               end = snapshot.indexOf(']', start);
            }

            if (end < 0) {
               end = snapshot.length();
            }

            return snapshot.substring(start, end).trim().toLowerCase(Locale.ROOT);
         }
      } else {
         return "";
      }
   }

   /**
    * Returns -1 when the field is missing or not a whole number, so "12" gives 12 and "abc" gives
    * -1.
    */
   private static long parseEscalationLong(String snapshot, String key) {
      String raw = parseEscalationField(snapshot, key);
      if (raw.isBlank()) {
         return -1L;
      } else {
         try {
            return Long.parseLong(raw);
         } catch (NumberFormatException ignored) {
            return -1L;
         }
      }
   }

   /**
    * Returns 0 when the field is missing or not a whole number.
    */
   private static int parseEscalationInt(String snapshot, String key) {
      String raw = parseEscalationField(snapshot, key);
      if (raw.isBlank()) {
         return 0;
      } else {
         try {
            return Integer.parseInt(raw);
         } catch (NumberFormatException ignored) {
            return 0;
         }
      }
   }

   /**
    * Missing numeric fields arrive as -1 or 0 and are clamped to 0 before reaching
    * SignResponsePolicy. Here the surface-stabilized flag needs both at least 5 surface minutes
    * and "surface_stabilized" in the reason, whereas chooseDirectorAwareSignType accepts either
    * one.
    */
   static String buildCaveWarningFallback(ServerPlayer player) {
      String escalation = EventDirector.getLlmEscalationContext(player);
      String focus = parseEscalationField(escalation, "focus");
      String reason = parseEscalationField(escalation, "reason");
      int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
      int depthDelta = Math.max(0, parseEscalationInt(escalation, "depthDelta"));
      long caveMinutes = Math.max(0L, parseEscalationLong(escalation, "caveMinutes"));
      long miningMinutes = Math.max(0L, parseEscalationLong(escalation, "miningMinutes"));
      long surfaceMinutes = Math.max(0L, parseEscalationLong(escalation, "surfaceMinutes"));
      boolean directCave = isInCave(player);
      // Any one of these is enough: isInCave, a focus naming "cave", a mining focus or
      // EventDirector.isMining with m_20186_() below 62, or m_20186_() below 60 with m_45527_
      // false at the player's position.
      boolean caveLike = directCave || focus.contains("cave") || (focus.contains("mining") && player.m_20186_() < 62.0) || (EventDirector.isMining(player) && player.m_20186_() < 62.0) || player.m_20186_() < 60.0 && !player.m_9236_().m_45527_(player.m_20183_());
      return SignResponsePolicy.buildCaveWarningFallback(caveLike, surfaceMinutes >= 5L && reason.contains("surface_stabilized"), reason.contains("deepening"), depthDelta, stage, caveMinutes, miningMinutes, RANDOM);
   }

   /**
    * Checks whether the holder returned for the player's position carries the BiomeTags.f_207611_
    * tag; a null player gives false.
    */
   private static boolean isInForest(ServerPlayer player) {
      if (player == null) {
         return false;
      } else {
         return player.m_284548_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_);
      }
   }

   /**
    * The m_46468_() value reduced modulo 24000 counts as night from 13000 on, so 37000 gives 13000
    * and true, while 30000 gives 6000 and false.
    */
   private static boolean isNight(ServerPlayer player) {
      if (player == null) {
         return false;
      } else {
         long timeOfDay = player.m_284548_().m_46468_() % 24000L;
         return timeOfDay >= 13000L;
      }
   }

   static {
      // Two one-shot events, both on trigger day 12, one limited to the DAY range and one to the
      // NIGHT range; neither is repeatable, so each fires at most once per saved State.
      SIGN_EVENTS.put("day12_sign", new SignController.SignEvent("day12_sign", 12L, SignController.TimeOfDay.DAY, false, null, "He's here.", 11141120, null, 16777215));
      SIGN_EVENTS.put(
         "day12_night_sign", new SignController.SignEvent("day12_night_sign", 12L, SignController.TimeOfDay.NIGHT, false, null, "He's not nice...", 16777215, null, 16777215)
      );
   }

   /**
    * Loads the saved State under this name or creates an empty one; onServerTick calls it once per
    * tick on the level from m_129783_().
    */
   private static SignController.State getState(ServerLevel level) {
      return level.m_8895_().m_164861_(SignController.State::load, SignController.State::new, "alexhorror_sign_controller");
   }

   /**
    * Low-signal messages are dropped before storage, so they never reach the history, the memory
    * stores or ticket creation.
    */
   @SubscribeEvent
   public static void onPlayerChat(ServerChatEvent event) {
      ServerPlayer player = event.getPlayer();
      String message = event.getRawText();
      if (message != null) {
         message = message.trim();
         if (!message.isBlank()) {
            if (isLowSignalChatMessage(message)) {
               debugLog("chat_ingest low_signal_skip player={} message='{}'", player.m_36316_().getName(), truncateMessage(message, 60));
               return;
            } else {
               long timestamp = player.m_9236_().m_46467_();
               // The message is appended before maybeCreateChatListeningTicket runs, so the chat
               // age used by the dynamic threshold is near zero for this message.
               List<SignController.ChatMessage> history = playerChatHistory.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
               history.add(new SignController.ChatMessage(message, timestamp));
               // Keeps at most 20 entries: adding the 21st removes the oldest.
               if (history.size() > MAX_CHAT_HISTORY) {
                  history.remove(0);
               }

               // Each accepted message also goes to the player memory store, AlexMind and the
               // reaction controller, before any ticket is attempted.
               PlayerMemoryStore.appendChat(player, message);
               AlexMind.rememberPlayerText(player, message);
               AlexMessageReactionController.onPlayerMessage(player, message);
               maybeCreateChatListeningTicket(player, message);
               debugLog("chat captured player={} message='{}'", player.m_36316_().getName(), truncateMessage(message, 80));
            }
         }
      }
   }

   /**
    * Only the END phase does work. Each fixed event is tried when its day and time range match and
    * gameTime has reached nextCheck; after the fixed events, the look-behind follow-up, ticket
    * pruning and the voice watchdog run every tick, whether or not autonomous controllers are
    * enabled.
    */
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = event.getServer();
         if (server != null) {
            ServerLevel level = server.m_129783_();
            SignController.State state = getState(level);
            long totalTime = level.m_46468_();
            // For a value of 290000, currentDay is 12 and timeOfDay is 2000, which falls in the
            // DAY range, so day12_sign becomes eligible.
            long currentDay = totalTime / 24000L;
            long timeOfDay = totalTime % 24000L;
            // The m_46467_() value is narrowed to int because EventState.nextCheck is stored and
            // saved as an int.
            int gameTime = (int)level.m_46467_();
            if (EventDirector.isAutonomousControllersEnabled()) {
               for (SignController.SignEvent signEvent : SIGN_EVENTS.values()) {
                  SignController.State.EventState eventState = state.getEventState(signEvent.id);
                  // A triggered event stays eligible only if it is repeatable.
                  if (!eventState.triggered || signEvent.repeatable) {
                     if (currentDay == signEvent.triggerDay && checkTimeOfDay(signEvent.timeOfDay, timeOfDay) && gameTime >= eventState.nextCheck) {
                        // nextCheck is advanced before the attempt, so a failure or an empty
                        // player list waits 200 units of gameTime before the next try.
                        eventState.nextCheck = gameTime + 200;
                        List<ServerPlayer> validPlayers = getValidPlayers(server);
                        // With no valid players nothing is attempted and attemptCount is not
                        // increased, so the event waits without using up its attempts.
                        if (!validPlayers.isEmpty()) {
                           ServerPlayer target = validPlayers.get(level.f_46441_.m_188503_(validPlayers.size()));
                           boolean success = false;

                           // An exception during placement is logged and treated as a failed
                           // attempt rather than breaking the tick.
                           try {
                              success = spawnSignBehindPlayer(level, target, signEvent);
                           } catch (Exception e) {
                              AlexHorrorMod.LOGGER.warn("[SignController] Failed to spawn sign: {}", e.toString());
                           }

                           if (success) {
                              if (!signEvent.repeatable) {
                                 eventState.triggered = true;
                                 state.m_77762_();
                              }
                           } else {
                              eventState.attemptCount++;
                              // After three failed attempts the event is marked triggered so it
                              // stops retrying for good.
                              if (eventState.attemptCount >= 3) {
                                 eventState.triggered = true;
                                 state.m_77762_();
                              }
                           }
                        }
                     }
                  }
               }
            }

            // The follow-up receives spawnSignBehindAt so it can place a sign at a stored position
            // and facing rather than the player's current ones.
            SignLookBehindFollowUp.process(server, SignController::spawnSignBehindAt);
            pruneExpiredListeningTickets();
            maybeRunVoiceResponseWatchdog(server);
         }
      }
   }

   /**
    * DAY covers 0 to 12999 and NIGHT 13000 to 23999 of the reduced value; ANY accepts every value.
    */
   private static boolean checkTimeOfDay(SignController.TimeOfDay required, long timeOfDay) {
      return switch (required) {
         case DAY -> timeOfDay >= 0L && timeOfDay < 13000L;
         case NIGHT -> timeOfDay >= 13000L && timeOfDay < 24000L;
         default -> true;
      };
   }

   /**
    * Keeps players whose m_5833_() is false and whose level is a ServerLevel with key equal to
    * Level.f_46428_; both the fixed events and the watchdog pick only from this list.
    */
   private static List<ServerPlayer> getValidPlayers(MinecraftServer server) {
      List<ServerPlayer> validPlayers = new ArrayList<>();

      for (ServerPlayer player : server.m_6846_().m_11314_()) {
         if (!player.m_5833_() && player.m_9236_() instanceof ServerLevel && player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            validPlayers.add(player);
         }
      }

      return validPlayers;
   }

   /**
    * At most one scan every 10 seconds. A player qualifies after 75 s without a watchdog attempt,
    * with context-eligible voice at most 210 s old and at least 180 s since the last reply or
    * callback. For example, voice 60 s old and silence of 200 s trigger a forced listening attempt
    * that bypasses both the cooldown and the intent window.
    */
   private static void maybeRunVoiceResponseWatchdog(MinecraftServer server) {
      if (server != null) {
         long nowMs = System.currentTimeMillis();
         if (nowMs >= nextVoiceWatchdogScanAtMs) {
            nextVoiceWatchdogScanAtMs = nowMs + VOICE_WATCHDOG_SCAN_INTERVAL_MS;

            for (ServerPlayer player : getValidPlayers(server)) {
               UUID playerId = player.m_20148_();
               long lastAttempt = lastVoiceWatchdogAttemptAtMs.getOrDefault(playerId, 0L);
               if (nowMs - lastAttempt >= VOICE_WATCHDOG_RETRY_MS) {
                  long voiceAgeMs = VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceAgeMs(player);
                  // Long.MAX_VALUE means no context-eligible voice is on record, which skips the
                  // player.
                  if (voiceAgeMs != Long.MAX_VALUE && voiceAgeMs <= VOICE_WATCHDOG_RECENT_VOICE_MAX_AGE_MS) {
                     long silenceMs = Math.max(0L, nowMs - getLastAlexResponseAtMs(player));
                     if (silenceMs < VOICE_WATCHDOG_MIN_ALEX_SILENCE_MS) {
                        continue;
                     }

                     // The listening path is tried first; only if it fails is a reply queued
                     // straight from the newest transcript snippet.
                     ControllerResult listening = forceTriggerListening(player, true, true);
                     if (listening.success) {
                        lastVoiceWatchdogAttemptAtMs.put(playerId, nowMs);
                        debugLog("voiceWatchdog listening_triggered player={} voiceAgeMs={} silenceMs={}", player.m_36316_().getName(), voiceAgeMs, silenceMs);
                     } else {
                        String transcriptSeed = VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceSnippet(player, 1);
                        // A null, blank or "none" snippet queues nothing and records no attempt
                        // time, so the player is checked again on the next scan.
                        if (transcriptSeed != null && !transcriptSeed.isBlank() && !"none".equals(transcriptSeed)) {
                           boolean spawned = forceTriggerVoiceWatchdogResponse(player, transcriptSeed, voiceAgeMs);
                           lastVoiceWatchdogAttemptAtMs.put(playerId, nowMs);
                           debugLog(
                              "voiceWatchdog fallback_triggered player={} spawned={} voiceAgeMs={} silenceMs={} reason={}",
                              player.m_36316_().getName(),
                              spawned,
                              voiceAgeMs,
                              silenceMs,
                              listening.reason
                           );
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Uses the later of the last reply and the last listening callback; with neither recorded it
    * returns 0, so the measured silence is the whole wall-clock time and the watchdog may act at
    * once.
    */
   private static long getLastAlexResponseAtMs(ServerPlayer player) {
      if (player == null) {
         return 0L;
      } else {
         UUID playerId = player.m_20148_();
         long lastResponse = lastAlexResponseAtMs.getOrDefault(playerId, 0L);
         long lastListening = lastListeningCallbackAtMs.getOrDefault(playerId, 0L);
         long best = Math.max(lastResponse, lastListening);
         return best > 0L ? best : 0L;
      }
   }

   /**
    * The seed is tagged with the clamped voice age and queued without a ticket but with
    * watchdogResponse set, so a successful reply still clears listening state.
    */
   private static boolean forceTriggerVoiceWatchdogResponse(ServerPlayer player, String transcriptSeed, long voiceAgeMs) {
      if (player != null && transcriptSeed != null && !transcriptSeed.isBlank()) {
         if (!(player.m_9236_() instanceof ServerLevel)) {
            return false;
         } else {
            // The watchdog tag carries the voice age into the generation input, for example an age
            // of 45000 ms becomes "[watchdog_recent_voice age_ms=45000] " before the snippet.
            String forcedInput = "[watchdog_recent_voice age_ms=" + Math.max(0L, voiceAgeMs) + "] " + transcriptSeed;
            return queueAsyncChatResponse(player, forcedInput, null, true);
         }
      } else {
         return false;
      }
   }

   /**
    * Requires the player's level to be a ServerLevel because of the cast. FIXED_MESSAGE has no
    * temporary event and returns false. Unlike forceTriggerAmbient, this path records no outcome
    * and leaves lastDirectorSignType unchanged.
    */
   public static boolean forceSpawnSign(ServerPlayer player, SignController.SignType type) {
      ServerLevel level = (ServerLevel)player.m_9236_();
      SignController.SignEvent tempEvent = createSignEventForType(player, type);
      if (tempEvent == null) {
         debugLog("could_not_create_sign_event type={}", type);
         return false;
      } else {
         return spawnSignBehindPlayer(level, player, tempEvent);
      }
   }

   /**
    * Queues a reply from the newest stored chat message tagged as a manual test; true means
    * queued, not that a sign was placed.
    */
   public static boolean forceSpawnChatResponseFromLatest(ServerPlayer player) {
      if (player != null && player.m_9236_() instanceof ServerLevel) {
         String latest = getLastChatMessage(player);
         if (latest != null && !latest.isBlank()) {
            String forcedInput = "[manual_chat_test] " + latest;
            boolean queued = queueAsyncChatResponse(player, forcedInput, null, false);
            debugLog("manual_chat_response player={} queued={} latest='{}'", player.m_36316_().getName(), queued, truncateMessage(latest, 60));
            return queued;
         } else {
            debugLog("manual_chat_response no recent chat player={}", player.m_36316_().getName());
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Command path that bypasses the cooldown for both voice and chat ticket creation, then fires
    * with the cooldown bypassed but the intent window still respected, so a delayed ticket fails
    * with LISTENING_WINDOW_PENDING.
    */
   public static ControllerResult forceTriggerListeningFromCommand(ServerPlayer player) {
      if (player == null) {
         return ControllerResult.failure("NO_PLAYER");
      } else {
         refreshVoiceListeningTicket(player, true);
         // With no chat history the last message is "", which the chat ticket builder ignores as
         // blank.
         maybeCreateChatListeningTicket(player, getLastChatMessage(player), true);
         SignController.ListeningTicket ticket = getActiveListeningTicket(player);
         if (ticket == null) {
            debugLog(
               "manual_listening no_ticket player={} approvedBacklog={} chatAgeMs={}",
               player.m_36316_().getName(),
               VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()),
               getLastChatAgeMs(player)
            );
            return ControllerResult.failure("NO_LISTENING_TICKET");
         } else {
            return forceTriggerListening(player, true, false);
         }
      }
   }

   /**
    * The refresh honours the cooldown. With a ticket present, a draw of 0.80 skips listening and
    * yields an ambient sign; a draw of 0.50 tries listening and falls back to ambient only if that
    * fails.
    */
   public static ControllerResult forceTrigger(ServerPlayer player) {
      refreshVoiceListeningTicket(player);
      SignController.ListeningTicket ticket = getActiveListeningTicket(player);
      if (ticket != null && RANDOM.nextDouble() < LISTENING_PICK_CHANCE) {
         ControllerResult listening = forceTriggerListening(player);
         if (listening.success) {
            return listening;
         }
      }

      return forceTriggerAmbient(player);
   }

   /**
    * Rerolls once when the chosen type equals the last one and keeps the reroll only if it
    * differs. The chosen type is stored before placement, so a failed spawn still affects the next
    * reroll, while an outcome is recorded only after a successful spawn.
    */
   public static ControllerResult forceTriggerAmbient(ServerPlayer player) {
      if (player.m_9236_() instanceof ServerLevel level) {
         SignController.SignType type = chooseDirectorAwareSignType(player, false);
         SignController.SignType lastType = lastDirectorSignType.get(player.m_20148_());
         if (lastType != null && lastType == type) {
            SignController.SignType retry = chooseDirectorAwareSignType(player, false);
            if (retry != lastType) {
               type = retry;
            }
         }

         lastDirectorSignType.put(player.m_20148_(), type);
         SignController.SignEvent tempEvent = createSignEventForType(player, type);
         if (tempEvent == null) {
            return ControllerResult.failure("NO_SIGN_EVENT");
         } else {
            boolean success = spawnSignBehindPlayer(level, player, tempEvent);
            if (success) {
               recordSignOutcome(player, tempEvent, false, null);
            }

            return success ? ControllerResult.success() : ControllerResult.failure("NO_VALID_SPAWN");
         }
      } else {
         return ControllerResult.failure("NOT_SERVER_LEVEL");
      }
   }

   public static ControllerResult forceTriggerListening(ServerPlayer player) {
      return forceTriggerListening(player, false, false);
   }

   private static ControllerResult forceTriggerListening(ServerPlayer player, boolean bypassCooldown) {
      return forceTriggerListening(player, bypassCooldown, false);
   }

   /**
    * Refreshes the voice ticket, reads the active ticket and, unless bypassed, waits for its
    * intent window. It then builds a source-tagged seed and queues the reply, so success here
    * means the reply was queued.
    */
   private static ControllerResult forceTriggerListening(ServerPlayer player, boolean bypassCooldown, boolean bypassIntentWindow) {
      if (player.m_9236_() instanceof ServerLevel level) {
         refreshVoiceListeningTicket(player, bypassCooldown);
         SignController.ListeningTicket ticket = getActiveListeningTicket(player);
         if (ticket == null) {
            debugLog("forceTriggerListening no_ticket player={} approvedBacklog={}", player.m_36316_().getName(), VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()));
            return ControllerResult.failure("NO_LISTENING_TICKET");
         } else {
            long nowMs = System.currentTimeMillis();
            if (!bypassIntentWindow && !isListeningIntentReady(player, nowMs)) {
               long remaining = getListeningIntentRemainingMs(player, nowMs);
               debugLog("forceTriggerListening intent_window_pending player={} readyInMs={}", player.m_36316_().getName(), remaining);
               return ControllerResult.failure("LISTENING_WINDOW_PENDING");
            } else {
               SignController.ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
               if (window != null) {
                  // Delay is measured from ticket creation: a ticket fired 4500 ms after creation
                  // counts as delayed, one fired after 300 ms as immediate.
                  long delayApplied = Math.max(0L, nowMs - ticket.createdAtMs);
                  if (delayApplied >= 1000L) {
                     SignTelemetry.recordIntentDelayedTrigger();
                  } else {
                     SignTelemetry.recordIntentImmediateTrigger();
                  }

                  debugLog(
                     "intentDirector trigger player={} band={} delayAppliedMs={} score={} threshold={} reason={}",
                     player.m_36316_().getName(),
                     window.band,
                     delayApplied,
                     String.format(Locale.ROOT, "%.2f", window.intentScore),
                     String.format(Locale.ROOT, "%.2f", window.thresholdUsed),
                     window.reason
                  );
               }

               // The tag tells the generator whether the seed came from an approved voice
               // transcript or from chat.
               String seedInput = ticket.source == SignController.ListeningSource.VOICE
                  ? "[approved_voice_transcript] " + ticket.content
                  : "[chat_listening_ticket] " + ticket.content;
               debugLog(
                  "forceTriggerListening ticket player={} source={} relevance={} ageMs={} expiresInMs={} voiceClipId={} text='{}'",
                  player.m_36316_().getName(),
                  ticket.source,
                  String.format(Locale.ROOT, "%.2f", ticket.relevanceScore),
                  Math.max(0L, System.currentTimeMillis() - ticket.createdAtMs),
                  Math.max(0L, ticket.expiresAtMs - System.currentTimeMillis()),
                  ticket.voiceClipId,
                  truncateMessage(ticket.content, 80)
               );
               return !queueAsyncChatResponse(player, seedInput, ticket, false) ? ControllerResult.failure("LLM_RESPONSE_ALREADY_PENDING") : ControllerResult.success();
            }
         }
      } else {
         return ControllerResult.failure("NOT_SERVER_LEVEL");
      }
   }

   /**
    * Claims the player's pending slot, starts generation, and hands the result back through
    * server.execute so that shared maps are touched only inside that task. The player is looked up
    * again by UUID because the original object may have disconnected. Returns true as soon as the
    * request is queued.
    */
   private static boolean queueAsyncChatResponse(ServerPlayer player, String input, SignController.ListeningTicket ticket, boolean watchdogResponse) {
      if (player != null && player.m_20194_() != null) {
         UUID playerId = player.m_20148_();
         if (!pendingAsyncChatResponses.add(playerId)) {
            debugLog("async_chat_response already_pending player={}", player.m_36316_().getName());
            return false;
         } else {
            MinecraftServer server = player.m_20194_();
            SignLlmResponsePolicy.generateListeningResponseAsync(player, input, playerChatHistory, SignTextDiversity.getRecentSignTexts(), RANDOM)
               .whenComplete(
                  (response, error) -> server.execute(
                     () -> {
                        pendingAsyncChatResponses.remove(playerId);
                        ServerPlayer current = server.m_6846_().m_11259_(playerId);
                        if (current != null) {
                           if (current.m_9236_() instanceof ServerLevel level) {
                              // The ticket is compared by identity, so a reply whose ticket was
                              // replaced, used or expired in the meantime is discarded without
                              // placing a sign.
                              if (ticket != null && getActiveListeningTicket(current) != ticket) {
                                 debugLog("async_chat_response stale_ticket player={}", current.m_36316_().getName());
                              } else {
                                 String text = response;
                                 // An error or an empty reply falls back to a locally generated
                                 // line built from the tagged input, so a failed generation can
                                 // still place a sign.
                                 if (error != null || text == null || text.isBlank()) {
                                    text = SignResponsePolicy.generateChatFallback(input, input.toLowerCase(Locale.ROOT), false, null, false, RANDOM);
                                 }

                                 // Built as a repeatable CHAT_RESPONSE event for ANY time of day,
                                 // with day 0, since it never enters the fixed schedule.
                                 SignController.SignEvent tempEvent = new SignController.SignEvent(
                                    "async_chat_response", 0L, SignController.TimeOfDay.ANY, true, SignController.SignType.CHAT_RESPONSE, text, 16777215, null, 16777215
                                 );
                                 if (!spawnSignBehindPlayer(level, current, tempEvent)) {
                                    debugLog("async_chat_response spawn_failed player={}", current.m_36316_().getName());
                                 } else {
                                    long nowMs = System.currentTimeMillis();
                                    // For ticket replies the outcome is recorded on the listening
                                    // path, the ticket and its window are cleared with
                                    // lastListeningCallbackAtMs set to nowMs, and a voice ticket's
                                    // transcript is consumed so it cannot reopen.
                                    if (ticket != null) {
                                       recordSignOutcome(current, tempEvent, true, ticket.content);
                                       boolean clearPendingVoiceClip = ticket.source == SignController.ListeningSource.VOICE && ticket.voiceClipId != null;
                                       ListeningTicketPolicy.clearAfterSuccessfulUse(
                                          listeningTickets, listeningIntentWindows, pendingVoiceClipByPlayer, lastListeningCallbackAtMs, playerId, nowMs, clearPendingVoiceClip
                                       );
                                       if (clearPendingVoiceClip) {
                                          VoiceClipStore.consumeApprovedTranscript(playerId, ticket.voiceClipId);
                                       }
                                    }

                                    // Watchdog replies carry no ticket but still clear listening
                                    // state with the pending clip included.
                                    if (watchdogResponse) {
                                       ListeningTicketPolicy.clearAfterSuccessfulUse(
                                          listeningTickets, listeningIntentWindows, pendingVoiceClipByPlayer, lastListeningCallbackAtMs, playerId, nowMs, true
                                       );
                                    }

                                    // Setting the reply time here feeds getLastAlexResponseAtMs,
                                    // so the watchdog waits at least 3 minutes before acting again
                                    // for this player.
                                    lastAlexResponseAtMs.put(playerId, nowMs);
                                    debugLog("async_chat_response success player={} llmStatus={}", current.m_36316_().getName(), SignLlmResponsePolicy.statusToken());
                                 }
                              }
                           }
                        }
                     }
                  )
               );
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Hands SignPlacement the text diversifier, the spawn recorder and the logger as callbacks, so
    * placement code can reach this class's state without depending on it directly.
    */
   private static boolean spawnSignBehindPlayer(ServerLevel level, ServerPlayer player, SignController.SignEvent signEvent) {
      return SignPlacement.spawnBehindPlayer(level, player, signEvent, SignController::diversifySignText, SignController::recordChatResponseSpawned, SignController::debugLog);
   }

   /**
    * Same as spawnSignBehindPlayer but with an explicit position and facing, the form
    * SignLookBehindFollowUp.process needs.
    */
   private static boolean spawnSignBehindAt(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing, SignController.SignEvent signEvent) {
      return SignPlacement.spawnBehindAt(level, player, playerPos, facing, signEvent, SignController::diversifySignText, SignController::recordChatResponseSpawned, SignController::debugLog);
   }

   /**
    * Stores text1 in player memory and stamps both reply and callback times with the same instant,
    * which both pushes back the watchdog and restarts the listening cooldown.
    */
   private static void recordChatResponseSpawned(ServerPlayer player, SignController.SignEvent finalEvent) {
      PlayerMemoryStore.appendAlexResponse(player, finalEvent.text1);
      long nowMs = System.currentTimeMillis();
      lastAlexResponseAtMs.put(player.m_20148_(), nowMs);
      lastListeningCallbackAtMs.put(player.m_20148_(), nowMs);
   }

   /**
    * A line counts as fallback-like if any quality check flags it, and on the listening path also
    * if it reads as a poor reply to sourceMessage. Listening replies and the five context types
    * count as contextual unless already flagged fallback-like; a null text1 is judged as "".
    */
   private static void recordSignOutcome(ServerPlayer player, SignController.SignEvent signEvent, boolean listeningPath, String sourceMessage) {
      if (player != null && signEvent != null) {
         UUID playerId = player.m_20148_();
         String line = signEvent.text1 == null ? "" : signEvent.text1;
         String normalized = normalizeForQuality(line);
         boolean fallbackLike = isVeryGenericResponse(line)
            || isStaleTemplateResponse(line)
            || isAbstractLowImpactLine(normalized)
            || isResponseTooCloseToRecent(player, line);
         if (listeningPath && isLowQualityConversationalReply(sourceMessage, line)) {
            fallbackLike = true;
         }

         boolean contextual = listeningPath
            || signEvent.type == SignController.SignType.CAVE_WARNING
            || signEvent.type == SignController.SignType.LOCATION_AWARE
            || signEvent.type == SignController.SignType.CRAFTING_AWARE
            || signEvent.type == SignController.SignType.INVENTORY_AWARE
            || signEvent.type == SignController.SignType.CHAT_RESPONSE;
         if (fallbackLike) {
            contextual = false;
         }

         SignTelemetry.recordOutcome(signOutcomeHistoryByPlayer, playerId, fallbackLike, contextual, System.currentTimeMillis());
      }
   }

   /**
    * Summarizes the player's outcome deque over windowMs, measured back from the current
    * wall-clock time.
    */
   private static SignTelemetry.OutcomeStats getRecentSignOutcomeStats(UUID playerId, long windowMs) {
      return SignTelemetry.getRecentStats(signOutcomeHistoryByPlayer, playerId, windowMs, System.currentTimeMillis());
   }

   private static SignController.SignEvent createSignEventForType(ServerPlayer player, SignController.SignType type) {
      return createSignEventForType(player, type, null);
   }

   /**
    * FIXED_MESSAGE yields null, which callers report as failure. TURN_AROUND, LOOK_BEHIND_YOU,
    * FAKE_DEATH and HELP_REQUEST use the fallback text as is, while the other policy types pass a
    * fallback through generateEventDrivenSignResponse, which receives it as the text to fall back
    * to.
    */
   private static SignController.SignEvent createSignEventForType(ServerPlayer player, SignController.SignType type, String forcedInput) {
      String playerName = player.m_7755_().getString();
      BlockPos pos = player.m_20183_();
      return switch (type) {
         case FIXED_MESSAGE -> null;
         case CHAT_QUOTE -> {
            String quote = getRandomUnusedChatMessage(player);
            if (quote == null) {
               // With no chat to quote, the sign shows the player name followed by ": ...".
               yield new SignController.SignEvent("temp_chat", 0L, SignController.TimeOfDay.ANY, true, type, playerName + ": ...", 11184810, null, 16777215);
            } else {
               // Quotes over 40 characters are cut to 37 plus "...", so a 50-character message
               // shows its first 37 characters.
               String fullMessage = playerName + ": " + truncateMessage(quote, 40);
               yield new SignController.SignEvent("temp_chat", 0L, SignController.TimeOfDay.ANY, true, type, fullMessage, 11184810, null, 16777215);
            }
         }
         case CHAT_RESPONSE -> {
            String input;
            if (forcedInput != null && !forcedInput.isBlank()) {
               input = forcedInput;
            } else {
               // Only STATE_FIRST, chat older than 20 minutes or no chat at all, seeds from
               // director state under "ambient_presence"; CHAT_FIRST and HYBRID both use the batch
               // instruction.
               SignController.ChatRecencyMode recencyMode = getChatRecencyMode(player);
               if (recencyMode == SignController.ChatRecencyMode.STATE_FIRST) {
                  input = SignLlmResponsePolicy.buildEventSeedForType(player, type, "ambient_presence");
               } else {
                  input = "[batch_response_mode] respond to the message batch and director state provided in context";
               }
            }

            String response = generateResponseWithOptionalLlm(player, input);
            yield new SignController.SignEvent("temp_response", 0L, SignController.TimeOfDay.ANY, true, type, response, 16777215, null, 16777215);
         }
         case FOURTH_WALL -> {
            String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
            String generated = generateEventDrivenSignResponse(player, type, fallback);
            yield new SignController.SignEvent("temp_fourth", 0L, SignController.TimeOfDay.ANY, true, type, generated, 16738740, null, 16777215);
         }
         case WATCHING -> {
            String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
            String generated = generateEventDrivenSignResponse(player, type, fallback);
            yield new SignController.SignEvent("temp_watching", 0L, SignController.TimeOfDay.ANY, true, type, generated, 16777215, null, 16777215);
         }
         case IDENTITY_CRISIS -> {
            String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
            String generated = generateEventDrivenSignResponse(player, type, fallback);
            yield new SignController.SignEvent("temp_identity", 0L, SignController.TimeOfDay.ANY, true, type, generated, 11184810, null, 16777215);
         }
         case TURN_AROUND -> new SignController.SignEvent(
            "temp_turn",
            0L,
            SignController.TimeOfDay.ANY,
            true,
            type,
            SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null),
            16777215,
            null,
            16777215
         );
         case LOOK_BEHIND_YOU -> new SignController.SignEvent(
            "temp_look_behind",
            0L,
            SignController.TimeOfDay.ANY,
            true,
            type,
            SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null),
            16777215,
            null,
            16777215
         );
         case FAKE_DEATH -> new SignController.SignEvent(
            "temp_death",
            0L,
            SignController.TimeOfDay.ANY,
            true,
            type,
            SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null),
            11141120,
            null,
            16777215
         );
         case HELP_REQUEST -> new SignController.SignEvent(
            "temp_help",
            0L,
            SignController.TimeOfDay.ANY,
            true,
            type,
            SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null),
            16738740,
            null,
            16777215
         );
         case LOCATION_AWARE -> {
            String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
            String generated = generateEventDrivenSignResponse(player, type, fallback);
            yield new SignController.SignEvent("temp_location", 0L, SignController.TimeOfDay.ANY, true, type, generated, 11184810, null, 16777215);
         }
         case CAVE_WARNING -> {
            String msg = buildCaveWarningFallback(player);
            String generated = generateEventDrivenSignResponse(player, type, msg);
            yield new SignController.SignEvent("temp_cave", 0L, SignController.TimeOfDay.ANY, true, type, generated, 16777215, null, 16777215);
         }
         case CRAFTING_AWARE -> {
            String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
            String generated = generateEventDrivenSignResponse(player, type, fallback);
            yield new SignController.SignEvent("temp_craft", 0L, SignController.TimeOfDay.ANY, true, type, generated, 16738740, null, 16777215);
         }
         case INVENTORY_AWARE -> {
            // The boolean passed to eventFallback is the inventory check for Items.f_42415_, so
            // the fallback text can differ with that item present.
            boolean hasDiamonds = player.m_150109_().m_36063_(Items.f_42415_.m_7968_());
            String msg = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), hasDiamonds, null);
            String generated = generateEventDrivenSignResponse(player, type, msg);
            yield new SignController.SignEvent("temp_inventory", 0L, SignController.TimeOfDay.ANY, true, type, generated, 16777215, null, 16777215);
         }
      };
   }

   /**
    * Already-used quotes are matched by text, so duplicate messages are used up together. With
    * history [a, b, a] and used {a}, only b can be picked; once none remain, the used set is
    * emptied and all history is eligible again.
    */
   private static String getRandomUnusedChatMessage(ServerPlayer player) {
      List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
      if (history != null && !history.isEmpty()) {
         Set<String> used = usedChatMessages.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());
         List<SignController.ChatMessage> unused = history.stream().filter(msg -> !used.contains(msg.message)).toList();
         if (unused.isEmpty()) {
            used.clear();
            unused = new ArrayList<>(history);
         }

         SignController.ChatMessage selected = unused.get(RANDOM.nextInt(unused.size()));
         used.add(selected.message);
         return selected.message;
      } else {
         return null;
      }
   }

   /**
    * Returns "" rather than null when no chat is stored, which the ticket builders treat as blank.
    */
   private static String getLastChatMessage(ServerPlayer player) {
      List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
      return history != null && !history.isEmpty() ? history.get(history.size() - 1).message : "";
   }

   /**
    * Returns Long.MAX_VALUE with no history, which reads as very old chat to the recency mode and
    * the dynamic threshold.
    */
   private static long getLastChatAgeMs(ServerPlayer player) {
      List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
      if (history != null && !history.isEmpty()) {
         SignController.ChatMessage last = history.get(history.size() - 1);
         return Math.max(0L, System.currentTimeMillis() - last.realTimeMs);
      } else {
         return Long.MAX_VALUE;
      }
   }

   /**
    * A message 2 minutes old gives CHAT_FIRST, one 10 minutes old gives HYBRID, and 30 minutes or
    * no chat at all gives STATE_FIRST.
    */
   private static SignController.ChatRecencyMode getChatRecencyMode(ServerPlayer player) {
      int escalationStage = EventDirector.getLlmEscalationStage(player);
      long ageMs = getLastChatAgeMs(player);
      if (ageMs <= CHAT_FRESH_MS) {
         return SignController.ChatRecencyMode.CHAT_FIRST;
      } else if (escalationStage >= 2) {
         return ageMs <= CHAT_STALE_MS ? SignController.ChatRecencyMode.HYBRID : SignController.ChatRecencyMode.STATE_FIRST;
      } else {
         return ageMs <= CHAT_STALE_MS ? SignController.ChatRecencyMode.HYBRID : SignController.ChatRecencyMode.STATE_FIRST;
      }
   }

   /**
    * Generates synchronously with the shared chat history and recent sign texts as context.
    */
   private static String generateResponseWithOptionalLlm(ServerPlayer player, String message) {
      return SignLlmResponsePolicy.generateListeningResponse(player, message, playerChatHistory, SignTextDiversity.getRecentSignTexts(), RANDOM);
   }

   /**
    * Like generateResponseWithOptionalLlm but for a sign type, with the given fallback text passed
    * along.
    */
   private static String generateEventDrivenSignResponse(ServerPlayer player, SignController.SignType type, String fallback) {
      return SignLlmResponsePolicy.generateEventResponse(player, type, fallback, playerChatHistory, SignTextDiversity.getRecentSignTexts(), RANDOM);
   }

   private static boolean isStaleTemplateResponse(String response) {
      return SignTextQuality.isStaleTemplateResponse(response);
   }

   private static boolean isAbstractLowImpactLine(String normalizedResponse) {
      return SignTextQuality.isAbstractLowImpactLine(normalizedResponse);
   }

   private static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
      if (player == null) {
         return false;
      } else {
         return SignTextDiversity.isResponseTooCloseToRecent(player, response);
      }
   }

   private static boolean isLowQualityConversationalReply(String originalMessage, String response) {
      return SignTextQuality.isLowQualityConversationalReply(originalMessage, response);
   }

   private static String normalizeForQuality(String text) {
      return SignTextQuality.normalizeForQuality(text);
   }

   private static boolean isThreatPrompt(String lower) {
      if (lower != null && !lower.isBlank()) {
         return lower.contains("alone")
            || lower.contains("forest")
            || lower.contains("run")
            || lower.contains("heard")
            || lower.contains("sound")
            || lower.contains("scared")
            || lower.contains("afraid")
            || lower.contains("dark")
            || lower.contains("cave")
            || lower.contains("mine");
      } else {
         return false;
      }
   }

   /**
    * Normalization lowercases, keeps only a-z, 0-9, space and '?', and collapses spaces. "!!"
    * becomes blank and is low-signal; "go" is a lone two-character token and is low-signal, but
    * "go?" passes that test; "??" survives normalization yet has no letters or digits, so it is
    * low-signal too.
    */
   private static boolean isLowSignalChatMessage(String message) {
      if (message == null) {
         return true;
      } else {
         String normalized = message.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ?]", " ").replaceAll("\\s+", " ").trim();
         if (normalized.isBlank()) {
            return true;
         } else if (normalized.length() < 2) {
            return true;
         } else if (normalized.matches("(.)\\1{3,}")) {
            return true;
         } else if (PURE_NOISE_PATTERN.matcher(normalized).matches()) {
            return true;
         } else {
            String[] words = normalized.split(" ");
            if (words.length == 1) {
               String token = words[0];
               if (LOW_SIGNAL_CHAT_TOKENS.contains(token)) {
                  return true;
               }

               if (token.length() <= 2 && !token.contains("?")) {
                  return true;
               }
            }

            // Counts letters and digits in the whole message, so "a b" has two and is kept.
            long alnumCount = normalized.chars().filter(Character::isLetterOrDigit).count();
            return alnumCount < 2L;
         }
      }
   }

   private static boolean isVeryGenericResponse(String response) {
      return SignTextQuality.isVeryGenericResponse(response);
   }

   private static Set<String> extractKeywords(String text) {
      return SignTextQuality.extractKeywords(text);
   }

   /**
    * True when m_123342_() of the player's position is below 55 and m_45527_ is false there; a
    * null player is not handled.
    */
   private static boolean isInCave(ServerPlayer player) {
      BlockPos pos = player.m_20183_();
      return pos.m_123342_() < 55 && !player.m_9236_().m_45527_(pos);
   }

   public static void setTemporaryGroqApiKey(String apiKey) {
      SignLlmResponsePolicy.setTemporaryGroqApiKey(apiKey);
   }

   public static void clearTemporaryGroqApiKey() {
      SignLlmResponsePolicy.clearTemporaryGroqApiKey();
   }

   public static boolean hasGroqApiKeyConfigured() {
      return SignLlmResponsePolicy.hasGroqApiKeyConfigured();
   }

   public static String getLlmStatusLine() {
      return SignLlmResponsePolicy.statusLine();
   }

   private static String getIntentStatusLine() {
      return SignTelemetry.formatIntentStatus(INTENT_DIRECTOR_ENABLED);
   }

   /**
    * Refreshes the voice ticket first, so reading the status can itself open a ticket. With no
    * recorded callback the elapsed time is the whole wall clock, so the remaining cooldown reports
    * 0.
    */
   public static String getListeningDebugStatus(ServerPlayer player) {
      if (player == null) {
         return "listening=unknown";
      } else {
         refreshVoiceListeningTicket(player);
         SignController.ListeningTicket ticket = getActiveListeningTicket(player);
         SignController.ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
         int approvedBacklog = VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_());
         long now = System.currentTimeMillis();
         long cooldownRemaining = Math.max(
            0L, LISTENING_CALLBACK_COOLDOWN_MS - (now - lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), 0L))
         );
         String topicLockText = SignLlmResponsePolicy.topicLockDebugStatus(player, now);
         if (ticket == null) {
            return SignListeningDebugView.noTicket(approvedBacklog, cooldownRemaining, topicLockText, getIntentStatusLine(), getLlmStatusLine());
         } else {
            long intentReadyInMs = getListeningIntentRemainingMs(player, now);
            String intentBand = window == null ? "none" : window.band;
            String intentReason = window == null ? "none" : window.reason;
            return SignListeningDebugView.activeTicket(
               ticket.source.name(),
               ticket.relevanceScore,
               Math.max(0L, now - ticket.createdAtMs),
               Math.max(0L, ticket.expiresAtMs - now),
               intentBand,
               intentReason,
               window == null ? null : window.intentScore,
               window == null ? null : window.thresholdUsed,
               intentReadyInMs,
               approvedBacklog,
               cooldownRemaining,
               topicLockText,
               getIntentStatusLine(),
               getLlmStatusLine()
            );
         }
      }
   }

   // Debug logging is disabled.
   private static void debugLog(String message, Object... args) {
   }

   /**
    * Clears only chat history and the used-quote set; tickets, windows and timestamps stay as they
    * are.
    */
   public static void clearChatHistory(ServerPlayer player) {
      playerChatHistory.remove(player.m_20148_());
      usedChatMessages.remove(player.m_20148_());
      debugLog("cleared_chat_history player={}", player.m_7755_().getString());
   }

   public static int getChatHistorySize(ServerPlayer player) {
      List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
      return history == null ? 0 : history.size();
   }

   /**
    * Runs generation with the same shared context as real replies, for inspection, without placing
    * a sign.
    */
   public static String previewLlmResponse(ServerPlayer player, String message) {
      return SignLlmResponsePolicy.previewResponse(player, message, playerChatHistory, SignTextDiversity.getRecentSignTexts(), RANDOM);
   }

   private static SignController.SignEvent diversifySignText(ServerPlayer player, SignController.SignEvent signEvent) {
      return SignTextDiversity.diversifySignText(player, signEvent, RANDOM);
   }

   private static String pickRandom(String[] options) {
      return options[RANDOM.nextInt(options.length)];
   }

   private static boolean isPlayerNearCave(ServerPlayer player) {
      BlockPos pos = player.m_20183_();
      if (pos.m_123342_() > 50) {
         return false;
      } else {
         ServerLevel level = (ServerLevel)player.m_9236_();

         for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
               for (int dz = -3; dz <= 3; dz++) {
                  BlockPos checkPos = pos.m_7918_(dx, dy, dz);
                  if (level.m_8055_(checkPos).m_60795_() && level.m_46803_(checkPos) < 7) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Requires a non-null message and returns at most maxLength characters: with 80, a
    * 100-character message becomes its first 77 characters plus "...".
    */
   private static String truncateMessage(String message, int maxLength) {
      return message.length() <= maxLength ? message : message.substring(0, maxLength - 3) + "...";
   }

   /**
    * How CHAT_RESPONSE signs choose their seed, depending on how old the player's newest chat is.
    */
   private static enum ChatRecencyMode {
      CHAT_FIRST,
      HYBRID,
      STATE_FIRST;
   }

   private static enum ToneBand {
      SUBTLE,
      URGENT,
      SPIKE;
   }

   /**
    * timestamp holds the m_46467_() value passed in by onPlayerChat, while realTimeMs is
    * wall-clock time taken at construction and is the value every age check in this class uses.
    */
   static class ChatMessage {
      final String message;
      final long timestamp;
      final long realTimeMs;

      ChatMessage(String message, long timestamp) {
         this.message = message;
         this.timestamp = timestamp;
         this.realTimeMs = System.currentTimeMillis();
      }
   }

   /**
    * Delay window created by ListeningTicketPolicy when a ticket opens; readyAtMs gates firing,
    * and band, reason, intentScore and thresholdUsed feed telemetry and the debug view.
    */
   static class ListeningIntentWindow {
      final long createdAtMs;
      final long readyAtMs;
      final String band;
      final String reason;
      final double intentScore;
      final double thresholdUsed;

      ListeningIntentWindow(long createdAtMs, long readyAtMs, String band, String reason, double intentScore, double thresholdUsed) {
         this.createdAtMs = createdAtMs;
         this.readyAtMs = readyAtMs;
         this.band = band;
         this.reason = reason;
         this.intentScore = intentScore;
         this.thresholdUsed = thresholdUsed;
      }
   }

   /**
    * Immutable, so a reply checks staleness by identity. content is at most 120 characters,
    * expiresAtMs lies 35 to 75 seconds after createdAtMs, and voiceClipId is null for chat
    * tickets.
    */
   static class ListeningTicket {
      final SignController.ListeningSource source;
      final String content;
      final long createdAtMs;
      final long expiresAtMs;
      final double relevanceScore;
      final UUID voiceClipId;

      ListeningTicket(SignController.ListeningSource source, String content, long createdAtMs, long expiresAtMs, double relevanceScore, UUID voiceClipId) {
         this.source = source;
         this.content = content;
         this.createdAtMs = createdAtMs;
         this.expiresAtMs = expiresAtMs;
         this.relevanceScore = relevanceScore;
         this.voiceClipId = voiceClipId;
      }
   }

   private static enum ListeningSource {
      VOICE,
      CHAT;
   }

   /**
    * A null type becomes FIXED_MESSAGE. triggerDay and timeOfDay matter only for entries in
    * SIGN_EVENTS; temporary events use 0 and ANY, and text1 is what memory and the quality checks
    * read.
    */
   public static class SignEvent {
      final String id;
      final long triggerDay;
      final SignController.TimeOfDay timeOfDay;
      final boolean repeatable;
      final SignController.SignType type;
      final String text1;
      final int color1;
      final String text2;
      final int color2;

      public SignEvent(String id, long triggerDay, SignController.TimeOfDay timeOfDay, boolean repeatable, SignController.SignType type, String text1, int color1, String text2, int color2) {
         this.id = id;
         this.triggerDay = triggerDay;
         this.timeOfDay = timeOfDay;
         this.repeatable = repeatable;
         this.type = type == null ? SignController.SignType.FIXED_MESSAGE : type;
         this.text1 = text1;
         this.color1 = color1;
         this.text2 = text2;
         this.color2 = color2;
      }
   }

   /**
    * Persisted per-event progress keyed by event id; getEventState creates default entries on
    * first use, so a new event id needs no migration.
    */
   private static class State extends SavedData {
      private final Map<String, SignController.State.EventState> events = new HashMap<>();

      /**
       * Writes one compound per event under "events", with its triggered flag, nextCheck and
       * attemptCount.
       */
      public CompoundTag m_7176_(CompoundTag tag) {
         CompoundTag eventsTag = new CompoundTag();

         for (Map.Entry<String, SignController.State.EventState> entry : this.events.entrySet()) {
            CompoundTag eventTag = new CompoundTag();
            eventTag.m_128379_("triggered", entry.getValue().triggered);
            eventTag.m_128405_("nextCheck", entry.getValue().nextCheck);
            eventTag.m_128405_("attemptCount", entry.getValue().attemptCount);
            eventsTag.m_128365_(entry.getKey(), eventTag);
         }

         tag.m_128365_("events", eventsTag);
         return tag;
      }

      /**
       * A tag without "events" gives an empty State, so every event starts untriggered with
       * nextCheck 0.
       */
      static SignController.State load(CompoundTag tag) {
         SignController.State state = new SignController.State();
         if (tag.m_128441_("events")) {
            CompoundTag eventsTag = tag.m_128469_("events");

            for (String key : eventsTag.m_128431_()) {
               CompoundTag eventTag = eventsTag.m_128469_(key);
               SignController.State.EventState eventState = new SignController.State.EventState();
               eventState.triggered = eventTag.m_128471_("triggered");
               eventState.nextCheck = eventTag.m_128451_("nextCheck");
               eventState.attemptCount = eventTag.m_128451_("attemptCount");
               state.events.put(key, eventState);
            }
         }

         return state;
      }

      /**
       * computeIfAbsent returns the stored object, so the caller's changes to it land directly in
       * the map that is saved.
       */
      SignController.State.EventState getEventState(String eventId) {
         return this.events.computeIfAbsent(eventId, k -> new SignController.State.EventState());
      }

      /**
       * nextCheck is compared with the int gameTime, and attemptCount counts failed placements up
       * to the limit of three.
       */
      static class EventState {
         boolean triggered = false;
         int nextCheck = 0;
         int attemptCount = 0;
      }
   }

   /**
    * Sign kinds chosen by SignResponsePolicy or by callers of forceSpawnSign; FIXED_MESSAGE is
    * also the default for SignEvent and has no temporary event.
    */
   public static enum SignType {
      FIXED_MESSAGE,
      CHAT_QUOTE,
      CHAT_RESPONSE,
      FOURTH_WALL,
      WATCHING,
      IDENTITY_CRISIS,
      TURN_AROUND,
      LOOK_BEHIND_YOU,
      FAKE_DEATH,
      HELP_REQUEST,
      LOCATION_AWARE,
      CAVE_WARNING,
      CRAFTING_AWARE,
      INVENTORY_AWARE;
   }

   /**
    * Time-of-day requirement for scheduled events; checkTimeOfDay maps DAY and NIGHT to halves of
    * the 24000 cycle and accepts anything for ANY.
    */
   public static enum TimeOfDay {
      ANY,
      DAY,
      NIGHT;
   }
}
