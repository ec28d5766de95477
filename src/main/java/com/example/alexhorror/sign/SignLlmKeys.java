/*
 * Returns the first non-blank key found among a process-wide in-memory key, the config override,
 * the alexhorror.groq.apiKey system property and the ALEX_GROQ_API_KEY environment variable, or
 * null when none is set.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.config.DiscLootConfig;

/** Resolves the Groq key for LLM sign dialogue (in-memory key, config, JVM property, or env). */
final class SignLlmKeys {
    /**
     * Volatile so a key set or cleared on one thread is seen by lookups on others; it only ever
     * holds null or a trimmed, non-blank value.
     */
    private static volatile String temporaryGroqApiKey;

    private SignLlmKeys() {
    }

    static String getGroqApiKey() {
        if (temporaryGroqApiKey != null && !temporaryGroqApiKey.isBlank()) {
            return temporaryGroqApiKey;
        }
        // Only the in-memory key is trimmed; the config, property and environment values are
        // returned exactly as read.
        String configured = DiscLootConfig.groqApiKeyOverride();
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        String property = System.getProperty("alexhorror.groq.apiKey");
        if (property != null && !property.isBlank()) {
            return property;
        }
        String env = System.getenv("ALEX_GROQ_API_KEY");
        if (env != null && !env.isBlank()) {
            return env;
        }
        return null;
    }

    static void setTemporaryGroqApiKey(String apiKey) {
        temporaryGroqApiKey = apiKey == null || apiKey.isBlank() ? null : apiKey.trim();
    }

    static void clearTemporaryGroqApiKey() {
        temporaryGroqApiKey = null;
    }

    static boolean hasGroqApiKeyConfigured() {
        String key = getGroqApiKey();
        return key != null && !key.isBlank();
    }
}
