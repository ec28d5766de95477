package com.example.alexhorror.voice;

import com.example.alexhorror.TestWorld;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.AssemblyAiStandIn;
import standin.VoiceChatHost;

/** Real Opus packets (Concentus, 48 kHz mono, 960-sample frames) and a voice chat host running the bridge. */
public final class OpusVoice {
    private static final int FRAME = 960;

    private OpusVoice() {
    }

    public static VoiceChatHost startHost() throws ReflectiveOperationException {
        VoiceChatHost host = new VoiceChatHost();
        host.load(VoiceChatPluginBridge.class);
        host.startServer();
        return host;
    }

    /**
     * Base of the test classes that need a world, a voice host and the AssemblyAI stand-in (each class runs in its own
     * JVM); the stand-in starts first, as the service reads its address once.
     */
    public abstract static class InWorld {
        protected static final String KEY = "test-assemblyai-key";
        @TempDir
        static Path dir;
        protected static TestWorld world;
        protected static VoiceChatHost host;
        protected static AssemblyAiStandIn assemblyAi;

        @BeforeAll
        static void startWorld() throws Exception {
            assemblyAi = AssemblyAiStandIn.start(KEY, 0);
            System.setProperty("alexhorror.assemblyai.baseUrl", assemblyAi.baseUrl());
            world = new TestWorld(dir);
            host = startHost();
        }

        @AfterAll
        static void stopWorld() {
            world.close();
            assemblyAi.stop();
        }

        /** A player at (x, 64, 0.5), connected to voice chat. */
        protected static ServerPlayer join(String name, double x) {
            ServerPlayer player = world.addPlayer(name, x, 64, 0.5, 0.0F);
            host.connect(player.m_20148_());
            return player;
        }

        /** The speaker says a clip of speech and the capture closes. */
        protected static void sayClip(UUID speaker, int frames) throws InterruptedException {
            speak(host, speaker, speech(frames), false);
            endCapture();
        }

        /** Runs cycles (the background worker may take some) until the clip has a verdict. */
        protected static void transcribe(String key, String transcript) {
            long verdicts = VoiceClipStore.getApprovedByTranscription() + VoiceClipStore.getRejectedByTranscription();
            assemblyAi.setTranscript(transcript);
            VoiceAssemblyAiTranscriptionService.setApiKey(key);
            TestWorld.await("a verdict on '" + transcript + "'", () -> {
                VoiceAssemblyAiTranscriptionService.runCycleNow();
                return VoiceClipStore.getApprovedByTranscription() + VoiceClipStore.getRejectedByTranscription() > verdicts;
            });
        }
    }

    /** A voiced tone (180 Hz with two harmonics) swelling at 4 Hz, over a little hiss: about 2000 RMS. */
    public static List<byte[]> speech(int frames) {
        return tone(frames, 3600, 200);
    }

    /**
     * Amplitude of the fundamental (RMS about 0.6 of it) and level of the Gaussian noise; (0, n) is noise, (0, 0) silence.
     */
    public static List<byte[]> tone(int frames, double amplitude, double noise) {
        try {
            OpusEncoder encoder = new OpusEncoder(48_000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            Random random = new Random(42);
            List<byte[]> packets = new ArrayList<>();
            byte[] out = new byte[1275];
            for (int f = 0; f < frames; f++) {
                short[] pcm = new short[FRAME];
                for (int i = 0; i < FRAME; i++) {
                    double t = (f * FRAME + i) / 48_000.0;
                    double voiced = Math.sin(2 * Math.PI * 180 * t) + 0.47 * Math.sin(2 * Math.PI * 360 * t)
                        + 0.25 * Math.sin(2 * Math.PI * 540 * t);
                    double value = amplitude * (0.7 + 0.3 * Math.sin(2 * Math.PI * 4 * t)) * voiced
                        + noise * random.nextGaussian();
                    pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
                }
                int length = encoder.encode(pcm, 0, FRAME, out, 0, out.length);
                packets.add(Arrays.copyOf(out, length));
            }
            return packets;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void speak(VoiceChatHost host, UUID speaker, List<byte[]> packets, boolean whispering) {
        for (byte[] packet : packets) {
            host.microphonePacket(speaker, packet, whispering);
        }
    }

    /** Waits out the clip gap and closes open captures, as a pick or query does. */
    public static void endCapture() throws InterruptedException {
        Thread.sleep(400);
        VoiceClipStore.flushStaleCaptures();
    }
}
