/*
 * Places a standing sign near a player and fills in its text one server tick later. spawnBehindAt
 * checks the height, picks a spot two blocks from the player through findSuitableSignPosition,
 * lets the Finalizer produce the event to show, sets the block with a rotation taken from the look
 * direction, and schedules updateSignText for the next tick. The three callback interfaces let
 * callers rewrite the event, react to chat-response signs and receive log lines. Any exception
 * during placement is logged and turns into a false result.
 */
package com.example.alexhorror.sign;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Spawns the Ecologics flowering azalea standing sign (or an oak sign as fallback) behind the player and applies
 * {@link SignController.SignEvent} text.
 */
final class SignPlacement {

    /**
     * Called only once a usable position exists; its result, not the event passed in, is what gets
     * placed, written and reported.
     */
    interface Finalizer {
        SignController.SignEvent finalize(ServerPlayer player, SignController.SignEvent signEvent);
    }

    /**
     * Notified only for CHAT_RESPONSE events with a non-blank text1, after the block is set but
     * before the delayed text write runs.
     */
    interface SpawnObserver {
        void onSpawned(ServerPlayer player, SignController.SignEvent signEvent);
    }

    interface DebugLogger {
        void log(String format, Object... args);
    }

    private SignPlacement() {
    }

    static boolean spawnBehindPlayer(
            ServerLevel level,
            ServerPlayer player,
            SignController.SignEvent signEvent,
            Finalizer finalizer,
            SpawnObserver observer,
            DebugLogger debugLogger) {
        // Rejects a null player, or one whose m_9236_ result is null, before its position and
        // facing are read.
        if (player == null || player.m_9236_() == null) {
            return false;
        }
        return spawnBehindAt(
                level,
                player,
                player.m_20183_(),
                player.m_6350_(),
                signEvent,
                finalizer,
                observer,
                debugLogger);
    }

    static boolean spawnBehindAt(
            ServerLevel level,
            ServerPlayer player,
            BlockPos playerPos,
            Direction playerLook,
            SignController.SignEvent signEvent,
            Finalizer finalizer,
            SpawnObserver observer,
            DebugLogger debugLogger) {
        // Heights outside -64 to 320 inclusive return false without touching the level.
        if (playerPos.m_123342_() < -64 || playerPos.m_123342_() > 320) {
            return false;
        }
        // When the first check on the position fails, m_46865_ is tried; an exception from it
        // aborts with false instead of propagating.
        if (!level.m_46749_(playerPos)) {
            try {
                level.m_46865_(playerPos);
            } catch (Exception e) {
                return false;
            }
        }

        // The preferred spot is two blocks from playerPos along playerLook.m_122424_(), and gets
        // the same check-then-load treatment as the player position.
        BlockPos behindPos = playerPos.m_5484_(playerLook.m_122424_(), 2);
        if (!level.m_46749_(behindPos)) {
            try {
                level.m_46865_(behindPos);
            } catch (Exception e) {
                return false;
            }
        }

        BlockPos finalPos = findSuitableSignPosition(level, behindPos);
        if (finalPos == null) {
            return false;
        }

        // Because the finalizer runs only after a spot is found, it is never invoked for spawns
        // that fail on position.
        SignController.SignEvent finalEvent = finalizer.finalize(player, signEvent);
        // The Ecologics sign is looked up by id; when it is absent the lookup yields
        // Blocks.f_50016_, which is then swapped for Blocks.f_50095_, so the lookup fallback
        // itself is never placed.
        Registry<Block> blockRegistry = level.m_9598_().m_175515_(Registries.f_256747_);
        Block signBlock = blockRegistry
                .m_6612_(ResourceLocation.fromNamespaceAndPath("ecologics", "flowering_azalea_sign"))
                .orElse(Blocks.f_50016_);
        if (signBlock == Blocks.f_50016_) {
            signBlock = Blocks.f_50095_;
        }

        try {
            // Rounds the look direction's m_122435_ value to the nearest 22.5 step and wraps it
            // into 0 to 15 with & 15; for example 90 gives 90/22.5 + 0.5 = 4.5, cast to 4, while
            // 350 gives about 16.06, cast to 16, which wraps to 0.
            int rotation = (int) (playerLook.m_122435_() / 22.5F + 0.5F) & 15;
            BlockState signState = signBlock.m_49966_().m_61124_(StandingSignBlock.f_56987_, rotation);
            level.m_7731_(finalPos, signState, 3);
            level.m_186460_(finalPos, signState.m_60734_(), 1);
            // Apply the text on the next server tick.
            level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 1, () ->
                    updateSignText(level, finalPos, signState, finalEvent, debugLogger)));
            if (player != null && finalEvent.type == SignController.SignType.CHAT_RESPONSE
                    && finalEvent.text1 != null
                    && !finalEvent.text1.isBlank()) {
                observer.onSpawned(player, finalEvent);
            }
            // Logs the player's profile name, the event type and at most 80 characters of text1, a
            // null text1 being logged as empty.
            debugLogger.log(
                    "spawned sign player={} type={} text='{}'",
                    player == null ? "unknown" : player.m_36316_().getName(),
                    finalEvent.type,
                    truncateMessage(finalEvent.text1 == null ? "" : finalEvent.text1, 80));
            // Every successful spawn with a player is passed to registerIfPrompt together with the
            // final sign position.
            if (player != null) {
                SignLookBehindFollowUp.registerIfPrompt(level, player, finalEvent, finalPos);
            }
            return true;
        } catch (Exception e) {
            debugLogger.log("sign_spawn_failed err={}", e.toString());
            return false;
        }
    }

    /**
     * Picks a style by testing text1 in a fixed order: two exact phrases, the " died here"
     * substring, the "Help me " prefix, two more exact phrases, then plain wrapped text. The first
     * match returns, so order decides overlaps: "Help me he died here" gets the died style, not
     * the pink prefix.
     */
    private static void updateSignText(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            SignController.SignEvent signEvent,
            DebugLogger debugLogger) {
        // If no SignBlockEntity is at pos when the delayed task runs, the text is skipped and only
        // a log line is written.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) {
            debugLogger.log("missing_sign_entity pos={}", pos);
            return;
        }

        if ("He's here.".equals(signEvent.text1)) {
            SignTextWriter.setColoredSingleLineAndSync(level, pos, state, sign, "He's here.", 0xAA0000);
            return;
        }
        if ("He's not nice...".equals(signEvent.text1)) {
            SignTextWriter.setTwoColorLineAndSync(level, pos, state, sign, "He's", 0xAA0000, " not nice...", 0x000000);
            return;
        }
        // Wrapped to at most 4 lines of 15 characters, with the token "died" drawn in 0xFF0000.
        if (signEvent.text1.contains(" died here")) {
            List<String> lines = SignTextLayout.wrapLines(signEvent.text1, 15, 4);
            SignTextWriter.setLinesWithColoredTokenAndSync(level, pos, state, sign, lines, "died", 0xFF0000);
            return;
        }
        // Only the 8-character "Help me " prefix is colored 0xFF69B4; everything after it is
        // passed on as the rest of the line.
        if (signEvent.text1.startsWith("Help me ")) {
            SignTextWriter.setColoredPrefixLineAndSync(
                    level,
                    pos,
                    state,
                    sign,
                    "Help me ",
                    0xFF69B4,
                    signEvent.text1.substring("Help me ".length()));
            return;
        }
        if ("Turn around".equals(signEvent.text1)) {
            SignTextWriter.setColoredSingleLineAndSync(level, pos, state, sign, "Turn around", 0xFF0000);
            return;
        }
        if ("Look behind you".equals(signEvent.text1)) {
            SignTextWriter.setColoredSingleLineAndSync(level, pos, state, sign, "Look behind you", 0xFF0000);
            return;
        }

        // The fallback joins text1 and text2 with no separator, so any spacing must already be in
        // the strings, then wraps to at most 4 lines of 15 characters.
        String fullText = signEvent.text1 + (signEvent.text2 != null ? signEvent.text2 : "");
        List<String> lines = SignTextLayout.wrapLines(fullText, 15, 4);
        SignTextWriter.setPlainLinesWithGlowAndSync(level, pos, state, sign, lines);
        debugLogger.log("sign_text_applied pos={} text='{}'", pos, truncateMessage(fullText, 100));
    }

    /**
     * Tries, in order, the preferred block, its eight same-height neighbours scanning dx then dz
     * from -1 to 1 so (-1,-1) comes first, one block up, one block down, and finally the overwrite
     * fallback; null means every candidate failed.
     */
    private static BlockPos findSuitableSignPosition(ServerLevel level, BlockPos preferred) {
        if (isValidSignPosition(level, preferred)) {
            return preferred;
        }

        for (int dx = -1; dx <= 1; ++dx) {
            for (int dz = -1; dz <= 1; ++dz) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos candidate = preferred.m_7918_(dx, 0, dz);
                if (isValidSignPosition(level, candidate)) {
                    return candidate;
                }
            }
        }

        BlockPos higher = preferred.m_7494_();
        if (isValidSignPosition(level, higher)) {
            return higher;
        }

        BlockPos lower = preferred.m_7495_();
        if (isValidSignPosition(level, lower)) {
            return lower;
        }

        // As a last resort the preferred block is overwritten with the block used as the lookup
        // fallback, then checked again; this is tried only if the ground below is solid.
        BlockState belowPreferred = level.m_8055_(preferred.m_7495_());
        if (level.m_46749_(preferred) && !belowPreferred.m_60795_() && belowPreferred.m_60804_(level, preferred.m_7495_())) {
            try {
                level.m_7731_(preferred, Blocks.f_50016_.m_49966_(), 3);
                if (isValidSignPosition(level, preferred)) {
                    return preferred;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * A position passes when its height is within -64 to 319, its current state passes m_60795_ or
     * m_247087_, and the block below fails m_60795_ but passes m_60804_; any exception while
     * reading states counts as invalid.
     */
    private static boolean isValidSignPosition(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            try {
                level.m_46865_(pos);
            } catch (Exception e) {
                return false;
            }
        }
        if (pos.m_123342_() < -64 || pos.m_123342_() > 319) {
            return false;
        }

        try {
            BlockState currentState = level.m_8055_(pos);
            BlockState belowState = level.m_8055_(pos.m_7495_());
            boolean canPlace = currentState.m_60795_() || currentState.m_247087_();
            boolean hasSolidGround = !belowState.m_60795_() && belowState.m_60804_(level, pos.m_7495_());
            return canPlace && hasSolidGround;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps at most maxLength characters, ending in "..." when cut: a 100-character message with
     * maxLength 80 becomes its first 77 characters plus "...". maxLength must be at least 3.
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message.length() <= maxLength) {
            return message;
        }
        return message.substring(0, maxLength - 3) + "...";
    }
}
