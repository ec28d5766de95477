/*
 * analyzePacket decodes a packet to PCM and measures its RMS, its share of samples at magnitude
 * 500 or more, and its zero-crossing rate. Silent and noise-like frames are dropped before any
 * scoring. The remaining frames get a score that mixes level above the floor, active share and
 * tonality. A score of 0.35 keeps the frame; 0.60, together with enough level and activity, marks
 * it as core speech. Per-speaker decoders and floors sit in one map guarded by the class lock
 * until clear closes them.
 */
package com.example.alexhorror.voice;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stage A check of a single microphone packet. The packet is decoded with the speaker's own Opus
 * decoder and scored against that speaker's running noise floor. Loud broadband noise (many zero
 * crossings) and silence are dropped; voiced, speech-like frames are kept.
 */
public final class VoiceSpeechGate {
    private static final int ACTIVE_SAMPLE_LEVEL = 500;
    private static final int SILENCE_RMS = 40;
    // Voiced speech crosses zero on about 0.01 to 0.1 of samples at 48 kHz; white noise on nearly half.
    private static final double MAX_SPEECH_ZERO_CROSSING_RATE = 0.30;
    private static final double INITIAL_NOISE_FLOOR_RMS = 150.0;
    private static final double MIN_NOISE_FLOOR_RMS = 40.0;
    private static final double NOISE_FLOOR_FALL_RATE = 0.30;
    private static final double NOISE_FLOOR_RISE_RATE = 0.05;
    // Kept speech nudges the floor up only slowly, so a long sentence does not drown itself.
    private static final double NOISE_FLOOR_SPEECH_RISE_RATE = 0.002;
    // A frame 16 times louder than the floor gets the full level score.
    private static final double FULL_SCORE_SNR_DOUBLINGS = 4.0;
    private static final double FULL_SCORE_ACTIVE_RATIO = 0.5;
    private static final double LEVEL_WEIGHT = 0.5;
    private static final double ACTIVE_WEIGHT = 0.3;
    private static final double TONALITY_WEIGHT = 0.2;
    private static final double KEEP_VAD_SCORE = 0.35;
    private static final double CORE_VAD_SCORE = 0.60;
    private static final int CORE_MIN_RMS = 350;
    private static final double CORE_MIN_ACTIVE_RATIO = 0.15;

    /**
     * An entry is created on a speaker's first packet and stays until clear.
     */
    private static final Map<UUID, SpeakerState> SPEAKERS = new HashMap<>();

    private VoiceSpeechGate() {
    }

    public static synchronized PacketAnalysis analyzePacket(UUID speakerId, byte[] opusData) {
        SpeakerState state = SPEAKERS.get(speakerId);
        // Without a server API or a decoder, no state is stored, so the speaker's next packet
        // tries again.
        if (state == null) {
            VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
            OpusDecoder decoder = api == null ? null : api.createDecoder();
            if (decoder == null) {
                // The initial floor is reported because no speaker state exists yet.
                return PacketAnalysis.dropped("decoder_unavailable", 0, 0, 0, INITIAL_NOISE_FLOOR_RMS);
            }
            state = new SpeakerState(decoder);
            SPEAKERS.put(speakerId, state);
        }

        short[] pcm;
        try {
            pcm = state.decoder.decode(opusData);
        } catch (Exception ex) {
            VoiceDebug.log("speech gate decode failed speaker={} err={}", speakerId, ex.toString());
            return PacketAnalysis.dropped("decode_error", 0, 0, 0, state.noiseFloorRms);
        }
        if (pcm == null || pcm.length == 0) {
            return PacketAnalysis.dropped("decode_empty", 0, 0, 0, state.noiseFloorRms);
        }

        double energy = 0.0;
        int activeSamples = 0;
        int zeroCrossings = 0;
        for (int i = 0; i < pcm.length; i++) {
            int sample = pcm[i];
            energy += (double) sample * sample;
            if (Math.abs(sample) >= ACTIVE_SAMPLE_LEVEL) {
                activeSamples++;
            }
            // A crossing is a sign change between neighbouring samples, with zero counted as
            // positive.
            if (i > 0 && (sample >= 0) != (pcm[i - 1] >= 0)) {
                zeroCrossings++;
            }
        }
        // Root mean square of the frame; a square wave of amplitude 1000 gives 1000.
        int rms = (int) Math.round(Math.sqrt(energy / pcm.length));
        double activeRatio = activeSamples / (double) pcm.length;
        double zeroCrossingRate = zeroCrossings / (double) pcm.length;
        // The floor from before this frame is used for scoring and reporting; the update below
        // affects only later frames.
        double floor = state.noiseFloorRms;

        // Silent and noise-like frames still move the floor, at the non-speech rates.
        if (rms < SILENCE_RMS) {
            state.followNoiseFloor(rms, false);
            return PacketAnalysis.dropped("silence", rms, pcm.length, activeSamples, floor);
        }
        if (zeroCrossingRate > MAX_SPEECH_ZERO_CROSSING_RATE) {
            state.followNoiseFloor(rms, false);
            return PacketAnalysis.dropped("noise_like", rms, pcm.length, activeSamples, floor);
        }

        // Example: rms 1200 over a floor of 150 is three doublings (log2 of 8), giving a level
        // score of 0.75. An rms below the floor gives a negative value, which is clamped to 0.
        double snrDoublings = Math.log(rms / floor) / Math.log(2.0);
        double levelScore = clamp01(snrDoublings / FULL_SCORE_SNR_DOUBLINGS);
        double activeScore = clamp01(activeRatio / FULL_SCORE_ACTIVE_RATIO);
        // Tonality is 1 with no crossings and 0 at the 0.30 limit; a rate of 0.06 gives 0.8.
        double tonalityScore = clamp01(1.0 - zeroCrossingRate / MAX_SPEECH_ZERO_CROSSING_RATE);
        // The weights sum to 1, so the score stays within 0 to 1. Continuing the example with an
        // active ratio of 0.25 (score 0.5): 0.5*0.75 + 0.3*0.5 + 0.2*0.8 = 0.685. That frame is
        // kept, and with rms 1200 and a ratio of at least 0.15 it is also core.
        double vadScore = LEVEL_WEIGHT * levelScore + ACTIVE_WEIGHT * activeScore + TONALITY_WEIGHT * tonalityScore;

        boolean keep = vadScore >= KEEP_VAD_SCORE;
        boolean core = keep
            && vadScore >= CORE_VAD_SCORE
            && rms >= CORE_MIN_RMS
            && activeRatio >= CORE_MIN_ACTIVE_RATIO;
        // Kept frames raise the floor at only 0.002 per frame, while any quieter frame pulls it
        // down at 0.30.
        state.followNoiseFloor(rms, keep);
        String reason = core ? "speech" : keep ? "weak_speech" : "low_vad";
        return new PacketAnalysis(keep, reason, core, rms, pcm.length, activeSamples, vadScore, (int) Math.round(floor));
    }

    // Server stop or store reset.
    public static synchronized void clear() {
        // Decoders are closed before the map is emptied. A later packet creates a fresh decoder,
        // and its floor starts again at 150.
        SPEAKERS.values().forEach(state -> state.decoder.close());
        SPEAKERS.clear();
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static final class SpeakerState {
        private final OpusDecoder decoder;
        private double noiseFloorRms = INITIAL_NOISE_FLOOR_RMS;

        private SpeakerState(OpusDecoder decoder) {
            this.decoder = decoder;
        }

        // Falls quickly towards quieter frames and rises slowly towards louder ones.
        private void followNoiseFloor(int rms, boolean speech) {
            double rate = rms < noiseFloorRms
                ? NOISE_FLOOR_FALL_RATE
                : speech ? NOISE_FLOOR_SPEECH_RISE_RATE : NOISE_FLOOR_RISE_RATE;
            // Moves the floor by a fraction of the gap. A floor of 150 and a silent frame of rms
            // 20 give 150 - 130*0.3 = 111. The floor never goes below 40.
            noiseFloorRms = Math.max(MIN_NOISE_FLOOR_RMS, noiseFloorRms + (rms - noiseFloorRms) * rate);
        }
    }

    public record PacketAnalysis(
        boolean keepFrame,
        String reason,
        boolean coreSpeech,
        int rms,
        int sampleCount,
        int activeSamples,
        double vadScore,
        int noiseFloorRms
    ) {
        private static PacketAnalysis dropped(String reason, int rms, int sampleCount, int activeSamples, double noiseFloorRms) {
            // Dropped frames report a score of 0 and the floor rounded to an int.
            return new PacketAnalysis(false, reason, false, rms, sampleCount, activeSamples, 0.0, (int) Math.round(noiseFloorRms));
        }
    }
}
