/*
 * Runs a server-side mob that looks like a chosen player: it picks a nearby exposed block, walks
 * beside it and tunnels forward two blocks high. When the nearest player looks straight at it, it
 * freezes and stares, then builds a three-block column in front of itself, may leave a sign, and
 * removes itself. Each server tick, m_8107_ counts down timers and may teleport the mob near the
 * player. It then hands control to exactly one handler (placing, staring, mining or idle), chosen
 * by the flags isPlacingBlocks, isStaring and isMining in that order of priority. The name, UUID,
 * slim flag, skin texture and the mining and placing flags sit in synched entity data so clients
 * can draw the skin and animate; a GameProfile is built from them when first needed.
 */
package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.sign.SignTextWriter;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A fake player entity that renders with a player skin.
 * Mines tunnels into nearby walls and builds a small wall when a player stares at it.
 */
public class FakePlayerMinerEntity extends PathfinderMob implements
        FakePlayerAnimationState,
        FakePlayerSkinProvider {
    
    /**
     * Number of ticks handleStaring waits before the wall starts; 40 ticks is two seconds at the
     * normal 20 ticks per second. The field is public and non-final, and it is read fresh on every
     * stare tick, so a change takes effect on the next stare tick.
     */
    public static int STARE_DURATION = 40;
    /**
     * Fed into createAttributes as the movement speed attribute; navigation calls scale it by 1.0
     * on approach and 0.8 in the tunnel.
     */
    private static final double BASE_SPEED = 0.25;
    /**
     * A teleport is tried only when the nearest player is more than this many blocks away at a
     * periodic check; 40 blocks is well inside the 64-block player search, so a player at 50
     * blocks qualifies.
     */
    private static final double MAX_DISTANCE_FROM_PLAYER = 40.0;
    /**
     * teleportCheckTicks is compared against this, so the distance and sight test runs once per
     * 100 ticks, not every tick.
     */
    private static final double TELEPORT_CHECK_INTERVAL = 100.0;
    private static final int BASE_DESPAWN_TIME = 2400;   // Base despawn if not detected
    /**
     * startStaring assigns this to despawnTimer once, on the first detection, replacing what was
     * left rather than adding to it; a miner first seen at tick 2000 gets 4800 more ticks from
     * that moment.
     */
    private static final int DETECTED_DESPAWN_TIME = 4800; // Extended despawn after being detected
    
    // Configuration: FOV settings (degrees)
    private static final double TELEPORT_AVOID_FOV = 70.0; // FOV for teleport avoidance (larger)
    /**
     * Half-angle of the trigger cone in isPlayerLookingAt: the player's look vector must be within
     * 10 degrees of the direction from the player's eyes to the miner's eyes.
     */
    private static final double PLAYER_LOOK_TRIGGER_FOV = 10.0;  // FOV for staring trigger (smaller)
    
    // Wall finding settings
    private static final double WALL_SEARCH_RADIUS = 15.0;
    
    // Mining stuck detection
    private static final int MINING_STUCK_TIMEOUT = 30; // ~1.5 seconds

    // Configuration: Mining and placement timing (ticks)
    private static final double MINING_DIRECT_SPEED = 0.22;
    /**
     * Shared cadence: a swing every 6 mining ticks, the shortest mining duration, and the gap
     * between block placements.
     */
    private static final int MINING_SWING_INTERVAL = 6;
    /**
     * After 20 ticks with no target, handleMining rescans the tunnel ahead; the recovery step also
     * divides the tick count by this.
     */
    private static final int MINING_TARGET_REPATH_TICKS = 20;
    /**
     * Divided by MINING_TARGET_REPATH_TICKS, this gives 6, so the full wall reset happens on one
     * failed rescan in six.
     */
    private static final int MINING_RECOVERY_RESET_TICKS = 120;
    /**
     * Ticks spent turning toward the first placement spot before the placement timer starts
     * counting.
     */
    private static final int PLACEMENT_PREP_TICKS = 8;

    private static final boolean DEBUG_MINER = true;
    
    // Entity data accessors
    private static final EntityDataAccessor<String> DATA_PLAYER_NAME =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Optional, so the default can stay empty until setPlayerData or loading supplies a UUID;
     * getPlayerProfile treats empty as "no identity yet".
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PLAYER_UUID =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Slim-arm flag read by isSlimModel, so the renderer can pick the arm model without a profile
     * lookup.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_SLIM =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135035_);

    // Animation state flags
    private static final EntityDataAccessor<Boolean> DATA_IS_MINING =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Read by isPlacingBlocksActive; m_8107_ rewrites it every tick from isPlacingBlocks so the
     * client animation follows the server state.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_PLACING =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Skin texture value; the empty string means none, and applySkinProperties then leaves the
     * profile without a textures property.
     */
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_VALUE =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Optional texture signature; when empty, applySkinProperties attaches the texture without a
     * signature.
     */
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_SIGNATURE =
            SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135030_);
    
    /**
     * Set to the same UUID as DATA_PLAYER_UUID whenever setPlayerData runs, including the
     * offline-UUID fallback.
     */
    private UUID targetPlayerUUID;
    /**
     * Cached profile. setPlayerData replaces it on the server; on a client, getPlayerProfile
     * builds it from synched data the first time both name and UUID are present.
     */
    private GameProfile playerProfile;
    
    // State machine
    private boolean isStaring = false;
    /**
     * Counts ticks since startStaring reset it to zero; handleStaring ends the stare once it
     * reaches STARE_DURATION.
     */
    private int stareTicks = 0;
    /**
     * The player who set off the current stare; handleStaring itself works with whichever player
     * is nearest on each tick.
     */
    private Player stareTarget = null;
    
    // Mining behavior
    private boolean isMining = false;
    /**
     * True while a wall and approach spot are still being searched for; it is cleared on reaching
     * the approach spot and set again by teleport or the stuck recovery.
     */
    private boolean needsToFindWall = true;
    /**
     * Block chosen by findNearestWall. Each idle tick checks it again with isWallPosition and
     * rescans only when it is gone or no longer exposed.
     */
    private BlockPos wallPosition = null;
    /**
     * Horizontal direction the tunnel grows in, fixed when the approach spot is reached; both
     * forward scans do nothing while it is null.
     */
    private Direction miningDirection = null;
    /**
     * Integer.MIN_VALUE means no tunnel, and the scans then use the current feet Y. startMining
     * pins it to the feet Y at that moment, so the two-block-high tunnel stays level even if the
     * mob later stands higher or lower.
     */
    private int tunnelBaseY = Integer.MIN_VALUE;
    /**
     * Block currently being broken; null means the tunnel scans found nothing mineable ahead.
     */
    private BlockPos currentMiningBlock = null;
    /**
     * Ticks spent on the current block, compared against getMiningDurationTicks. It is a plain
     * field, not synched data, so getMiningTicks reports the local value.
     */
    private int miningTicks = 0;
    private boolean atWall = false;
    /**
     * Ticks in a row with no active path while both tunnel blocks ahead are air; after
     * MINING_STUCK_TIMEOUT the mob is pushed forward directly.
     */
    private int miningStuckTicks = 0;
    private float miningProgress = 0.0f;
    /**
     * Set to 10 after each break. While it is positive, miningTicks still rises and swings
     * continue, but nothing is broken.
     */
    private int miningCooldown = 0;
    /**
     * Counts ticks with no target; it reaches MINING_TARGET_REPATH_TICKS, forces a rescan and
     * drops back to 0, which is the moment the recovery check looks for.
     */
    private int miningTargetMissingTicks = 0;
    /**
     * Air block beside the wall that the mob walks to; idle ticks check it again and replace it
     * when the spot is blocked or loses its support.
     */
    private BlockPos approachPosition = null;
    /**
     * Both repath cooldowns drop by one each server tick in m_8107_, whatever the state, so
     * navigation is reissued at most every 10 ticks on approach and every 8 in the tunnel.
     */
    private int approachRepathCooldown = 0;
    private int tunnelRepathCooldown = 0;
    
    // Block placement behavior
    private boolean isPlacingBlocks = false;
    /**
     * Counts up to MINING_SWING_INTERVAL between placements and is reset to 0 after each one.
     */
    private int blockPlacementTimer = 0;
    /**
     * Counts down from PLACEMENT_PREP_TICKS; the placement timer does not advance while it is
     * positive.
     */
    private int blockPlacementPrepTicks = 0;
    /**
     * Placement attempts made so far, 0 to 3; it grows even when placeBlock refuses the spot, and
     * at 3 the done branch runs.
     */
    private int blocksPlaced = 0;
    /**
     * Item shown in the main hand while placing; it is rebuilt when empty, so it need not be
     * saved, and swapped when the chosen block's item differs.
     */
    private ItemStack placementStack = ItemStack.f_41583_;
    /**
     * The three sign fields are captured together in startStaring, only when the player is within
     * 3 blocks, and are read once by tryPlaceWarningSign just before removal.
     */
    private boolean shouldPlaceWarningSign = false;
    private BlockPos warningSignPos = null;
    private UUID warningPlayerUUID = null;
    
    // Despawn tracking
    private int despawnTimer = BASE_DESPAWN_TIME;
    /**
     * Ensures the despawn extension in startStaring is applied only on the first detection; later
     * stares leave despawnTimer alone.
     */
    private boolean wasDetected = false;
    
    // Periodic teleport check
    private int teleportCheckTicks = 0;
    /**
     * Counts to 40, so the state summary is logged every 40 server ticks.
     */
    private int debugLogTicks = 0;
    
    /**
     * Each instance starts with the default main-hand item and a fixed set of string tags; name,
     * UUID and skin stay blank until setPlayerData or loading fills them.
     */
    public FakePlayerMinerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.m_21530_();
        this.m_20242_(false);
        // The same item startMining equips again, so the mob holds it whenever a tunnel starts,
        // even after placement swapped the hand item.
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
        this.m_20049_("no_animations");
        this.m_20049_("vanilla_animations");
        this.m_20049_("exclude_animations");
        this.m_20049_("fresh_animations_exclude");
        this.m_20049_("alexhorror_fake_player_miner");
    }
    
    /**
     * Registers every synched key with its empty default. setPlayerData and the getters need these
     * registered, so the keys must be defined before any of them run.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PLAYER_NAME, "");
        this.f_19804_.m_135372_(DATA_PLAYER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_IS_SLIM, false);
        this.f_19804_.m_135372_(DATA_IS_MINING, false);
        this.f_19804_.m_135372_(DATA_IS_PLACING, false);
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_VALUE, "");
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_SIGNATURE, "");
    }
    
    /**
     * No goals are registered, so navigation and motion change only when the handlers called from
     * m_8107_ tell them to.
     */
    @Override
    protected void m_8099_() {
        // Using custom AI in aiStep
    }
    
    /**
     * Builds a name-based UUID from the fixed prefix plus the name, so the same name always gives
     * the same UUID; an empty name still yields a valid UUID.
     */
    private static UUID offlineUUIDForName(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes null texture and signature, which are stored as empty strings, so the profile gets no
     * textures property.
     */
    public void setPlayerData(String name, UUID uuid, boolean isSlim) {
        this.setPlayerData(name, uuid, isSlim, null, null);
    }

    /**
     * A null name becomes "" and a null UUID becomes the offline UUID for that name, so synched
     * data is never given null. The synched values are written before the profile is built because
     * applySkinProperties reads the texture back from synched data; doing it the other way round
     * would attach the previous texture. It ends by setting the display name to the player name
     * and making it visible.
     */
    public void setPlayerData(String name, UUID uuid, boolean isSlim, String skinTextureValue, String skinTextureSignature) {
        if (name == null) {
            name = "";
        }
        if (uuid == null) {
            uuid = offlineUUIDForName(name);
            AlexHorrorMod.LOGGER.debug("[FakePlayer] skin fallback to offline UUID for {}", name);
        }
        this.f_19804_.m_135381_(DATA_PLAYER_NAME, name);
        this.f_19804_.m_135381_(DATA_PLAYER_UUID, Optional.of(uuid));
        this.f_19804_.m_135381_(DATA_IS_SLIM, isSlim);
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_VALUE, skinTextureValue != null ? skinTextureValue : "");
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_SIGNATURE, skinTextureSignature != null ? skinTextureSignature : "");

        this.targetPlayerUUID = uuid;
        this.playerProfile = new GameProfile(uuid, name);
        applySkinProperties(this.playerProfile);
        this.m_6593_(Component.m_237113_(name));
        this.m_20340_(true);
    }
    
    /**
     * Same result as the three-argument overload with an offline UUID derived up front, so the
     * fallback debug log is not written.
     */
    public void setPlayerData(String name, boolean isSlim) {
        UUID uuid = offlineUUIDForName(name);
        this.setPlayerData(name, uuid, isSlim);
    }
    
    public String getSkinTextureValue() {
        return this.f_19804_.m_135370_(DATA_SKIN_TEXTURE_VALUE);
    }
    
    public String getSkinTextureSignature() {
        return this.f_19804_.m_135370_(DATA_SKIN_TEXTURE_SIGNATURE);
    }
    
    public String getPlayerName() {
        return this.f_19804_.m_135370_(DATA_PLAYER_NAME);
    }
    
    public Optional<UUID> getPlayerUUID() {
        return this.f_19804_.m_135370_(DATA_PLAYER_UUID);
    }
    
    @Override
    public boolean isSlimModel() {
        return this.f_19804_.m_135370_(DATA_IS_SLIM);
    }
    
    // FakePlayerAnimationState interface implementation
    @Override
    public boolean isMiningActive() {
        return this.f_19804_.m_135370_(DATA_IS_MINING);
    }
    
    /**
     * Always false; no state in this class sets off a flee animation.
     */
    @Override
    public boolean isFleeingActive() {
        return false; // Miners don't flee
    }
    
    /**
     * Read by the animation interface to time the swing; the value comes from the local field, not
     * from synched data.
     */
    @Override
    public int getMiningTicks() {
        return miningTicks;
    }
    
    /**
     * Fixed style; MINING_SWING_INTERVAL sets how often the server actually swings.
     */
    @Override
    public MiningAnimationStyle getMiningAnimationStyle() {
        return MiningAnimationStyle.VANILLA_SWING;
    }
    
    @Override
    public boolean isPlacingBlocksActive() {
        return this.f_19804_.m_135370_(DATA_IS_PLACING);
    }
    
    /**
     * Both overrides report true whatever the entity's state.
     */
    @Override
    public boolean m_6052_() {
        return true;
    }
    
    @Override
    public boolean m_20151_() {
        return true;
    }
    
    /**
     * Returns the cached profile. Otherwise it builds one from synched data, but only when a UUID
     * is present and the name is non-empty; it returns null before that data arrives, and a later
     * call then tries again. Once built, the profile is not rebuilt here, so only setPlayerData
     * replaces it.
     */
    @Nullable
    @Override
    public GameProfile getPlayerProfile() {
        if (playerProfile != null) {
            return playerProfile;
        }
        Optional<UUID> optUuid = getPlayerUUID();
        String name = getPlayerName();
        if (!optUuid.isEmpty() && name != null && !name.isEmpty()) {
            playerProfile = new GameProfile(optUuid.get(), name);
            applySkinProperties(playerProfile);
            return playerProfile;
        }
        return null;
    }

    /**
     * Replaces every existing "textures" entry with a single one, signed only when a signature is
     * present; with no texture value, the profile is left untouched, including any textures it
     * already had.
     */
    private void applySkinProperties(GameProfile profile) {
        if (profile == null) return;
        String value = getSkinTextureValue();
        if (value == null || value.isEmpty()) return;
        String signature = getSkinTextureSignature();
        var properties = profile.getProperties();
        properties.removeAll("textures");
        if (signature != null && !signature.isEmpty()) {
            properties.put("textures", new Property("textures", value, signature));
        } else {
            properties.put("textures", new Property("textures", value));
        }
    }
    
    /**
     * Behaviour runs only on the server; clients get the super tick and whatever synched data the
     * server writes. The order matters: despawn and player checks can remove the entity before any
     * handler runs, and the cooldowns fall before the handlers read them.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();

        if (this.m_9236_().f_46443_) {
            return;
        }

        // The name tag is forced visible again whenever a custom name exists and it reads as
        // hidden.
        if (this.m_8077_() && !this.m_20151_()) {
            this.m_20340_(true);
        }

        debugLogTicks++;
        if (debugLogTicks >= 40) {
            debugLogTicks = 0;
            AlexHorrorMod.LOGGER.info("[MinerDebug] tick={} state(stare={}, mining={}, placing={}) pos={} yaw={} wall={} approach={} target={} miningTicks={} cooldown={}",
                    this.f_19797_,
                    isStaring,
                    isMining,
                    isPlacingBlocks,
                    this.m_20183_(),
                    this.m_146908_(),
                    wallPosition,
                    approachPosition,
                    currentMiningBlock,
                    miningTicks,
                    miningCooldown);
        }

        // Despawn timer
        despawnTimer--;
        // Counts down once per server tick; 2400 ticks gives about two minutes if never seen, and
        // removal ends the tick so no handler runs after it.
        if (despawnTimer <= 0) {
            this.m_146870_();
            return;
        }

        // Find nearest player for periodic logic
        Player nearestPlayer = findNearestPlayer();
        // No player within the 64-block search radius removes the miner at once; it does not wait
        // alone.
        if (nearestPlayer == null) {
            this.m_146870_();
            return;
        }

        // Periodic teleport check - teleport if out of range and not in visual contact
        teleportCheckTicks++;
        // The cooldowns fall here, before the handlers run, so a value of 10 set by a handler lets
        // 10 ticks pass before it permits another repath.
        if (approachRepathCooldown > 0) {
            approachRepathCooldown--;
        }
        if (tunnelRepathCooldown > 0) {
            tunnelRepathCooldown--;
        }
        // Example: on the 100th tick with the player 52 blocks away and unable to see the miner,
        // teleportNearPlayer runs; with line of sight it is skipped until the next check 100 ticks
        // later.
        if (teleportCheckTicks >= TELEPORT_CHECK_INTERVAL) {
            teleportCheckTicks = 0;
            double dist = this.m_20270_(nearestPlayer);
            if (dist > MAX_DISTANCE_FROM_PLAYER) {
                // Only teleport if the player has no line of sight to us
                if (!nearestPlayer.m_142582_(this)) {
                    teleportNearPlayer(nearestPlayer);
                }
            }
        }

        // State machine logic
        if (isPlacingBlocks) {
            this.f_19804_.m_135381_(DATA_IS_PLACING, true);
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            handleBlockPlacement();
        } else {
            this.f_19804_.m_135381_(DATA_IS_PLACING, false);

            // Staring outranks mining. handleMining sets the mining flag itself, because it
            // depends on whether a target block exists.
            if (isStaring) {
                this.f_19804_.m_135381_(DATA_IS_MINING, false);
                handleStaring(nearestPlayer);
            } else if (isMining) {
                handleMining(nearestPlayer);
            } else {
                this.f_19804_.m_135381_(DATA_IS_MINING, false);
                handleIdle(nearestPlayer);
            }
        }
    }
    
    /**
     * The look test comes first, so being seen stops the approach in the same tick. Otherwise it
     * finds or checks the wall and an approach spot, walks there, and starts mining on arrival.
     */
    private void handleIdle(Player player) {
        // Check if player is looking at us
        if (isPlayerLookingAt(player)) {
            startStaring(player);
            return;
        }

        // Look for walls to mine
        if (needsToFindWall && !isMining) {
            // Rescans only when the saved wall was cleared or lost its open side; a rescan also
            // drops the approach spot, because that spot belonged to the old wall.
            if (wallPosition == null || !isWallPosition(wallPosition)) {
                wallPosition = findNearestWall();
                approachPosition = null;
            }
            if (wallPosition == null) {
                return;
            }

            BlockPos approach = approachPosition;
            // The saved approach spot is checked again each tick, since a block placed there or
            // the support mined away would make it unusable.
            if (approach == null || !isValidApproachPos(approach)) {
                approach = findApproachPosForWall(wallPosition);
                approachPosition = approach;
            }
            // Clearing the wall too makes the next idle tick rescan; it may pick the same wall if
            // nothing changed.
            if (approach == null) {
                // Cannot find a safe position to stand before wall; retry later
                needsToFindWall = true;
                wallPosition = null;
                approachPosition = null;
                return;
            }

            // A new path is issued when the cooldown has run out, when there is no path, or when
            // the current path is done, so a finished path is replaced at once even while the
            // cooldown is still running.
            if (approachRepathCooldown <= 0 || this.m_21573_().m_26570_() == null || this.m_21573_().m_26571_()) {
                this.m_21573_().m_26519_(approach.m_123341_() + 0.5, approach.m_123342_(), approach.m_123343_() + 0.5, 1.0);
                approachRepathCooldown = 10;
            }

            // Check if reached approach spot
            if (this.m_20238_(Vec3.m_82512_(approach)) < 2.25) {
                this.m_21573_().m_26573_();
                this.m_20256_(Vec3.f_82478_);

                // Now find exact direction to wall and start mining
                Direction dirToWall = findDirectionToWall(wallPosition);
                if (dirToWall == null) {
                    // Fallback: re-find approach to avoid mining at unreachable position
                    needsToFindWall = true;
                    wallPosition = null;
                    approachPosition = null;
                    return;
                }
                miningDirection = dirToWall;
                faceDirection(miningDirection);
                needsToFindWall = false;
                atWall = true;
                approachPosition = null;
                startMining();
            }
        } else if (atWall && !isMining) {
            startMining();
        }
    }
    
    /**
     * Each tick it counts, faces the player given this tick, zeroes motion and stops navigation so
     * the mob freezes in place. At STARE_DURATION, it clears the stare and hands off to
     * buildWallAndHide, which takes priority from the next tick on.
     */
    private void handleStaring(Player player) {
        stareTicks++;

        // Look at player
        lookAtEntity(player);

        // Stay still while staring
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        this.m_6858_(false);

        // After stare duration, build wall and hide
        if (stareTicks >= STARE_DURATION) {
            isStaring = false;
            buildWallAndHide(player);
        }
    }
    
    /**
     * Being seen aborts the tunnel at once and clears its target and counters, so mining cannot
     * resume mid-block. Otherwise each tick the mob keeps facing the tunnel, finds a target if it
     * has none, and swings at it until the block's duration passes, or walks forward when nothing
     * blocks the way.
     */
    private void handleMining(Player player) {
        // Check if looking
        if (isPlayerLookingAt(player)) {
            startStaring(player);
            isMining = false;
            tunnelBaseY = Integer.MIN_VALUE;
            currentMiningBlock = null;
            miningTicks = 0;
            miningProgress = 0.0f;
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        if (miningCooldown > 0) {
            miningCooldown--;
        }

        // Facing is reapplied every tick because navigation during tunnel walking can turn the
        // body away from the tunnel axis.
        if (miningDirection != null) {
            faceDirection(miningDirection);
        }

        if (currentMiningBlock == null) {
            findNextMiningBlock();
        }

        // The client mining animation is on only while a target exists, so walking between blocks
        // shows no swing.
        boolean hasMiningTarget = currentMiningBlock != null;
        this.f_19804_.m_135381_(DATA_IS_MINING, hasMiningTarget);

        // The mob stands still while breaking; the target may lie up to four blocks ahead when
        // findNextMiningBlock chose it.
        if (hasMiningTarget) {
            miningTargetMissingTicks = 0;
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);

            miningTicks++;
            // Swings on the first tick and then every 6 ticks, with the mining sound every 8
            // ticks; both counts start again for each new block.
            if (miningTicks == 1 || miningTicks % MINING_SWING_INTERVAL == 0) {
                this.m_21011_(InteractionHand.MAIN_HAND, true);
                AlexHorrorMod.LOGGER.info("[MinerDebug] swing tick={} miningTicks={} block={} dir={}",
                        this.f_19797_,
                        miningTicks,
                        currentMiningBlock,
                        miningDirection);
            }
            if (miningTicks % 8 == 0) {
                this.m_5496_(SoundEvents.f_12446_, 0.5f, 1.0f);
            }

            BlockState state = this.m_9236_().m_8055_(currentMiningBlock);
            // The target is checked again each tick; if it became air or fluid in the meantime, or
            // otherwise fails the check, it is dropped and the next one is taken from the blocks
            // just ahead.
            if (!isValidMiningBlock(currentMiningBlock, state)) {
                resetMiningTarget();
                checkAndMoveForward();
                return;
            }

            // The cooldown holds back only the break. Example: a block breaks and the cooldown
            // becomes 10; the next block needs 6 ticks, but it breaks about 10 ticks later, on the
            // first tick with the cooldown at zero.
            if (miningCooldown <= 0) {
                int requiredTicks = getMiningDurationTicks(currentMiningBlock, state);
                if (miningTicks >= requiredTicks) {
                    mineBlockWithTool(currentMiningBlock, state);
                    miningCooldown = 10;
                    resetMiningTarget();
                    checkAndMoveForward();
                }
            }
        } else {
            // With no target, the counter is zeroed so a later target starts fresh. The mob tries
            // to step forward each tick and does a full four-block rescan every 20 ticks.
            if (miningTicks != 0) {
                miningTicks = 0;
            }
            miningTargetMissingTicks++;
            checkAndMoveForward();
            if (miningTargetMissingTicks >= MINING_TARGET_REPATH_TICKS) {
                findNextMiningBlock();
                miningTargetMissingTicks = 0;
            }

            // Recovery only runs on ticks where the target-missing counter was just reset, i.e.
            // right after a failed rescan (every 20 ticks), and on one such rescan in six, so the
            // whole wall search restarts about once per 120 ticks of being stuck instead of the
            // entity standing still forever.
            if (currentMiningBlock == null && miningCooldown <= 0 && miningTargetMissingTicks == 0) {
                // Hard recovery to prevent permanent stuck mining state
                if (this.f_19797_ / MINING_TARGET_REPATH_TICKS % (MINING_RECOVERY_RESET_TICKS / MINING_TARGET_REPATH_TICKS) == 0) {
                    isMining = false;
                    tunnelBaseY = Integer.MIN_VALUE;
                    atWall = false;
                    needsToFindWall = true;
                    wallPosition = null;
                    approachPosition = null;
                    this.f_19804_.m_135381_(DATA_IS_MINING, false);
                }
            }
        }
    }

    /**
     * Also zeroes the missing-target counter, so the 20-tick rescan countdown starts again after
     * each block.
     */
    private void resetMiningTarget() {
        miningTicks = 0;
        miningProgress = 0.0f;
        currentMiningBlock = null;
        miningTargetMissingTicks = 0;
    }

    /**
     * Rejects air, blocks holding any fluid, blocks with negative hardness, and the one block type
     * excluded by name. The tunnel scans and the per-tick check all use this one test.
     */
    private boolean isValidMiningBlock(BlockPos pos, BlockState state) {
        if (state.m_60795_()) return false;
        if (!state.m_60819_().m_76178_()) return false;
        if (state.m_60800_(this.m_9236_(), pos) < 0.0f) return false;
        if (state.m_60713_(Blocks.f_50752_)) return false;
        return true;
    }

    /**
     * Duration is hardness times 12 divided by the tool speed, and speed counts only when the held
     * tool is correct for the block. Examples: hardness 1.5 with a correct speed-6 tool gives 3,
     * which is raised to 6; hardness 3 with the wrong tool gives 36; hardness 50 gives 600, which
     * is capped at 40. Hardness of zero or less gives 6.
     */
    private int getMiningDurationTicks(BlockPos pos, BlockState state) {
        float hardness = state.m_60800_(this.m_9236_(), pos);
        if (hardness <= 0.0f) {
            return MINING_SWING_INTERVAL;
        }
        ItemStack tool = this.m_21205_();
        float toolSpeed = tool.m_41619_() ? 1.0f : tool.m_41691_(state);
        boolean correctTool = !tool.m_41619_() && tool.m_41735_(state);
        float speed = correctTool ? toolSpeed : Math.min(toolSpeed, 1.0f);
        int ticks = Math.round((hardness * 12.0f) / Math.max(speed, 1.0f));
        return Mth.m_14045_(ticks, MINING_SWING_INTERVAL, 40);
    }

    /**
     * Damages the held item by one per block; when it breaks, the main-hand break event is sent.
     * The block is destroyed with no drop, so tunnelling leaves no items.
     */
    private void mineBlockWithTool(BlockPos pos, BlockState state) {
        ItemStack tool = this.m_21205_();
        if (!tool.m_41619_()) {
            this.m_21008_(InteractionHand.MAIN_HAND, tool);
            tool.m_41622_(1, this, (e) -> e.m_21190_(InteractionHand.MAIN_HAND));
        }

        this.m_21011_(InteractionHand.MAIN_HAND, true);
        this.m_9236_().m_46961_(pos, false);
        this.m_5496_(SoundEvents.f_12442_, 1.0f, 1.0f);
    }
    
    /**
     * Checks the lower block one step ahead and then the upper one. A mineable solid there becomes
     * the target, lower first; when both are air, the mob walks one block forward. Example: lower
     * air and upper stone makes the upper block the target, with no step. A solid block that is
     * not mineable next to air makes no target and no move.
     */
    private void checkAndMoveForward() {
        if (miningDirection == null) {
            return;
        }

        int baseY = tunnelBaseY != Integer.MIN_VALUE ? tunnelBaseY : this.m_20183_().m_123342_();
        BlockPos tunnelOrigin = new BlockPos(this.m_20183_().m_123341_(), baseY, this.m_20183_().m_123343_());
        // The step is measured from the current position at the pinned tunnel Y, so after each
        // move the next check looks one block further along.
        BlockPos ahead1 = tunnelOrigin.m_5484_(miningDirection, 1);
        BlockPos ahead2 = ahead1.m_7494_();

        boolean path1Clear = this.m_9236_().m_8055_(ahead1).m_60795_();
        boolean path2Clear = this.m_9236_().m_8055_(ahead2).m_60795_();

        if (!path1Clear) {
            BlockState aheadState = this.m_9236_().m_8055_(ahead1);
            if (isValidMiningBlock(ahead1, aheadState)) {
                currentMiningBlock = ahead1;
                miningTicks = 0;
                miningProgress = 0.0f;
                return;
            }
        }

        if (!path2Clear) {
            BlockState aheadUpperState = this.m_9236_().m_8055_(ahead2);
            if (isValidMiningBlock(ahead2, aheadUpperState)) {
                currentMiningBlock = ahead2;
                miningTicks = 0;
                miningProgress = 0.0f;
                return;
            }
        }

        if (path1Clear && path2Clear) {
            // Continue straight only if standing height is still available.
            BlockPos moveTarget = ahead1;
            if (tunnelRepathCooldown <= 0 || this.m_21573_().m_26570_() == null || this.m_21573_().m_26571_()) {
                this.m_21573_().m_26519_(moveTarget.m_123341_() + 0.5, moveTarget.m_123342_(), moveTarget.m_123343_() + 0.5, 0.8);
                tunnelRepathCooldown = 8;
            }

            // A live path resets the stuck counter. After 30 pathless ticks, the mob is pushed
            // 0.22 blocks along the tunnel axis, keeping its vertical velocity, and the counter
            // starts again.
            if (this.m_21573_().m_26570_() != null && !this.m_21573_().m_26571_()) {
                miningStuckTicks = 0;
            } else {
                miningStuckTicks++;
                if (miningStuckTicks >= MINING_STUCK_TIMEOUT) {
                    Vec3 dir = new Vec3(miningDirection.m_122429_(), 0, miningDirection.m_122431_()).m_82541_();
                    Vec3 motion = new Vec3(dir.f_82479_ * MINING_DIRECT_SPEED, this.m_20184_().f_82480_, dir.f_82481_ * MINING_DIRECT_SPEED);
                    this.m_20256_(motion);
                    this.m_6478_(MoverType.SELF, this.m_20184_());
                    miningStuckTicks = 0;
                }
            }
        } else {
            miningStuckTicks = 0;
        }
    }
    
    /**
     * Switches to staring and drops mining and approach state. A player within 3 blocks arms the
     * sign once, storing the miner's position; the first detection also extends the despawn timer.
     */
    private void startStaring(Player player) {
        AlexHorrorMod.LOGGER.info("[MinerDebug] startStaring tick={} player={} distance={} lookAngle={}",
                this.f_19797_,
                player.m_7755_().getString(),
                this.m_20270_(player),
                getPlayerLookAngleToMiner(player));
        isStaring = true;
        stareTarget = player;
        stareTicks = 0;
        isMining = false;
        tunnelBaseY = Integer.MIN_VALUE;
        approachPosition = null;
        this.f_19804_.m_135381_(DATA_IS_MINING, false);

        if (!shouldPlaceWarningSign && player.m_20270_(this) <= 3.0f) {
            shouldPlaceWarningSign = true;
            warningSignPos = this.m_20183_();
            warningPlayerUUID = player.m_20148_();
        }

        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        lookAtEntity(player);

        if (!wasDetected) {
            despawnTimer = DETECTED_DESPAWN_TIME;
            wasDetected = true;
        }
    }
    
    /**
     * Pins tunnelBaseY to the current feet Y and clears the target and counters, so the first
     * mining tick searches from scratch; it also equips the default item again, since placement
     * may have swapped it.
     */
    private void startMining() {
        AlexHorrorMod.LOGGER.info("[MinerDebug] startMining tick={} pos={} wall={} dir={}",
                this.f_19797_,
                this.m_20183_(),
                wallPosition,
                miningDirection);
        isMining = true;
        tunnelBaseY = this.m_20183_().m_123342_();
        miningTicks = 0;
        miningProgress = 0.0f;
        miningCooldown = 0;
        blockPlacementPrepTicks = 0;
        currentMiningBlock = null;
        approachPosition = null;
        this.f_19804_.m_135381_(DATA_IS_MINING, false);
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
    }
    
    /**
     * The column goes two blocks ahead along the horizontal direction nearest the current yaw, at
     * heights 0, 1 and 2. Timeline from the start: 8 prep ticks, then placements at ticks 14, 20
     * and 26, and at tick 32 the sign is tried and the entity is removed.
     */
    private void handleBlockPlacement() {
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);

        if (blocksPlaced < 3) {
            BlockPos wallBase = this.m_20183_().m_5484_(Direction.m_122364_(this.m_146908_()), 2);
            BlockPos lookPos = wallBase.m_7918_(0, blocksPlaced, 0);
            lookAtBlock(lookPos);
        }

        if (blockPlacementPrepTicks > 0) {
            blockPlacementPrepTicks--;
            return;
        }

        blockPlacementTimer++;
        if (blockPlacementTimer >= MINING_SWING_INTERVAL) {
            // The spot is worked out again from the current position and yaw on each attempt, so
            // the column stays in line with where the mob now stands.
            if (blocksPlaced < 3) {
                BlockState matchBlock = getMatchingBlockType();
                BlockPos wallBase = this.m_20183_().m_5484_(Direction.m_122364_(this.m_146908_()), 2);
                BlockPos placePos = wallBase.m_7918_(0, blocksPlaced, 0);

                lookAtBlock(placePos);
                // The hand item is swapped only when the chosen block's item differs, since the
                // matching block may change between placements.
                if (placementStack.m_41619_() || placementStack.m_41720_() != matchBlock.m_60734_().m_5456_()) {
                    placementStack = new ItemStack(matchBlock.m_60734_().m_5456_());
                    this.m_8061_(EquipmentSlot.MAINHAND, placementStack);
                }

                placeBlock(placePos, matchBlock);
                blocksPlaced++;

                blockPlacementTimer = 0;
            } else {
                this.f_19804_.m_135381_(DATA_IS_PLACING, false);
                AlexHorrorMod.LOGGER.info("[MinerDebug] placementDone tick={} blocksPlaced={} pos={}",
                        this.f_19797_,
                        blocksPlaced,
                        this.m_20183_());
                // The sign is tried before removal, because removal ends this entity's ticking.
                tryPlaceWarningSign();
                this.m_146870_();
            }
        }
    }

    /**
     * Only runs when startStaring armed it. If the warned player is still in the level, the sign
     * goes two blocks behind them with the same facing; otherwise it goes at the position the
     * miner stared from, facing south. The text is written later by a task queued for two server
     * ticks ahead.
     */
    private void tryPlaceWarningSign() {
        if (!shouldPlaceWarningSign) return;
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        BlockPos base = warningSignPos != null ? warningSignPos : this.m_20183_();
        Direction facing = Direction.SOUTH;

        if (warningPlayerUUID != null) {
            Player target = level.m_46003_(warningPlayerUUID);
            if (target != null) {
                base = target.m_20183_().m_5484_(target.m_6350_().m_122424_(), 2);
                facing = target.m_6350_();
            }
        }

        AlexHorrorMod.LOGGER.info("[MinerSign] basePos={} facing={} level={}", base, facing, level.m_46472_().m_135782_());

        // Try to find a valid placement position for the sign
        BlockPos signPos = findSignPlacement(level, base);
        if (signPos == null) {
            AlexHorrorMod.LOGGER.info("[MinerSign] No valid sign placement near basePos={}", base);
            return;
        }

        // Try to get ecologics:flowering_azalea_sign
        ResourceLocation signId = new ResourceLocation("ecologics", "flowering_azalea_sign");
        Block signBlock = BuiltInRegistries.f_256975_.m_7745_(signId);

        // Fallback to oak sign if ecologics sign not found
        if (signBlock == Blocks.f_50016_ || !(signBlock instanceof SignBlock)) {
            AlexHorrorMod.LOGGER.info("[MinerSign] Ecologics sign not found or invalid, using oak sign fallback");
            signBlock = Blocks.f_50095_;
        } else {
            AlexHorrorMod.LOGGER.info("[MinerSign] Successfully found Ecologics flowering azalea sign");
        }

        AlexHorrorMod.LOGGER.info("[MinerSign] signBlock={} finalPos={}", BuiltInRegistries.f_256975_.m_7981_(signBlock), signPos);

        BlockState signState = signBlock.m_49966_();
        // Only standing signs get a 16-step rotation; other sign blocks keep their default state.
        if (signBlock instanceof StandingSignBlock) {
            signState = signState.m_61124_(StandingSignBlock.f_56987_, rotationFromDirection(facing));
        }

        // Update flag 3 notifies neighbours and sends the change to clients; a block tick is also
        // queued for the new sign one tick later.
        level.m_7731_(signPos, signState, 3);
        level.m_186460_(signPos, signState.m_60734_(), 1);

        // Schedule the sign text update a couple of ticks later
        BlockState finalSignState = signState;
        // The task captures only level, position and state, and calls a static method, because the
        // entity is removed right after this returns.
        level.m_7654_().m_6937_(
            new TickTask(
                level.m_7654_().m_129921_() + 2,
                () -> updateWarningSignText(level, signPos, finalSignState)
            )
        );
    }

    /**
     * Tries 12 spots in order: the base, 1 and 2 above it, 1 below, then the four horizontal
     * neighbours of the base and then of the spot above. The first pass needs a loaded spot that
     * is air or replaceable, on a non-air solid support. The second takes the first loaded spot
     * with that support and clears whatever is in it; if neither pass finds one, it returns null.
     */
    private static BlockPos findSignPlacement(ServerLevel level, BlockPos base) {
        // Candidate positions to try - expanded search
        BlockPos[] candidates = {
            base,
            base.m_7494_(),
            base.m_6630_(2),
            base.m_7495_(),
            base.m_122012_(),
            base.m_122019_(),
            base.m_122029_(),
            base.m_122024_(),
            base.m_7494_().m_122012_(),
            base.m_7494_().m_122019_(),
            base.m_7494_().m_122029_(),
            base.m_7494_().m_122024_(),
        };

        AlexHorrorMod.LOGGER.info("[MinerSign] Searching for sign placement among {} candidates near {}", candidates.length, base);

        // First pass: find natural placement spots with proper support
        for (BlockPos pos : candidates) {
            // Skip positions that are not loaded
            if (!level.m_46749_(pos)) {
                AlexHorrorMod.LOGGER.info("[MinerSign] Candidate SKIP (not loaded): pos={}", pos);
                continue;
            }

            BlockState state = level.m_8055_(pos);
            BlockState below = level.m_8055_(pos.m_7495_());

            boolean canPlace = state.m_60795_() || state.m_247087_();
            boolean hasSolidGround = !below.m_60795_() && below.m_280296_();

            AlexHorrorMod.LOGGER.info("[MinerSign] Candidate pos={} state={} below={} canPlace={} solidGround={}",
                pos, state.m_60734_().m_49954_().getString(), below.m_60734_().m_49954_().getString(), canPlace, hasSolidGround);

            if (canPlace && hasSolidGround) {
                AlexHorrorMod.LOGGER.info("[MinerSign] ✓ ACCEPTED candidate at {}", pos);
                return pos;
            }
        }

        AlexHorrorMod.LOGGER.info("[MinerSign] No natural placement found, attempting forced placement");

        // Last resort: try to place at first loaded position with ground clearance
        for (BlockPos pos : candidates) {
            if (level.m_46749_(pos)) {
                BlockState below = level.m_8055_(pos.m_7495_());
                if (!below.m_60795_() && below.m_280296_()) {
                    // Clear whatever occupies the spot
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    AlexHorrorMod.LOGGER.info("[MinerSign] ✓ FORCED placement at {} (cleared block)", pos);
                    return pos;
                }
            }
        }

        AlexHorrorMod.LOGGER.warn("[MinerSign] ✗ Could not find ANY valid sign placement near {}", base);
        return null;
    }

    /**
     * Turns the direction's yaw into the 0–15 standing-sign rotation with rounding. Example: 90
     * degrees gives 90/22.5 + 0.5 = 4.5, cast to 4; 270 gives 12.5, cast to 12.
     */
    private static int rotationFromDirection(Direction facing) {
        return (int)((facing.m_122435_() / 22.5f) + 0.5f) & 15;
    }

    /**
     * The block is checked again first, since the two-tick delay gives players time to break or
     * replace the sign. The current state, not the queued one, goes to the writer, and the second
     * line is coloured 0xAA0000.
     */
    private static void updateWarningSignText(ServerLevel level, BlockPos pos, BlockState state) {
        AlexHorrorMod.LOGGER.info("[MinerSign] Attempting to update sign text at {}", pos);

        // Verify block still exists and is a sign
        BlockState currentState = level.m_8055_(pos);
        if (!(currentState.m_60734_() instanceof SignBlock)) {
            AlexHorrorMod.LOGGER.warn("[MinerSign] Block at {} is no longer a sign, it's {}", pos, currentState.m_60734_());
            return;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof SignBlockEntity sign) {
            AlexHorrorMod.LOGGER.info("[MinerSign] Sign block entity found, setting text...");

            Component line0 = Component.m_237113_("Do not get near");
            Component line1 = Component.m_237113_("or else")
                .m_130938_(s -> s.m_178520_(0xAA0000));

            // Set text and sync properly to clients
            SignTextWriter.setLinesAndSync(level, pos, currentState, sign,
                line0, line1);

            AlexHorrorMod.LOGGER.info("[MinerSign] ✓ Successfully updated sign text at {}", pos);
        } else {
            AlexHorrorMod.LOGGER.warn("[MinerSign] No sign block entity found at {}, found {} instead", pos, blockEntity != null ? blockEntity.getClass().getName() : "null");
        }
    }
    
    /**
     * Returns whether placeBreakableBlock succeeded; handleBlockPlacement counts the attempt
     * either way.
     */
    private boolean placeBlock(BlockPos pos, BlockState state) {
        if (placeBreakableBlock(pos, state)) {
            return true;
        }
        return false;
    }

    /**
     * Reach is checked first, then whether the spot can take the block; the swing, the placement
     * with update flag 3 and the sound happen only when both pass.
     */
    private boolean placeBreakableBlock(BlockPos pos, BlockState state) {
        if (!canReachWithNoCollision(pos)) {
            return false;
        }

        if (!isValidBlockToPlaceOn(pos, state)) {
            return false;
        }

        this.m_21011_(InteractionHand.MAIN_HAND, true);
        this.m_9236_().m_7731_(pos, state, 3);
        this.m_5496_(SoundEvents.f_12447_, 1.0f, 1.0f);
        return true;
    }

    /**
     * The spot must be replaceable and free of fluid, and the block above must also be fluid-free.
     * The new state must either survive there on its own or sit on a solid support, so the column
     * can stack on the blocks placed before it.
     */
    private boolean isValidBlockToPlaceOn(BlockPos pos, BlockState state) {
        BlockState current = this.m_9236_().m_8055_(pos);
        BlockState above = this.m_9236_().m_8055_(pos.m_7494_());

        if (!current.m_247087_()) return false;
        if (!current.m_60819_().m_76178_()) return false;
        if (!above.m_60819_().m_76178_()) return false;

        BlockPos below = pos.m_7495_();
        BlockState support = this.m_9236_().m_8055_(below);
        return state.m_60710_(this.m_9236_(), pos) || support.m_280296_();
    }

    /**
     * Within 4.5 blocks of the target (20.25 squared) it counts as reachable without pathing;
     * placement spots two blocks ahead usually pass here. Further away, a path to the target must
     * reach it.
     */
    private boolean canReachWithNoCollision(BlockPos target) {
        if (this.m_20238_(Vec3.m_82512_(target)) <= 20.25) return true;
        Path path = this.m_21573_().m_7864_(target, 0);
        return path != null && path.m_77403_();
    }
    
    /**
     * Enters the placing state with an 8-tick prep, picks the block type from what is underfoot
     * and puts it in hand. It clears stare and mining so the dispatcher runs only placement from
     * now on.
     */
    private void buildWallAndHide(Player player) {
        isPlacingBlocks = true;
        blockPlacementTimer = 0;
        blockPlacementPrepTicks = PLACEMENT_PREP_TICKS;
        blocksPlaced = 0;

        this.f_19804_.m_135381_(DATA_IS_PLACING, true);
        BlockState matchBlock = getMatchingBlockType();
        placementStack = new ItemStack(matchBlock.m_60734_().m_5456_());
        this.m_8061_(EquipmentSlot.MAINHAND, placementStack);

        isStaring = false;
        isMining = false;
        tunnelBaseY = Integer.MIN_VALUE;
        this.f_19804_.m_135381_(DATA_IS_MINING, false);
    }
    
    /**
     * Brute-force scan of 31 by 31 by 7 = 6727 positions around the mob. It keeps the
     * squared-distance minimum, and with a strict comparison ties go to the first one scanned;
     * with no exposed block it returns null, and the idle handler waits.
     */
    private BlockPos findNearestWall() {
        BlockPos entityPos = this.m_20183_();
        BlockPos nearestWall = null;
        double nearestDist = Double.MAX_VALUE;

        for (int x = -(int) WALL_SEARCH_RADIUS; x <= WALL_SEARCH_RADIUS; x++) {
            for (int z = -(int) WALL_SEARCH_RADIUS; z <= WALL_SEARCH_RADIUS; z++) {
                for (int y = -3; y <= 3; y++) {
                    BlockPos checkPos = entityPos.m_7918_(x, y, z);
                    if (isWallPosition(checkPos)) {
                        double dist = entityPos.m_123331_(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestWall = checkPos;
                        }
                    }
                }
            }
        }

        return nearestWall;
    }

    /**
     * Returns the first horizontal neighbour of the wall that is air with a solid block under it.
     * The approach spot is at the wall block's own height, anywhere from 3 below to 3 above the
     * mob.
     */
    private BlockPos findApproachPosForWall(BlockPos wallPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = wallPos.m_121945_(dir);
            if (this.m_9236_().m_8055_(adjacent).m_60795_()) {
                BlockPos below = adjacent.m_7495_();
                if (this.m_9236_().m_8055_(below).m_280296_()) {
                    return adjacent;
                }
            }
        }
        return null;
    }

    /**
     * The same test findApproachPosForWall uses, so a spot it just chose is not rejected on the
     * next tick.
     */
    private boolean isValidApproachPos(BlockPos pos) {
        if (pos == null) return false;
        if (!this.m_9236_().m_8055_(pos).m_60795_()) return false;
        return this.m_9236_().m_8055_(pos.m_7495_()).m_280296_();
    }
    
    /**
     * A wall is any non-air block that can be broken and has at least one horizontal neighbour
     * that is air.
     */
    private boolean isWallPosition(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        if (state.m_60795_() || state.m_60800_(this.m_9236_(), pos) < 0) {
            return false;
        }

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos front = pos.m_121945_(dir);
            if (this.m_9236_().m_8055_(front).m_60795_()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the direction from the first open neighbour, or the mob's own block, into the wall.
     * With several open sides, iteration order decides, and that need not be the side the mob
     * stands on.
     */
    private Direction findDirectionToWall(BlockPos wallPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = wallPos.m_121945_(dir);
            if (this.m_9236_().m_8055_(adjacent).m_60795_() || adjacent.equals(this.m_20183_())) {
                return dir.m_122424_();
            }
        }
        return null;
    }
    
    /**
     * Yaw, head and body rotation are all set together so the model faces the tunnel with no turn
     * blending.
     */
    private void faceDirection(Direction dir) {
        float yaw = dir.m_122435_();
        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
    }

    /**
     * Scans up to 4 steps ahead at the pinned tunnel height, lower block before upper, and takes
     * the first mineable one. If air fills the first step and stone the second, the target is two
     * blocks away; with nothing found, the target is cleared.
     */
    private void findNextMiningBlock() {
        if (miningDirection == null) return;

        int baseY = tunnelBaseY != Integer.MIN_VALUE ? tunnelBaseY : this.m_20183_().m_123342_();
        BlockPos tunnelOrigin = new BlockPos(this.m_20183_().m_123341_(), baseY, this.m_20183_().m_123343_());

        for (int forward = 1; forward <= 4; forward++) {
            BlockPos basePos = tunnelOrigin.m_5484_(miningDirection, forward);
            BlockPos[] candidates = new BlockPos[] { basePos, basePos.m_7494_() };

            for (BlockPos candidate : candidates) {
                BlockState state = this.m_9236_().m_8055_(candidate);
                if (isValidMiningBlock(candidate, state)) {
                    currentMiningBlock = candidate;
                    miningTicks = 0;
                    miningProgress = 0;
                    return;
                }
            }
        }

        currentMiningBlock = null;
    }
    
    /**
     * If the block underfoot is f_152550_ or has tag f_144267_, that block is used. If it is
     * f_50069_ or has tag f_144266_, f_50069_ is used. Otherwise the 5 by 3 by 5 = 75 blocks
     * around the mob are searched for f_152550_, and f_50069_ is the default, so a block type is
     * always returned.
     */
    private BlockState getMatchingBlockType() {
        // Match the block being stood on
        BlockPos below = this.m_20183_().m_7495_();
        BlockState belowState = this.m_9236_().m_8055_(below);
        
        if (belowState.m_204336_(BlockTags.f_144267_) || belowState.m_60713_(Blocks.f_152550_)) {
            return Blocks.f_152550_.m_49966_();
        } else if (belowState.m_60713_(Blocks.f_50069_) || belowState.m_204336_(BlockTags.f_144266_)) {
            return Blocks.f_50069_.m_49966_();
        }
        
        // Check nearby blocks
        BlockPos playerPos = this.m_20183_();
        for (BlockPos nearby : BlockPos.m_121940_(
                playerPos.m_7918_(-2, -1, -2),
                playerPos.m_7918_(2, 1, 2))) {
            BlockState state = this.m_9236_().m_8055_(nearby);
            if (state.m_60713_(Blocks.f_152550_)) {
                return Blocks.f_152550_.m_49966_();
            }
        }
        
        // Default block
        return Blocks.f_50069_.m_49966_();
    }
    
    /**
     * Up to 20 random tries on a ring 15 to 20 blocks from the player. Offsets are cast to int, so
     * a try at angle 0 and distance 17.6 lands 17 blocks east. A spot within 70 degrees of where
     * the player looks is skipped. From 5 above to 5 below, the first solid block with air over it
     * is used, the mob stands on top and its wall search starts again; if every try fails, nothing
     * moves until the next check.
     */
    private void teleportNearPlayer(Player player) {
        Vec3 playerLook = player.m_20154_().m_82541_();

        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2;
            double distance = 15.0 + this.f_19796_.m_188500_() * 5.0;

            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;

            BlockPos targetPos = player.m_20183_().m_7918_((int) offsetX, 0, (int) offsetZ);

            Vec3 toPos = Vec3.m_82539_(targetPos).m_82546_(player.m_146892_()).m_82541_();
            double dot = playerLook.m_82526_(toPos);

            // If position is within avoid FOV cone, skip it
            if (dot > Math.cos(Math.toRadians(TELEPORT_AVOID_FOV))) {
                continue;
            }

            // Scanning from the top down chooses the highest standable surface in the 11-block
            // column.
            for (int y = 5; y >= -5; y--) {
                BlockPos check = targetPos.m_7918_(0, y, 0);
                if (this.m_9236_().m_8055_(check).m_280296_() &&
                        this.m_9236_().m_8055_(check.m_7494_()).m_60795_()) {
                    this.m_6021_(check.m_123341_() + 0.5, check.m_123342_() + 1, check.m_123343_() + 0.5);
                    needsToFindWall = true;
                    wallPosition = null;
                    approachPosition = null;
                    atWall = false;
                    isMining = false;
                    return;
                }
            }
        }
    }
    
    /**
     * The angle is the acos of the dot product between the look vector and the unit vector from
     * eye to eye; the dot is clamped to −1..1 so rounding cannot give NaN. Example: a miner 20
     * blocks ahead and 2 to the side is about 5.7 degrees off, so it triggers, provided line of
     * sight also holds.
     */
    private boolean isPlayerLookingAt(Player player) {
        // Use precise eye position for more accurate targeting
        Vec3 playerLook = player.m_20154_();
        Vec3 toEntity = this.m_146892_().m_82546_(player.m_146892_());

        // Guard against zero vector
        double len = toEntity.m_82553_();
        if (len < 1e-6) {
            return player.m_142582_(this);  // close enough → use vanilla visibility check
        }

        Vec3 toEntityNorm = toEntity.m_82490_(1.0 / len);

        double dot = playerLook.m_82541_().m_82526_(toEntityNorm);
        double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));

        boolean rawInFov = angle <= PLAYER_LOOK_TRIGGER_FOV;

        // Use vanilla-style check: must also pass entity visibility
        return rawInFov && player.m_142582_(this);
    }

    /**
     * Same angle maths as isPlayerLookingAt, used only for the stare log; it returns 0 when the
     * eyes coincide.
     */
    private double getPlayerLookAngleToMiner(Player player) {
        Vec3 playerLook = player.m_20154_();
        Vec3 toEntity = this.m_146892_().m_82546_(player.m_146892_());
        double len = toEntity.m_82553_();
        if (len < 1e-6) {
            return 0.0D;
        }
        Vec3 toEntityNorm = toEntity.m_82490_(1.0 / len);
        double dot = playerLook.m_82541_().m_82526_(toEntityNorm);
        return Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));
    }
    
    /**
     * Yaw uses atan2 of minus dx and dz to match the game's convention that yaw 0 faces +Z; a
     * target straight along +X gives −90. Pitch is negated, so looking up gives negative pitch.
     */
    private void lookAtEntity(Entity target) {
        Vec3 delta = target.m_146892_().m_82546_(this.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180D / Math.PI));
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * (180D / Math.PI));
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }
    
    /**
     * Same maths as lookAtEntity but leaves the body rotation field alone, so only the head and
     * yaw follow the placement spot.
     */
    private void lookAtBlock(BlockPos pos) {
        Vec3 target = Vec3.m_82512_(pos);
        Vec3 delta = target.m_82546_(this.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180D / Math.PI));
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * (180D / Math.PI));
        this.m_5616_(yaw);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }
    
    /**
     * Returns null on the client and when no player is within 64 blocks; m_8107_ treats null as a
     * reason to remove the entity.
     */
    @Nullable
    private Player findNearestPlayer() {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_45924_(this.m_20185_(), this.m_20186_(), 
                    this.m_20189_(), 64.0, false);
        }
        return null;
    }

    /**
     * The extra sound plays only on the server and only when the damage was actually applied.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().f_46443_) {
            this.m_5496_(SoundEvents.f_12323_, 1.0f, 1.0f);
        }
        return hurt;
    }
    
    @Override
    protected void m_6153_() {
        super.m_6153_();
        
        // The death timer equals 1 on just one tick, so the reward drops once: 3 plus a number
        // from 0 to 4, giving 3 to 7 experience, plus one default item.
        if (!this.m_9236_().f_46443_ && this.f_20919_ == 1) {
            int xp = 3 + this.f_19796_.m_188503_(5);
            ExperienceOrb.m_147082_((ServerLevel) this.m_9236_(), 
                    this.m_20182_(), xp);
            this.m_19998_(Items.f_42385_);
        }
    }
    
    /**
     * Stores identity and placement progress only. Mining, stare and despawn state are not saved,
     * so a reloaded miner starts its wall search over, or finishes a column already begun.
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128359_("PlayerName", getPlayerName());
        getPlayerUUID().ifPresent(uuid -> compound.m_128362_("PlayerUUID", uuid));
        compound.m_128379_("IsSlim", isSlimModel());
        if (!getSkinTextureValue().isEmpty()) {
            compound.m_128359_("SkinTextureValue", getSkinTextureValue());
        }
        if (!getSkinTextureSignature().isEmpty()) {
            compound.m_128359_("SkinTextureSignature", getSkinTextureSignature());
        }
        compound.m_128379_("IsPlacingBlocks", isPlacingBlocks);
        compound.m_128405_("BlockPlacementTimer", blockPlacementTimer);
        compound.m_128405_("BlockPlacementPrepTicks", blockPlacementPrepTicks);
        compound.m_128405_("BlocksPlaced", blocksPlaced);
    }

    /**
     * A stored UUID is used as is; a name without one gets the offline UUID; with neither, the
     * identity stays blank. The placement flag is pushed to synched data at once, so clients see a
     * column in progress.
     */
    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        String name = compound.m_128461_("PlayerName");
        UUID uuid = compound.m_128403_("PlayerUUID") ? compound.m_128342_("PlayerUUID") : null;
        boolean isSlim = compound.m_128471_("IsSlim");
        String skinTextureValue = compound.m_128441_("SkinTextureValue") ? compound.m_128461_("SkinTextureValue") : null;
        String skinTextureSignature = compound.m_128441_("SkinTextureSignature") ? compound.m_128461_("SkinTextureSignature") : null;
        if (uuid != null) {
            setPlayerData(name, uuid, isSlim, skinTextureValue, skinTextureSignature);
        } else if (name != null && !name.isEmpty()) {
            setPlayerData(name, offlineUUIDForName(name), isSlim, skinTextureValue, skinTextureSignature);
        }
        isPlacingBlocks = compound.m_128471_("IsPlacingBlocks");
        blockPlacementTimer = compound.m_128451_("BlockPlacementTimer");
        blockPlacementPrepTicks = compound.m_128451_("BlockPlacementPrepTicks");
        blocksPlaced = compound.m_128451_("BlocksPlaced");
        this.f_19804_.m_135381_(DATA_IS_PLACING, isPlacingBlocks);
    }
    
    /**
     * Three base attributes on top of the mob defaults; the speed one comes from BASE_SPEED.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, BASE_SPEED)
                .m_22268_(Attributes.f_22278_, 0.0); // No attack damage
    }
    
    /**
     * The same sound m_6469_ plays after damage lands.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }
    
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }
    
    // EMF compatibility
    public boolean emf$isAnimationSuppressed() {
        // Fixed answers for this external hook set; both setters ignore their argument, so
        // suppression cannot be switched off.
        return true;
    }
    
    public boolean emf$isModelSuppressed() {
        return true;
    }
    
    public void emf$setAnimationSuppressed(boolean suppressed) {
        // no-op
    }
    
    public void emf$setModelSuppressed(boolean suppressed) {
        // no-op
    }
    
    public boolean emf$preventModelOverrides() {
        return true;
    }
}
