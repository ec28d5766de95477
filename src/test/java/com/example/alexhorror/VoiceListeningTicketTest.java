package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.voice.OpusVoice;
import com.example.alexhorror.voice.VoiceAssemblyAiTranscriptionService;
import com.example.alexhorror.voice.VoiceClipStore;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.AssemblyAiStandIn;
import standin.VoiceChatHost;

import static com.example.alexhorror.VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceAgeMs;
import static com.example.alexhorror.VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceSnippet;
import static com.example.alexhorror.VoiceTranscriptMemoryStore.isContextEligibleTranscript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceListeningTicketTest {
    private static final String KEY = "test-assemblyai-key";
    private static AssemblyAiStandIn assemblyAi;
    private static TestWorld world;
    private static VoiceChatHost host;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        assemblyAi = AssemblyAiStandIn.start(KEY, 0);
        System.setProperty("alexhorror.assemblyai.baseUrl", assemblyAi.baseUrl());
        world = new TestWorld(dir);
        host = OpusVoice.startHost();
        VoiceAssemblyAiTranscriptionService.setApiKey(KEY);
        // The voice watchdog's first scan finds nothing; it looks again 10 s later.
        world.tick(1);
    }

    @AfterAll
    static void stop() {
        System.clearProperty("alexhorror.autonomousControllers");
        world.close();
        assemblyAi.stop();
    }

    private static ServerPlayer speakAndTranscribe(String name, double x, String transcript) throws Exception {
        ServerPlayer player = world.addPlayer(name, x, 64, 0.5, 0.0F);
        UUID id = player.m_20148_();
        host.connect(id);
        OpusVoice.speak(host, id, OpusVoice.speech(60), false);
        OpusVoice.endCapture();
        assemblyAi.setTranscript(transcript);
        OpusVoice.await("an approved transcript", () -> {
            VoiceAssemblyAiTranscriptionService.runCycleNow();
            return VoiceClipStore.getApprovedTranscriptBacklogCount(id) == 1;
        });
        return player;
    }

    private static void tickUntilSigns(int count) throws InterruptedException {
        OpusVoice.await(count + " answer signs", () -> {
            world.tick(1);
            return world.signs().size() >= count;
        });
    }

    @Test
    @Order(1)
    void approvedTranscriptOpensAVoiceTicketThatEndsInAnAnswerSign() throws Exception {
        ServerPlayer vic = speakAndTranscribe("Vic", -10.5, "Alex, is something behind me?");
        assertTrue(SignController.hasPendingListeningTicket(vic));
        tickUntilSigns(1);
        assertFalse(SignController.hasPendingListeningTicket(vic));
        assertEquals(0, VoiceClipStore.getApprovedTranscriptBacklogCount(vic.m_20148_()));
    }

    @Test
    @Order(2)
    void voiceWatchdogAnswersRecentEligibleSpeechAfterALongSilence() throws Exception {
        System.setProperty("alexhorror.autonomousControllers", "false");
        ServerPlayer wren = speakAndTranscribe("Wren", 10.5, "Alex, where are you?");
        assertTrue(getRecentContextEligibleVoiceAgeMs(wren) < 10_000);
        tickUntilSigns(2);
        assertTrue(world.signs().stream().anyMatch(sign -> sign.pos().m_123341_() >= 8));
    }

    @Test
    @Order(3)
    void eligibleSpeechIsHighSignalOrConfidentRealWords() {
        assertTrue(isContextEligibleTranscript("Who's there?", 0.8));
        assertFalse(isContextEligibleTranscript("Who's there?", 0.6));
        assertTrue(isContextEligibleTranscript("we found the cave", 0.7));
        assertFalse(isContextEligibleTranscript("we found the cave", 0.6));
        assertFalse(isContextEligibleTranscript("hmm brr shh pst", 0.95));

        ServerPlayer zed = world.addPlayer("Zed", 0.5, 64, 10.5, 0.0F);
        assertEquals(Long.MAX_VALUE, getRecentContextEligibleVoiceAgeMs(zed));
        assertEquals("none", getRecentContextEligibleVoiceSnippet(zed, 2));
        VoiceTranscriptMemoryStore.appendApprovedTranscript(zed.m_20148_(), "we found the cave", 0.9);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(zed.m_20148_(), "hmm brr shh", 0.9);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(zed.m_20148_(), " help me ", 0.9);
        assertEquals("we found the cave / help me", getRecentContextEligibleVoiceSnippet(zed, 2));
        assertEquals("help me", getRecentContextEligibleVoiceSnippet(zed, 1));
    }
}
