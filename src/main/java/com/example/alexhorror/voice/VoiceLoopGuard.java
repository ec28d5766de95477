package com.example.alexhorror.voice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps a solo player's microphone from recording the replay of their own voice. Each solo
 * beginReplay holds a suppression for the target until its matching endReplay.
 */
public final class VoiceLoopGuard {
    /**
     * Counts per target, so overlapping replays need as many ends as begins: two begins and one
     * end still suppress.
     */
    private static final Map<UUID, Integer> ACTIVE_SOLO_REPLAYS = new HashMap<>();
    private static long loopSuppressedPackets = 0L;

    private VoiceLoopGuard() {
    }

    public static synchronized void beginReplay(UUID targetId, boolean soloMode) {
        if (!soloMode) {
            return;
        }
        ACTIVE_SOLO_REPLAYS.merge(targetId, 1, Integer::sum);
        // The lock is reentrant, so calling the synchronized count from here does not block.
        VoiceDebug.log("loop guard begin target={} activeSuppressions={}", targetId, getActiveSuppressionCount());
    }

    public static synchronized void endReplay(UUID targetId, boolean soloMode) {
        if (!soloMode) {
            return;
        }
        // An end without a begin (e.g. after clear) leaves nothing negative behind.
        ACTIVE_SOLO_REPLAYS.computeIfPresent(targetId, (id, count) -> count > 1 ? count - 1 : null);
        VoiceDebug.log("loop guard end target={} activeSuppressions={}", targetId, getActiveSuppressionCount());
    }

    public static synchronized boolean shouldSuppressIncoming(UUID speakerId) {
        // Only solo begins add entries, so in non-solo mode incoming voice is never suppressed
        // here.
        if (!ACTIVE_SOLO_REPLAYS.containsKey(speakerId)) {
            return false;
        }
        // Reset only by clear, not when a replay ends.
        loopSuppressedPackets++;
        return true;
    }

    public static synchronized long getLoopSuppressedPacketCount() {
        return loopSuppressedPackets;
    }

    public static synchronized int getActiveSuppressionCount() {
        int total = 0;
        for (int count : ACTIVE_SOLO_REPLAYS.values()) {
            total += count;
        }
        return total;
    }

    public static synchronized void clear() {
        ACTIVE_SOLO_REPLAYS.clear();
        loopSuppressedPackets = 0L;
    }
}
