/*
 * Streams a stored voice clip to one player through the voice chat API, either from a point behind
 * them (locational) or with no position (static, for debugging). Each public entry point checks
 * its inputs, the API, the player's voice connection and the channel, and returns a failure code
 * at the first missing piece. It then marks a replay as started with VoiceLoopGuard and hands the
 * frames to schedulePlayback. That method sends one frame every 20 ms on a shared background
 * thread, and calls flush and endReplay when playback finishes, when the list is empty, or when
 * sending throws an Exception.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.ControllerResult;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class VoicePlaybackService {

    /**
     * A single daemon thread serves every playback, so it does not keep the JVM running at
     * shutdown. Concurrent clips interleave their sends on this thread, so a slow send delays the
     * frames of every other clip.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "alexhorror-voice-playback");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Delay between frame sends. A clip of n frames takes about (n + 1) × 20 ms, because one extra
     * run is needed to detect the end.
     */
    private static final int PACKET_INTERVAL_MS = 20;
    /**
     * Audible range, in blocks, of the locational channel, measured from the point chosen behind
     * the player.
     */
    private static final float PLAY_DISTANCE = 7.0F;

    private VoicePlaybackService() {
    }

    /**
     * Success means playback has been scheduled, not that it has finished. The channel is created
     * before the connection check, and the empty-clip check comes after channel setup, so
     * beginReplay runs only once every check has passed.
     */
    public static ControllerResult playClipNearPlayer(ServerPlayer target, VoiceClipStore.VoiceClip clip) {
        if (target == null || clip == null) {
            VoiceDebug.warn("playClipNearPlayer invalid input targetNull={} clipNull={}",
                    target == null,
                    clip == null);
            return ControllerResult.failure("INVALID_INPUT");
        }

        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            VoiceDebug.warn("playClipNearPlayer failed: api unavailable for target={}", target.m_6302_());
            return ControllerResult.failure("VOICECHAT_API_UNAVAILABLE");
        }

        // The Minecraft level must be converted into the voice chat API's own level type before a
        // positional channel can be placed in it.
        ServerLevel vcLevel = api.fromServerLevel(target.m_284548_());
        if (vcLevel == null) {
            VoiceDebug.warn("playClipNearPlayer failed: level conversion unavailable target={} level={}",
                    target.m_6302_(),
                    target.m_284548_().m_46472_().m_135782_());
            return ControllerResult.failure("VOICECHAT_LEVEL_UNAVAILABLE");
        }

        Vec3 soundPos = chooseSoundPosition(target);
        Position voicePos = api.createPosition(soundPos.f_82479_, soundPos.f_82480_, soundPos.f_82481_);

        // A fresh random UUID gives each playback its own channel id, which the log lines use to
        // tell concurrent playbacks apart.
        LocationalAudioChannel channel = api.createLocationalAudioChannel(UUID.randomUUID(), vcLevel, voicePos);
        if (channel == null) {
            VoiceDebug.warn("playClipNearPlayer failed: locational channel create failed target={}",
                    target.m_6302_());
            return ControllerResult.failure("CHANNEL_CREATE_FAILED");
        }

        VoicechatConnection targetConnection = api.getConnectionOf(target.m_20148_());
        if (targetConnection == null) {
            VoiceDebug.warn("playClipNearPlayer failed: no voice connection for target={} uuid={}",
                    target.m_6302_(),
                    target.m_20148_());
            return ControllerResult.failure("TARGET_NOT_CONNECTED_TO_VOICECHAT");
        }

        channel.setDistance(PLAY_DISTANCE);
        UUID targetId = target.m_20148_();
        // Only the target's UUID passes the filter, so other players near the sound point hear
        // nothing. A null player is rejected before its UUID is read.
        channel.setFilter(player -> player != null && targetId.equals(player.getUuid()));

        List<VoiceClipStore.VoiceFrame> frames = clip.frames();
        if (frames.isEmpty()) {
            VoiceDebug.warn("playClipNearPlayer failed: empty clip target={} speaker={}",
                    target.m_6302_(),
                    clip.speakerId());
            return ControllerResult.failure("EMPTY_CLIP");
        }

        // soloMode is true when the server's m_7416_() is at most 1, and false when m_20194_()
        // returns null. The same flag is passed on to endReplay, so the guard is released in the
        // mode it was entered.
        boolean soloMode = target.m_20194_() != null && target.m_20194_().m_7416_() <= 1;
        VoiceLoopGuard.beginReplay(target.m_20148_(), soloMode);

        VoiceDebug.log("playback locational target={} speaker={} frames={} channel={} pos=({}, {}, {})",
                target.m_6302_(),
                clip.speakerId(),
                frames.size(),
                channel.getId(),
                soundPos.f_82479_,
                soundPos.f_82480_,
                soundPos.f_82481_);

        schedulePlayback(channel, frames, target.m_20148_(), soloMode);
        return ControllerResult.success();
    }

    /**
     * Runs the same checks as playClipNearPlayer, but plays through a static channel aimed at the
     * target's connection, with no sound position.
     */
    public static ControllerResult playClipForDebug(ServerPlayer target, VoiceClipStore.VoiceClip clip) {
        if (target == null || clip == null) {
            VoiceDebug.warn("playClipForDebug invalid input targetNull={} clipNull={}",
                    target == null,
                    clip == null);
            return ControllerResult.failure("INVALID_INPUT");
        }

        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            VoiceDebug.warn("playClipForDebug failed: api unavailable for target={}", target.m_6302_());
            return ControllerResult.failure("VOICECHAT_API_UNAVAILABLE");
        }

        VoicechatConnection targetConnection = api.getConnectionOf(target.m_20148_());
        if (targetConnection == null) {
            VoiceDebug.warn("playClipForDebug failed: no voice connection for target={} uuid={}",
                    target.m_6302_(),
                    target.m_20148_());
            return ControllerResult.failure("TARGET_NOT_CONNECTED_TO_VOICECHAT");
        }

        StaticAudioChannel channel = api.createStaticAudioChannel(UUID.randomUUID());
        if (channel == null) {
            VoiceDebug.warn("playClipForDebug failed: static channel create failed target={}", target.m_6302_());
            return ControllerResult.failure("CHANNEL_CREATE_FAILED");
        }

        // Bypassing group isolation is meant to let the clip reach the target while they are in a
        // voice group. addTarget and the UUID filter both narrow delivery to that one player.
        channel.setBypassGroupIsolation(true);
        channel.addTarget(targetConnection);
        UUID targetId = target.m_20148_();
        channel.setFilter(player -> player != null && targetId.equals(player.getUuid()));

        List<VoiceClipStore.VoiceFrame> frames = clip.frames();
        if (frames.isEmpty()) {
            VoiceDebug.warn("playClipForDebug failed: empty clip target={} speaker={}",
                    target.m_6302_(),
                    clip.speakerId());
            return ControllerResult.failure("EMPTY_CLIP");
        }

        boolean soloMode = target.m_20194_() != null && target.m_20194_().m_7416_() <= 1;
        VoiceLoopGuard.beginReplay(target.m_20148_(), soloMode);

        VoiceDebug.log("playback debug-static target={} speaker={} frames={} channel={}",
                target.m_6302_(),
                clip.speakerId(),
                frames.size(),
                channel.getId());

        schedulePlayback(channel, frames, target.m_20148_(), soloMode);
        return ControllerResult.success();
    }

    /**
     * Each exit path calls flush and endReplay, which balances the beginReplay already done by the
     * caller.
     */
    private static void schedulePlayback(AudioChannel channel,
                                         List<VoiceClipStore.VoiceFrame> frames,
                                         UUID targetPlayerId,
                                         boolean soloMode) {
        // Both callers already reject empty clips. This branch still releases the guard if it gets
        // an empty list, since no task would run to do it.
        if (frames.isEmpty()) {
            channel.flush();
            VoiceLoopGuard.endReplay(targetPlayerId, soloMode);
            return;
        }

        // The counter lives outside the lambda so each scheduled run picks up the next frame.
        // Fixed-rate runs never overlap, so getAndIncrement yields 0, 1, 2 in order.
        AtomicInteger index = new AtomicInteger(0);
        // This one-element holder lets the task reach its own future, which only exists after
        // scheduleAtFixedRate returns.
        ScheduledFuture<?>[] taskRef = new ScheduledFuture[1];

        // Sends one frame per tick; cancels itself once all frames are sent or on error.
        Runnable task = () -> {
            int i = index.getAndIncrement();
            // With 3 frames, runs 0 to 2 send audio, and run 3 lands here, cancels the schedule
            // and closes out the replay.
            if (i >= frames.size()) {
                ScheduledFuture<?> running = taskRef[0];
                if (running != null) {
                    // Passing false leaves the current run uninterrupted, and the current run is
                    // this one.
                    running.cancel(false);
                }
                VoiceDebug.log("playback complete channel={} totalFrames={}", channel.getId(), frames.size());
                channel.flush();
                VoiceLoopGuard.endReplay(targetPlayerId, soloMode);
                return;
            }

            try {
                byte[] data = frames.get(i).opusData();
                // Null or empty frames are skipped but still use up a 20 ms slot, so later frames
                // keep their timing.
                if (data != null && data.length > 0) {
                    channel.send(data);
                    // Logs only the first, the last and every 25th frame. For 60 frames, that is
                    // indexes 0, 25, 50 and 59.
                    if (VoiceDebug.isEnabled() && (i == 0 || i == frames.size() - 1 || i % 25 == 0)) {
                        VoiceDebug.log("playback frame channel={} idx={} bytes={}",
                                channel.getId(),
                                i,
                                data.length);
                    }
                }
            } catch (Exception ex) {
                // Any Exception from reading or sending a frame stops the whole clip rather than
                // skipping that frame.
                VoiceDebug.warn("playback exception channel={} idx={} err={}", channel.getId(), i, ex.toString());
                ScheduledFuture<?> running = taskRef[0];
                if (running != null) {
                    running.cancel(false);
                }
                channel.flush();
                VoiceLoopGuard.endReplay(targetPlayerId, soloMode);
                // Throwing suppresses later runs, even when the first run fails before taskRef is set.
                throw new IllegalStateException(ex);
            }
        };

        taskRef[0] = EXECUTOR.scheduleAtFixedRate(task, 0, PACKET_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    // Picks a point a few blocks behind the player, with a small random sideways offset.
    private static Vec3 chooseSoundPosition(ServerPlayer player) {
        // The vertical part is dropped so the sound sits level with the player even when they look
        // up or down. A near-vertical view leaves almost no horizontal direction, so a fixed +z
        // direction replaces it.
        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (flatLook.m_82556_() < 0.0001) {
            flatLook = new Vec3(0.0, 0.0, 1.0);
        } else {
            flatLook = flatLook.m_82541_();
        }

        // (-z, 0, x) is flatLook turned 90° in the horizontal plane. Facing (0, 0, 1) gives side
        // (-1, 0, 0).
        Vec3 side = new Vec3(-flatLook.f_82481_, 0.0, flatLook.f_82479_);
        // With random draws r: behindDistance is 2.0 + 1.5r and lateral is (2r - 1) × 0.8. So r =
        // 0.5 gives 2.75 behind and 0 sideways, and r = 0 gives 2.0 behind and -0.8 sideways.
        double behindDistance = 2.0 + player.m_217043_().m_188500_() * 1.5;
        double lateral = (player.m_217043_().m_188500_() * 2.0 - 1.0) * 0.8;

        // The negative scale moves the point backward along the view direction. A fixed lift of
        // 0.2 is then added to the player's own y.
        Vec3 offset = flatLook.m_82490_(-behindDistance).m_82549_(side.m_82490_(lateral));
        return player.m_20182_().m_82520_(offset.f_82479_, 0.2, offset.f_82481_);
    }
}
