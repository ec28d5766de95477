/*
 * Test harness: builds a server and level, lays a 49 by 49 stone floor, and loads the mod once per
 * JVM. The class lock guards the loading because several tests create worlds. Tests then add
 * players whose ids derive from their names, post chat through the Forge event bus, advance the
 * server tick by tick, and read signs back as plain text. close stops the server, so each world
 * belongs in try-with-resources.
 */
package com.example.alexhorror;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.ModLoader;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A stand-in server with a stone floor at y=63 (x, z in -24..24) and the mod loaded once per JVM. */
public final class TestWorld implements AutoCloseable {
    public static final int FLOOR_Y = 63;
    private static final int HALF = 24;
    /**
     * Static, so it survives across TestWorld instances and the mod is loaded only by the first
     * one.
     */
    private static boolean modLoaded;

    public final MinecraftServer server;
    public final ServerLevel level;

    public TestWorld(Path dir) {
        server = new MinecraftServer(dir);
        level = server.m_129783_();
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                level.m_7731_(new BlockPos(x, FLOOR_Y, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        synchronized (TestWorld.class) {
            if (!modLoaded) {
                ModLoader.loadMod(AlexHorrorMod.class, Dist.DEDICATED_SERVER);
                modLoaded = true;
            }
        }
    }

    public ServerPlayer addPlayer(String name, double x, double y, double z, float yRot) {
        // The id is derived from the name, so the same name gives the same UUID in every test and
        // every run.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.moveTo(x, y, z, yRot, 0.0F);
        server.m_6846_().placeNewPlayer(player);
        return player;
    }

    /** Removes every player, as leaving the game does. */
    public void removePlayers() {
        // Iterates over a copy, so removing players cannot disturb the loop even if the returned
        // list is live.
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            server.m_6846_().remove(player);
        }
    }

    public static void chat(ServerPlayer player, String text) {
        // Forge posts the event on the caller's thread; handlers that answer later are waited for
        // with await.
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.m_237113_(text)));
    }

    /** Polls the condition every 50 ms for at most 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        // The condition is checked before any sleep, so a condition that is already true returns
        // at once.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turns the interruption into an unchecked exception, so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ticks until at least count signs stand, then two ticks more. */
    public List<Sign> tickUntilSigns(int count) {
        // Each poll advances one tick before counting, so signs placed by tick handlers show up;
        // this can take up to 20 s of wall time.
        await(count + " signs", () -> {
            tick(1);
            return signs().size() >= count;
        });
        tick(2);
        return signs();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
        }
    }

    /** Signs within the floor's columns (y 0..127), with their four front lines as plain text. */
    public List<Sign> signs() {
        List<Sign> signs = new ArrayList<>();
        // The box reaches 8 blocks past the floor edge on each side, so signs placed just off the
        // floor are found too.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-HALF - 8, 0, -HALF - 8), new BlockPos(HALF + 8, 127, HALF + 8))) {
            if (level.m_7702_(pos) instanceof SignBlockEntity sign) {
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    // Each of the four front lines becomes a plain string, empty lines included.
                    lines.add(sign.m_277142_().getMessage(i, false).getString());
                }
                signs.add(new Sign(pos, lines));
            }
        }
        return signs;
    }

    @Override
    public void close() {
        server.stopServer();
    }

    public record Sign(BlockPos pos, List<String> lines) {
        public String text() {
            // Trimming drops the spaces left by blank leading or trailing lines, but a blank
            // middle line still leaves a double space, as in "a  b".
            return String.join(" ", lines).trim();
        }
    }
}
