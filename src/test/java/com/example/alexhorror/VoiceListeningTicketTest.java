/*
 * Drives one shared simulated world through spoken input: a player joins, speech is sent, server
 * ticks close the clip, a transcript is approved, and an answer sign is expected. The tests run in
 * @Order sequence against static state reached through OpusVoice.InWorld, so signs, backlogs and
 * the watchdog's schedule carry from one test to the next. The last test calls
 * VoiceTranscriptMemoryStore's eligibility and snippet rules directly.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.voice.OpusVoice;
import com.example.alexhorror.voice.VoiceClipStore;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.example.alexhorror.VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceAgeMs;
import static com.example.alexhorror.VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceSnippet;
import static com.example.alexhorror.VoiceTranscriptMemoryStore.isContextEligibleTranscript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Order matters because state carries between tests, and the watchdog's schedule is started once
 * in start().
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceListeningTicketTest extends OpusVoice.InWorld {
    /**
     * Runs once before any test, so the watchdog's first scan is already spent and its rescan 10 s
     * later is what the second test meets.
     */
    @BeforeAll
    static void start() {
        // The voice watchdog's first scan finds nothing; it looks again 10 s later.
        world.tick(1);
    }

    @AfterAll
    static void stop() {
        // System properties are JVM-wide; clearing the one the second test sets keeps it from
        // reaching later test classes.
        System.clearProperty("alexhorror.autonomousControllers");
    }

    /**
     * Joins a player at x and sends OpusVoice.speech(60) for them. It then ticks with real pauses
     * until no capture is open, approves the given transcript under KEY, and checks that exactly
     * one transcript is left in that player's backlog.
     */
    private static ServerPlayer speakAndTranscribe(String name, double x, String transcript) throws Exception {
        ServerPlayer player = join(name, x);
        OpusVoice.speak(host, player.m_20148_(), OpusVoice.speech(60), false);
        // He stops talking; only the server's ticks close the clip.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of a 50 ms sleep and one tick let about a second of wall-clock time
            // and 20 server ticks pass after the speech.
            Thread.sleep(50);
            world.tick(1);
        }
        // The clip must be closed before transcribe is called.
        assertEquals(0, VoiceClipStore.getActiveCaptureCount());
        transcribe(KEY, transcript);
        assertEquals(1, VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()));
        return player;
    }

    @Test
    @Order(1)
    void approvedTranscriptOpensAVoiceTicketThatEndsInAnAnswerSign() throws Exception {
        // The ticket is open as soon as the transcript is approved, and it is closed once the
        // world has ticked to its first sign; the backlog drops to zero along with it.
        ServerPlayer vic = speakAndTranscribe("Vic", -10.5, "Alex, is something behind me?");
        assertTrue(SignController.hasPendingListeningTicket(vic));
        world.tickUntilSigns(1);
        assertFalse(SignController.hasPendingListeningTicket(vic));
        assertEquals(0, VoiceClipStore.getApprovedTranscriptBacklogCount(vic.m_20148_()));
    }

    @Test
    @Order(2)
    void voiceWatchdogAnswersRecentEligibleSpeechAfterALongSilence() throws Exception {
        // With autonomous controllers switched off, the answer has to come from the voice watchdog
        // rather than from the ticket path used in the first test.
        System.setProperty("alexhorror.autonomousControllers", "false");
        // Wren stands at x 10.5, opposite Vic at -10.5, so her answer can be told apart by
        // position.
        ServerPlayer wren = speakAndTranscribe("Wren", 10.5, "Alex, where are you?");
        // The speech is under 10 s old, so it is still recent when the watchdog scans again.
        assertTrue(getRecentContextEligibleVoiceAgeMs(wren) < 10_000);
        world.tickUntilSigns(2);
        // An x of 8 or more picks out a sign on Wren's side.
        assertTrue(world.signs().stream().anyMatch(sign -> sign.pos().m_123341_() >= 8));
    }

    @Test
    @Order(3)
    void eligibleSpeechIsHighSignalOrConfidentRealWords() {
        // A question passes at 0.8 and fails at 0.6, while plain words already pass at 0.7; filler
        // sounds fail even at 0.95.
        assertTrue(isContextEligibleTranscript("Who's there?", 0.8));
        assertFalse(isContextEligibleTranscript("Who's there?", 0.6));
        assertTrue(isContextEligibleTranscript("we found the cave", 0.7));
        assertFalse(isContextEligibleTranscript("we found the cave", 0.6));
        assertFalse(isContextEligibleTranscript("hmm brr shh pst", 0.95));

        ServerPlayer zed = world.addPlayer("Zed", 0.5, 64, 10.5, 0.0F);
        // With no transcripts, the age is Long.MAX_VALUE and the snippet is "none".
        assertEquals(Long.MAX_VALUE, getRecentContextEligibleVoiceAgeMs(zed));
        assertEquals("none", getRecentContextEligibleVoiceSnippet(zed, 2));
        VoiceTranscriptMemoryStore.appendApprovedTranscript(zed.m_20148_(), "we found the cave", 0.9);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(zed.m_20148_(), "hmm brr shh", 0.9);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(zed.m_20148_(), " help me ", 0.9);
        // Lines come oldest first, joined with " / ". The filler line is skipped, " help me " is
        // trimmed, and the count keeps only the most recent eligible lines, so a count of 1 leaves
        // just "help me".
        assertEquals("we found the cave / help me", getRecentContextEligibleVoiceSnippet(zed, 2));
        assertEquals("help me", getRecentContextEligibleVoiceSnippet(zed, 1));
    }
}
