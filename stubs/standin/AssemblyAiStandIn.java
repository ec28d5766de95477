// Stand-in for the AssemblyAI API (upload, transcript job, poll) on loopback; point alexhorror.assemblyai.baseUrl at baseUrl().
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Upload, transcript job and poll for one accepted key (401 otherwise). A job is queued, then
 * processing on the first poll, then completed, or error when the upload is not a 16-bit mono
 * 48 kHz WAV with matching sizes. Speech is not recognised: the text is the one set by the run,
 * and the confidence follows the audio's RMS level.
 */
public final class AssemblyAiStandIn {
    private static final int SAMPLE_RATE = 48_000;
    private static final int WAV_HEADER_BYTES = 44;
    /** RMS at which the confidence is 0.5; louder audio approaches 1. */
    private static final double HALF_CONFIDENCE_RMS = 400.0;

    private final HttpServer server;
    private final String acceptedKey;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private volatile String transcript = "";

    private AssemblyAiStandIn(HttpServer server, String acceptedKey) {
        this.server = server;
        this.acceptedKey = acceptedKey;
    }

    /** Port 0 picks any free port. */
    public static AssemblyAiStandIn start(String acceptedKey, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AssemblyAiStandIn standIn = new AssemblyAiStandIn(server, acceptedKey);
        server.createContext("/v2/upload", standIn::handle);
        server.createContext("/v2/transcript", standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The text every later completed job returns. */
    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!acceptedKey.equals(exchange.getRequestHeaders().getFirst("authorization"))) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "Authentication error, API token missing/invalid");
                send(exchange, 401, error);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v2/upload")) {
                String uploadUrl = baseUrl() + "/upload/" + UUID.randomUUID();
                uploads.put(uploadUrl, exchange.getRequestBody().readAllBytes());
                JsonObject response = new JsonObject();
                response.addProperty("upload_url", uploadUrl);
                send(exchange, 200, response);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                createJob(exchange);
            } else {
                send(exchange, 200, jobs.get(path.substring("/v2/transcript/".length())).poll());
            }
        }
    }

    private void createJob(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] audio = uploads.get(request.get("audio_url").getAsString());
        // Apart from audio_url, every field of the request is ignored. The real service applies
        // options such as language_code.
        Job job = new Job(UUID.randomUUID().toString());
        job.error = wavError(audio);
        if (job.error == null) {
            double rms = rms(audio);
            job.text = transcript;
            job.confidence = rms / (rms + HALF_CONFIDENCE_RMS);
        }
        jobs.put(job.id, job);
        send(exchange, 200, job.json("queued"));
    }

    /** Null when the bytes are a canonical 16-bit mono 48 kHz PCM WAV with consistent sizes. */
    private static String wavError(byte[] wav) {
        if (wav.length < WAV_HEADER_BYTES) {
            return "Transcoding failed: file too short for a WAV header";
        }
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (!chunkId(wav, 0, "RIFF") || !chunkId(wav, 8, "WAVE") || !chunkId(wav, 12, "fmt ") || !chunkId(wav, 36, "data")) {
            return "Transcoding failed: not a RIFF/WAVE file with fmt and data chunks";
        }
        if (buf.getInt(16) != 16 || buf.getShort(20) != 1 || buf.getShort(22) != 1 || buf.getInt(24) != SAMPLE_RATE
                || buf.getInt(28) != SAMPLE_RATE * 2 || buf.getShort(32) != 2 || buf.getShort(34) != 16) {
            return "Transcoding failed: expected 16-bit mono 48000 Hz PCM";
        }
        int dataSize = buf.getInt(40);
        if (buf.getInt(4) != wav.length - 8 || dataSize != wav.length - WAV_HEADER_BYTES || dataSize <= 0) {
            return "Transcoding failed: WAV sizes do not match the file";
        }
        return null;
    }

    private static boolean chunkId(byte[] wav, int offset, String id) {
        return new String(wav, offset, 4, StandardCharsets.US_ASCII).equals(id);
    }

    private static double rms(byte[] wav) {
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int samples = (wav.length - WAV_HEADER_BYTES) / 2;
        double sum = 0.0;
        for (int i = 0; i < samples; i++) {
            double sample = buf.getShort(WAV_HEADER_BYTES + i * 2);
            sum += sample * sample;
        }
        return Math.sqrt(sum / samples);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Job {
        private final String id;
        private int polls;
        private String error;
        private String text;
        private double confidence;

        private Job(String id) {
            this.id = id;
        }

        private synchronized JsonObject poll() {
            polls++;
            if (polls == 1) {
                return json("processing");
            }
            if (error != null) {
                JsonObject json = json("error");
                json.addProperty("error", error);
                return json;
            }
            // A completed job carries only id, status, text and confidence. The real transcript
            // object has many more fields, such as words and audio_url.
            JsonObject json = json("completed");
            json.addProperty("text", text);
            json.addProperty("confidence", confidence);
            return json;
        }

        private JsonObject json(String status) {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("status", status);
            return json;
        }
    }

    /** Usage: AssemblyAiStandIn PORT KEY TRANSCRIPT (port 0 = any free port); runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: standin.AssemblyAiStandIn PORT KEY TRANSCRIPT");
            System.exit(2);
        }
        AssemblyAiStandIn standIn = start(args[1], Integer.parseInt(args[0]));
        standIn.setTranscript(args[2]);
        System.out.println("AssemblyAI stand-in at " + standIn.baseUrl()
                + " (run with -Dalexhorror.assemblyai.baseUrl=" + standIn.baseUrl() + ")");
    }
}
