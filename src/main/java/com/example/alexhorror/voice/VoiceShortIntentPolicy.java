/*
 * Decides whether a recognised utterance or a short audio capture is strong enough to act on. A
 * transcript counts only if its confidence is at least 0.78 and its normalised text exactly equals
 * one listed phrase. A capture counts only if it passes five fixed thresholds together.
 */
package com.example.alexhorror.voice;

import java.util.Locale;
import java.util.Set;

public final class VoiceShortIntentPolicy {

    private static final double MIN_INTENT_CONFIDENCE = 0.78;

    private static final Set<String> HIGH_SIGNAL_PHRASES = Set.of(
            "alex", "help", "help me", "run", "stop", "wait", "hide", "behind you",
            "who is there", "whos there", "where are you", "are you here", "i heard something", "something is here");

    private VoiceShortIntentPolicy() {
    }

    public static boolean isHighSignalTranscript(String rawText, double confidence) {
        if (rawText == null || confidence < MIN_INTENT_CONFIDENCE) {
            return false;
        }
        String normalized = normalize(rawText);
        // The match is on the whole string: "Help me!" becomes "help me" and matches, but "please
        // help me" does not.
        return HIGH_SIGNAL_PHRASES.contains(normalized);
    }

    public static boolean isStrongShortSpeechCapture(double durationSeconds,
                                                     int activeSamples,
                                                     double clipRms,
                                                     double speechRatio,
                                                     int speechStreak) {
        // All five thresholds must hold. A capture of 0.4 s with 1000 active samples, RMS 800,
        // ratio 0.65 and streak 8 passes, while the same capture with streak 7 fails.
        return durationSeconds >= 0.35
                && activeSamples >= 900
                && clipRms >= 700.0
                && speechRatio >= 0.60
                && speechStreak >= 8;
    }

    private static String normalize(String value) {
        // Apostrophes are dropped and other punctuation becomes spaces, then collapsed, so
        // "Who's there?" gives "whos there".
        return value.toLowerCase(Locale.ROOT)
                .replace("'", "")
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
