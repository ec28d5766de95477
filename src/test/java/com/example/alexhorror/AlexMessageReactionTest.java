/*
 * Checks, through chat lines that name alex, when a new voice channel is opened to replay a
 * recorded voice. host counts channels and records the frames each player receives. Each test ends
 * by restarting host and removing every player, so no state carries into the next test.
 */
package com.example.alexhorror;

import com.example.alexhorror.voice.OpusVoice;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.example.alexhorror.TestWorld.await;
import static com.example.alexhorror.TestWorld.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlexMessageReactionTest extends OpusVoice.InWorld {
    @AfterEach
    void removePlayersAndVoices() {
        host.stopServer();
        host.startServer();
        world.removePlayers();
    }

    private static ServerPlayer join(String name, boolean speaks) throws InterruptedException {
        // A speaking player gets one recorded clip of 50 under their id before any chat is sent.
        ServerPlayer player = join(name, 0.5);
        if (speaks) {
            sayClip(player.m_20148_(), 50);
        }
        return player;
    }

    @Test
    void namingAlexReplaysTheSoloPlayersVoiceNearHimOncePerCooldown() throws Exception {
        int channels = host.channels().size();
        ServerPlayer quiet = join("Quinn", false);
        chat(quiet, "alex are you out there");
        world.server.m_6846_().remove(quiet);
        // Quinn never spoke, so naming alex opens no channel.
        assertEquals(channels, host.channels().size());

        ServerPlayer sol = join("Sol", true);
        UUID id = sol.m_20148_();
        chat(sol, "where are you alex?");
        // The replay is proven by Sol receiving a recording of exactly the 50 frames he spoke.
        await("Sol's own voice replayed to him", () -> host.received(id).values().stream().anyMatch(f -> f.size() == 50));
        chat(sol, "ALEX come back here");
        // The second naming within the cooldown opens no further channel, leaving one more than at
        // the start.
        assertEquals(channels + 1, host.channels().size());
    }

    @Test
    void withOthersOnlineOnlyAnotherPlayersVoiceIsUsed() throws Exception {
        ServerPlayer ann = join("Ann", true);
        ServerPlayer bo = join("Bo", false);
        int channels = host.channels().size();
        chat(ann, "alex is that you");
        chat(bo, "alexander built this house");
        // Neither line opens a channel: Ann's own voice is not replayed to her, and "alexander"
        // does not count as naming alex.
        assertEquals(channels, host.channels().size());

        chat(bo, "hey alex where did you go");
        await("Ann's voice replayed to Bo", () -> host.received(bo.m_20148_()).values().stream().anyMatch(f -> f.size() == 50));
        // Ann, whose voice was used, receives nothing herself.
        assertTrue(host.received(ann.m_20148_()).isEmpty());
    }
}
