/*
 * Feeds recorded clips to VoiceAssemblyAiTranscriptionService through the InWorld helpers and
 * checks its verdicts, the stores it updates and its status line. Before each test the API key is
 * cleared and the voice server restarted, so each test sets any key it needs.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.VoiceTranscriptMemoryStore;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.example.alexhorror.TestWorld.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoiceTranscriptionTest extends OpusVoice.InWorld {
    @BeforeEach
    void restartVoiceChat() {
        VoiceAssemblyAiTranscriptionService.clearApiKey();
        host.stopServer();
        host.startServer();
    }

    @AfterEach
    void removePlayers() {
        world.removePlayers();
    }

    /**
     * Joins a player and records a 60-frame clip, which the disabled-service test shows leaves one
     * transcription candidate.
     */
    private static ServerPlayer speak(String name) throws InterruptedException {
        ServerPlayer player = join(name, 0.5);
        sayClip(player.m_20148_(), 60);
        return player;
    }

    /**
     * An approved transcript lands in the clip store backlog and in the memory store. One world
     * tick later, Alex is expected to send Sam's voice back to him.
     */
    @Test
    void approvedTranscriptReachesTheStoresAndAlexReactsToHisName() throws Exception {
        ServerPlayer sam = speak("Sam");
        UUID id = sam.m_20148_();
        transcribe(KEY, "Alex, where are you?");

        assertEquals(1, VoiceClipStore.getApprovedTranscriptBacklogCount(id));
        assertEquals("Alex, where are you?", VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceSnippet(sam, 3));
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().contains("lastStatus=approved"));
        world.tick(1);
        await("Alex replaying Sam's voice to him", () -> !host.received(id).isEmpty());
    }

    @Test
    void failingJobsAreRetriedThenRejected() throws Exception {
        ServerPlayer lu = speak("Lu");
        // With a wrong key the job is expected to fail, be retried and finally be rejected, adding
        // nothing to the backlog.
        transcribe("wrong-key", "hello there my friend");

        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().contains("lastStatus=rejected_after_retries"));
        assertEquals(0, VoiceClipStore.getApprovedTranscriptBacklogCount(lu.m_20148_()));
    }

    @Test
    void usableTranscriptsNeedRealWordsLettersAndNoTokenSoup() throws Exception {
        // Only the plain question is expected to be approved; the second column is the expected
        // backlog count as text.
        String[][] cases = {
            {"Who's there?", "1"},
            {"Oh... no... me!!!", "0"},
            {"zzzz qrst x9 b7 ok yes", "0"},
        };
        for (String[] c : cases) {
            // Names come from the text length (12, 17 and 22), so each case gets its own player.
            ServerPlayer player = speak("P" + c[0].length());
            transcribe(KEY, c[0]);
            assertEquals(Integer.parseInt(c[1]), VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()), c[0]);
        }
    }

    @Test
    void disabledOrKeylessServiceLeavesTheCandidateQueued() throws Exception {
        speak("Di");
        // Neither a disabled service with a key nor an enabled one without a key takes the job, so
        // the one candidate stays pending.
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

    /** Every test here runs after such a restart; this one names it. */
    @Test
    void transcriptionRunsAgainAfterTheVoiceServerRestarts() {
        host.stopServer();
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().contains("running=false"));
        host.startServer();
        assertTrue(VoiceAssemblyAiTranscriptionService.getStatusLine().startsWith("enabled=true, keyConfigured=false, running=true"));
    }
}
