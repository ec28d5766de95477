/*
 * Looks up the Groq and AssemblyAI key overrides in the settings file, reading the file afresh on
 * every lookup. A missing file, an unreadable file or an absent key gives null. Read failures are
 * logged as warnings rather than thrown.
 */
package com.example.alexhorror.config;

import com.example.alexhorror.AlexHorrorMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Service keys from the mod's settings file, config/alexhorror.properties under the working directory. */
public final class DiscLootConfig {
    private static final Path SETTINGS_FILE = Path.of("config", "alexhorror.properties");
    private static final String GROQ_API_KEY = "groqApiKey";
    private static final String ASSEMBLY_AI_API_KEY = "assemblyAiApiKey";

    private DiscLootConfig() {
    }

    public static String groqApiKeyOverride() {
        return read(GROQ_API_KEY);
    }

    public static String assemblyAiApiKeyOverride() {
        return read(ASSEMBLY_AI_API_KEY);
    }

    // Read on every call, so an edited file takes effect without a restart.
    private static String read(String key) {
        if (!Files.isRegularFile(SETTINGS_FILE)) {
            return null;
        }
        Properties properties = new Properties();
        // Reads as UTF-8 through a Reader; loading from an InputStream would assume ISO-8859-1
        // instead.
        try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            AlexHorrorMod.LOGGER.warn("[DiscLootConfig] Could not read {}: {}", SETTINGS_FILE, e.toString());
            return null;
        }
        // load strips spaces before a value but keeps trailing ones, and a key with nothing after
        // it yields an empty string, not null.
        return properties.getProperty(key);
    }
}
