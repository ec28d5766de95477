// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): the server API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** Wraps a Minecraft ServerLevel; null for null. */
    ServerLevel fromServerLevel(Object serverLevel);

    Position createPosition(double x, double y, double z);

    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position);

    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    /** Null when the player is not connected to voice chat. */
    VoicechatConnection getConnectionOf(UUID playerUuid);
}
