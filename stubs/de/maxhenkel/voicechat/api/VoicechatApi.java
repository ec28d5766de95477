// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): the common API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();
}
