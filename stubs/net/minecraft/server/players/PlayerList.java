// Stand-in for Minecraft 1.20.1 (host): the server's connected players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();

    /**
     * The player is only recorded and added to its level; Minecraft's version also sets up the
     * connection and sends join data.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        player.m_284548_().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        player.m_284548_().removePlayerImmediately(player);
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }

    public int getPlayerCount() {
        return players.size();
    }
}
