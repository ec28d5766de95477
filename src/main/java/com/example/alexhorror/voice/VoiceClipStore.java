/*
 * Collects microphone packets per speaker into open captures, closes each capture into a clip
 * after a pause or a length limit, runs it through a series of quality gates, and keeps accepted
 * clips in a bounded per-speaker history for weighted random playback. Each packet passes a size
 * check and VoiceSpeechGate.analyzePacket before it updates running counters. finalizeCapture then
 * derives ClipMetrics, rejects or stores the clip, and scores stored clips for transcription.
 * Candidates wait in a bounded queue and are released by pollTranscriptionCandidate under
 * per-speaker and global per-minute budgets. Results come back through markTranscriptionApproved
 * or markTranscriptionRejected, which also feed an approved-transcript backlog. All state is
 * static and every public method is synchronized on the class, so the private helpers always run
 * under that one lock.
 */
package com.example.alexhorror.voice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class VoiceClipStore {
    /**
     * Once a speaker has more than this many stored clips, the oldest are evicted from the front
     * of that speaker's deque.
     */
    private static final int MAX_CLIPS_PER_SPEAKER = 24;
    /**
     * Reaching this many frames closes the capture at once, even without a pause, so one long
     * utterance becomes several back-to-back clips.
     */
    private static final int MAX_FRAMES_PER_CLIP = 180; // about 3.6 seconds
    /**
     * Captures with fewer frames are rejected as SHORT_CLIP before any other metric is computed.
     */
    private static final int MIN_FRAMES_PER_CLIP = 14;
    /**
     * If the pause between two packets from the same speaker is longer than this, the current
     * capture ends and the next packet starts a new one.
     */
    private static final long CLIP_GAP_MS = 320L;
    private static final int PACKET_LOG_EVERY = 50;
    /**
     * Packets shorter than this are counted and dropped before speech analysis runs.
     */
    private static final int MIN_PACKET_BYTES = 10;
    /**
     * Packets at least this long count as significant frames for the packet-size fallback check in
     * finalizeCapture.
     */
    private static final int SIGNIFICANT_PACKET_BYTES = 24;
    /**
     * Thresholds for the packet-size fallback check. Failing any one of them rejects the clip as
     * HEURISTICS, and none of them is waived for strong short speech.
     */
    private static final int MIN_SIGNIFICANT_FRAMES = 9;
    private static final int MIN_SIGNIFICANT_STREAK = 7;
    private static final double MIN_SIGNIFICANT_RATIO = 0.33;
    private static final double MAX_TINY_RATIO = 0.58;
    private static final double MIN_AVG_PACKET_BYTES = 21.0;
    /**
     * Stage A thresholds on core-speech frames and average positive RMS. All four are waived when
     * the capture counts as strong short speech.
     */
    private static final int MIN_STAGE_A_SPEECH_FRAMES = 14;
    private static final int MIN_STAGE_A_SPEECH_STREAK = 7;
    private static final double MIN_STAGE_A_SPEECH_RATIO = 0.30;
    private static final double MIN_STAGE_A_AVG_RMS = 520.0;
    /**
     * Stage B duration window: a clip must be longer than 0.9 s, unless it is strong short speech,
     * and at most 10 s.
     */
    private static final double MIN_CLIP_DURATION_SECONDS = 0.9;
    private static final double MAX_CLIP_DURATION_SECONDS = 10.0;
    private static final int MIN_ACTIVE_SAMPLES_STAGE_B = 1;
    private static final double MIN_CLIP_RMS_STAGE_B = 700.0;
    /**
     * Hard gate, checked first after frame count. A clip is rejected if it is shorter than 0.55 s
     * (unless strong short speech), has under 1200 active samples, or has RMS below 450.
     */
    private static final double MIN_CLIP_DURATION_HARD_SECONDS = 0.55;
    private static final int MIN_ACTIVE_SAMPLES_HARD = 1_200;
    private static final double MIN_CLIP_RMS_HARD = 450.0;
    /**
     * The human-priority gate rejects a clip whose longest speech streak is under 6, or whose
     * speech ratio is under 0.28 while its RMS is also under 800.
     */
    private static final double MIN_HUMAN_PRIORITY_SPEECH_RATIO = 0.28;
    private static final int MIN_HUMAN_PRIORITY_SPEECH_STREAK = 6;
    private static final double NON_HUMAN_RMS_CUTOFF = 800.0;
    /**
     * Playback tiers: the high tier needs ratio ≥ 0.45 and RMS ≥ 700; the medium tier needs only
     * ratio ≥ 0.25.
     */
    private static final double HIGH_SPEECH_RATIO = 0.45;
    private static final double MEDIUM_SPEECH_RATIO = 0.25;
    private static final double HIGH_CLIP_RMS = 700.0;
    /**
     * Stored clips that score at least this, or that are strong short speech, become transcription
     * candidates.
     */
    private static final int TRANSCRIPTION_MIN_SCORE = 75;
    /**
     * When the queue grows past this size, the oldest pending candidates are dropped first.
     */
    private static final int MAX_PENDING_TRANSCRIPTION_CANDIDATES = 80;
    /**
     * Sliding-window budgets: at most 3 sends per speaker and 11 sends overall within any 60 s
     * window.
     */
    private static final int TRANSCRIPTION_MAX_PER_PLAYER_PER_MINUTE = 3;
    private static final int TRANSCRIPTION_MAX_GLOBAL_PER_MINUTE = 11;
    private static final long TRANSCRIPTION_WINDOW_MS = 60_000L;
    /**
     * Rejected-metric signatures are remembered here for the score penalty and evicted oldest
     * first.
     */
    private static final int RECENT_REJECT_SIGNATURE_LIMIT = 200;
    private static final int MAX_APPROVED_TRANSCRIPTS_PER_SPEAKER = 12;

    /**
     * Holds one open capture per speaker. The entry is replaced or removed whenever its capture is
     * closed.
     */
    private static final Map<UUID, CaptureState> ACTIVE_CAPTURES = new HashMap<>();
    /**
     * Accepted clips per speaker, oldest at the front. Entries are only ever added here and are
     * removed only by clearAll.
     */
    private static final Map<UUID, Deque<VoiceClip>> CLIPS_BY_SPEAKER = new HashMap<>();
    /**
     * Copies of candidate clips waiting for pollTranscriptionCandidate. It may still hold clips
     * whose verdict is already final; those are skipped when polled.
     */
    private static final Deque<VoiceClip> PENDING_TRANSCRIPTION_CANDIDATES = new ArrayDeque<>();
    /**
     * Insertion-ordered signatures, paired with REJECT_SIGNATURE_LOOKUP for constant-time
     * membership tests. rememberRejectedSignature keeps the two in step.
     */
    private static final Deque<String> RECENT_REJECT_SIGNATURES = new ArrayDeque<>();
    private static final Map<String, Boolean> REJECT_SIGNATURE_LOOKUP = new HashMap<>();
    /**
     * Send timestamps inside the budget window, oldest first. They are pruned lazily whenever a
     * budget is checked or polled.
     */
    private static final Deque<Long> GLOBAL_TRANSCRIPTION_SEND_TIMES = new ArrayDeque<>();
    private static final Map<UUID, Deque<Long>> PLAYER_TRANSCRIPTION_SEND_TIMES = new HashMap<>();
    /**
     * Verdict per clip id. It is set to PENDING when the clip is queued, then to APPROVED or
     * REJECTED by the mark methods. Entries are removed only by clearAll.
     */
    private static final Map<UUID, TranscriptionVerdict> CLIP_TRANSCRIPTION_VERDICTS = new HashMap<>();
    /**
     * Approved transcript texts per speaker, newest at the back, capped at 12 entries.
     */
    private static final Map<UUID, Deque<ApprovedTranscript>> APPROVED_TRANSCRIPTS_BY_SPEAKER = new HashMap<>();
    /**
     * Diagnostic counters, exposed through the getters and reset by clearAll.
     */
    private static long droppedTinyPackets = 0L;
    private static long droppedStageANonSpeechPackets = 0L;
    private static long rejectedShortClips = 0L;
    private static long rejectedHeuristicClips = 0L;
    private static long rejectedStageBDuration = 0L;
    private static long rejectedStageBNoActive = 0L;
    private static long rejectedStageBLowRms = 0L;
    private static long rejectedNonHumanPriority = 0L;
    private static long rejectedHardQuality = 0L;
    private static long rejectedTranscriptionScore = 0L;
    private static long deferredTranscriptionByBudget = 0L;
    private static long acceptedTranscriptionCandidates = 0L;
    private static long approvedByTranscription = 0L;
    private static long rejectedByTranscription = 0L;
    /**
     * When true, playback may pick only clips with an APPROVED verdict, and the pick methods
     * return null if none exist even when clips are stored.
     */
    private static volatile boolean requireApprovedTranscriptForPlayback = false;

    private VoiceClipStore() {
    }

    /**
     * Appends one encoded packet to the speaker's open capture. A null speaker, null data or an
     * empty array is ignored without counting. Short packets, and packets VoiceSpeechGate does not
     * keep, are counted and dropped without touching the capture, so they neither extend it nor
     * reset its gap timer.
     */
    public static synchronized void onMicrophonePacket(UUID speakerId, byte[] opusEncodedData, boolean whispering) {
        if (speakerId == null || opusEncodedData == null || opusEncodedData.length == 0) {
            return;
        }
        if (opusEncodedData.length < MIN_PACKET_BYTES) {
            droppedTinyPackets++;
            // Logs only every 25th tiny-packet drop, to keep the output small.
            if (VoiceDebug.isEnabled() && droppedTinyPackets % 25 == 0) {
                VoiceDebug.log("dropped tiny packets count={} lastSpeaker={} lastBytes={}",
                        droppedTinyPackets,
                        speakerId,
                        opusEncodedData.length);
            }
            return;
        }

        VoiceSpeechGate.PacketAnalysis analysis = VoiceSpeechGate.analyzePacket(speakerId, opusEncodedData);
        if (!analysis.keepFrame()) {
            droppedStageANonSpeechPackets++;
            if (VoiceDebug.isEnabled() && droppedStageANonSpeechPackets % 40 == 0) {
                VoiceDebug.log("stageA dropped non-speech packets={} lastSpeaker={} reason={}",
                        droppedStageANonSpeechPackets,
                        speakerId,
                        analysis.reason());
            }
            return;
        }

        long nowMs = System.currentTimeMillis();
        CaptureState capture = ACTIVE_CAPTURES.get(speakerId);
        // A missing capture, or one idle for more than 320 ms, is closed first. finalizeCapture
        // ignores a null capture, so a speaker's first packet simply opens a new one. Example:
        // packets at 1000 ms and 1400 ms are 400 ms apart, which closes the old clip.
        if (capture == null || (nowMs - capture.lastPacketMs) > CLIP_GAP_MS) {
            finalizeCapture(speakerId, capture);
            capture = new CaptureState(nowMs);
            ACTIVE_CAPTURES.put(speakerId, capture);
        }

        capture.lastPacketMs = nowMs;
        // The packet is cloned, so later changes to the caller's array cannot alter the stored
        // frame.
        capture.frames.add(new VoiceFrame(opusEncodedData.clone(), whispering));
        capture.packetCount++;
        capture.totalPacketBytes += opusEncodedData.length;
        // The significant streak resets to zero on any packet under 24 bytes.
        if (opusEncodedData.length >= SIGNIFICANT_PACKET_BYTES) {
            capture.significantFrames++;
            capture.currentSignificantStreak++;
            if (capture.currentSignificantStreak > capture.maxSignificantStreak) {
                capture.maxSignificantStreak = capture.currentSignificantStreak;
            }
        } else {
            capture.currentSignificantStreak = 0;
        }
        if (analysis.coreSpeech()) {
            capture.stageASpeechFrames++;
            capture.currentStageASpeechStreak++;
            if (capture.currentStageASpeechStreak > capture.maxStageASpeechStreak) {
                capture.maxStageASpeechStreak = capture.currentStageASpeechStreak;
            }
        } else {
            // A non-speech frame only lowers the speech streak by one instead of resetting it.
            // Example: speech, speech, silence, speech gives streaks 1, 2, 1, 2, so brief dips do
            // not break a run.
            capture.currentStageASpeechStreak = Math.max(0, capture.currentStageASpeechStreak - 1);
        }
        // Only packets with positive RMS are counted, and that count is the denominator of the
        // average RMS used in stage A.
        if (analysis.rms() > 0) {
            capture.stageARmsSamples++;
            capture.stageARmsSum += analysis.rms();
        }
        if (analysis.sampleCount() > 0) {
            capture.totalDecodedSamples += analysis.sampleCount();
            capture.activeDecodedSamples += analysis.activeSamples();
            // Stores rms squared times sample count, so finalizeCapture can recover one RMS over
            // packets of different sizes as sqrt(energy / samples). Example: 960 samples at rms
            // 500 add 240,000,000.
            long packetEnergy = (long) analysis.rms() * (long) analysis.rms() * (long) analysis.sampleCount();
            capture.decodedEnergy += packetEnergy;
        }
        // Logs on the first packet of a capture and on every 50th packet after it.
        if (VoiceDebug.isEnabled() && (capture.packetCount == 1 || capture.packetCount % PACKET_LOG_EVERY == 0)) {
            VoiceDebug.log("stageA details speaker={} reason={} vadScore={} noiseFloor={} rms={} activeSamples={}/{}",
                    speakerId,
                    analysis.reason(),
                    analysis.vadScore(),
                    analysis.noiseFloorRms(),
                    analysis.rms(),
                    analysis.activeSamples(),
                    analysis.sampleCount());
        }
        if (VoiceDebug.isEnabled() && (capture.packetCount == 1 || capture.packetCount % PACKET_LOG_EVERY == 0)) {
            VoiceDebug.log("capture packet speaker={} packets={} frameBytes={} whisper={} activeFrames={}",
                    speakerId,
                    capture.packetCount,
                    opusEncodedData.length,
                    whispering,
                    capture.frames.size());
        }

        // At 180 frames the capture is closed and replaced by an empty one starting now, so
        // continuous speech is split into consecutive clips.
        if (capture.frames.size() >= MAX_FRAMES_PER_CLIP) {
            finalizeCapture(speakerId, capture);
            ACTIVE_CAPTURES.put(speakerId, new CaptureState(nowMs));
        }
    }

    /**
     * Flushes idle captures first so that a just-finished utterance counts. Returns true if any
     * speaker other than the target has a stored clip.
     */
    public static synchronized boolean hasAnyClipForTarget(UUID targetPlayerId) {
        flushStaleCaptures();
        for (Map.Entry<UUID, Deque<VoiceClip>> entry : CLIPS_BY_SPEAKER.entrySet()) {
            if (entry.getKey().equals(targetPlayerId)) {
                continue;
            }
            Deque<VoiceClip> clips = entry.getValue();
            if (!clips.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean hasAnyClipIncludingTarget(UUID targetPlayerId) {
        flushStaleCaptures();
        return CLIPS_BY_SPEAKER.values().stream().anyMatch(clips -> !clips.isEmpty());
    }

    /**
     * Builds the pool from every speaker except the target. Clips from avoidSpeakerId are left out
     * unless no other speaker has any, in which case the full non-target pool is used. Returns
     * null when nothing is stored or when the transcript filter leaves nothing.
     */
    public static synchronized VoiceClip pickRandomClip(UUID targetPlayerId, UUID avoidSpeakerId) {
        flushStaleCaptures();
        List<VoiceClip> candidates = new ArrayList<>();
        List<VoiceClip> fallbackCandidates = new ArrayList<>();

        for (Map.Entry<UUID, Deque<VoiceClip>> entry : CLIPS_BY_SPEAKER.entrySet()) {
            UUID speaker = entry.getKey();
            if (speaker.equals(targetPlayerId)) {
                continue;
            }
            for (VoiceClip clip : entry.getValue()) {
                fallbackCandidates.add(clip);
                if (avoidSpeakerId != null && avoidSpeakerId.equals(speaker)) {
                    continue;
                }
                candidates.add(clip);
            }
        }

        List<VoiceClip> pool = !candidates.isEmpty() ? candidates : fallbackCandidates;
        if (pool.isEmpty()) {
            return null;
        }

        return pickPreferredSpeechClip(pool);
    }

    /**
     * Works the same way as pickRandomClip, except that the target's own clips are also eligible.
     */
    public static synchronized VoiceClip pickRandomClipIncludingTarget(UUID targetPlayerId, UUID avoidSpeakerId) {
        flushStaleCaptures();
        List<VoiceClip> candidates = new ArrayList<>();
        List<VoiceClip> fallbackCandidates = new ArrayList<>();

        for (Map.Entry<UUID, Deque<VoiceClip>> entry : CLIPS_BY_SPEAKER.entrySet()) {
            UUID speaker = entry.getKey();
            for (VoiceClip clip : entry.getValue()) {
                fallbackCandidates.add(clip);
                if (avoidSpeakerId != null && avoidSpeakerId.equals(speaker)) {
                    continue;
                }
                candidates.add(clip);
            }
        }

        List<VoiceClip> pool = !candidates.isEmpty() ? candidates : fallbackCandidates;
        if (pool.isEmpty()) {
            return null;
        }

        return pickPreferredSpeechClip(pool);
    }

    /**
     * Narrows the pool by transcript verdict, then makes a weighted pick from the best non-empty
     * tier: high, then medium, then the whole filtered pool. Example: a clip with ratio 0.5 and
     * RMS 650 misses the high tier on RMS and lands in medium.
     */
    private static VoiceClip pickPreferredSpeechClip(List<VoiceClip> pool) {
        List<VoiceClip> transcriptFiltered = filterPoolByTranscriptVerdict(pool);
        if (transcriptFiltered.isEmpty()) {
            return null;
        }

        List<VoiceClip> highPriority = new ArrayList<>();
        List<VoiceClip> mediumPriority = new ArrayList<>();

        for (VoiceClip clip : transcriptFiltered) {
            if (clip.speechRatio() >= HIGH_SPEECH_RATIO && clip.clipRms() >= HIGH_CLIP_RMS) {
                highPriority.add(clip);
                continue;
            }
            if (clip.speechRatio() >= MEDIUM_SPEECH_RATIO) {
                mediumPriority.add(clip);
            }
        }

        if (!highPriority.isEmpty()) {
            return weightedPick(highPriority);
        }

        if (!mediumPriority.isEmpty()) {
            return weightedPick(mediumPriority);
        }

        return weightedPick(transcriptFiltered);
    }

    /**
     * Returns the APPROVED clips when any exist or when approval is required; otherwise returns
     * the unfiltered pool. If approval is required and none are approved, the result is empty, so
     * pickPreferredSpeechClip returns null.
     */
    private static List<VoiceClip> filterPoolByTranscriptVerdict(List<VoiceClip> pool) {
        List<VoiceClip> approved = new ArrayList<>();
        for (VoiceClip clip : pool) {
            TranscriptionVerdict verdict = CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId());
            if (verdict == TranscriptionVerdict.APPROVED) {
                approved.add(clip);
            }
        }
        if (requireApprovedTranscriptForPlayback) {
            return approved;
        }
        if (!approved.isEmpty()) {
            return approved;
        }
        return pool;
    }

    /**
     * Roulette selection: a roll in [0, total) picks the first clip whose running weight sum
     * exceeds it. Example: weights 10 and 30 give a total of 40; a roll of 25 passes 10, then
     * stops at 40 and picks the second clip. Returns a deep copy, so callers cannot change stored
     * frames.
     */
    private static VoiceClip weightedPick(List<VoiceClip> clips) {
        int totalWeight = 0;
        for (VoiceClip clip : clips) {
            totalWeight += clipWeight(clip);
        }
        if (totalWeight <= 0) {
            int idx = ThreadLocalRandom.current().nextInt(clips.size());
            return clips.get(idx).copy();
        }

        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        int running = 0;
        for (VoiceClip clip : clips) {
            running += clipWeight(clip);
            if (roll < running) {
                return clip.copy();
            }
        }
        return clips.get(clips.size() - 1).copy();
    }

    /**
     * Weight is round(ratio × 120) + round(min(30, RMS / 50)) + min(25, activeSamples / 300), with
     * a floor of 1. Example: ratio 0.5, RMS 1000 and 6000 active samples give 60 + 20 + 20 = 100.
     */
    private static int clipWeight(VoiceClip clip) {
        int speechWeight = (int) Math.round(clip.speechRatio() * 120.0);
        int rmsWeight = (int) Math.round(Math.min(30.0, clip.clipRms() / 50.0));
        int activeWeight = Math.min(25, Math.max(0, clip.activeSamples() / 300));
        return Math.max(1, speechWeight + rmsWeight + activeWeight);
    }

    /**
     * Closes and removes every capture idle longer than the gap. The keys are copied first because
     * the map is modified during the loop. The public query and pick methods call this before
     * reading clips.
     */
    public static synchronized void flushStaleCaptures() {
        long nowMs = System.currentTimeMillis();
        List<UUID> speakers = new ArrayList<>(ACTIVE_CAPTURES.keySet());
        for (UUID speakerId : speakers) {
            CaptureState capture = ACTIVE_CAPTURES.get(speakerId);
            if (capture == null) {
                continue;
            }
            if ((nowMs - capture.lastPacketMs) > CLIP_GAP_MS) {
                finalizeCapture(speakerId, capture);
                ACTIVE_CAPTURES.remove(speakerId);
            }
        }
    }

    /**
     * Resets all collections, counters and the playback flag, and calls VoiceSpeechGate.clear().
     * The log runs before the clearing, so it reports the old sizes.
     */
    public static synchronized void clearAll() {
        VoiceDebug.log(
                "clearing voice clip store activeCaptures={} speakersWithClips={} totalClips={}",
                ACTIVE_CAPTURES.size(),
                CLIPS_BY_SPEAKER.size(),
            getTotalClipCountInternal()
        );
        ACTIVE_CAPTURES.clear();
        CLIPS_BY_SPEAKER.clear();
        PENDING_TRANSCRIPTION_CANDIDATES.clear();
        RECENT_REJECT_SIGNATURES.clear();
        REJECT_SIGNATURE_LOOKUP.clear();
        GLOBAL_TRANSCRIPTION_SEND_TIMES.clear();
        PLAYER_TRANSCRIPTION_SEND_TIMES.clear();
        CLIP_TRANSCRIPTION_VERDICTS.clear();
        APPROVED_TRANSCRIPTS_BY_SPEAKER.clear();
        VoiceSpeechGate.clear();
        droppedTinyPackets = 0L;
        droppedStageANonSpeechPackets = 0L;
        rejectedShortClips = 0L;
        rejectedHeuristicClips = 0L;
        rejectedStageBDuration = 0L;
        rejectedStageBNoActive = 0L;
        rejectedStageBLowRms = 0L;
        rejectedNonHumanPriority = 0L;
        rejectedHardQuality = 0L;
        rejectedTranscriptionScore = 0L;
        deferredTranscriptionByBudget = 0L;
        acceptedTranscriptionCandidates = 0L;
        approvedByTranscription = 0L;
        rejectedByTranscription = 0L;
        requireApprovedTranscriptForPlayback = false;
    }

    public static synchronized int getActiveCaptureCount() {
        return ACTIVE_CAPTURES.size();
    }

    public static synchronized int getSpeakersWithClipsCount() {
        return CLIPS_BY_SPEAKER.size();
    }

    public static synchronized int getTotalClipCount() {
        return getTotalClipCountInternal();
    }

    public static synchronized long getDroppedTinyPackets() {
        return droppedTinyPackets;
    }

    public static synchronized long getRejectedShortClips() {
        return rejectedShortClips;
    }

    public static synchronized long getDroppedStageANonSpeechPackets() {
        return droppedStageANonSpeechPackets;
    }

    public static synchronized long getRejectedHeuristicClips() {
        return rejectedHeuristicClips;
    }

    public static synchronized long getRejectedStageBDuration() {
        return rejectedStageBDuration;
    }

    public static synchronized long getRejectedStageBNoActive() {
        return rejectedStageBNoActive;
    }

    public static synchronized long getRejectedStageBLowRms() {
        return rejectedStageBLowRms;
    }

    public static synchronized long getRejectedNonHumanPriority() {
        return rejectedNonHumanPriority;
    }

    public static synchronized long getRejectedHardQuality() {
        return rejectedHardQuality;
    }

    public static synchronized long getRejectedTranscriptionScore() {
        return rejectedTranscriptionScore;
    }

    public static synchronized long getDeferredTranscriptionByBudget() {
        return deferredTranscriptionByBudget;
    }

    public static synchronized long getAcceptedTranscriptionCandidates() {
        return acceptedTranscriptionCandidates;
    }

    public static synchronized long getApprovedByTranscription() {
        return approvedByTranscription;
    }

    public static synchronized long getRejectedByTranscription() {
        return rejectedByTranscription;
    }

    public static synchronized int getPendingTranscriptionCandidateCount() {
        return PENDING_TRANSCRIPTION_CANDIDATES.size();
    }

    public static synchronized int getTranscriptionMinScore() {
        return TRANSCRIPTION_MIN_SCORE;
    }

    public static synchronized int getApprovedTranscriptBacklogCount(UUID speakerId) {
        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        return deque == null ? 0 : deque.size();
    }

    /**
     * Removes and returns the newest transcript no older than maxAgeMs. Stale entries at the back
     * are discarded along the way, so the backlog shrinks even when null is returned. Example:
     * with maxAgeMs 3000, an entry created 5000 ms ago is removed and the next one is checked.
     */
    public static synchronized String pollApprovedTranscriptText(UUID speakerId, long maxAgeMs) {
        if (speakerId == null) {
            return null;
        }
        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return null;
        }

        long nowMs = System.currentTimeMillis();
        while (!deque.isEmpty()) {
            ApprovedTranscript newest = deque.peekLast();
            if (newest == null) {
                break;
            }
            if ((nowMs - newest.createdAtMs()) <= maxAgeMs) {
                deque.removeLast();
                return newest.text();
            }
            deque.removeLast();
        }
        return null;
    }

    /**
     * Works like pollApprovedTranscriptText but leaves the matching entry in place and returns it
     * as a snippet. Stale entries at the back are still removed. The snippet's clipId lets
     * consumeApprovedTranscript remove the entry later.
     */
    public static synchronized VoiceTranscriptSnippet peekApprovedTranscript(UUID speakerId, long maxAgeMs) {
        if (speakerId == null) {
            return null;
        }
        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return null;
        }

        long nowMs = System.currentTimeMillis();
        while (!deque.isEmpty()) {
            ApprovedTranscript newest = deque.peekLast();
            if (newest == null) {
                return null;
            }
            if ((nowMs - newest.createdAtMs()) <= maxAgeMs) {
                return new VoiceTranscriptSnippet(
                        newest.clipId(),
                        newest.speakerId(),
                        newest.text(),
                        newest.confidence(),
                        newest.createdAtMs()
                );
            }
            deque.removeLast();
        }
        return null;
    }

    /**
     * Removes the entry for clipId, searching from the newest, and reports whether one was found.
     */
    public static synchronized boolean consumeApprovedTranscript(UUID speakerId, UUID clipId) {
        if (speakerId == null || clipId == null) {
            return false;
        }

        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return false;
        }

        Iterator<ApprovedTranscript> it = deque.descendingIterator();
        while (it.hasNext()) {
            ApprovedTranscript entry = it.next();
            if (clipId.equals(entry.clipId())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public static synchronized void setRequireApprovedTranscriptForPlayback(boolean value) {
        requireApprovedTranscriptForPlayback = value;
    }

    public static synchronized boolean isRequireApprovedTranscriptForPlayback() {
        return requireApprovedTranscriptForPlayback;
    }

    /**
     * Releases the oldest pending candidate if the budget allows. Front entries whose verdict is
     * already final are dropped and the loop continues. If the front clip's speaker is out of
     * budget, null is returned and the clip stays at the front, so later clips, even from other
     * speakers, wait behind it. A returned clip has already been charged to both budgets.
     */
    public static synchronized VoiceClip pollTranscriptionCandidate() {
        pruneTranscriptionBudgetWindows(System.currentTimeMillis());
        while (true) {
            VoiceClip next = PENDING_TRANSCRIPTION_CANDIDATES.peekFirst();
            if (next == null) {
                return null;
            }

            TranscriptionVerdict verdict = CLIP_TRANSCRIPTION_VERDICTS.get(next.clipId());
            if (verdict == TranscriptionVerdict.APPROVED || verdict == TranscriptionVerdict.REJECTED) {
                PENDING_TRANSCRIPTION_CANDIDATES.removeFirst();
                continue;
            }

            if (!canSpendTranscriptionBudget(next.speakerId(), System.currentTimeMillis())) {
                deferredTranscriptionByBudget++;
                return null;
            }

            PENDING_TRANSCRIPTION_CANDIDATES.removeFirst();
            markTranscriptionBudgetSpent(next.speakerId(), System.currentTimeMillis());
            return next.copy();
        }
    }

    /**
     * Puts a copy back at the tail of the queue unless the clip is not a candidate or already has
     * a final verdict. The budget charged when the clip was polled is not refunded.
     */
    public static synchronized void requeueTranscriptionCandidate(VoiceClip clip) {
        if (clip == null || !clip.transcriptionCandidate()) {
            return;
        }
        TranscriptionVerdict verdict = CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId());
        if (verdict == TranscriptionVerdict.APPROVED || verdict == TranscriptionVerdict.REJECTED) {
            return;
        }
        PENDING_TRANSCRIPTION_CANDIDATES.addLast(clip.copy());
        while (PENDING_TRANSCRIPTION_CANDIDATES.size() > MAX_PENDING_TRANSCRIPTION_CANDIDATES) {
            PENDING_TRANSCRIPTION_CANDIDATES.removeFirst();
        }
    }

    /**
     * Approves the clip without adding anything to the transcript backlog.
     */
    public static synchronized void markTranscriptionApproved(UUID clipId) {
        markTranscriptionApproved(clipId, null, null, 0.0D);
    }

    /**
     * Sets the verdict to APPROVED and counts it only when the verdict changes, so repeated calls
     * count once; a REJECTED clip can be switched this way. The trimmed text is added to the
     * backlog only when speakerId and non-blank text are given. Each such call adds another entry,
     * even for the same clip.
     */
    public static synchronized void markTranscriptionApproved(UUID clipId, UUID speakerId, String text, double confidence) {
        if (clipId == null) {
            return;
        }
        TranscriptionVerdict previous = CLIP_TRANSCRIPTION_VERDICTS.put(clipId, TranscriptionVerdict.APPROVED);
        if (previous != TranscriptionVerdict.APPROVED) {
            approvedByTranscription++;
        }

        if (speakerId != null && text != null && !text.isBlank()) {
            Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.computeIfAbsent(speakerId, id -> new ArrayDeque<>());
            deque.addLast(new ApprovedTranscript(clipId, speakerId, text.trim(), confidence, System.currentTimeMillis()));
            while (deque.size() > MAX_APPROVED_TRANSCRIPTS_PER_SPEAKER) {
                deque.removeFirst();
            }
        }
    }

    /**
     * Counts a rejection only when the verdict changes to REJECTED.
     */
    public static synchronized void markTranscriptionRejected(UUID clipId) {
        if (clipId == null) {
            return;
        }
        TranscriptionVerdict previous = CLIP_TRANSCRIPTION_VERDICTS.put(clipId, TranscriptionVerdict.REJECTED);
        if (previous != TranscriptionVerdict.REJECTED) {
            rejectedByTranscription++;
        }
    }

    /**
     * Closes a capture into a clip. Gates run in order: frame count, hard quality, stage B basics,
     * human priority, then heuristics. The first failure counts its rejection, remembers the
     * metrics signature, exports the frames with a reason label and returns. A clip that passes
     * every gate is always stored; its transcription score only decides whether it is queued for
     * transcription.
     */
    private static void finalizeCapture(UUID speakerId, CaptureState capture) {
        if (speakerId == null || capture == null) {
            return;
        }

        if (capture.frames.size() < MIN_FRAMES_PER_CLIP) {
            rejectedShortClips++;
            VoiceDebug.log(
                    "discarded short voice clip speaker={} frames={} minRequired={}",
                    speakerId,
                    capture.frames.size(),
                    MIN_FRAMES_PER_CLIP
            );
            // Short captures get metrics with only the frame count set, because nothing else is
            // computed for them.
            ClipMetrics shortMetrics = new ClipMetrics(
                    capture.frames.size(),
                    0.0,
                    0.0,
                    0,
                    0.0,
                    0,
                    0.0,
                    0.0,
                    0.0
            );
            rememberRejectedSignature(shortMetrics);
            VoiceAnalysisExporter.exportClip(
                speakerId,
                false,
                "SHORT_CLIP",
                shortMetrics,
                capture.frames
            );
            return;
        }

        int frameCount = capture.frames.size();
        double significantRatio = capture.significantFrames / (double) frameCount;
        int tinyFrames = frameCount - capture.significantFrames;
        double tinyRatio = tinyFrames / (double) frameCount;
        double avgPacketBytes = capture.totalPacketBytes / (double) frameCount;
        double stageASpeechRatio = capture.stageASpeechFrames / (double) frameCount;
        double stageAAvgRms = capture.stageARmsSamples > 0
                ? capture.stageARmsSum / (double) capture.stageARmsSamples
                : 0.0D;

        // Duration is the larger of the wall-clock span and 80% of the frame time at 20 ms per
        // frame. Example: 50 frames received within 300 ms give max(0.3, 50 × 0.02 × 0.8 = 0.8) =
        // 0.8 s. The span is floored at 1 ms.
        long durationMs = Math.max(1L, capture.lastPacketMs - capture.firstPacketMs);
        double measuredDurationSeconds = durationMs / 1000.0;
        double frameDurationSeconds = frameCount * 0.02;
        double durationSeconds = Math.max(measuredDurationSeconds, frameDurationSeconds * 0.8);
        int activeSamples = capture.activeDecodedSamples;
        double clipRms = 0.0D;
        // Clip RMS is the energy-weighted RMS over all decoded samples. It stays 0 when nothing
        // was decoded.
        if (capture.totalDecodedSamples > 0 && capture.decodedEnergy > 0L) {
            clipRms = Math.sqrt(capture.decodedEnergy / (double) capture.totalDecodedSamples);
        }

        ClipMetrics metrics = new ClipMetrics(
                frameCount,
                durationSeconds,
                stageASpeechRatio,
                capture.maxStageASpeechStreak,
                clipRms,
                activeSamples,
                significantRatio,
                tinyRatio,
                avgPacketBytes
        );

        // A strong short speech result from VoiceShortIntentPolicy waives the minimum-duration
        // tests and the stage A thresholds, and makes a stored clip a transcription candidate
        // regardless of score. It does not waive the active-sample, RMS, human-priority or
        // packet-size checks.
        boolean strongShortSpeechCapture = VoiceShortIntentPolicy.isStrongShortSpeechCapture(
            durationSeconds,
            activeSamples,
            clipRms,
            stageASpeechRatio,
            capture.maxStageASpeechStreak
        );

        // Hard quality gate
        boolean failedHardQuality =
            (durationSeconds < MIN_CLIP_DURATION_HARD_SECONDS && !strongShortSpeechCapture)
                || activeSamples < MIN_ACTIVE_SAMPLES_HARD
                || clipRms < MIN_CLIP_RMS_HARD;
        // Example: a 1.2 s clip with 1000 active samples fails here because 1000 < 1200, whatever
        // its RMS.
        if (failedHardQuality) {
            rejectedHardQuality++;
            VoiceDebug.log(
                "discarded hard-quality clip speaker={} duration={} activeSamples={} clipRms={} speechRatio={} speechStreak={}",
                speakerId,
                String.format("%.2f", durationSeconds),
                activeSamples,
                String.format("%.2f", clipRms),
                String.format("%.2f", stageASpeechRatio),
                capture.maxStageASpeechStreak
            );
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(
                    speakerId,
                    false,
                    "HARD_QUALITY",
                    metrics,
                    capture.frames
            );
            return;
        }

        // The lower bound uses <=, so a clip of exactly 0.9 s fails unless it is strong short
        // speech. The 10 s upper bound is never waived.
        boolean failedStageBDuration =
            (durationSeconds <= MIN_CLIP_DURATION_SECONDS && !strongShortSpeechCapture)
                || durationSeconds > MAX_CLIP_DURATION_SECONDS;
        boolean failedStageBNoActive = activeSamples < MIN_ACTIVE_SAMPLES_STAGE_B;
        boolean failedStageBLowRms = clipRms < MIN_CLIP_RMS_STAGE_B;
        // Each stage B check has its own counter, so one clip can raise several counters while
        // being rejected only once.
        if (failedStageBDuration) {
            rejectedStageBDuration++;
        }
        if (failedStageBNoActive) {
            rejectedStageBNoActive++;
        }
        if (failedStageBLowRms) {
            rejectedStageBLowRms++;
        }
        boolean failedStageBLikeVcr = failedStageBDuration || failedStageBNoActive || failedStageBLowRms;
        if (failedStageBLikeVcr) {
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(
                    speakerId,
                    false,
                    "STAGE_B_BASIC",
                    metrics,
                    capture.frames
            );
            return;
        }

            // Human-priority gate (prefer speech/voice over broad mixed audio)
            boolean failedHumanPriority =
                capture.maxStageASpeechStreak < MIN_HUMAN_PRIORITY_SPEECH_STREAK
                || (stageASpeechRatio < MIN_HUMAN_PRIORITY_SPEECH_RATIO && clipRms < NON_HUMAN_RMS_CUTOFF);
            // Example: streak 8, ratio 0.2 and RMS 900 pass, because the low-ratio test also needs
            // RMS under 800. Any streak of 5 fails regardless of the other values.
            if (failedHumanPriority) {
            rejectedNonHumanPriority++;
            VoiceDebug.log(
                "discarded non-human-priority clip speaker={} speechRatio={} speechStreak={} clipRms={} activeSamples={} duration={}",
                speakerId,
                String.format("%.2f", stageASpeechRatio),
                capture.maxStageASpeechStreak,
                String.format("%.2f", clipRms),
                activeSamples,
                String.format("%.2f", durationSeconds)
            );
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(
                speakerId,
                false,
                "NON_HUMAN_PRIORITY",
                metrics,
                capture.frames
            );
            return;
            }

        // Requires at least 14 speech frames, a streak of 7, a ratio of 0.30 and an average
        // positive RMS of 520; all four are waived for strong short speech.
        boolean failedStageA =
            (
                capture.stageASpeechFrames < MIN_STAGE_A_SPEECH_FRAMES
                || capture.maxStageASpeechStreak < MIN_STAGE_A_SPEECH_STREAK
                || stageASpeechRatio < MIN_STAGE_A_SPEECH_RATIO
                || stageAAvgRms < MIN_STAGE_A_AVG_RMS
            ) && !strongShortSpeechCapture;

        // Example: 40 frames with 12 significant give a ratio of 0.30, below 0.33, and a tiny
        // ratio of 0.70, above 0.58, so the clip fails on both counts.
        boolean failedStageBFallback =
                capture.significantFrames < MIN_SIGNIFICANT_FRAMES
                        || capture.maxSignificantStreak < MIN_SIGNIFICANT_STREAK
                        || significantRatio < MIN_SIGNIFICANT_RATIO
                        || tinyRatio > MAX_TINY_RATIO
                        || avgPacketBytes < MIN_AVG_PACKET_BYTES;
        boolean failedHeuristics = failedStageA
                || failedStageBFallback;

        if (failedHeuristics) {
            rejectedHeuristicClips++;
            VoiceDebug.log(
                    "discarded stageB clip speaker={} frames={} duration={} activeSamples={} clipRms={} speechFrames={} speechRatio={} speechStreak={} avgRms={} significantFrames={} significantRatio={} maxStreak={} avgBytes={} tinyRatio={}",
                    speakerId,
                    frameCount,
                    String.format("%.2f", durationSeconds),
                    activeSamples,
                    String.format("%.2f", clipRms),
                    capture.stageASpeechFrames,
                    String.format("%.2f", stageASpeechRatio),
                    capture.maxStageASpeechStreak,
                    String.format("%.2f", stageAAvgRms),
                    capture.significantFrames,
                    String.format("%.2f", significantRatio),
                    capture.maxSignificantStreak,
                    String.format("%.2f", avgPacketBytes),
                    String.format("%.2f", tinyRatio)
            );
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(
                    speakerId,
                    false,
                    "HEURISTICS",
                    metrics,
                    capture.frames
            );
            return;
        }

        // A low-scoring clip is still stored for playback. Its signature is remembered, so later
        // clips with the same signature lose 12 points.
        int transcriptionScore = computeTranscriptionScore(metrics);
        boolean transcriptionCandidate = transcriptionScore >= TRANSCRIPTION_MIN_SCORE || strongShortSpeechCapture;
        if (!transcriptionCandidate) {
            rejectedTranscriptionScore++;
            rememberRejectedSignature(metrics);
        } else {
            acceptedTranscriptionCandidates++;
        }

        // The frames are copied into a new list for the clip; the clip gets a fresh random id.
        VoiceClip clip = new VoiceClip(
            UUID.randomUUID(),
            speakerId,
            System.currentTimeMillis(),
            new ArrayList<>(capture.frames),
            stageASpeechRatio,
            clipRms,
            activeSamples,
            durationSeconds,
            transcriptionScore,
            transcriptionCandidate
        );

        // Keeps at most 24 clips per speaker by evicting the oldest.
        Deque<VoiceClip> clips = CLIPS_BY_SPEAKER.computeIfAbsent(speakerId, k -> new ArrayDeque<>());
        clips.addLast(clip);
        while (clips.size() > MAX_CLIPS_PER_SPEAKER) {
            clips.removeFirst();
        }
        VoiceDebug.log(
                "stored voice clip speaker={} frames={} clipsForSpeaker={} totalClips={} duration={} activeSamples={} clipRms={} speechRatio={} speechStreak={} avgRms={} significantRatio={} maxStreak={} avgBytes={}",
                speakerId,
                clip.frames().size(),
                clips.size(),
            getTotalClipCountInternal(),
            String.format("%.2f", durationSeconds),
            activeSamples,
            String.format("%.2f", clipRms),
            String.format("%.2f", stageASpeechRatio),
                capture.maxStageASpeechStreak,
                String.format("%.2f", stageAAvgRms),
                String.format("%.2f", significantRatio),
                capture.maxSignificantStreak,
                String.format("%.2f", avgPacketBytes)
        );

        // PENDING is set before queueing. pollTranscriptionCandidate discards only clips whose
        // verdict is APPROVED or REJECTED.
        if (transcriptionCandidate) {
            CLIP_TRANSCRIPTION_VERDICTS.put(clip.clipId(), TranscriptionVerdict.PENDING);
            enqueueTranscriptionCandidate(clip);
        }
        VoiceAnalysisExporter.exportClip(
                speakerId,
                true,
                "ACCEPTED",
                metrics,
                capture.frames
        );
    }

    /**
     * Builds a score from banded points: speech ratio up to 30, streak up to 20, duration up to
     * 15, RMS up to 15, tiny ratio up to 10 and significant ratio 5. A remembered rejected
     * signature costs 12, and the result is clamped to 0..100. Example: ratio 0.5 (22), streak 12
     * (14), 2 s (15), RMS 1000 (15), tiny 0.3 (10) and significant 0.7 (5) give 81, a candidate;
     * with the penalty the score is 69, which is not.
     */
    private static int computeTranscriptionScore(ClipMetrics metrics) {
        int score = 0;

        double speechRatio = metrics.speechRatio();
        if (speechRatio >= 0.58) {
            score += 30;
        } else if (speechRatio >= 0.45) {
            score += 22;
        } else if (speechRatio >= 0.34) {
            score += 12;
        }

        int speechStreak = metrics.speechStreak();
        if (speechStreak >= 16) {
            score += 20;
        } else if (speechStreak >= 11) {
            score += 14;
        } else if (speechStreak >= 8) {
            score += 8;
        }

        double duration = metrics.durationSeconds();
        if (duration >= 1.0 && duration <= 4.0) {
            score += 15;
        } else if (duration >= 0.75 && duration <= 5.0) {
            score += 8;
        }

        double clipRms = metrics.clipRms();
        if (clipRms >= 750.0 && clipRms <= 2600.0) {
            score += 15;
        } else if (clipRms >= 500.0 && clipRms <= 3500.0) {
            score += 8;
        }

        double tinyRatio = metrics.tinyRatio();
        if (tinyRatio <= 0.35) {
            score += 10;
        } else if (tinyRatio <= 0.50) {
            score += 5;
        }

        if (metrics.significantRatio() >= 0.50) {
            score += 5;
        }

        if (isKnownRejectedPattern(metrics)) {
            score -= 12;
        }

        return Math.max(0, Math.min(100, score));
    }

    /**
     * Queues a copy. Once the queue exceeds 80 entries, the oldest are dropped first.
     */
    private static void enqueueTranscriptionCandidate(VoiceClip clip) {
        PENDING_TRANSCRIPTION_CANDIDATES.addLast(clip.copy());
        while (PENDING_TRANSCRIPTION_CANDIDATES.size() > MAX_PENDING_TRANSCRIPTION_CANDIDATES) {
            PENDING_TRANSCRIPTION_CANDIDATES.removeFirst();
        }
    }

    /**
     * Adds a signature only once. A duplicate is ignored and keeps its old position, so eviction
     * follows first insertion; each eviction also removes the key from the lookup map.
     */
    private static void rememberRejectedSignature(ClipMetrics metrics) {
        String signature = clipSignature(metrics);
        if (REJECT_SIGNATURE_LOOKUP.containsKey(signature)) {
            return;
        }
        REJECT_SIGNATURE_LOOKUP.put(signature, Boolean.TRUE);
        RECENT_REJECT_SIGNATURES.addLast(signature);
        while (RECENT_REJECT_SIGNATURES.size() > RECENT_REJECT_SIGNATURE_LIMIT) {
            String old = RECENT_REJECT_SIGNATURES.removeFirst();
            REJECT_SIGNATURE_LOOKUP.remove(old);
        }
    }

    private static boolean isKnownRejectedPattern(ClipMetrics metrics) {
        return REJECT_SIGNATURE_LOOKUP.containsKey(clipSignature(metrics));
    }

    /**
     * Buckets metrics so that similar clips share a signature: ratio in tenths, streak in pairs,
     * RMS in steps of 200, duration in half seconds, tiny ratio in tenths. Example: ratio 0.43,
     * streak 9, RMS 910, 1.3 s and tiny ratio 0.36 give 4:4:5:3:4.
     */
    private static String clipSignature(ClipMetrics metrics) {
        int speechBin = (int) Math.round(metrics.speechRatio() * 10.0);
        int streakBin = metrics.speechStreak() / 2;
        int rmsBin = (int) Math.round(metrics.clipRms() / 200.0);
        int durationBin = (int) Math.round(metrics.durationSeconds() * 2.0);
        int tinyBin = (int) Math.round(metrics.tinyRatio() * 10.0);
        return speechBin + ":" + streakBin + ":" + rmsBin + ":" + durationBin + ":" + tinyBin;
    }

    private static void pruneTranscriptionBudgetWindows(long nowMs) {
        pruneWindow(GLOBAL_TRANSCRIPTION_SEND_TIMES, nowMs);
        for (Deque<Long> times : PLAYER_TRANSCRIPTION_SEND_TIMES.values()) {
            pruneWindow(times, nowMs);
        }
    }

    /**
     * Timestamps are appended in call order, so pruning from the front stops at the first one
     * still inside the 60 s window.
     */
    private static void pruneWindow(Deque<Long> times, long nowMs) {
        while (!times.isEmpty() && (nowMs - times.peekFirst()) > TRANSCRIPTION_WINDOW_MS) {
            times.removeFirst();
        }
    }

    /**
     * Checks the global cap first, then the speaker's cap. The speaker's deque is created here
     * even when nothing is sent.
     */
    private static boolean canSpendTranscriptionBudget(UUID speakerId, long nowMs) {
        pruneTranscriptionBudgetWindows(nowMs);
        if (GLOBAL_TRANSCRIPTION_SEND_TIMES.size() >= TRANSCRIPTION_MAX_GLOBAL_PER_MINUTE) {
            return false;
        }
        Deque<Long> playerTimes = PLAYER_TRANSCRIPTION_SEND_TIMES.computeIfAbsent(speakerId, id -> new ArrayDeque<>());
        return playerTimes.size() < TRANSCRIPTION_MAX_PER_PLAYER_PER_MINUTE;
    }

    /**
     * Records one send in both the global and the speaker window. It is called only after
     * canSpendTranscriptionBudget has passed.
     */
    private static void markTranscriptionBudgetSpent(UUID speakerId, long nowMs) {
        GLOBAL_TRANSCRIPTION_SEND_TIMES.addLast(nowMs);
        PLAYER_TRANSCRIPTION_SEND_TIMES.computeIfAbsent(speakerId, id -> new ArrayDeque<>()).addLast(nowMs);
    }

    private static int getTotalClipCountInternal() {
        int total = 0;
        for (Deque<VoiceClip> deque : CLIPS_BY_SPEAKER.values()) {
            total += deque.size();
        }
        return total;
    }

    private enum TranscriptionVerdict {
        PENDING,
        APPROVED,
        REJECTED
    }

    /**
     * Running totals for one open capture, updated per packet so finalizeCapture can derive ratios
     * without rescanning the frames.
     */
    private static final class CaptureState {
        private final List<VoiceFrame> frames = new ArrayList<>();
        private long lastPacketMs;
        private long firstPacketMs;
        private int packetCount;
        private long totalPacketBytes;
        private int significantFrames;
        private int currentSignificantStreak;
        private int maxSignificantStreak;
        private int stageASpeechFrames;
        private int currentStageASpeechStreak;
        private int maxStageASpeechStreak;
        private long stageARmsSum;
        private int stageARmsSamples;
        private int totalDecodedSamples;
        private int activeDecodedSamples;
        private long decodedEnergy;

        private CaptureState(long nowMs) {
            this.lastPacketMs = nowMs;
            this.firstPacketMs = nowMs;
            this.packetCount = 0;
            this.totalPacketBytes = 0L;
            this.significantFrames = 0;
            this.currentSignificantStreak = 0;
            this.maxSignificantStreak = 0;
            this.stageASpeechFrames = 0;
            this.currentStageASpeechStreak = 0;
            this.maxStageASpeechStreak = 0;
            this.stageARmsSum = 0L;
            this.stageARmsSamples = 0;
            this.totalDecodedSamples = 0;
            this.activeDecodedSamples = 0;
            this.decodedEnergy = 0L;
        }
    }

    /**
     * Derived values for one closed capture, passed to the exporter and used for scoring and
     * signatures. speechRatio and speechStreak hold the stage A values.
     */
    public record ClipMetrics(
        int frameCount,
        double durationSeconds,
        double speechRatio,
        int speechStreak,
        double clipRms,
        int activeSamples,
            double significantRatio,
            double tinyRatio,
            double avgPacketBytes
    ) {
    }

    /**
     * The stored clip. Playback picks and transcription polling hand out deep copies, while the
     * stored instance keeps its own frame list.
     */
    public static final class VoiceClip {
        private final UUID clipId;
        private final UUID speakerId;
        private final long createdAtMs;
        private final List<VoiceFrame> frames;
        private final double speechRatio;
        private final double clipRms;
        private final int activeSamples;
        private final double durationSeconds;
        private final int transcriptionScore;
        private final boolean transcriptionCandidate;

    private VoiceClip(
        UUID clipId,
        UUID speakerId,
        long createdAtMs,
        List<VoiceFrame> frames,
        double speechRatio,
        double clipRms,
        int activeSamples,
        double durationSeconds,
        int transcriptionScore,
        boolean transcriptionCandidate
    ) {
            this.clipId = clipId;
            this.speakerId = speakerId;
            this.createdAtMs = createdAtMs;
            this.frames = frames;
            this.speechRatio = speechRatio;
            this.clipRms = clipRms;
            this.activeSamples = activeSamples;
            this.durationSeconds = durationSeconds;
            this.transcriptionScore = transcriptionScore;
            this.transcriptionCandidate = transcriptionCandidate;
        }

        public UUID clipId() {
            return clipId;
        }

        public UUID speakerId() {
            return speakerId;
        }

        public long createdAtMs() {
            return createdAtMs;
        }

        public List<VoiceFrame> frames() {
            return frames;
        }

        public double speechRatio() {
            return speechRatio;
        }

        public double clipRms() {
            return clipRms;
        }

        public int activeSamples() {
            return activeSamples;
        }

        public double durationSeconds() {
            return durationSeconds;
        }

        public int transcriptionScore() {
            return transcriptionScore;
        }

        public boolean transcriptionCandidate() {
            return transcriptionCandidate;
        }

        /**
         * Clones each frame's byte array, so the copy shares no packet bytes with the original.
         * The clipId is kept, so verdict lookups by id still match.
         */
        private VoiceClip copy() {
            List<VoiceFrame> copiedFrames = new ArrayList<>(this.frames.size());
            for (VoiceFrame frame : this.frames) {
                copiedFrames.add(new VoiceFrame(frame.opusData().clone(), frame.whispering()));
            }
            return new VoiceClip(
                    this.clipId,
                    this.speakerId,
                    this.createdAtMs,
                    copiedFrames,
                    this.speechRatio,
                    this.clipRms,
                    this.activeSamples,
                    this.durationSeconds,
                    this.transcriptionScore,
                    this.transcriptionCandidate
            );
        }
    }

    /**
     * Holds one encoded packet and its whisper flag. The constructor is private, and every call in
     * the store passes a cloned byte array.
     */
    public static final class VoiceFrame {
        private final byte[] opusData;
        private final boolean whispering;

        private VoiceFrame(byte[] opusData, boolean whispering) {
            this.opusData = opusData;
            this.whispering = whispering;
        }

        public byte[] opusData() {
            return opusData;
        }

        public boolean whispering() {
            return whispering;
        }
    }

    /**
     * A backlog entry kept per speaker. Callers see it only as its text or as a
     * VoiceTranscriptSnippet.
     */
    private record ApprovedTranscript(
            UUID clipId,
            UUID speakerId,
            String text,
            double confidence,
            long createdAtMs
    ) {
    }

    /**
     * The public view returned by peekApprovedTranscript. It carries the clipId needed by
     * consumeApprovedTranscript.
     */
    public record VoiceTranscriptSnippet(
            UUID clipId,
            UUID speakerId,
            String text,
            double confidence,
            long createdAtMs
    ) {
    }
}
