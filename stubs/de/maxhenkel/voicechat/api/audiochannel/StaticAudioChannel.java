// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a channel heard directly by its targets.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface StaticAudioChannel extends AudioChannel {
    void setBypassGroupIsolation(boolean bypass);

    void addTarget(VoicechatConnection connection);
}
