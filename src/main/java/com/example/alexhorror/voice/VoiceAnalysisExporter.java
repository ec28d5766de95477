/*
 * exportClip formats one row from the speaker, the verdict, the frame count and the clip metrics.
 * It appends the row to voice-analysis.csv in the configured folder, creating the folder first if
 * needed. Both methods are synchronized on the class, so the counter and the file appends from
 * different threads do not interleave. resetSessionCounter restarts the session_clip numbering but
 * leaves the file as it is.
 */
package com.example.alexhorror.voice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Writes one CSV row per finished capture for tuning the clip gates, when the JVM property
 * alexhorror.voice.analysisDir names a folder. Without it nothing is written.
 */
public final class VoiceAnalysisExporter {
    private static final String DIR_PROPERTY = "alexhorror.voice.analysisDir";
    private static final String FILE_NAME = "voice-analysis.csv";
    private static final String HEADER = "session_clip,time_ms,speaker,accepted,verdict,frames,duration_s,speech_ratio,"
        + "speech_streak,clip_rms,active_samples,significant_ratio,tiny_ratio,avg_packet_bytes\n";

    /**
     * Advanced only when the property is set, so after a reset the first exported clip is numbered
     * 1.
     */
    private static int sessionClipIndex = 0;

    private VoiceAnalysisExporter() {
    }

    public static synchronized void resetSessionCounter() {
        sessionClipIndex = 0;
    }

    public static synchronized void exportClip(UUID speakerId,
                                               boolean accepted,
                                               String verdict,
                                               VoiceClipStore.ClipMetrics metrics,
                                               List<VoiceClipStore.VoiceFrame> frames) {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null) {
            return;
        }

        sessionClipIndex++;
        // Locale.ROOT keeps the decimal separator a dot, so numbers add no commas to the row. The
        // column order must match HEADER.
        String row = String.format(Locale.ROOT, "%d,%d,%s,%b,%s,%d,%.3f,%.3f,%d,%.1f,%d,%.3f,%.3f,%.1f\n",
            sessionClipIndex,
            System.currentTimeMillis(),
            speakerId,
            accepted,
            verdict,
            frames.size(),
            metrics.durationSeconds(),
            metrics.speechRatio(),
            metrics.speechStreak(),
            metrics.clipRms(),
            metrics.activeSamples(),
            metrics.significantRatio(),
            metrics.tinyRatio(),
            metrics.avgPacketBytes());
        try {
            Path folder = Paths.get(dir);
            Files.createDirectories(folder);
            Path file = folder.resolve(FILE_NAME);
            // The header is written only when the file does not yet exist, so later sessions
            // append below the earlier rows.
            if (!Files.exists(file)) {
                Files.writeString(file, HEADER, StandardCharsets.UTF_8);
            }
            Files.writeString(file, row, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // On failure the row is lost and only a warning is logged. The counter has already
            // advanced, so session_clip shows a gap.
            VoiceDebug.warn("analysis export failed dir={} err={}", dir, ex.toString());
        }
    }
}
