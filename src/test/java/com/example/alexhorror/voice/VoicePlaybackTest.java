/*
 * Plays a recorded clip through VoicePlaybackService in the OpusVoice.InWorld world and checks who
 * hears it, how fast frames go out and when the speaker's own microphone is suppressed. It then
 * walks the failure reasons in the order they are reported.
 */
package com.example.alexhorror.voice;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.VoiceChatHost;

import static com.example.alexhorror.TestWorld.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoicePlaybackTest extends OpusVoice.InWorld {
    @AfterEach
    void removePlayers() {
        world.removePlayers();
    }

    /**
     * Records 50 frames; including the target lets the speaker's own clip, the only one here, be
     * picked.
     */
    private static VoiceClipStore.VoiceClip recordClip(UUID speaker) throws InterruptedException {
        sayClip(speaker, 50);
        return VoiceClipStore.pickRandomClipIncludingTarget(speaker, null);
    }

    @Test
    void clipFramesReachOnlyTheTargetOnePer20MsWhileTheSoloMicIsMuted() throws Exception {
        ServerPlayer ada = join("Ada", 0.5);
        UUID id = ada.m_20148_();
        VoiceClipStore.VoiceClip clip = recordClip(id);
        ServerPlayer ben = join("Ben", 0.5);
        // Skipping the older channels leaves just the two that these playbacks open, with the
        // locational one first.
        int earlier = host.channels().size();

        assertTrue(VoicePlaybackService.playClipNearPlayer(ada, clip).success);
        assertTrue(VoicePlaybackService.playClipForDebug(ada, clip).success);
        await("both channels to finish", () -> host.channels().stream().skip(earlier).allMatch(c -> c.flushCount() == 1));
        List<List<byte[]>> heard = List.copyOf(host.received(id).values());
        assertEquals(2, heard.size());
        for (List<byte[]> frames : heard) {
            assertEquals(50, frames.size());
            assertArrayEquals(clip.frames().get(7).opusData(), frames.get(7));
        }
        // Ben joined just like Ada yet hears nothing, so playback goes to the target alone.
        assertTrue(host.received(ben.m_20148_()).isEmpty());
        VoiceChatHost.Locational near = (VoiceChatHost.Locational) host.channels().get(earlier);
        assertEquals(7.0F, near.distance());
        List<Long> times = near.sentAtNanos();
        // 50 frames span 49 gaps; at 20 ms each, 980 ms / 49 gives 20 ms per frame.
        double msPerFrame = (times.get(49) - times.get(0)) / 49 / 1e6;
        assertTrue(msPerFrame > 17 && msPerFrame < 30, "ms per frame " + msPerFrame);
        assertEquals(0, VoiceLoopGuard.getLoopSuppressedPacketCount());

        // With Ben removed, Ada is alone, and all 10 packets she sends during this replay are
        // suppressed.
        world.server.m_6846_().remove(ben);
        assertTrue(VoicePlaybackService.playClipNearPlayer(ada, clip).success);
        OpusVoice.speak(host, id, OpusVoice.speech(10), false);
        assertEquals(10, VoiceLoopGuard.getLoopSuppressedPacketCount());
        await("the solo replay to end", () -> VoiceLoopGuard.getActiveSuppressionCount() == 0);
    }

    /**
     * The offline player fails on connection even with a full clip. The emptied clip reports
     * VOICECHAT_API_UNAVAILABLE once the server stops, so both of these checks come before the
     * frame check.
     */
    @Test
    void playbackFailsWithoutApiConnectionOrFrames() throws Exception {
        ServerPlayer cy = join("Cy", 0.5);
        VoiceClipStore.VoiceClip clip = recordClip(cy.m_20148_());
        ServerPlayer offline = world.addPlayer("Dee", 0.5, 64, 0.5, 0.0F);
        assertEquals("TARGET_NOT_CONNECTED_TO_VOICECHAT", VoicePlaybackService.playClipNearPlayer(offline, clip).reason);
        assertEquals("TARGET_NOT_CONNECTED_TO_VOICECHAT", VoicePlaybackService.playClipForDebug(offline, clip).reason);
        clip.frames().clear();
        assertEquals("EMPTY_CLIP", VoicePlaybackService.playClipNearPlayer(cy, clip).reason);
        assertEquals("EMPTY_CLIP", VoicePlaybackService.playClipForDebug(cy, clip).reason);
        host.stopServer();
        assertEquals("VOICECHAT_API_UNAVAILABLE", VoicePlaybackService.playClipNearPlayer(cy, clip).reason);
        assertEquals("VOICECHAT_API_UNAVAILABLE", VoicePlaybackService.playClipForDebug(cy, clip).reason);
        // Restarted so the shared host is running for later tests.
        host.startServer();
    }
}
