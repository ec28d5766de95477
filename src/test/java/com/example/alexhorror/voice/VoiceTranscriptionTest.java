package com.example.alexhorror.voice;

import com.example.alexhorror.TestWorld;
import com.example.alexhorror.VoiceTranscriptMemoryStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AssemblyAiStandIn;
import standin.VoiceChatHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoiceTranscriptionTest {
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
    }

    @AfterAll
    static void stop() {
        world.close();
        assemblyAi.stop();
    }

    @BeforeEach
    void restartVoiceChat() {
        VoiceAssemblyAiTranscriptionService.clearApiKey();
        host.stopServer();
        host.startServer();
    }

    @AfterEach
    void removePlayers() {
        for (ServerPlayer player : new ArrayList<>(world.server.m_6846_().m_11314_())) {
            world.server.m_6846_().remove(player);
        }
    }

    private static ServerPlayer speak(String name) throws InterruptedException {
        ServerPlayer player = world.addPlayer(name, 0.5, 64, 0.5, 0.0F);
        host.connect(player.m_20148_());
        OpusVoice.speak(host, player.m_20148_(), OpusVoice.speech(60), false);
        OpusVoice.endCapture();
        return player;
    }

    /** Runs cycles (the background worker may take some) until the clip has a verdict. */
    private static void transcribe(String key, String transcript) throws InterruptedException {
        long verdicts = VoiceClipStore.getApprovedByTranscription() + VoiceClipStore.getRejectedByTranscription();
        assemblyAi.setTranscript(transcript);
        VoiceAssemblyAiTranscriptionService.setApiKey(key);
        OpusVoice.await("a verdict on '" + transcript + "'", () -> {
            VoiceAssemblyAiTranscriptionService.runCycleNow();
            return VoiceClipStore.getApprovedByTranscription() + VoiceClipStore.getRejectedByTranscription() > verdicts;
        });
    }

    @Test
    void approvedTranscriptReachesTheStoresAndAlexReactsToHisName() throws Exception {
        ServerPlayer sam = speak("Sam");
        UUID id = sam.m_20148_();
        transcribe(KEY, "Alex, where are you?");

        assertEquals(1, VoiceClipStore.getApprovedTranscriptBacklogCount(id));
        assertEquals("Alex, where are you?", VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceSnippet(sam, 3));
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().contains("lastStatus=approved"));
        world.tick(1);
        OpusVoice.await("Alex replaying Sam's voice to him", () -> !host.received(id).isEmpty());
    }

    @Test
    void failingJobsAreRetriedThenRejected() throws Exception {
        ServerPlayer lu = speak("Lu");
        transcribe("wrong-key", "hello there my friend");

        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().contains("lastStatus=rejected_after_retries"));
        assertEquals(0, VoiceClipStore.getApprovedTranscriptBacklogCount(lu.m_20148_()));
    }

    @Test
    void usableTranscriptsNeedRealWordsLettersAndNoTokenSoup() throws Exception {
        String[][] cases = {
            {"Who's there?", "1"},
            {"I heard something behind the house", "1"},
            {"Oh... no... me!!!", "0"},
            {"zzzz qrst x9 b7 ok yes", "0"},
        };
        for (String[] c : cases) {
            ServerPlayer player = speak("P" + c[0].length());
            transcribe(KEY, c[0]);
            assertEquals(Integer.parseInt(c[1]), VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()), c[0]);
        }
    }

    @Test
    void disabledOrKeylessServiceLeavesTheCandidateQueued() throws Exception {
        speak("Di");
        VoiceAssemblyAiTranscriptionService.setEnabled(false);
        VoiceAssemblyAiTranscriptionService.setApiKey(KEY);
        VoiceAssemblyAiTranscriptionService.runCycleNow();
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().startsWith("enabled=false, keyConfigured=true"));
        VoiceAssemblyAiTranscriptionService.setEnabled(true);
        VoiceAssemblyAiTranscriptionService.clearApiKey();
        VoiceAssemblyAiTranscriptionService.runCycleNow();
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().startsWith("enabled=true, keyConfigured=false"));
        assertEquals(1, VoiceClipStore.getPendingTranscriptionCandidateCount());
    }

    @Test
    void transcriptionRunsAgainAfterTheVoiceServerRestarts() throws Exception {
        host.stopServer();
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().contains("running=false"));
        host.startServer();
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().startsWith("enabled=true, keyConfigured=false, running=true"));
        ServerPlayer kim = speak("Kim");
        transcribe(KEY, "is anyone out there tonight");
        assertEquals(1, VoiceClipStore.getApprovedTranscriptBacklogCount(kim.m_20148_()));
    }
}
