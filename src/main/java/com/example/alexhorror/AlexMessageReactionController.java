package com.example.alexhorror;

import com.example.alexhorror.voice.VoiceClipStore;
import com.example.alexhorror.voice.VoiceDebug;
import com.example.alexhorror.voice.VoicePlaybackService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

/** Answers a chat or voice message that names Alex by replaying a stored voice near the player. */
public final class AlexMessageReactionController {
   // Same as the listening callback cooldown.
   private static final long REACTION_COOLDOWN_MS = 120_000L;
   /**
    * Whole-word and case-insensitive, so "Alex?" and "ALEX" match but "alexander" does not.
    */
   private static final Pattern NAMES_ALEX = Pattern.compile("\\balex\\b", Pattern.CASE_INSENSITIVE);
   /**
    * Plain HashMap with no locking, so every caller must run on the same thread.
    */
   private static final Map<UUID, Long> lastReactionAtMs = new HashMap<>();

   private AlexMessageReactionController() {
   }

   public static void onPlayerMessage(ServerPlayer player, String message) {
      if (!NAMES_ALEX.matcher(message).find()) {
         return;
      }
      UUID playerId = player.m_20148_();
      long nowMs = System.currentTimeMillis();
      Long last = lastReactionAtMs.get(playerId);
      // A null entry means no reaction yet. After a reaction at time t, the next one can start at
      // t + 120 000 ms.
      if (last != null && nowMs - last < REACTION_COOLDOWN_MS) {
         return;
      }

      // Alone on the server, the player's own voice is the only one Alex can have heard.
      boolean solo = player.m_20194_().m_7416_() <= 1;
      VoiceClipStore.VoiceClip clip = solo
         ? VoiceClipStore.pickRandomClipIncludingTarget(playerId, null)
         : VoiceClipStore.pickRandomClip(playerId, null);
      // With no clip to play, nothing is logged and no cooldown starts.
      if (clip == null) {
         return;
      }

      ControllerResult result = VoicePlaybackService.playClipNearPlayer(player, clip);
      // The cooldown starts only after a playback succeeds, so a failed playback allows another
      // try on the next matching message.
      if (result.success) {
         lastReactionAtMs.put(playerId, nowMs);
      }
      VoiceDebug.log("alex reaction player={} speaker={} solo={} success={} reason={}",
         player.m_6302_(), clip.speakerId(), solo, result.success, result.reason);
   }
}
