package com.example.alexhorror;

import com.example.alexhorror.voice.OpusVoice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VoiceChatHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlexMessageReactionTest {
    private static TestWorld world;
    private static VoiceChatHost host;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        world = new TestWorld(dir);
        host = OpusVoice.startHost();
    }

    @AfterAll
    static void stop() {
        world.close();
    }

    @AfterEach
    void removePlayersAndVoices() {
        host.stopServer();
        host.startServer();
        for (ServerPlayer player : new ArrayList<>(world.server.m_6846_().m_11314_())) {
            world.server.m_6846_().remove(player);
        }
    }

    private static ServerPlayer join(String name, boolean speaks) throws InterruptedException {
        ServerPlayer player = world.addPlayer(name, 0.5, 64, 0.5, 0.0F);
        host.connect(player.m_20148_());
        if (speaks) {
            OpusVoice.speak(host, player.m_20148_(), OpusVoice.speech(50), false);
            OpusVoice.endCapture();
        }
        return player;
    }

    private static void chat(ServerPlayer player, String text) {
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.m_237113_(text)));
    }

    @Test
    void namingAlexReplaysTheSoloPlayersVoiceNearHimOncePerCooldown() throws Exception {
        int channels = host.channels().size();
        ServerPlayer quiet = join("Quinn", false);
        chat(quiet, "alex are you out there");
        world.server.m_6846_().remove(quiet);
        assertEquals(channels, host.channels().size());

        ServerPlayer sol = join("Sol", true);
        UUID id = sol.m_20148_();
        chat(sol, "where are you alex?");
        OpusVoice.await("Sol's own voice replayed to him", () -> host.received(id).values().stream().anyMatch(f -> f.size() == 50));
        chat(sol, "ALEX come back here");
        assertEquals(channels + 1, host.channels().size());
    }

    @Test
    void withOthersOnlineOnlyAnotherPlayersVoiceIsUsed() throws Exception {
        ServerPlayer ann = join("Ann", true);
        ServerPlayer bo = join("Bo", false);
        int channels = host.channels().size();
        chat(ann, "alex is that you");
        chat(bo, "alexander built this house");
        assertEquals(channels, host.channels().size());

        chat(bo, "hey alex where did you go");
        OpusVoice.await("Ann's voice replayed to Bo", () -> host.received(bo.m_20148_()).values().stream().anyMatch(f -> f.size() == 50));
        assertTrue(host.received(ann.m_20148_()).isEmpty());
    }
}
