// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): Opus decoder (48 kHz mono, 20 ms frames).
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    /**
     * Decodes one Opus packet to PCM; null or empty data conceals a lost packet. A corrupt packet
     * throws IllegalArgumentException.
     */
    short[] decode(byte[] data);

    void close();
}
