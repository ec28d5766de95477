// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
