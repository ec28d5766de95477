/*
 * Both methods prefix messages with [VoiceDebug] and pass the arguments to the mod logger as {}
 * placeholders. log rereads the property on every call, so debug output can be switched while the
 * game runs.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;

/**
 * Voice diagnostics switched by the JVM property alexhorror.voice.debug (default off). Warnings are
 * always logged.
 */
public final class VoiceDebug {
    private static final String DEBUG_PROPERTY = "alexhorror.voice.debug";
    private static final String PREFIX = "[VoiceDebug] ";

    private VoiceDebug() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    public static void log(String message, Object... args) {
        if (isEnabled()) {
            AlexHorrorMod.LOGGER.info(PREFIX + message, args);
        }
    }

    public static void warn(String message, Object... args) {
        AlexHorrorMod.LOGGER.warn(PREFIX + message, args);
    }
}
