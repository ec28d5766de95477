/*
 * Drives voice capture with fabricated microphone packets and checks the result through the clip
 * store counters, the speech gate's per-packet verdicts, the loop guard and the CSV export. One
 * static host serves the whole class and is stopped and restarted before each test, and connect
 * registers a new random player with it. The absolute counts asserted here expect each test to
 * begin with empty stores and zeroed counters. Clip results are read only after
 * OpusVoice.endCapture.
 */
package com.example.alexhorror.voice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VoiceChatHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoiceCaptureTest {
    private static VoiceChatHost host;

    @BeforeAll
    static void startVoiceChat() throws Exception {
        host = OpusVoice.startHost();
    }

    @BeforeEach
    void restartVoiceChat() {
        // Stop comes before start, so each test gets a freshly started server whatever state the
        // last test left it in.
        host.stopServer();
        host.startServer();
    }

    private static UUID connect() {
        UUID id = UUID.randomUUID();
        host.connect(id);
        return id;
    }

    /**
     * Each player sends 60 speech frames. The replayed player's frames arrive during a solo
     * replay, and all 60 go to the suppressed counter, so only the speaker's and whisperer's clips
     * are stored: 2 clips and 2 candidates.
     */
    @Test
    void speechBecomesAClipAndCandidateWhileAReplayedPlayerIsNotRecorded() throws Exception {
        UUID speaker = connect();
        UUID whisperer = connect();
        UUID replayed = connect();
        OpusVoice.speak(host, speaker, OpusVoice.speech(60), false);
        OpusVoice.speak(host, whisperer, OpusVoice.speech(60), true);
        VoiceLoopGuard.beginReplay(replayed, true);
        OpusVoice.speak(host, replayed, OpusVoice.speech(60), false);
        VoiceLoopGuard.endReplay(replayed, true);
        OpusVoice.endCapture();

        assertEquals(2, VoiceClipStore.getTotalClipCount());
        assertEquals(2, VoiceClipStore.getPendingTranscriptionCandidateCount());
        assertEquals(60, VoiceLoopGuard.getLoopSuppressedPacketCount());
        // With just those two clips stored, naming the whisperer as the second argument is
        // expected to leave the speaker's clip; the whispered pick below swaps the two.
        VoiceClipStore.VoiceClip spoken = VoiceClipStore.pickRandomClip(replayed, whisperer);
        assertEquals(speaker, spoken.speakerId());
        assertEquals(60, spoken.frames().size());
        assertTrue(spoken.transcriptionCandidate() && spoken.clipRms() > 1000);
        VoiceClipStore.VoiceClip whispered = VoiceClipStore.pickRandomClip(replayed, speaker);
        assertTrue(whispered.frames().stream().allMatch(VoiceClipStore.VoiceFrame::whispering));
    }

    /**
     * The 30 noise frames plus the 30 silent frames make the 60 non-speech drops. The five-byte
     * packet is the one tiny drop, and brief's 8 speech frames are too few to keep.
     */
    @Test
    void silenceNoiseTinyPacketsAndShortBurstsAreRejectedWithTheirCounters() throws Exception {
        UUID noisy = connect();
        UUID brief = connect();
        OpusVoice.speak(host, noisy, OpusVoice.tone(30, 0, 3000), false);
        OpusVoice.speak(host, noisy, OpusVoice.tone(30, 0, 0), false);
        host.microphonePacket(brief, new byte[] {8, 1, 2, 3, 4}, false);
        OpusVoice.speak(host, brief, OpusVoice.speech(8), false);
        OpusVoice.endCapture();

        assertEquals(60, VoiceClipStore.getDroppedStageANonSpeechPackets());
        assertEquals(1, VoiceClipStore.getDroppedTinyPackets());
        assertEquals(1, VoiceClipStore.getRejectedShortClips());
        assertEquals(0, VoiceClipStore.getTotalClipCount());
    }

    /**
     * Each grade comes from a fresh speaker's fourth and last packet. The second tone argument
     * gives a kept, non-core frame at 600 and low_vad at 200.
     */
    @Test
    void speechGateGradesFramesByLevelAgainstTheSpeakersNoiseFloor() {
        assertEquals("speech", fourthFrame(OpusVoice.speech(4)).reason());
        assertTrue(fourthFrame(OpusVoice.speech(4)).coreSpeech());
        VoiceSpeechGate.PacketAnalysis soft = fourthFrame(OpusVoice.tone(4, 600, 0));
        assertTrue(soft.keepFrame() && !soft.coreSpeech(), soft.toString());
        assertEquals("low_vad", fourthFrame(OpusVoice.tone(4, 200, 0)).reason());
        assertEquals("noise_like", fourthFrame(OpusVoice.tone(4, 0, 3000)).reason());
        assertEquals("silence", fourthFrame(OpusVoice.tone(4, 0, 0)).reason());

        // One speaker id spans both loops, so the silent packets show the floor built up by the
        // noisy ones falling again.
        UUID speaker = UUID.randomUUID();
        int floor = 0;
        for (byte[] packet : OpusVoice.tone(10, 0, 3000)) {
            floor = VoiceSpeechGate.analyzePacket(speaker, packet).noiseFloorRms();
        }
        assertTrue(floor > 500, "floor rises under loud noise: " + floor);
        for (byte[] packet : OpusVoice.tone(10, 0, 0)) {
            floor = VoiceSpeechGate.analyzePacket(speaker, packet).noiseFloorRms();
        }
        assertTrue(floor < 100, "floor falls back in silence: " + floor);
    }

    private static VoiceSpeechGate.PacketAnalysis fourthFrame(List<byte[]> packets) {
        UUID speaker = UUID.randomUUID();
        VoiceSpeechGate.PacketAnalysis analysis = null;
        for (byte[] packet : packets) {
            analysis = VoiceSpeechGate.analyzePacket(speaker, packet);
        }
        return analysis;
    }

    /**
     * Two solo begins need two ends before suppression stops, and a third end leaves the count at
     * 0. A begin with false does not suppress, and the suppressed count of 1 matches the single
     * query that answered true.
     */
    @Test
    void loopGuardSuppressesOnlyDuringPairedSoloReplays() {
        UUID player = UUID.randomUUID();
        VoiceLoopGuard.beginReplay(player, false);
        assertFalse(VoiceLoopGuard.shouldSuppressIncoming(player));
        VoiceLoopGuard.beginReplay(player, true);
        VoiceLoopGuard.beginReplay(player, true);
        VoiceLoopGuard.endReplay(player, true);
        assertTrue(VoiceLoopGuard.shouldSuppressIncoming(player));
        assertEquals(1, VoiceLoopGuard.getActiveSuppressionCount());
        VoiceLoopGuard.endReplay(player, true);
        VoiceLoopGuard.endReplay(player, true);
        assertFalse(VoiceLoopGuard.shouldSuppressIncoming(player));
        assertEquals(0, VoiceLoopGuard.getActiveSuppressionCount());
        assertEquals(1, VoiceLoopGuard.getLoopSuppressedPacketCount());
    }

    /**
     * Other's own 5-frame clip is rejected, yet owner's accepted clip counts when other is the
     * target. Owner's clip counts for owner only when the target is included.
     */
    @Test
    void clipsOfAnySpeakerCountForTheTargetAndAreExportedWhenAFolderIsSet(@TempDir Path dir) throws Exception {
        UUID owner = connect();
        UUID other = connect();
        // The property is set before speaking and cleared after endCapture, so the folder is in
        // force while the clips are finished.
        System.setProperty("alexhorror.voice.analysisDir", dir.toString());
        OpusVoice.speak(host, owner, OpusVoice.speech(60), false);
        OpusVoice.speak(host, other, OpusVoice.speech(5), false);
        OpusVoice.endCapture();
        System.clearProperty("alexhorror.voice.analysisDir");

        assertTrue(VoiceClipStore.hasAnyClipIncludingTarget(other));
        assertTrue(VoiceClipStore.hasAnyClipIncludingTarget(owner));
        assertFalse(VoiceClipStore.hasAnyClipForTarget(owner));
        List<String> rows = Files.readAllLines(dir.resolve("voice-analysis.csv"));
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).contains(owner + ",true,ACCEPTED,60,") || rows.get(2).contains(owner + ",true,ACCEPTED,60,"));
        assertTrue(rows.stream().anyMatch(row -> row.contains(other + ",false,SHORT_CLIP,5,")));
    }
}
