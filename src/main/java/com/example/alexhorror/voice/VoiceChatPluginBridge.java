/*
 * Connects the mod to Simple Voice Chat as a server-side plugin. When the voice server starts, it
 * stores the server API, resets the analysis export counter and starts the transcription session.
 * When it stops, it clears that API, stops transcription and empties the clip store and loop
 * guard. Each microphone packet with a known player and non-empty Opus data goes to VoiceClipStore
 * unless the loop guard suppresses that speaker.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.UUID;

/**
 * Simple Voice Chat plugin bridge.
 * Registered via @ForgeVoicechatPlugin annotation.
 * Captures microphone packets and feeds them to VoiceClipStore.
 */
@ForgeVoicechatPlugin
public class VoiceChatPluginBridge implements VoicechatPlugin {
    /**
     * It is volatile because voice chat events set it while other threads read it, such as the
     * transcription worker in decodeToPcm; it is null outside a running voice server.
     */
    private static volatile VoicechatServerApi SERVER_API;

    @Override
    public String getPluginId() {
        return "alexhorror_voice_bridge";
    }

    @Override
    public void initialize(VoicechatApi api) {
        AlexHorrorMod.LOGGER.info("[VoiceBridge] Initialized Simple Voice Chat plugin bridge");
        VoiceDebug.log("plugin initialize called");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onServerStopped);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        // The API is stored before startSession so transcription cycles can create decoders.
        SERVER_API = event.getVoicechat();
        VoiceAnalysisExporter.resetSessionCounter();
        VoiceAssemblyAiTranscriptionService.startSession();
        AlexHorrorMod.LOGGER.info("[VoiceBridge] Voice chat server API ready");
        VoiceDebug.log("server started; apiReady={} clips={} activeCaptures={}", SERVER_API != null, VoiceClipStore.getTotalClipCount(), VoiceClipStore.getActiveCaptureCount());
    }

    private void onServerStopped(VoicechatServerStoppedEvent event) {
        SERVER_API = null;
        // Transcription stops before the store is cleared: stopSession waits for any running cycle
        // and later cycles return early, so clearAll does not overlap a cycle.
        VoiceAssemblyAiTranscriptionService.stopSession();
        VoiceClipStore.clearAll();
        VoiceLoopGuard.clear();
        AlexHorrorMod.LOGGER.info("[VoiceBridge] Voice chat server API stopped");
        VoiceDebug.log("server stopped; clip store cleared");
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        VoicechatConnection senderConnection = event.getSenderConnection();
        if (senderConnection == null || senderConnection.getPlayer() == null) {
            return;
        }
        UUID speakerId = senderConnection.getPlayer().getUuid();
        MicrophonePacket packet = event.getPacket();
        byte[] data = packet.getOpusEncodedData();
        if (data == null || data.length == 0) {
            return;
        }

        if (VoiceLoopGuard.shouldSuppressIncoming(speakerId)) {
            // It logs only when the suppressed count is a multiple of 30, such as 30 or 60, which
            // limits log volume.
            if (VoiceDebug.isEnabled() && VoiceLoopGuard.getLoopSuppressedPacketCount() % 30L == 0L) {
                VoiceDebug.log("loop guard suppressed packets={} activeSuppressions={}",
                    VoiceLoopGuard.getLoopSuppressedPacketCount(),
                    VoiceLoopGuard.getActiveSuppressionCount()
                );
            }
            return;
        }

        // Packets under 8 bytes are only logged here; they are still forwarded below.
        if (VoiceDebug.isEnabled() && data.length < 8) {
            VoiceDebug.log("tiny microphone packet speaker={} bytes={} whisper={}", speakerId, data.length, packet.isWhispering());
        }

        VoiceClipStore.onMicrophonePacket(
            speakerId,
            data,
            packet.isWhispering()
        );
    }

    public static VoicechatServerApi getServerApi() {
        return SERVER_API;
    }

    public static boolean isReady() {
        return SERVER_API != null;
    }
}
