// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a server-side audio channel.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;

import java.util.UUID;
import java.util.function.Predicate;

public interface AudioChannel {
    UUID getId();

    /** Sends one Opus frame to the channel's listeners. */
    void send(byte[] opusData);

    /** Ends the current playback. */
    void flush();

    /** Only players passing the filter hear the channel. */
    void setFilter(Predicate<ServerPlayer> filter);
}
