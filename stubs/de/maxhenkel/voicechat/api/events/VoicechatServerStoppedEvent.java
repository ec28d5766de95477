// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): the voice chat server stopped.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent {
}
