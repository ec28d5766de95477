// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api): a connected player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
