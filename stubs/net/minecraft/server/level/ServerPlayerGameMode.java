// Stand-in for Minecraft 1.20.1 (host): a player's game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    /**
     * The mode is always survival, with no way to change it, unlike Minecraft.
     */
    private final GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    /** Posts Forge's BreakEvent, then removes the block (dropping it outside creative). */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F && gameType != GameType.CREATIVE) {
            return false;
        }
        // Cancelling the event has no effect here; in Forge a cancelled BreakEvent stops the break
        // and gives false.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        return level.m_46961_(pos, gameType != GameType.CREATIVE && player.m_21205_().m_41735_(state));
    }
}
