// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a channel heard around a position.
package de.maxhenkel.voicechat.api.audiochannel;

public interface LocationalAudioChannel extends AudioChannel {
    void setDistance(float distance);
}
