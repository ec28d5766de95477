// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): the voice chat server started.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent {
    VoicechatServerApi getVoicechat();
}
