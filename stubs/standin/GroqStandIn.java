// Stand-in for the Groq API (OpenAI-style chat completions) on loopback; point alexhorror.groq.baseUrl at baseUrl().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

/**
 * Answers chat completions for one accepted key (401 otherwise). The reply sets the last message's
 * longest uncommon word in a short line, so a run can tell which message was answered.
 */
public final class GroqStandIn {
    private static final String PATH = "/openai/v1/chat/completions";
    private static final Set<String> COMMON_WORDS = Set.of(
            "about", "after", "again", "alex", "are", "been", "could", "does", "from", "have", "here",
            "just", "that", "there", "they", "this", "were", "what", "when", "where", "which", "with",
            "would", "your", "you're");
    private static final String[] TEMPLATES = {
            "Your %s will not save you",
            "I left the %s behind you",
            "The %s was never yours",
            "I counted every %s"
    };

    private final HttpServer server;
    private final String acceptedKey;

    private GroqStandIn(HttpServer server, String acceptedKey) {
        this.server = server;
        this.acceptedKey = acceptedKey;
    }

    /** Port 0 picks any free port. */
    public static GroqStandIn start(String acceptedKey, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GroqStandIn standIn = new GroqStandIn(server, acceptedKey);
        server.createContext(PATH, standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static String replyFor(String userMessage) {
        String text = userMessage.replaceFirst("^\\s*\\[[^]]*]\\s*", "");
        String keyword = null;
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z']+")) {
            if (word.length() >= 3 && !COMMON_WORDS.contains(word)
                    && (keyword == null || word.length() > keyword.length())) {
                keyword = word;
            }
        }
        if (keyword == null) {
            return "I heard that. Stay still";
        }
        return String.format(TEMPLATES[Math.floorMod(keyword.hashCode(), TEMPLATES.length)], keyword);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + acceptedKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                JsonObject detail = new JsonObject();
                detail.addProperty("message", "Invalid API Key");
                JsonObject error = new JsonObject();
                error.add("error", detail);
                send(exchange, 401, error);
                return;
            }
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Fields such as model and max_tokens are neither checked nor used. Groq requires a
            // model and honours those limits.
            JsonArray messages = request.getAsJsonArray("messages");
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            // Only the last message's content is read, so the system prompt and earlier turns have
            // no effect. The real model answers from the whole conversation.
            message.addProperty("content", replyFor(messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString()));
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // The response has only the choices array. Groq's response also carries id, model,
            // usage and a finish_reason for each choice.
            JsonObject response = new JsonObject();
            response.add("choices", choices);
            send(exchange, 200, response);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: GroqStandIn PORT KEY (port 0 = any free port); runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: standin.GroqStandIn PORT KEY");
            System.exit(2);
        }
        GroqStandIn standIn = start(args[1], Integer.parseInt(args[0]));
        System.out.println("Groq stand-in at " + standIn.baseUrl()
                + " (run with -Dalexhorror.groq.baseUrl=" + standIn.baseUrl() + ")");
    }
}
