/*
 * Game object that plays keyframed animations from shared static tables, draws multi-piece frames
 * from one image, moves with tile blocking, and keeps skill, buff and reward data. Tables are
 * indexed by animId: animStarts splits steps into sequences, each step names a frame, frameStarts
 * splits regionOffsets into pieces per frame, and each piece names a rectangle in sourceRegions.
 * update() runs one tick: the movement mode in flags[0], then animation advance, then the attached
 * effect. drawSprite walks the current frame's pieces and hands each to render, which clips the
 * source rectangle to the image and calls drawRegion. The static tables must be filled and
 * setImage called before drawing, and the two skill lists must be assigned before the skill
 * methods use them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements Layout {
    /**
     * Head node of the skill list; loops here start at next, so the head itself is never treated
     * as an entry.
     */
    PooledNode primaryList;
    /**
     * Receives the linked skills that addSkill derives; countSkills reads this list instead of
     * primaryList while buffs[24] is positive.
     */
    PooledNode secondaryList;
    /**
     * Bit 1 mirrors pieces horizontally and bit 2 vertically in drawSprite and drawFrame.
     */
    public int flipFlags;
    /**
     * Per animId, four shorts per region in the order y, x, width, height, each read as unsigned.
     */
    static short[][] sourceRegions;
    /**
     * Per animId, four shorts per piece: region index (low byte), y offset, x offset, flip bits
     * (low byte).
     */
    static short[][] regionOffsets;
    /**
     * Frame f owns regionOffsets entries from frameStarts[f] up to frameStarts[f + 1], so each
     * frame needs one extra trailing entry.
     */
    static short[][] frameStarts;
    static byte[][] frameImages;
    /**
     * Sequence s owns animation steps from animStarts[s] up to animStarts[s + 1]; an equal pair
     * means an empty sequence.
     */
    static short[][] animStarts;
    static byte[][] frameDurations;
    /**
     * Two signed bytes per animation step: x offset then y offset added to the sprite position
     * when drawing.
     */
    static byte[][] frameOffsets;
    /**
     * Drawn 32 pixels above this sprite and updated only while flags[10] is positive.
     */
    Sprite effect = null;
    int animId;
    int animSeq;
    int prevState;
    int sequenceStep;
    int currentFrame;
    /**
     * Ticks left before advanceAnimation moves to the next step.
     */
    int frameTimer;
    byte offsetX;
    byte offsetY;
    /**
     * When false, advanceAnimation stops on the last step and sets finished instead of wrapping.
     */
    boolean looping = true;
    boolean finished = false;
    int targetX;
    int targetY;
    /**
     * Holds up to 32 (x, y) pairs; pushPathPoint refuses more, so the 64 shorts are never overrun.
     */
    short[] pathPoints;
    int pathLength;
    int pathIndex;
    boolean pathDone;
    int imageWidth;
    int imageHeight;
    short[] boxTemp;
    short[] boxA;
    /**
     * Offset x, offset y, width, height relative to posX and posY; setBox centres it on the
     * position.
     */
    short[] hitBox;
    /**
     * Scratch rectangle overwritten by loadFrameRect and computeBounds, so its contents are valid
     * only right after computeBounds.
     */
    short[] collisionRect;
    int typeId;
    public short spawnX;
    public short spawnY;
    public short posX;
    public short posY;
    public short velX;
    public short velY;
    public short accelX;
    public short accelY;
    /**
     * 0 draws nothing; 1 draws regions from image.
     */
    byte renderMode = 0;
    Image image;
    /**
     * Seventeen shorts read by index: flags[0] is the movement mode, flags[14] == 1 doubles the
     * step and shifts walk sequences, flags[15] nonzero skips blocking checks, flags[10] counts
     * down the effect, and flags[1], flags[6], flags[8] and flags[9] drive the pickup cooldown.
     */
    short[] flags;
    int[] stats;
    int[] equipment;
    int[] buffs;
    int[] unusedSlot;
    /**
     * Block distance reported by findBlockDistance in the last moveBy, or -1 when the clipping
     * path ran instead.
     */
    int lastHit = -1;
    /**
     * Distance actually travelled by the last clipped moveBy, or 0 when the leading edge fell
     * outside the map.
     */
    int lastTravel = 0;
    /**
     * Flat (item, weight) pairs; only the first rewardCount pairs are valid.
     */
    int[] rewards;
    int rewardCount = 0;

    /**
     * flags[0] = 0 selects plain velocity movement; stats, buffs and equipment are not allocated
     * here and must be assigned before regenStat or recalcBuffs run.
     */
    public Sprite() {
        this.pathPoints = new short[64];
        this.pathLength = 0;
        this.pathIndex = 0;
        this.pathDone = false;
        
        this.flags = new short[17];
        this.flags[0] = 0;
        this.flags[1] = 1;
        
        this.rewardCount = 0;
        this.boxA = new short[4];
        this.hitBox = new short[4];
        this.collisionRect = new short[4];
    }

    /**
     * A negative seq leaves the animation unset, so no table is read; otherwise the static tables
     * for animId must already be loaded.
     */
    public Sprite(int typeId, int animId, int seq) {
        this();
        this.typeId = typeId;
        this.animId = animId;
        if (seq >= 0) {
            setAnimationFrame(seq);
        }
    }

    /**
     * looping is stored after the first frame is applied, which matters only once advanceAnimation
     * reaches the end of the sequence.
     */
    public Sprite(int typeId, int animId, int seq, Image image, boolean looping) {
        this(typeId, animId, seq);
        this.looping = looping;
        setImage(image);
    }

    /**
     * Switches drawing on and caches the image size used to clip source regions; a null image
     * throws when getWidth is called.
     */
    public final void setImage(Image image) {
        this.renderMode = 1;
        this.image = image;
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
    }

    /**
     * Lists are detached and recycled before their references are dropped, so pooled nodes go back
     * for reuse; secondaryList is handled under the same check as primaryList.
     */
    final void release() {
        if (null != this.rewards) {
            this.rewards = null;
        }
        if (null != this.effect) {
            this.effect = null;
        }
        if (null != this.flags) {
            this.flags = null;
        }
        if (null != this.buffs) {
            this.buffs = null;
        }
        if (null != this.primaryList) {
            detachLists();
            this.primaryList.recycle();
            this.primaryList = null;
            this.secondaryList.recycle();
            this.secondaryList = null;
        }
        if (null != this.image) {
            this.image = null;
        }
    }

    /**
     * stats ends up as the same array object as other's, so later stat changes show in both
     * sprites, while the 17 flags are copied by value; both flags arrays must be present.
     */
    final void copyStateFrom(Sprite other) {
        this.stats = other.stats;
        System.arraycopy(other.flags, 0, this.flags, 0, 17);
    }

    // Width of a source region, or -1 when no image is set
    public final int getSourceWidth(int index) {
        if (this.renderMode == 0 || this.image == null) {
            return -1;
        }
        // Index 3, for example, reads element 14; the mask turns the short into an unsigned width.
        return sourceRegions[this.animId][(index << 2) + 2] & 0xffff;
    }

    // Height of a source region, or -1 when no image is set
    public final int getSourceHeight(int index) {
        if (this.renderMode == 0 || this.image == null) {
            return -1;
        }
        return sourceRegions[this.animId][(index << 2) + 3] & 0xffff;
    }

    /**
     * The list is chosen by buffs[24], and one is taken off the list's count() result.
     */
    final int countSkills() {
        int count;
        if (this.buffs[24] > 0) {
            count = this.secondaryList.count() - 1;
        } else {
            count = this.primaryList.count() - 1;
        }
        return count;
    }

    /**
     * Reads skillTable columns 23 (accent colour index), 24 (cooldown) and 17 (linked skill id). A
     * negative link adds nothing to secondaryList; otherwise the linked entry takes its own colour
     * but this skill's level and cooldown.
     */
    final void addSkill(int id, int levels) {
        int color = colorsAccent[Game.skillTable[id][23]];
        int cooldown = Game.skillTable[id][24];
        int linked = Game.skillTable[id][17];
        PooledNode.addEntry(this.primaryList, id, 6, levels, color, cooldown);
        if (linked >= 0) {
            int linkedColor = colorsAccent[Game.skillTable[linked][23]];
            PooledNode.addEntry(this.secondaryList, linked, 6, levels, linkedColor, cooldown);
        }
    }

    final PooledNode findSkill(int targetId) {
        return this.primaryList.findEntry(targetId);
    }

    /**
     * Clearing the head's next after recycleChain makes every next-based loop here see an empty
     * list while the head stays usable.
     */
    final void detachLists() {
        this.primaryList.recycleChain();
        this.primaryList.next = null;
        this.secondaryList.recycleChain();
        this.secondaryList.next = null;
    }

    /**
     * keepFrame becomes the step offset, so switching between walk sequences keeps the stride
     * phase instead of restarting at step 0.
     */
    private void setAnimation(int seq, int keepFrame) {
        applyFrame(seq, keepFrame, this.posX, this.posY);
    }

    final void setAnimationFrame(int seq) {
        applyFrame(seq, 0, this.posX, this.posY);
    }

    /**
     * The position is written even when the animation is unset or the sequence is empty, in which
     * case the frame fields stay as they were. offset wraps by the sequence length, so offset 6 in
     * a 4-step sequence lands on step 2. Clearing finished lets a stopped non-looping animation
     * play again.
     */
    private void applyFrame(int seq, int offset, int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        if (this.animId == -1) {
            return;
        }
        short start = animStarts[this.animId][seq];
        int count = animStarts[this.animId][seq + 1] - start;
        if (count == 0) {
            return;
        }
        offset %= count;
        this.currentFrame = frameImages[this.animId][start + offset] & 255;
        this.frameTimer = frameDurations[this.animId][start + offset] & 255;
        this.offsetX = frameOffsets[this.animId][(start + offset) << 1];
        this.offsetY = frameOffsets[this.animId][((start + offset) << 1) + 1];
        this.sequenceStep = offset;
        this.animSeq = seq;
        this.finished = false;
    }

    /**
     * prevState is taken from the current sequence before any change; when directionTo returns -1
     * the animation is left alone.
     */
    final void turnToward(int fromX, int fromY, int baseDir) {
        this.prevState = this.animSeq;
        int dir;
        if ((dir = Game.directionTo(this.posX, this.posY, fromX, fromY)) != -1) {
            setAnimationFrame(baseDir + dir);
        }
    }

    final public void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Bounds come from the current frame with no transform, so flipFlags and the frame offsets do
     * not move the tested box.
     */
    final boolean checkCollision(int x, int y, int w, int h) {
        computeBounds(this.currentFrame, this.posX, this.posY, 0);
        return Game.rectsOverlap(x, y, w, h, this.collisionRect[0], this.collisionRect[1], this.collisionRect[2], this.collisionRect[3]);
    }

    /**
     * The first held key in this order wins, so diagonals collapse to one axis. The key results
     * map to moveBy directions: 0 moves up (y decreases), 2 down, 3 left, 1 right.
     */
    final void processInput() {
        int dir = -1;
        if (Game.isKeyHeld(258)) {
            dir = 2;
        } else if (Game.isKeyHeld(16388)) {
            dir = 4;
        } else if (Game.isKeyHeld(1032)) {
            dir = 8;
        } else if (Game.isKeyHeld(4112)) {
            dir = 16;
        }
        if (dir != -1) {
            switch (dir) {
                case 2:
                    dir = 0;
                    break;
                case 4:
                    dir = 2;
                    break;
                case 8:
                    dir = 3;
                    break;
                case 16:
                    dir = 1;
                    break;
            }
            // Step is 12 when flags[14] is 1, else 6, with sliding and the full-move block check
            // both enabled.
            moveBy(dir, this.flags[14] == 1 ? 12 : 6, true, true);
            // Followers move only when the move was not stopped at zero block distance and some
            // distance was travelled; lastHit of -1 (no block) passes the first test.
            if (this.lastHit != 0) {
                if (this.lastTravel == 0) {
                    return;
                }
                Game.moveFollowers();
                return;
            }
            return;
        }

        // Reached only when no direction key is held.
        Game.activateReadyUnits();
    }

    /**
     * Movement runs before animation so that sequences chosen by movement this tick get their
     * first timer decrement immediately.
     */
    final void update() {
        updateMovement();
        advanceAnimation();
        updateEffects();
        // Counts down the pickup cooldown; when flags[9] reaches zero flags[1] returns to 1, which
        // re-enables the pickup check in movement mode 4.
        if (this.flags[6] == 1 && this.flags[9] != 0) {
            this.flags[9]--;
            if (this.flags[9] <= 0) {
                this.flags[1] = 1;
            }
        }
    }

    /**
     * Each axis steps by its velocity but stops on the target: at 10 with velocity 6 and target 14
     * the result is 14, not 16. A velocity pointing away from the target snaps straight to it,
     * since min or max then picks the target.
     */
    private void moveTowardTarget() {
        if (this.velX >= 0) {
            this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
        } else {
            this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
        }
        if (this.velY >= 0) {
            this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
        } else {
            this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
        }
    }

    /**
     * Moves up to dist in direction 0 (up), 1 (right), 2 (down) or 3 (left) and picks the matching
     * walk sequence. checkX and checkY name the leading edge after the full step; if that is
     * outside the map nothing moves and the animation is not touched.
     */
    final void moveBy(int dir, int dist, boolean canSlide, boolean requireFullMove) {
        int actualDist = dist;
        int newX = this.posX;
        int newY = this.posY;
        int wallType = 0;
        int checkX = -1;
        int checkY = -1;
        int checkSteps = 0;
        int nextState = 0;
        switch (dir) {
            case 0:
                checkSteps = Game.ceilDiv(this.hitBox[3], 16);
                checkX = this.posX + this.hitBox[0];
                checkY = (this.posY + this.hitBox[1]) - dist;
                break;
            case 1:
                checkSteps = Game.ceilDiv(this.hitBox[2], 16);
                checkX = ((this.posX + this.hitBox[0]) + dist) + this.hitBox[2];
                checkY = this.posY + this.hitBox[1];
                break;
            case 2:
                checkSteps = Game.ceilDiv(this.hitBox[3], 16);
                checkX = this.posX + this.hitBox[0];
                checkY = ((this.posY + this.hitBox[1]) + dist) + this.hitBox[3];
                break;
            case 3:
                checkSteps = Game.ceilDiv(this.hitBox[2], 16);
                checkX = (this.posX + this.hitBox[0]) - dist;
                checkY = this.posY + this.hitBox[1];
                break;
            default:
                break;
        }
        if (Game.isOutside(checkX, checkY)) {
            this.lastTravel = 0;
            return;
        }
        int blockDist = Integer.MAX_VALUE;
        // flags[15] nonzero takes the unchecked branch below, moving the full distance through
        // walls.
        if (this.flags[15] == 0) {
            // Without requireFullMove the block check is skipped by forcing -1. A non-negative
            // block distance makes the sprite advance exactly that far (wallType 2) and skips the
            // sampled clipping.
            if ((blockDist = requireFullMove ? Game.findBlockDistance(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir, dist) : -1) >= 0) {
                wallType = 2;
                this.lastHit = blockDist;
            } else {
                this.lastHit = -1;
                // Samples the leading edge every 16 pixels, the last offset clamped to the box
                // size by Math.min; for a size of 20 ceilDiv gives 2, so offsets run 0, 16, 20.
                // The smallest clipMove result wins, e.g. 6 requested with samples 6, 2, 6 moves
                // 2.
                for (int i = 0; i <= checkSteps; i++) {
                    int actualDist2;
                    switch (dir) {
                        case 0:
                            if ((actualDist2 = Game.clipMove(this.posX + Math.min(i * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1], dir, dist)) < actualDist) {
                                wallType = 1;
                                actualDist = actualDist2;
                            }
                            newY = this.posY - actualDist;
                            break;
                        case 1:
                            if ((actualDist2 = Game.clipMove(this.posX + this.hitBox[0] + this.hitBox[2], this.posY + Math.min(i * 16, this.hitBox[3]) + this.hitBox[1], dir, dist)) < actualDist) {
                                wallType = 1;
                                actualDist = actualDist2;
                            }
                            newX = this.posX + actualDist;
                            break;
                        case 2:
                            if ((actualDist2 = Game.clipMove(this.posX + Math.min(i * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1] + this.hitBox[3], dir, dist)) < actualDist) {
                                wallType = 1;
                                actualDist = actualDist2;
                            }
                            newY = this.posY + actualDist;
                            break;
                        case 3:
                            if ((actualDist2 = Game.clipMove(this.posX + this.hitBox[0], this.posY + Math.min(i * 16, this.hitBox[3]) + this.hitBox[1], dir, dist)) < actualDist) {
                                wallType = 1;
                                actualDist = actualDist2;
                            }
                            newX = this.posX - actualDist;
                            break;
                    }
                }
                // lastTravel is updated only on this path; the block-distance and unchecked paths
                // leave the previous value.
                this.lastTravel = actualDist;
            }
        } else {
            switch (dir) {
                case 0:
                    newY = this.posY - dist;
                    break;
                case 1:
                    newX = this.posX + dist;
                    break;
                case 2:
                    newY = this.posY + dist;
                    break;
                case 3:
                    newX = this.posX - dist;
                    break;
            }
        }
        // wallType 0 and 1 apply the computed coordinates; 2 applies the block distance along the
        // move axis.
        switch (wallType) {
            case 0:
            case 1:
                this.posX = (short) newX;
                this.posY = (short) newY;
                break;
            case 2:
                switch (dir) {
                    case 0:
                        this.posY -= blockDist;
                        break;
                    case 1:
                        this.posX += blockDist;
                        break;
                    case 2:
                        this.posY += blockDist;
                        break;
                    case 3:
                        this.posX -= blockDist;
                        break;
                }
                break;
        }
        switch (dir) {
            case 0:
                nextState = 4;
                break;
            case 1:
                nextState = 5;
                break;
            case 2:
                nextState = 6;
                break;
            case 3:
                nextState = 7;
                break;
        }
        // flags[14] == 1 uses walk sequences 12 to 15 instead of 4 to 7.
        if (this.flags[14] == 1) {
            nextState += 8;
        }
        // Only a change of sequence restarts the animation, and the current step carries over so
        // the stride does not jump.
        if (nextState != this.prevState) {
            setAnimation(nextState, this.sequenceStep);
            this.prevState = nextState;
        }
        // A clipped move passes the leftover distance to the corner direction once, e.g. 6
        // requested and 2 travelled slides 4 more. canSlide false on the inner call stops further
        // recursion; the block-distance path keeps actualDist equal to dist, so it never slides.
        if (actualDist != dist && canSlide) {
            moveBy(Game.cornerDirection(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir), dist - actualDist, false, true);
        }
    }

    // flags[0] selects the movement mode
    private void updateMovement() {
        // Mode 0 is Euler integration: position uses the old velocity, then velocity gains the
        // acceleration.
        switch (this.flags[0]) {
            case 0:
                this.posX += this.velX;
                this.posY += this.velY;
                this.velX += this.accelX;
                this.velY += this.accelY;
                return;
            case 1:
                // A finished path returns to mode 0 with all motion zeroed and the path buffer
                // emptied for reuse.
                if (stepPath()) {
                    this.pathDone = true;
                    this.flags[0] = 0;
                    this.pathLength = 0;
                    this.pathIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                    return;
                }
                break;
            case 2:
                if (this.velX >= 0) {
                    this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
                } else {
                    this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
                }
                if (this.velY >= 0) {
                    this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
                } else {
                    this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
                }
                // On arrival, animations 0 to 2 fall from walk sequences 12 to 15 or 4 to 7 back
                // to the idle sequence 0 to 3 of the same direction.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.flags[0] = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                    if (this.animId >= 0 && this.animId <= 2) {
                        if (this.animSeq >= 12 && this.animSeq <= 15) {
                            setAnimationFrame(this.animSeq - 12);
                            return;
                        }
                        if (this.animSeq >= 4 && this.animSeq <= 7) {
                            setAnimationFrame(this.animSeq - 4);
                            return;
                        }
                    }
                }
                break;
            case 3:
                return;
            case 4:
                Sprite player = Game.player;
                // Pickup needs flags[1] == 1, a player whose flags[14] is not 1, and the player
                // strictly inside a 100-pixel square centred on this sprite.
                if (this.flags[1] == 1 && player != null && player.flags[14] != 1 && player.posX > this.posX - 50 && player.posX < this.posX + 50
                        && player.posY > this.posY - 50 && player.posY < this.posY + 50) {
                    // Drift toward the nearby player
                    if (this.posX != player.posX) {
                        // Moves 2 pixels per axis per tick toward the player.
                        this.posX += player.posX - this.posX > 0 ? 2 : -2;
                    }
                    if (this.posY != player.posY) {
                        this.posY += player.posY - this.posY > 0 ? 2 : -2;
                    }
                    // Triggers only against a player with flags[15] == 0 whose hit box overlaps
                    // this one.
                    if (player.flags[15] == 0 && Game.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], player.posX + player.hitBox[0],
                            player.posY + player.hitBox[1], player.hitBox[2], player.hitBox[3])) {
                        // Weighted random pick over (value, weight) pairs
                        int totalWeight = 0;
                        for (int i = 0; i < this.rewardCount; i++) {
                            totalWeight += this.rewards[i * 2 + 1];
                        }
                        int roll = Game.randomRange(0, totalWeight);
                        // Defaults to the last pair so a roll equal to the total still picks
                        // something. Weights 3 and 1 give total 4: roll 2 gives 2 - 3 < 0 and
                        // picks pair 0; roll 3 gives 0, then 0 - 1 < 0 and picks pair 1.
                        int picked = this.rewardCount - 1;
                        for (int i = 0; i < this.rewardCount; i++) {
                            if ((roll -= this.rewards[i * 2 + 1]) < 0) {
                                picked = i;
                                break;
                            }
                        }
                        // Only the first trigger while Game.rewardTriggered is unset stores the
                        // item, disables pickup and loads the cooldown from flags[8]; later
                        // overlaps just return.
                        if (!Game.rewardTriggered) {
                            Game.pendingReward = this.rewards[picked * 2];
                            this.flags[1] = 0;
                            this.flags[9] = this.flags[8];
                        }
                        Game.rewardTriggered = true;
                        return;
                    }
                    break;
                }
                // Without a nearby player the sprite wanders toward targetX and targetY.
                moveTowardTarget();
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    // Wander to a new random point near the spawn position
                    int x;
                    int y;
                    int distFromSelf;
                    int distFromSpawn;
                    // Candidates lie within 32 pixels of spawn on each axis; the loop repeats only
                    // while both distances are at least 256.
                    do {
                        x = this.spawnX + Game.randomRange(-32, 32);
                        y = this.spawnY + Game.randomRange(-32, 32);
                        distFromSelf = Game.distance(x, y, this.posX, this.posY);
                        distFromSpawn = Game.distance(x, y, this.spawnX, this.spawnY);
                    } while (distFromSelf >= 256 && distFromSpawn >= 256);
                    // Velocity spreads the trip over 4 to 8 ticks, rounded up so the last step is
                    // clamped by moveTowardTarget rather than falling short.
                    int steps = Game.randomRange(4, 8);
                    this.targetX = x;
                    this.targetY = y;
                    this.velX = (short) Game.ceilDiv(this.targetX - this.posX, steps);
                    this.velY = (short) Game.ceilDiv(this.targetY - this.posY, steps);
                    this.accelX = 0;
                    this.accelY = 0;
                }
                break;
            case 5:
                // Mode 5 moves toward a fixed target with no arrival handling.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    Game.randomRange(0, 2);
                }
                moveTowardTarget();
                return;
            default:
                break;
        }
    }

    /**
     * Halves are floored, so a width of 15 gives an x offset of -7 and a width of 15.
     */
    final void setBox(int width, int height) {
        this.hitBox[0] = (short) (-(width >> 1));
        this.hitBox[1] = (short) (-(height >> 1));
        this.hitBox[2] = (short) width;
        this.hitBox[3] = (short) height;
    }

    /**
     * The effect follows 32 pixels above this sprite and runs for flags[10] ticks; renderEffects
     * draws it under the same condition.
     */
    private void updateEffects() {
        if (this.flags[10] > 0 && null != this.effect) {
            this.effect.setPosition(this.posX, this.posY - 32);
            this.effect.update();
            this.flags[10]--;
        }
    }

    final void renderEffects(Graphics g, int cameraX, int cameraY) {
        if (this.flags[10] > 0 && null != this.effect) {
            this.effect.drawSprite(g, cameraX, cameraY);
        }
    }

    /**
     * The timer is decremented before the check, so stored durations of 0 and 1 both advance on
     * the next tick. A non-looping sequence stops with sequenceStep equal to its length and the
     * last step's frame still showing.
     */
    final void advanceAnimation() {
        if (this.animId == -1 || this.finished) {
            return;
        }
        this.frameTimer--;
        if (this.frameTimer > 0) {
            return;
        }
        this.sequenceStep++;
        short start = animStarts[this.animId][this.animSeq];
        int count = animStarts[this.animId][this.animSeq + 1] - start;
        if (this.sequenceStep >= count) {
            if (!this.looping) {
                this.finished = true;
                return;
            }
            this.sequenceStep = 0;
        }
        this.currentFrame = frameImages[this.animId][start + this.sequenceStep] & 255;
        this.frameTimer = frameDurations[this.animId][start + this.sequenceStep] & 255;
        this.offsetX = frameOffsets[this.animId][(start + this.sequenceStep) << 1];
        this.offsetY = frameOffsets[this.animId][((start + this.sequenceStep) << 1) + 1];
    }

    /**
     * Each piece takes four shorts, so 12 entries make 3 pieces.
     */
    private int getPieceCount(int frameIndex) {
        short start = frameStarts[this.animId][frameIndex];
        short end = frameStarts[this.animId][frameIndex + 1];
        return (end - start) >> 2;
    }

    /**
     * Draws one source region at (x, y) using the MIDP anchor TOP | LEFT (20). The region is
     * clipped to the image and skipped when nothing is left. transform is passed straight to
     * drawRegion, where 2 mirrors, 1 flips vertically and 3 rotates 180 degrees. The clip is then
     * reset to a 320 by 240 rectangle at the origin.
     */
    final void render(Graphics g, int frameIndex, int x, int y, int transform) {
        switch (this.renderMode) {
            case 0:
                return;
            case 1:
                short[] rawRegions = sourceRegions[this.animId];
                int regionBase = frameIndex << 2;
                int src_x = rawRegions[regionBase + 1] & 65535;
                int src_y = rawRegions[regionBase] & 65535;
                int src_width = rawRegions[regionBase + 2] & 65535;
                int src_height = rawRegions[regionBase + 3] & 65535;
                if (src_x + src_width > this.imageWidth) {
                    src_width = this.imageWidth - src_x;
                }
                if (src_y + src_height > this.imageHeight) {
                    src_height = this.imageHeight - src_y;
                }
                if (src_width > 0 && src_height > 0) {
                    g.drawRegion(this.image, src_x, src_y, src_width, src_height, transform, x, y, 20);
                }
                g.setClip(0, 0, 320, 240);
                return;
            default:
                return;
        }
    }

    final void render(Graphics g, int frameIndex, int x, int y) {
        render(g, frameIndex, x, y, 0);
    }

    /**
     * Position comes from the piece's x and y offsets and size from the region it names, with no
     * flip applied.
     */
    private void loadFrameRect(short[] rect, int piece, int frameIndex) {
        short[] offsets = regionOffsets[this.animId];
        int pieceBase = frameStarts[this.animId][frameIndex] + (piece * 4);
        short region = offsets[pieceBase];
        short[] regions = sourceRegions[this.animId];
        int regionBase = region * 4;
        rect[0] = offsets[pieceBase + 2];
        rect[1] = offsets[pieceBase + 1];
        rect[2] = regions[regionBase + 2];
        rect[3] = regions[regionBase + 3];
    }

    /**
     * The union starts from an empty box at the origin, so the anchor point is always inside.
     * Pieces (-8, -16, 16, 16) and (4, 0, 8, 8) give left -8, top -16, width 20, height 24.
     * Transform bit 1 mirrors the box around screenX and bit 2 around screenY.
     */
    private void computeBounds(int frameIndex, int screenX, int screenY, int transform) {
        int pieces = getPieceCount(frameIndex);
        this.collisionRect[0] = this.collisionRect[1] = this.collisionRect[2] = this.collisionRect[3] = 0;
        if (pieces <= 0) {
            return;
        }
        int left = 0;
        int top = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < pieces; i++) {
            loadFrameRect(this.collisionRect, i, frameIndex);
            int minA = Math.min(left, this.collisionRect[0]);
            int minB = Math.min(top, this.collisionRect[1]);
            int maxA = Math.max(left + width, this.collisionRect[0] + this.collisionRect[2]) - minA;
            int maxB = Math.max(top + height, this.collisionRect[1] + this.collisionRect[3]) - minB;
            left = minA;
            top = minB;
            width = maxA;
            height = maxB;
        }
        int draw_x = (transform & 1) != 0 ? screenX - (left + width) : screenX + left;
        int draw_y = (transform & 2) != 0 ? screenY - (top + height) : screenY + top;
        this.collisionRect[0] = (short) draw_x;
        this.collisionRect[1] = (short) draw_y;
        this.collisionRect[2] = (short) width;
        this.collisionRect[3] = (short) height;
    }

    /**
     * Draws the current frame at the position minus the camera. Each piece is placed at position
     * plus frame offset plus piece offset, with flipFlags negating the piece offset and toggling
     * the piece's flip bit. Flip bit 4 shifts the anchor by the region's swapped dimensions; flip
     * values other than 1, 2 and 3, including those with bit 4, draw untransformed. Only
     * renderMode 1 draws.
     */
    final void drawSprite(Graphics g, int cameraX, int cameraY) {
        int screenX = this.posX - cameraX;
        int screenY = this.posY - cameraY;
        int region = 0;
        Image image = null;
        switch (this.renderMode) {
            case 1:
                image = this.image;
                break;
        }
        if (image == null) {
            return;
        }
        // The cached image size is refreshed each draw so the clip checks match the image in use.
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        int src_x = 0;
        int src_y = 0;
        int src_width = 0;
        int src_height = 0;
        int transform = 0;
        short[] data = regionOffsets[this.animId];
        int i = frameStarts[this.animId][this.currentFrame];
        int end = frameStarts[this.animId][this.currentFrame + 1];
        short[] rawRegions = sourceRegions[this.animId];
        while (i < end) {
            region = data[i] & 255;
            int flip = data[i + 3] & 255;
            switch (this.renderMode) {
                case 1:
                    int regionBase = region << 2;
                    src_y = rawRegions[regionBase] & 65535;
                    src_x = rawRegions[regionBase + 1] & 65535;
                    src_width = rawRegions[regionBase + 2] & 65535;
                    src_height = rawRegions[regionBase + 3] & 65535;
                    break;
            }
            int draw_x = screenX + this.offsetX;
            int draw_y = screenY + this.offsetY;
            if ((this.flipFlags & 1) != 0) {
                draw_x -= data[i + 2];
                flip ^= 1;
            } else {
                draw_x += data[i + 2];
            }
            if ((this.flipFlags & 2) != 0) {
                draw_y -= data[i + 1];
                flip ^= 2;
            } else {
                draw_y += data[i + 1];
            }
            if ((flip & 4) != 0) {
                if ((flip & 1) == 0) {
                    draw_x -= src_height;
                }
                if ((flip & 2) != 0) {
                    draw_y -= src_width;
                }
            }
            switch (flip) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            switch (this.renderMode) {
                case 1:
                    if (src_x + src_width > this.imageWidth) {
                        src_width = this.imageWidth - src_x;
                    }
                    if (src_y + src_height > this.imageHeight) {
                        src_height = this.imageHeight - src_y;
                    }
                    // render clips again and takes the region index, not the clipped sizes from
                    // this loop.
                    if (src_width > 0 && src_height > 0) {
                        render(g, region, draw_x, draw_y, transform);
                    }
            }
            i += 4;
        }
    }

    /**
     * Places the pieces of any frame index the same way as drawSprite, but without bit 4 handling
     * or the size check, and resets the clip once at the end.
     */
    final void drawFrame(Graphics g, int screenX, int screenY, int frameIndex) {
        short[] data = regionOffsets[this.animId];
        int i = frameStarts[this.animId][frameIndex];
        int end = frameStarts[this.animId][frameIndex + 1];
        while (i < end) {
            int region = data[i] & 255;
            int flip = data[i + 3] & 255;
            int draw_x = screenX + this.offsetX;
            int draw_y = screenY + this.offsetY;
            if ((this.flipFlags & 1) != 0) {
                draw_x -= data[i + 2];
                flip ^= 1;
            } else {
                draw_x += data[i + 2];
            }
            if ((this.flipFlags & 2) != 0) {
                draw_y -= data[i + 1];
                flip ^= 2;
            } else {
                draw_y += data[i + 1];
            }
            int transform = 0;
            switch (flip) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
            }
            if (this.renderMode != 0) {
                render(g, region, draw_x, draw_y, transform);
            }
            i += 4;
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Follows skillTable column 16 from skill to base skill until a negative id; true if the skill
     * or any base on that chain is in primaryList. With chain 7 to 4 to -1, owning 4 counts as
     * owning 7.
     */
    final boolean hasSkillOrBase(int targetId) {
        if (this.primaryList.findEntry(targetId) == null) {
            while (Game.skillTable[targetId][16] >= 0) {
                targetId = Game.skillTable[targetId][16];
                if (this.primaryList.findEntry(targetId) != null) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Skipped while buffs[25] is nonzero. Integer division: stats 22, 15 and 7 of 3, 10 and 4 add
     * 7; the total is capped at stats[6], and a zero stats[7] throws ArithmeticException.
     */
    final void regenStat() {
        if (this.buffs[25] == 0) {
            this.stats[3] += (this.stats[22] * this.stats[15]) / this.stats[7];
            this.stats[3] = Math.min(this.stats[3], this.stats[6]);
        }
    }

    /**
     * Each point extends the previous point, or the position when the path is empty. From (100,
     * 50), pushes (1, 16) then (2, 8) store (116, 50) and (116, 58). Once 32 points are stored
     * further pushes are ignored.
     */
    final void pushPathPoint(byte dir, short amount) {
        short x;
        short y;
        if (this.pathLength == 0) {
            x = this.posX;
            y = this.posY;
        } else {
            x = this.pathPoints[(this.pathLength - 1) * 2];
            y = this.pathPoints[((this.pathLength - 1) * 2) + 1];
        }
        if (this.pathLength < 32) {
            switch (dir) {
                case 0:
                    y = (short) (y - amount);
                    break;
                case 1:
                    x = (short) (x + amount);
                    break;
                case 2:
                    y = (short) (y + amount);
                    break;
                case 3:
                    x = (short) (x - amount);
                    break;
            }
            this.pathPoints[this.pathLength * 2] = x;
            this.pathPoints[(this.pathLength * 2) + 1] = y;
            this.pathLength++;
        }
    }

    /**
     * Moves 6 pixels per axis toward the current point and returns true when the last point is
     * reached. Once pathDone is set, mode 1 ends on its first tick until something clears
     * pathDone.
     */
    private boolean stepPath() {
        if (this.pathDone) {
            return true;
        }
        short px = this.pathPoints[this.pathIndex * 2];
        short py = this.pathPoints[(this.pathIndex * 2) + 1];
        this.targetX = px;
        this.targetY = py;
        if (px >= this.posX) {
            this.velX = 6;
        } else {
            this.velX = -6;
        }
        if (py >= this.posY) {
            this.velY = 6;
        } else {
            this.velY = -6;
        }
        moveTowardTarget();
        // Reaching the last point switches a walk sequence 4 to 7 to its idle sequence 0 to 3 and
        // records it in prevState so moveBy will restart walking later.
        if (this.posX == px && this.posY == py) {
            this.pathIndex++;
            if (this.pathIndex >= this.pathLength) {
                if (this.animSeq >= 4 && this.animSeq <= 7) {
                    int dir = this.animSeq - 4;
                    setAnimationFrame(dir);
                    this.prevState = dir;
                }
                return true;
            }
        }
        // The walk sequence is dir + 4, or dir + 8 when flags[14] is 1. Entering from outside 4 to
        // 7 restarts it; switching within 4 to 7 keeps the step.
        int dir = Game.directionTo(this.posX, this.posY, px, py);
        int baseAnim = dir + 4;
        if (this.flags[14] == 1) {
            baseAnim += 4;
        }
        if (this.animSeq != baseAnim) {
            if (this.animSeq < 4 || this.animSeq > 7) {
                setAnimationFrame(baseAnim);
            } else {
                setAnimation(baseAnim, this.sequenceStep);
            }
        }
        return false;
    }

    /**
     * Starts with room for three pairs and grows by two pairs when full: the fourth add finds
     * length 6 <= 6 and copies into a 10-int array.
     */
    final void addReward(int item, int weight) {
        if (null == this.rewards) {
            this.rewards = new int[6];
        }
        if (this.rewards.length <= this.rewardCount * 2) {
            int[] newArr = new int[this.rewards.length + 4];
            for (int i = 0; i < this.rewards.length; i++) {
                newArr[i] = this.rewards[i];
            }
            this.rewards = newArr;
        }
        this.rewards[this.rewardCount * 2] = item;
        this.rewards[(this.rewardCount * 2) + 1] = weight;
        this.rewardCount++;
    }

    /**
     * Entries 0 to 44 are derived and rebuilt from the active sources at 45 to 70. Each active
     * source reads up to three (target, value) pairs from itemTable columns 0 to 5, and a later
     * source overwrites rather than adds. Entries 1 to 35 then become final values: listed indices
     * are a percentage of a stat, e.g. buffs[2] = 15 with stats[4] = 200 gives 30; entries 36 to
     * 44 keep the raw value.
     */
    final void recalcBuffs() {
        for (int i = 0; i < 45; i++) {
            this.buffs[i] = 0;
        }
        for (int i2 = 45; i2 < 71; i2++) {
            if (this.buffs[i2] > 0) {
                for (int j = 0; j <= 4; j += 2) {
                    int tid = Game.itemTable[i2][j];
                    if (tid > 0) {
                        this.buffs[tid] = Game.itemTable[i2][j + 1];
                    }
                }
            }
        }
        for (int i3 = 1; i3 < 36; i3++) {
            if (this.buffs[i3] != 0) {
                int sourceVal = 0;
                switch (i3) {
                    case 2:
                        sourceVal = (this.stats[4] * this.buffs[i3]) / 100;
                        break;
                    case 4:
                        sourceVal = (this.stats[5] * this.buffs[i3]) / 100;
                        break;
                    case 9:
                        sourceVal = (this.stats[4] * this.buffs[i3]) / 100;
                        break;
                    case 12:
                        sourceVal = (this.stats[11] * this.buffs[i3]) / 100;
                        break;
                    case 17:
                        sourceVal = (this.stats[9] * this.buffs[i3]) / 100;
                        break;
                    case 19:
                        sourceVal = (this.stats[10] * this.buffs[i3]) / 100;
                        break;
                    case 22:
                        sourceVal = (this.stats[14] * this.buffs[i3]) / 100;
                        break;
                    default:
                        sourceVal = this.buffs[i3];
                        break;
                }
                this.buffs[i3] = sourceVal;
            }
        }
    }

    /**
     * Only sources 45 to 67 tick down; 68 to 70 still feed recalcBuffs but are not decremented
     * here.
     */
    final void decayBuffs() {
        for (int i = 45; i <= 67; i++) {
            if (this.buffs[i] > 0) {
                this.buffs[i]--;
            }
        }
        recalcBuffs();
    }

    /**
     * Clears the mark on every entry after each head in both lists.
     */
    final void resetMarks() {
        for (PooledNode node = this.primaryList.next; node != null; node = node.next) {
            node.flag = 0;
        }
        for (PooledNode node2 = this.secondaryList.next; node2 != null; node2 = node2.next) {
            node2.flag = 0;
        }
    }

    /**
     * Counts each mark toward zero, never below it.
     */
    final void decrementMarks() {
        for (PooledNode node = this.primaryList.next; node != null; node = node.next) {
            if (node.flag > 0) {
                node.flag--;
            }
        }
        for (PooledNode node2 = this.secondaryList.next; node2 != null; node2 = node2.next) {
            if (node2.flag > 0) {
                node2.flag--;
            }
        }
    }

}
