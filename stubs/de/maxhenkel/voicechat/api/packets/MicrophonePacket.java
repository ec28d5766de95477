// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): one Opus frame from a microphone.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();
}
