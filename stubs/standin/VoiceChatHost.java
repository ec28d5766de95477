// Stand-in for the Simple Voice Chat server (host): loads a plugin, fires its events, connects players and plays channels.
package standin;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import io.github.jaredmdobson.concentus.OpusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class VoiceChatHost {
    public static final int SAMPLE_RATE = 48_000;
    public static final int FRAME_SAMPLES = 960;

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    // player id -> channel id -> frames, in arrival order
    private final Map<UUID, Map<UUID, List<byte[]>>> received = new ConcurrentHashMap<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final Api api = new Api();

    /** Loads a @ForgeVoicechatPlugin class as the voice chat mod does: construct, initialize, register events. */
    public VoicechatPlugin load(Class<? extends VoicechatPlugin> pluginClass) throws ReflectiveOperationException {
        if (!pluginClass.isAnnotationPresent(ForgeVoicechatPlugin.class)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not a @ForgeVoicechatPlugin");
        }
        VoicechatPlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.initialize(api);
        plugin.registerEvents(this::register);
        return plugin;
    }

    public void startServer() {
        fire(VoicechatServerStartedEvent.class, () -> api);
    }

    public void stopServer() {
        fire(VoicechatServerStoppedEvent.class, new VoicechatServerStoppedEvent() { });
    }

    public VoicechatConnection connect(UUID playerId) {
        return connections.computeIfAbsent(playerId, id -> new Connection(new Player(id)));
    }

    /** Fires a MicrophonePacketEvent from a connected player's connection. */
    public void microphonePacket(UUID playerId, byte[] opusData, boolean whispering) {
        Connection sender = connections.get(playerId);
        if (sender == null) {
            throw new IllegalArgumentException("player not connected to voice chat: " + playerId);
        }
        fire(MicrophonePacketEvent.class, new MicEvent(sender, new Packet(opusData.clone(), whispering)));
    }

    /** What a player heard: channel id -> frames, channels in the order first heard. */
    public Map<UUID, List<byte[]>> received(UUID playerId) {
        Map<UUID, List<byte[]>> copy = new LinkedHashMap<>();
        Map<UUID, List<byte[]>> heard = received.get(playerId);
        if (heard != null) {
            synchronized (heard) {
                heard.forEach((channelId, frames) -> copy.put(channelId, List.copyOf(frames)));
            }
        }
        return copy;
    }

    /** Every channel created through the server API, oldest first. */
    public List<Channel> channels() {
        return List.copyOf(channels);
    }

    private <T> void register(Class<T> eventClass, Consumer<T> onEvent) {
        @SuppressWarnings("unchecked")
        Consumer<Object> listener = (Consumer<Object>) onEvent;
        listeners.computeIfAbsent(eventClass, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private <T> void fire(Class<T> eventClass, T event) {
        for (Consumer<Object> listener : listeners.getOrDefault(eventClass, List.of())) {
            listener.accept(event);
        }
    }

    public record Player(UUID getUuid) implements ServerPlayer {
    }

    public record Connection(ServerPlayer getPlayer) implements VoicechatConnection {
    }

    public record HostLevel(Object level) implements ServerLevel {
    }

    public record HostPosition(double x, double y, double z) implements Position {
    }

    private record Packet(byte[] getOpusEncodedData, boolean isWhispering) implements MicrophonePacket {
    }

    private record MicEvent(VoicechatConnection getSenderConnection, MicrophonePacket getPacket)
            implements MicrophonePacketEvent {
    }

    private final class Api implements VoicechatServerApi {
        @Override
        public OpusDecoder createDecoder() {
            return new Decoder();
        }

        @Override
        public ServerLevel fromServerLevel(Object serverLevel) {
            return serverLevel == null ? null : new HostLevel(serverLevel);
        }

        @Override
        public Position createPosition(double x, double y, double z) {
            return new HostPosition(x, y, z);
        }

        @Override
        public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
            // The level and position are ignored. Every Locational channel is heard by every
            // connected player, wherever they are.
            return add(new Locational(channelId));
        }

        @Override
        public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
            return add(new Static(channelId));
        }

        @Override
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            return playerUuid == null ? null : connections.get(playerUuid);
        }

        private <C extends Channel> C add(C channel) {
            channels.add(channel);
            return channel;
        }
    }

    /** Records when it is sent a frame and delivers each frame to the connections that hear it. */
    public abstract class Channel implements AudioChannel {
        private final UUID id;
        private final List<Long> sentAtNanos = new CopyOnWriteArrayList<>();
        private volatile Predicate<ServerPlayer> filter = player -> true;
        private volatile int flushCount;

        private Channel(UUID id) {
            this.id = id;
        }

        /** Connections the channel reaches before the filter. */
        protected abstract Collection<Connection> reach();

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public void send(byte[] opusData) {
            byte[] frame = opusData.clone();
            sentAtNanos.add(System.nanoTime());
            for (Connection connection : reach()) {
                if (filter.test(connection.getPlayer())) {
                    Map<UUID, List<byte[]>> heard = received.computeIfAbsent(connection.getPlayer().getUuid(), p -> new LinkedHashMap<>());
                    synchronized (heard) {
                        heard.computeIfAbsent(id, c -> new ArrayList<>()).add(frame);
                    }
                }
            }
        }

        @Override
        public void flush() {
            // This stub only counts the call. In Simple Voice Chat, flush tells the listening
            // clients that the audio has ended.
            flushCount++;
        }

        @Override
        public void setFilter(Predicate<ServerPlayer> filter) {
            this.filter = filter;
        }

        public List<Long> sentAtNanos() {
            return List.copyOf(sentAtNanos);
        }

        public int flushCount() {
            return flushCount;
        }
    }

    public final class Locational extends Channel implements LocationalAudioChannel {
        private volatile float distance;

        private Locational(UUID id) {
            super(id);
        }

        @Override
        protected Collection<Connection> reach() {
            // Simple Voice Chat delivers a locational channel only to players within its distance
            // of its position. This stub reaches every connection, and the distance is only stored
            // for the test to read.
            return connections.values();
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }

        public float distance() {
            return distance;
        }
    }

    public final class Static extends Channel implements StaticAudioChannel {
        private final List<Connection> targets = new CopyOnWriteArrayList<>();

        private Static(UUID id) {
            super(id);
        }

        @Override
        protected Collection<Connection> reach() {
            return targets;
        }

        /** This host has no groups to isolate. */
        @Override
        public void setBypassGroupIsolation(boolean bypass) {
        }

        @Override
        public void addTarget(VoicechatConnection connection) {
            targets.add((Connection) connection);
        }
    }

    /** Concentus decoder, 48 kHz mono, one 20 ms frame per packet. */
    private static final class Decoder implements OpusDecoder {
        private final io.github.jaredmdobson.concentus.OpusDecoder codec;
        private boolean closed;

        private Decoder() {
            try {
                codec = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
            } catch (OpusException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public synchronized short[] decode(byte[] data) {
            if (closed) {
                throw new IllegalStateException("decoder closed");
            }
            short[] pcm = new short[FRAME_SAMPLES];
            try {
                int length = data == null ? 0 : data.length;
                int samples = codec.decode(length == 0 ? null : data, 0, length, pcm, 0, FRAME_SAMPLES, false);
                return Arrays.copyOf(pcm, samples);
            } catch (OpusException ex) {
                throw new IllegalArgumentException("invalid Opus packet: " + ex.getMessage(), ex);
            }
        }

        @Override
        public synchronized void close() {
            closed = true;
        }
    }
}
