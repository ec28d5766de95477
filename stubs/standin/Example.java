// Stand-in for the host's part in a play session: starts the stand-in server, loads the mod, chats, prints the signs.
package standin;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.voice.VoiceChatPluginBridge;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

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

public final class Example {
    private static final int HALF = 16;
    private static final int FLOOR_Y = 63;
    private static final int SECONDS = 12;

    public static void main(String[] args) throws Exception {
        String message = args.length > 0 ? String.join(" ", args) : "where are you hiding?";
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("alexhorror-world"));
        ServerLevel level = server.m_129783_();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-HALF, FLOOR_Y, -HALF), new BlockPos(HALF, FLOOR_Y, HALF))) {
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        }
        ModLoader.loadMod(AlexHorrorMod.class, Dist.DEDICATED_SERVER);
        VoiceChatHost voice = new VoiceChatHost();
        voice.load(VoiceChatPluginBridge.class);
        voice.startServer();

        String name = "Steve";
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.moveTo(0.5, FLOOR_Y + 1, 0.5, 0.0F, 0.0F);
        server.m_6846_().placeNewPlayer(player);
        // With Simple Voice Chat, a player is connected only after their client's voice chat
        // joins. Here the player is connected as soon as they are placed.
        voice.connect(id);

        System.out.println("<" + name + "> " + message);
        // A real server posts ServerChatEvent from its own chat handling when a player sends a
        // message. Here the event is posted straight on the Forge bus, with the plain message as
        // its component.
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, message, Component.m_237113_(message)));
        for (int tick = 0; tick < SECONDS * 20; tick++) {
            server.tickServer(() -> true);
            Thread.sleep(50L);
        }

        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-HALF, 0, -HALF), new BlockPos(HALF, 127, HALF))) {
            if (level.m_7702_(pos) instanceof SignBlockEntity sign) {
                StringBuilder text = new StringBuilder();
                for (int line = 0; line < 4; line++) {
                    text.append(" | ").append(sign.m_277142_().getMessage(line, false).getString());
                }
                System.out.println("Sign at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ":" + text.substring(2));
            }
        }
        voice.stopServer();
        server.stopServer();
    }
}
