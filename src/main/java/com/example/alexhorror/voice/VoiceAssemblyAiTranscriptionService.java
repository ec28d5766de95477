/*
 * Turns captured voice clips into approved transcripts using the AssemblyAI HTTP API. While a
 * session is running, a single daemon scheduler runs a cycle every few seconds. Each cycle takes
 * one candidate clip from VoiceClipStore, decodes its Opus frames to 16-bit mono PCM, wraps them
 * as WAV, uploads the bytes, creates a transcript job and polls it. The result becomes accepted,
 * rejected or transient. Accepted text is pushed to the clip store, transcript memory, AlexMind
 * and the message reaction controller, while transient failures requeue the clip a limited number
 * of times. Cycles and the public setters all run under the class lock.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexMessageReactionController;
import com.example.alexhorror.AlexMind;
import com.example.alexhorror.VoiceTranscriptMemoryStore;
import com.example.alexhorror.config.DiscLootConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class VoiceAssemblyAiTranscriptionService {
    /**
     * The alexhorror.assemblyai.baseUrl system property can redirect the base URL. It is read once
     * at class load, so the upload and transcript URLs below stay fixed for the JVM's lifetime.
     */
    private static final String ASSEMBLY_BASE_URL = System.getProperty("alexhorror.assemblyai.baseUrl", "https://api.assemblyai.com");
    private static final String ASSEMBLY_UPLOAD_URL = ASSEMBLY_BASE_URL + "/v2/upload";
    private static final String ASSEMBLY_TRANSCRIPT_URL = ASSEMBLY_BASE_URL + "/v2/transcript";
    /**
     * The WAV header declares this rate with one channel, so it must match what the Opus decoder
     * outputs or the uploaded audio plays at the wrong speed.
     */
    private static final int SAMPLE_RATE = 48_000;
    private static final int WORKER_INTERVAL_SECONDS = 3;
    /**
     * With the 1.2 s sleep between polls, a job gets at most 15 status requests, about 18 s of
     * sleeping plus request time, before the cycle gives up with a transient error.
     */
    private static final int MAX_POLL_ATTEMPTS = 15;
    /**
     * This is the number of transient failures allowed per clip before it is rejected, so a clip
     * is attempted at most three times (stored counts 0, 1 and 2).
     */
    private static final int MAX_RETRIES_PER_CLIP = 2;
    /**
     * These thresholds are used by isUsableSpeechTranscript and apply only to transcripts that the
     * short-intent policy did not already accept as high-signal.
     */
    private static final double MIN_TRANSCRIPT_CONFIDENCE = 0.50;
    private static final int MIN_ALNUM_CHARS = 10;
    private static final int MIN_TOKEN_COUNT = 3;

    /**
     * The client is shared; the 5 s limit covers connecting only, and each request sets its own
     * overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();
    /**
     * A single daemon thread means cycles never overlap, and the thread does not keep the JVM
     * alive at shutdown.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "alexhorror-assemblyai");
        t.setDaemon(true);
        return t;
    });

    /**
     * running follows the voice chat server session and enabled is the user switch; a cycle
     * proceeds only when both are true and an API key resolves.
     */
    private static volatile boolean enabled = true;
    private static volatile String runtimeApiKeyOverride;
    private static volatile boolean running;
    /**
     * Guarded by the class lock, this stays true after stopSession, so the repeating task is
     * scheduled once per JVM and later sessions reuse it.
     */
    private static boolean workerScheduled;
    private static volatile String lastStatus = "idle";
    private static volatile String lastError = "none";

    /**
     * Holds the transient failure count per clip id; it is accessed only under the class lock,
     * from cycles via runCycleNow and from stopSession.
     */
    private static final Map<UUID, Integer> retries = new HashMap<>();

    /**
     * These are cumulative counters for getStatusLine; stopSession does not reset them, so they
     * span sessions.
     */
    private static long polledCandidates;
    private static long submittedJobs;
    private static long approvedTranscripts;
    private static long rejectedTranscripts;
    private static long transientFailures;

    private VoiceAssemblyAiTranscriptionService() {
    }

    /**
     * A second call while running is ignored. A restart after stopSession only flips the flags
     * back, because the task scheduled the first time (2 s initial delay, then 3 s from the end of
     * one cycle to the start of the next) is still active.
     */
    public static synchronized void startSession() {
        if (running) {
            return;
        }
        running = true;
        enabled = true;
        if (workerScheduled) {
            return;
        }
        workerScheduled = true;
        EXECUTOR.scheduleWithFixedDelay(
            VoiceAssemblyAiTranscriptionService::runCycleNow,
            2,
            WORKER_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }

    /**
     * The scheduled task is not cancelled; later cycles return early because running is false.
     * Being synchronized, this waits for any in-progress cycle to finish before clearing the retry
     * counts.
     */
    public static synchronized void stopSession() {
        enabled = false;
        running = false;
        retries.clear();
        lastStatus = "stopped";
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
        lastStatus = value ? "enabled" : "disabled";
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The key is trimmed, and one that is blank after trimming is ignored by resolveApiKey, which
     * then falls back to the config value.
     */
    public static synchronized void setApiKey(String key) {
        runtimeApiKeyOverride = key == null ? null : key.trim();
    }

    public static synchronized void clearApiKey() {
        runtimeApiKeyOverride = null;
    }

    public static boolean hasApiKey() {
        String resolved = resolveApiKey();
        return resolved != null && !resolved.isBlank();
    }

    /**
     * It holds the class lock, so it waits for any running cycle, which can last through a full
     * upload and polling sequence.
     */
    public static synchronized String getStatusLine() {
        return "enabled=" + enabled
            + ", keyConfigured=" + hasApiKey()
            + ", running=" + running
            + ", polled=" + polledCandidates
            + ", submitted=" + submittedJobs
            + ", approved=" + approvedTranscripts
            + ", rejected=" + rejectedTranscripts
            + ", transientFailures=" + transientFailures
            + ", lastStatus=" + lastStatus
            + ", lastError=" + lastError;
    }

    /**
     * Entry point for the scheduler and for manual triggers. The lock is held for the whole cycle,
     * including HTTP calls and poll sleeps, so one cycle runs at a time and the other synchronized
     * methods wait for it.
     */
    public static synchronized void runCycleNow() {
        runCycleSafely();
    }

    /**
     * It catches everything a cycle throws so the fixed-delay task keeps running, since an
     * exception escaping a scheduled task stops its later executions.
     */
    private static void runCycleSafely() {
        try {
            runCycle();
        } catch (Exception ex) {
            transientFailures++;
            lastStatus = "worker_error";
            lastError = ex.toString();
            VoiceDebug.warn("assemblyai worker cycle error err={}", ex.toString());
        }
    }

    private static void runCycle() {
        String activeApiKey = resolveApiKey();
        // This is a quiet no-op when stopped, disabled or without a key, and in that case no clip
        // is taken from the store.
        if (!running || !enabled || activeApiKey == null || activeApiKey.isBlank()) {
            return;
        }

        VoiceClipStore.VoiceClip clip = VoiceClipStore.pollTranscriptionCandidate();
        if (clip == null) {
            return;
        }

        // Each clip taken is counted, including retries of the same clip.
        polledCandidates++;
        Outcome outcome = transcribeCandidate(clip, activeApiKey);
        // Accepted text goes to the clip store first, then transcript memory, AlexMind and the
        // reaction queue; the retry entry is then removed so the clip id leaves no stale count.
        if (outcome.type == Outcome.Type.ACCEPTED) {
            VoiceClipStore.markTranscriptionApproved(clip.clipId(), clip.speakerId(), outcome.acceptedText, outcome.acceptedConfidence);
            VoiceTranscriptMemoryStore.appendApprovedTranscript(
                clip.speakerId(),
                outcome.acceptedText,
                outcome.acceptedConfidence
            );
            AlexMind.rememberApprovedVoice(clip.speakerId(), outcome.acceptedText, outcome.acceptedConfidence);
            queueMessageReaction(clip.speakerId(), outcome.acceptedText);
            retries.remove(clip.clipId());
            approvedTranscripts++;
            lastStatus = "approved";
            return;
        }

        if (outcome.type == Outcome.Type.REJECTED) {
            VoiceClipStore.markTranscriptionRejected(clip.clipId());
            retries.remove(clip.clipId());
            rejectedTranscripts++;
            lastStatus = "rejected";
            return;
        }

        // On the transient path, the third transient failure of a clip finds a count of 2, which
        // is not below 2, so the clip is rejected instead of requeued.
        transientFailures++;
        int retryCount = retries.getOrDefault(clip.clipId(), 0);
        if (retryCount < MAX_RETRIES_PER_CLIP) {
            retries.put(clip.clipId(), retryCount + 1);
            VoiceClipStore.requeueTranscriptionCandidate(clip);
            lastStatus = "retrying";
        } else {
            VoiceClipStore.markTranscriptionRejected(clip.clipId());
            retries.remove(clip.clipId());
            rejectedTranscripts++;
            lastStatus = "rejected_after_retries";
        }
    }

    /**
     * This runs the reaction on the server thread through execute, because it is called from the
     * worker thread. It is skipped silently for a null speaker, blank text or when no server is
     * running.
     */
    private static void queueMessageReaction(UUID speakerId, String text) {
        if (speakerId == null || text == null || text.isBlank()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        server.execute(() -> {
            // The player is looked up when the task runs on the server thread; if the speaker is
            // not found, nothing happens.
            ServerPlayer player = server.m_6846_().m_11259_(speakerId);
            if (player != null) {
                AlexMessageReactionController.onPlayerMessage(player, text);
            }
        });
    }

    /**
     * Steps that may succeed later (decode, upload, job creation, poll timeout, exceptions) yield
     * a transient error and a retry. Only a transcript whose status is error, or one that fails
     * the usability check, is rejected outright. lastError records which step failed.
     */
    private static Outcome transcribeCandidate(VoiceClipStore.VoiceClip clip, String apiKey) {
        byte[] wavBytes = toWav(clip);
        VoiceDebug.log("transcribeCandidate: clip={} frames={} encodedWavBytes={}", clip.clipId(), clip.frames().size(), wavBytes.length);
        if (wavBytes.length == 0) {
            lastError = "decode_empty";
            VoiceDebug.warn("transcribeCandidate: WAV encoding produced 0 bytes for clip {}", clip.clipId());
            return Outcome.transientError();
        }

        try {
            String uploadUrl = uploadAudio(wavBytes, apiKey);
            if (uploadUrl == null || uploadUrl.isBlank()) {
                lastError = "upload_failed";
                VoiceDebug.warn("transcribeCandidate: uploadAudio returned null/blank for clip {}", clip.clipId());
                return Outcome.transientError();
            }

            String transcriptId = createTranscriptJob(uploadUrl, apiKey);
            if (transcriptId == null || transcriptId.isBlank()) {
                lastError = "job_create_failed";
                VoiceDebug.warn("transcribeCandidate: createTranscriptJob returned null/blank for clip {}", clip.clipId());
                return Outcome.transientError();
            }

            // The job is counted as soon as it exists, even if polling later times out.
            submittedJobs++;
            TranscriptPollResult result = pollTranscriptResult(transcriptId, apiKey);
            if (result == null) {
                lastError = "poll_timeout";
                return Outcome.transientError();
            }

            if (result.errorStatus) {
                lastError = "transcript_error";
                return Outcome.rejected();
            }

            if (!result.completed) {
                lastError = "transcript_incomplete";
                return Outcome.transientError();
            }

            if (!isUsableSpeechTranscript(result.text, result.confidence)) {
                return Outcome.rejected();
            }

            return Outcome.accepted(result.text, result.confidence);
        } catch (Exception ex) {
            lastError = ex.toString();
            VoiceDebug.warn("assemblyai transcribe failed clip={} err={}", clip.clipId(), ex.toString());
            return Outcome.transientError();
        }
    }

    /**
     * It sends the raw WAV as the request body and returns upload_url from the JSON reply. A
     * non-2xx status or a missing field gives null, and a malformed body throws; the caller treats
     * both as transient.
     */
    private static String uploadAudio(byte[] wavBytes, String apiKey) throws Exception {
        VoiceDebug.log("uploadAudio: sending {} bytes to {}", wavBytes.length, ASSEMBLY_UPLOAD_URL);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ASSEMBLY_UPLOAD_URL))
            .timeout(Duration.ofSeconds(25))
            .header("authorization", apiKey)
            .header("content-type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(wavBytes))
            .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        VoiceDebug.log("uploadAudio: response status={} body={}", response.statusCode(), response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            VoiceDebug.warn("uploadAudio: failed with status {} body: {}", response.statusCode(), response.body());
            return null;
        }

        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        String uploadUrl = root.has("upload_url") ? root.get("upload_url").getAsString() : null;
        VoiceDebug.log("uploadAudio: extracted upload_url={}", uploadUrl);
        return uploadUrl;
    }

    /**
     * It requests automatic language detection and lists two speech models in the order given. It
     * returns the job id, or null on a non-2xx status or a reply without an id.
     */
    private static String createTranscriptJob(String uploadUrl, String apiKey) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("audio_url", uploadUrl);
        body.addProperty("language_detection", true);
        JsonArray speechModels = new JsonArray();
        speechModels.add("universal-3-pro");
        speechModels.add("universal-2");
        body.add("speech_models", speechModels);

        VoiceDebug.log("createTranscriptJob: posting to {} with audio_url={}", ASSEMBLY_TRANSCRIPT_URL, uploadUrl);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ASSEMBLY_TRANSCRIPT_URL))
            .timeout(Duration.ofSeconds(25))
            .header("authorization", apiKey)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        VoiceDebug.log("createTranscriptJob: response status={} body={}", response.statusCode(), response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            VoiceDebug.warn("createTranscriptJob: failed with status {} body: {}", response.statusCode(), response.body());
            return null;
        }

        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        String transcriptId = root.has("id") 
            ? root.get("id").getAsString() 
            : null;
        VoiceDebug.log("createTranscriptJob: extracted transcript id={}", transcriptId);
        return transcriptId;
    }

    /**
     * It returns a completed result with text and confidence (null fields become empty text and
     * 0.0) or an error result for status error. It returns null on a non-2xx reply, or after
     * MAX_POLL_ATTEMPTS in other states such as queued or processing.
     */
    private static TranscriptPollResult pollTranscriptResult(String transcriptId, String apiKey) throws Exception {
        for (int i = 0; i < MAX_POLL_ATTEMPTS; i++) {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ASSEMBLY_TRANSCRIPT_URL + "/" + transcriptId))
                .timeout(Duration.ofSeconds(15))
                .header("authorization", apiKey)
                .GET()
                .build();

            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return null;
            }

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            String status = root.has("status") ? root.get("status").getAsString() : "";
            if ("completed".equalsIgnoreCase(status)) {
                String text = root.has("text") && !root.get("text").isJsonNull()
                    ? root.get("text").getAsString()
                    : "";
                double confidence = root.has("confidence") && !root.get("confidence").isJsonNull()
                    ? root.get("confidence").getAsDouble()
                    : 0.0;
                return new TranscriptPollResult(true, false, text, confidence);
            }
            if ("error".equalsIgnoreCase(status)) {
                return new TranscriptPollResult(false, true, "", 0.0);
            }

            // This sleeps on the worker thread while the class lock is still held.
            Thread.sleep(1_200L);
        }

        return null;
    }

    /**
     * The runtime override wins over the config value, and blank values at either level count as
     * absent, so null means no usable key.
     */
    private static String resolveApiKey() {
        if (runtimeApiKeyOverride != null && !runtimeApiKeyOverride.isBlank()) {
            return runtimeApiKeyOverride;
        }

        String configured = DiscLootConfig.assemblyAiApiKeyOverride();
        if (configured != null && !configured.isBlank()) {
            return configured;
        }

        return null;
    }

    /**
     * Example: "Hello, there friend!" normalizes to "Hello there friend", giving 3 tokens and 16
     * alphanumeric characters with six vowel-like letters. It passes if confidence is at least
     * 0.50 and the tokens are not soup.
     */
    private static boolean isUsableSpeechTranscript(String text, double confidence) {
        if (text == null) {
            return false;
        }

        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }

        // Runs of anything other than letters, digits and apostrophes become single spaces, so the
        // split on one space below yields clean tokens and contractions stay one token.
        String normalized = trimmed.replaceAll("[^\\p{L}\\p{N}']+", " ").trim();

        // High-signal transcripts pass before the length and confidence checks below.
        if (VoiceShortIntentPolicy.isHighSignalTranscript(normalized, confidence)) {
            return true;
        }

        // For text with no letters or digits, normalized is empty and split gives one empty token,
        // but the alphanumeric length check then rejects it.
        int tokenCount = normalized.split(" ").length;
        String alnum = normalized.replaceAll("[^\\p{L}\\p{N}]", "");
        int vowelLikeCount = countVowelLikeChars(alnum);
        if (alnum.length() < MIN_ALNUM_CHARS) {
            return false;
        }
        if (tokenCount < MIN_TOKEN_COUNT) {
            return false;
        }
        if (confidence < MIN_TRANSCRIPT_CONFIDENCE) {
            return false;
        }
        if (containsTokenSoup(normalized)) {
            return false;
        }

        return vowelLikeCount >= 3;
    }

    /**
     * It counts a, e, i, o, u and y case-insensitively; other letters, including accented vowels,
     * are not counted.
     */
    private static int countVowelLikeChars(String alnum) {
        if (alnum == null || alnum.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < alnum.length(); i++) {
            char c = Character.toLowerCase(alnum.charAt(i));
            if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y') {
                count++;
            }
        }
        return count;
    }

    /**
     * A token counts as gibberish when it has at most one character, a run of four identical
     * characters, is a mix of digits and letters of at most 4 characters, or has three or more
     * letters and none vowel-like. The text is soup once gibberish tokens reach max(2, half the
     * token count): with 5 tokens 2 suffice, with 8 tokens 4 are needed.
     */
    private static boolean containsTokenSoup(String text) {
        String[] tokens = text.split(" ");
        if (tokens.length == 0) {
            return true;
        }

        int gibberishTokens = 0;
        for (String token : tokens) {
            String cleaned = token.replaceAll("[^\\p{L}\\p{N}]", "");
            if (cleaned.length() <= 1) {
                gibberishTokens++;
                continue;
            }
            if (hasLongRepeatedRun(cleaned, 4)) {
                gibberishTokens++;
                continue;
            }

            int digitCount = 0;
            int letterCount = 0;
            for (int i = 0; i < cleaned.length(); i++) {
                char c = cleaned.charAt(i);
                if (Character.isDigit(c)) {
                    digitCount++;
                } else if (Character.isLetter(c)) {
                    letterCount++;
                }
            }

            if (digitCount > 0 && letterCount > 0 && cleaned.length() <= 4) {
                gibberishTokens++;
                continue;
            }
            if (letterCount >= 3 && countVowelLikeChars(cleaned) == 0) {
                gibberishTokens++;
            }
        }

        return gibberishTokens >= Math.max(2, tokens.length / 2);
    }

    /**
     * The check is case-insensitive: "Nooo" has a run of three o's and returns false, while
     * "noooo" reaches four and returns true.
     */
    private static boolean hasLongRepeatedRun(String token, int runLength) {
        if (token == null || token.length() < runLength) {
            return false;
        }

        int streak = 1;
        for (int i = 1; i < token.length(); i++) {
            if (Character.toLowerCase(token.charAt(i)) == Character.toLowerCase(token.charAt(i - 1))) {
                streak++;
                if (streak >= runLength) {
                    return true;
                }
            } else {
                streak = 1;
            }
        }
        return false;
    }

    /**
     * It writes a 44-byte PCM WAV header followed by little-endian samples. For 48,000 samples
     * (one second): dataSize 96,000, RIFF size 96,036, buffer 96,044 bytes, byte rate 96,000,
     * block align 2. An empty decode returns zero bytes, which the caller treats as transient.
     */
    private static byte[] toWav(VoiceClipStore.VoiceClip clip) {
        short[] pcm = decodeToPcm(clip.frames());
        if (pcm.length == 0) {
            return new byte[0];
        }

        int dataSize = pcm.length * 2;
        int fileSize = 36 + dataSize;
        ByteBuffer buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[] {'R', 'I', 'F', 'F'});
        buf.putInt(fileSize);
        buf.put(new byte[] {'W', 'A', 'V', 'E'});
        buf.put(new byte[] {'f', 'm', 't', ' '});
        buf.putInt(16);
        // Format code 1 (uncompressed PCM), then one channel.
        buf.putShort((short) 1);
        buf.putShort((short) 1);
        buf.putInt(SAMPLE_RATE);
        buf.putInt(SAMPLE_RATE * 2);
        buf.putShort((short) 2);
        buf.putShort((short) 16);
        buf.put(new byte[] {'d', 'a', 't', 'a'});
        buf.putInt(dataSize);
        for (short sample : pcm) {
            buf.putShort(sample);
        }
        return buf.array();
    }

    /**
     * One decoder serves the whole clip and is closed in finally. Frames with no data or empty
     * output are skipped, and any exception discards the whole clip by returning an empty array.
     * Decoded chunks are then concatenated in frame order.
     */
    private static short[] decodeToPcm(List<VoiceClipStore.VoiceFrame> frames) {
        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            VoiceDebug.warn("decodeToPcm: SERVER_API is null");
            return new short[0];
        }

        OpusDecoder decoder = api.createDecoder();
        if (decoder == null) {
            VoiceDebug.warn("decodeToPcm: decoder is null from api");
            return new short[0];
        }

        List<short[]> chunks = new ArrayList<>();
        int total = 0;
        int decodedFrames = 0;
        try {
            for (VoiceClipStore.VoiceFrame frame : frames) {
                byte[] data = frame.opusData();
                if (data == null || data.length == 0) {
                    continue;
                }
                short[] decoded = decoder.decode(data);
                if (decoded != null && decoded.length != 0) {
                    chunks.add(decoded);
                    total += decoded.length;
                    decodedFrames++;
                }
            }
        } catch (Exception ex) {
            VoiceDebug.warn("assemblyai decode failed err={}", ex.toString());
            return new short[0];
        } finally {
            try {
                decoder.close();
            } catch (Exception ignored) {
            }
        }

        VoiceDebug.log("decodeToPcm: frames={} decodedFrames={} totalSamples={}", frames.size(), decodedFrames, total);
        short[] merged = new short[total];
        int offset = 0;
        for (short[] chunk : chunks) {
            System.arraycopy(chunk, 0, merged, offset, chunk.length);
            offset += chunk.length;
        }
        return merged;
    }

    /**
     * Built only by pollTranscriptResult: completed results carry text and confidence, and error
     * results have errorStatus true with empty text.
     */
    private record TranscriptPollResult(boolean completed, boolean errorStatus, String text, double confidence) {
    }

    /**
     * Only accepted outcomes carry text, which is trimmed and never null; rejected and transient
     * outcomes are shared instances with null text.
     */
    private static final class Outcome {
        private enum Type {
            ACCEPTED,
            REJECTED,
            TRANSIENT_ERROR
        }

        private final Type type;
        private final String acceptedText;
        private final double acceptedConfidence;

        private Outcome(Type type, String acceptedText, double acceptedConfidence) {
            this.type = type;
            this.acceptedText = acceptedText;
            this.acceptedConfidence = acceptedConfidence;
        }

        private static Outcome accepted(String text, double confidence) {
            return new Outcome(Type.ACCEPTED, text == null ? "" : text.trim(), confidence);
        }

        private static Outcome rejected() {
            return REJECTED;
        }

        private static Outcome transientError() {
            return TRANSIENT_ERROR;
        }

        private static final Outcome REJECTED = new Outcome(Type.REJECTED, null, 0.0);
        private static final Outcome TRANSIENT_ERROR = new Outcome(Type.TRANSIENT_ERROR, null, 0.0);
    }
}
