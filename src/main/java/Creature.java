/*
 * Runs one field creature as a Combatant that drives a Sprite2, keeping its own position copy in
 * step with the sprite. Each tick chooseMove either attacks a combatant in reach (chooseMoveInner,
 * or the ranged branch) or steps toward it through runMove, stepAt and Game.applyMove; updateIdle
 * wanders or walks route tables when there is nothing to chase. The cooldown counter, the enabled
 * flag and the busy time in animId gate attacks, and a new attack waits until the active sprite's
 * animation has ended. paint draws the health bar, the head icon and an overlay effect animation
 * that updateAnimation advances. Most methods dereference sprite, so a sprite must be attached
 * before they run; release clears it.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends Combatant {

    /**
     * The sprite this creature moves and animates; attachSprite points its frameSet back at this
     * creature.
     */
    private Sprite2 sprite;

    /**
     * Position kept alongside sprite.posX/posY; the move, sync and reset methods write both so
     * they stay equal.
     */
    private short posX;
    private short posY;
    private short homeX;
    private short homeY;
    /**
     * Set only by syncBounds as boundBottom minus boundTop; used as the body length in distanceTo
     * and to lift effects and the head icon above the sprite.
     */
    private int height;

    public int index;
    
    public boolean moving;

    /**
     * startTimer sets lastTime and isTimeout measures against it; trySelfHeal also uses lastTime
     * as its 10-second gate, so a heal moves the timeout baseline too.
     */
    private boolean timerRunning;
    public byte facing;
    public boolean invisible;
    public int status;
    public int maxHealth, attackPower, defense, extraAttack, aiType, category, shotType;
    public int animSpeed, frame, size, speed, tickRate;
    Object parent;
    private long lastTime;
    private long timeout;

    /**
     * checkInterval(long) uses this pair as a throttle, answering true at most once per interval.
     */
    private long lastCheck;
    private long checkInterval;

    public boolean alert;

    /**
     * Starts at 2 with deathState -1; a value of 4 in either turns the health bar to the alarm
     * colour, deathState 4 stops mayMove, and state 4 makes wander return 0.
     */
    public short state;
    public short deathState;

    public short baseAnim;
    /**
     * savedAnim holds a copy of baseAnim for restoreAnim; skipRestore makes the next restoreAnim
     * do nothing once, so a freshly set attack busy time survives.
     */
    private short savedAnim;
    public short animId;
    private boolean skipRestore;

    /**
     * Left shift applied to an attack animation's total length to get the busy time in animId; 0
     * keeps the length, 1 doubles it.
     */
    public byte shiftBits;

    /**
     * Used by chooseMove as the attack reach along x and y; with magic 1 they swap when facing is
     * 2 or 3.
     */
    public short offsetX;
    public short offsetY;

    /**
     * Used only by canAttack's path for modes other than 2: boundY is the radius around the target
     * point beyond which aggressive is cleared, boundX the longest distance at which an attack is
     * allowed.
     */
    private short boundX;
    public short boundY;

    /**
     * 1 changes the axis choice and reach in chooseMove; 2 makes attacks spawn a follow sprite and
     * lets getActiveSprite return it.
     */
    private byte magic;

    public boolean aggressive;

    public short mode3;

    /**
     * Picks the idle behaviour in updateIdle: 1 is random stepping, 2, 5, 6, 7 and 9 walk route
     * tables, and every other value, including the default -1, does nothing.
     */
    public byte actionType;

    public short spawnX;
    public short spawnY;

    private boolean enabled;
    public boolean hitFlag;
    /**
     * Attack counter: incCooldown raises it from 3 toward the ranged attack at 4 or more, and
     * chooseMoveInner lowers it below zero so close attacks alternate with pauses.
     */
    private int cooldown;
    private boolean canMove;
    public boolean drawn;
    public boolean attacked;
    public boolean canSee;
    private boolean canMoveSelf;

    public boolean idleReset;
    public int waitTicks;
    private int moveKind;

    /**
     * Each row is a list of triples (direction, distance, next row index) read by updateIdle.
     */
    public short[][] routes;
    int rangeF;

    private short routeIndex;

    private short targetX;
    private short targetY;

    private short boundLeft;
    private short boundTop;
    private short boundRight;
    private short boundBottom;

    /**
     * State of the overlay effect animation: setAnimation or showLoot pick the sequence,
     * updateAnimation steps currentFrame, and drawSprite paints it with currentSprite's flip
     * flags.
     */
    public Sprite2 currentSprite;
    private Sprite animation;
    private short animKind;
    private short currentFrame;
    private short frameCursor;
    private short frameTicks;
    public boolean animEnded;
    private boolean loop;

    public boolean hidden;
    private short drawOffsetX;
    private short drawOffsetY;

    public int lane;
    public short limitA;
    public short limitB;
    public short rate;

    public short accuracy;
    public short critRate;

    private static int nextId = 0;

    /**
     * For sprite type 9 the projectile is not launched at once; paint launches it at attackTarget
     * once the sprite's frameIndex passes 1.
     */
    private boolean pendingAttack;
    private Combatant attackTarget;

    /**
     * runMove keeps stepping in waitDir while waitCounter is positive; nextMove, when not -1,
     * overrides the axis chosen by the caller. It starts at 0, so the first runMove call falls to
     * the default branch, only sets it to -1 and moves nothing.
     */
    private int waitCounter;
    private int waitDir;
    private int nextMove;

    public Sprite2 followSprite;
    short frameFirst;
    short frameSecond;
    short frameThird;
    boolean skipPhase;
    short stepLimit;
    int lastStep;
    int ticksLeft;
    long lastTick;
    /**
     * Both start at 0 and drive the blinking in paint once ticksLeft drops to 5 or below.
     */
    int blinkPeriod;
    int blinkCount;

    /**
     * Fills the non-zero defaults: a 10000 timeout, a 1500 check interval, state 2, no death
     * state, looping overlay, enabled and free to move and see. A null sprite is allowed here but
     * leaves sprite unset.
     */
    public Creature(Sprite2 s) {
        timeout = 10000;
        checkInterval = 1500;
        state = 2;
        deathState = -1;
        loop = true;
        skipRestore = false;
        actionType = -1;
        enabled = true;
        canMove = true;
        attacked = false;
        canSee = true;
        canMoveSelf = true;
        idleReset = true;
        pendingAttack = false;
        if (s != null) {
            attachSprite(s);
        }
        facing = 0;
    }

    /**
     * Also reused by showAnimation when the creature switches to another sprite, so the new sprite
     * gets the same back link and group 2.
     */
    private void attachSprite(Sprite2 s) {
        sprite = s;
        sprite.frameSet = this;
        sprite.group = 2;
    }

    /**
     * Clears every flag that tickEffect can set, so an effect's flag lasts only until the next
     * reset unless tickEffect sets it again.
     */
    public final void updateTimers() {
        hitFlag = false;
        invisible = false;
        canSee = true;
        canMoveSelf = true;
    }

    /**
     * The creature reports exactly one effect, whose id is status and whose value is 1 whatever
     * index is asked for.
     */
    public final int getEffectCount() {
        return 1;
    }

    public final int getEffectId(int i) {
        return status;
    }

    public final int getEffectValue(int i) {
        return 1;
    }

    /**
     * syncBounds copies the bounds to the sprite and takes height as boundBottom minus boundTop.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        boundLeft = (short) left;
        boundTop = (short) top;
        boundRight = (short) right;
        boundBottom = (short) bottom;
    }

    public final void syncBounds() {
        sprite.boundLeft = boundLeft;
        sprite.boundTop = boundTop;
        sprite.boundRight = boundRight;
        sprite.boundBottom = boundBottom;
        height = boundBottom - boundTop;
    }

    /**
     * Effect 26 sets hitFlag and invisible; 104 blocks sight, which makes chooseMove return
     * without acting while attacking; 105 blocks sight and self movement; 107 blocks only self
     * movement; other ids change nothing.
     */
    public final void tickEffect(int i) {
        if (i == 26) {
            hitFlag = true;
            if (i == 26) {
                invisible = true;
            }
        } else if (i == 104) {
            canSee = false;
        } else if (i == 105) {
            canSee = false;
            canMoveSelf = false;
        } else if (i == 107) {
            canMoveSelf = false;
        }
    }

    /**
     * Only an invisible creature is affected: its spawnY is set to -100.
     */
    public final void die() {
        if (invisible) {
            spawnY = -100;
        }
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public final boolean mayMove() {
        if (deathState == 4) {
            return false;
        }
        return canMove;
    }

    public final void resetCooldown() {
        cooldown = 0;
    }

    public final int getCooldown() {
        return cooldown;
    }

    public void setFacing(int i) {
        facing = (byte) i;
    }

    /**
     * Snaps both the own and the sprite position to the target point, e.g. after route walking has
     * set targetX and targetY.
     */
    public final void syncPosition() {
        short tx = targetX;
        sprite.posX = tx;
        posX = tx;
        short ty = targetY;
        sprite.posY = ty;
        posY = ty;
    }

    /**
     * Sets position, home and target to one point but leaves the sprite where it is; setPosition
     * is the variant that moves the sprite too.
     */
    public final void setHome(int x, int y) {
        short hx = (short) x;
        posX = hx;
        homeX = hx;
        targetX = hx;
        short hy = (short) y;
        posY = hy;
        homeY = hy;
        targetY = hy;
    }

    /**
     * Returns to home and clears the running timer, busy time and attack counter so no attack
     * state carries over.
     */
    public final void resetToHome() {
        timerRunning = false;
        animId = 0;
        cooldown = 0;
        posX = homeX;
        sprite.posX = posX;
        posY = homeY;
        sprite.posY = posY;
    }

    public final void setPosition(int x, int y) {
        setHome(x, y);
        sprite.posX = x;
        sprite.posY = y;
    }

    public final void startTimer(long l) {
        timerRunning = true;
        lastTime = l;
    }

    public final boolean isTimerRunning() {
        return timerRunning;
    }

    /**
     * Always false while Game.shouldSkipUpdate is true. The comparison is strict: with lastTime
     * 1000 and timeout 10000 it first reports true at 11001.
     */
    public final boolean isTimeout(long l) {
        if (Game.shouldSkipUpdate()) {
            return false;
        }
        if (l - lastTime > timeout) {
            return true;
        }
        return false;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final void setTimeoutSeconds(int seconds) {
        // Multiplies by 300, so 10 gives a timeout of 3000; the constructor default of 10000 is
        // set directly and not through this method.
        timeout = seconds * 300;
    }

    public final void setCheckInterval(long interval) {
        checkInterval = interval;
    }

    /**
     * lastCheck starts at 0, so with the default 1500 the first call returns true for any l above
     * 1500, and later calls return true only after another 1500 has passed.
     */
    public final boolean checkInterval(long l) {
        if (l - lastCheck > checkInterval) {
            lastCheck = l;
            return true;
        }
        return false;
    }

    public final Sprite2 getOwner() {
        return sprite;
    }

    /**
     * The follow sprite takes over only while magic is 2 and it exists and is not disabled;
     * otherwise the own sprite is active, which is what chooseMove checks for animEnded.
     */
    public final Sprite2 getActiveSprite() {
        if (magic == 2 && followSprite != null && !followSprite.disabled) {
            return followSprite;
        }
        return sprite;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling drops the follow sprite reference so getActiveSprite falls back to the own sprite;
     * the dropped sprite itself is not disabled here.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            followSprite = null;
        }
    }

    public final void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    public final void setBoundX(int val) {
        boundX = (short) val;
    }

    public final void setBoundY(int val) {
        boundY = (short) val;
    }

    /**
     * Clears magic whatever the argument.
     */
    public final void resetMagic(int i) {
        magic = 0;
    }

    public final int getMagic() {
        return magic;
    }

    public final void setActionType(int val) {
        actionType = (byte) val;
    }

    public final void setSpawnX(int val) {
        spawnX = (short) val;
    }

    public final void setSpawnY(int val) {
        spawnY = (short) val;
    }

    public final void setRangeF(int rangeF) {
        this.rangeF = rangeF;
    }

    public final int getTargetX() {
        return targetX;
    }

    public final int getTargetY() {
        return targetY;
    }

    public final int getSpriteX() {
        return sprite.posX;
    }

    public final int getSpriteBottom() {
        // Despite the name this is half the height above the sprite's y: posY 100 with height 20
        // gives 90. It is the start point for launched projectiles.
        return sprite.posY - (height >> 1);
    }

    /**
     * Ignored while canMoveSelf is false, which effects 105 and 107 cause.
     */
    public final void moveX(int v) {
        if (canMoveSelf) {
            posX += v;
            sprite.posX = posX;
        }
    }

    public final void moveY(int v) {
        if (canMoveSelf) {
            posY += v;
            sprite.posY = posY;
        }
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getHeight() {
        return height;
    }

    private int getHeadIcon() {
        // Slot 1 of the sprite's params; paint draws a head icon only when it is 0 or more.
        return sprite.params[1];
    }

    /**
     * When a different sprite is passed, the old one is disabled, the new one enabled and attached
     * and placed at the creature's position, so the swap does not jump on screen.
     */
    public final void showAnimation(Sprite2 sp, int anim, boolean restart) {
        if (sprite != sp) {
            sprite.disabled = true;
            sp.disabled = false;
            attachSprite(sp);
            sprite.posX = posX;
            sprite.posY = posY;
        }
        sprite.setAnimation(anim, restart);
    }

    /**
     * Types 21 and 22 always use fixed indices; other sprites add facing to 12.
     */
    public final int getSpeed() {
        if (sprite.typeId == 21) {
            return 2;
        }
        if (sprite.typeId == 22) {
            return 2;
        }
        return 12 + facing;
    }

    /**
     * For sprites other than types 21 and 22, animation indices come in blocks of four directions:
     * getFrameBase uses 0 to 3 for steps, this one 4 to 7, getAltFrame 8 to 11 for attacks. Facing
     * 2 gives 2, 6 and 10.
     */
    public final int getFrameOffset(int direction) {
        if (sprite.typeId == 21) {
            return 0;
        }
        if (sprite.typeId == 22) {
            return 0;
        }
        return direction + 4;
    }

    private int getFrameBase(int direction) {
        if (sprite.typeId == 21) {
            return 0;
        }
        if (sprite.typeId == 22) {
            return 0;
        }
        return direction + 0;
    }

    public final int getAltFrame(int direction) {
        if (sprite.typeId == 21) {
            return 1;
        }
        if (sprite.typeId == 22) {
            return 1;
        }
        return direction + 8;
    }

    public final int getDefaultFrame() {
        if (sprite.typeId == 21) {
            return 4;
        }
        if (sprite.typeId == 22) {
            return 4;
        }
        return 16;
    }

    public final void setAnimation(int source, int animType, boolean loop) {
        // Source 1 takes the alternate effect sprite, jitters x by Game.randomInt(-2, 2) and lifts
        // the effect by half the height; any other source uses the normal effect sprite one pixel
        // lower.
        if (source == 1) {
            currentSprite = Sprite2.sprites[Player.altEffectIndex];
            animation = currentSprite.appearance;
            drawOffsetX = (short) Game.randomInt(-2, 2);
            drawOffsetY = (short) -(height >> 1);
        } else {
            currentSprite = Sprite2.sprites[Player.effectIndex];
            animation = currentSprite.appearance;
            drawOffsetX = 0;
            drawOffsetY = 1;
        }
        hidden = false;
        animKind = (short) animType;
        frameCursor = 0;
        // Restarts the sequence at its first entry with no elapsed ticks, so the new effect always
        // plays from the start.
        currentFrame = (short) animation.getSequenceByte(animKind, 0);
        frameTicks = 0;
        animEnded = false;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setAnimId(int id) {
        animId = (short) id;
    }

    public final void hide() {
        hidden = true;
    }

    /**
     * Plays a sequence of shared animation 7 chosen from actionCode: thousands pick the group, the
     * remainder picks within it. 4007 gives sequence 1, 4003 gives 0, 1 gives 5, 2 returns without
     * changing anything, and skipPhase forces 2.
     */
    public final void showLoot(int actionCode, boolean moveFlag) {
        animation = Sprite.sprites[7];
        currentSprite = sprite;
        drawOffsetX = 0;
        drawOffsetY = 0;
        int seqSelector = actionCode / 1000;
        int index = actionCode % 1000;
        // Java division and remainder round toward zero, so -1 would give selector 0 and index -1
        // and return early; forcing selector -1 sends it to sequence 3 instead.
        if (actionCode == -1) {
            seqSelector = -1;
        }
        int sequence;
        if (skipPhase) {
            sequence = 2;
        } else if (seqSelector == 0) {
            if (index == 0) {
                sequence = 4;
            } else {
                if (index != 1) return;
                sequence = 5;
            }
        } else if (seqSelector == 1) {
            sequence = 6;
        } else if (seqSelector == 2) {
            sequence = 7;
        } else if (seqSelector == 3) {
            sequence = 8;
        } else if (seqSelector == 4) {
            if (index < 6) {
                sequence = 0;
            } else {
                sequence = 1;
            }
        } else {
            sequence = 3;
        }
        hidden = false;
        animKind = (short) sequence;
        frameCursor = 0;
        currentFrame = (short) animation.getSequenceByte(animKind, 0);
        frameTicks = 0;
        animEnded = false;
    }

    /**
     * While the sprite is hidden, ticksLeft drops by one per second of Game.currentTime; from zero
     * on, each further second calls Game.releaseSlot for the linked slot again.
     */
    public final void tickHidden() {
        if (Game.shouldSkipUpdate()) return;
        if (sprite.hidden) {
            long millis = Game.currentTime;
            if (millis - lastTick > 1000L) {
                lastTick = millis;
                ticksLeft--;
                if (ticksLeft <= 0) {
                    Game.releaseSlot(sprite.linkedIndex);
                }
            }
        }
    }

    public final void clearFlag() {
        sprite.hidden = false;
    }

    private void drawSprite(Graphics g, int x, int y) {
        // Paints the overlay at the creature position plus the overlay offsets, shifted by the
        // camera.
        animation.paintSequence(true, -1, g, (posX + drawOffsetX) - x, (posY + drawOffsetY) - y, currentSprite.flipX, currentSprite.flipY, currentFrame, true);
    }

    /**
     * Each sequence entry stays for its span in calls: with a span of 3 the frame changes on every
     * third call. At the end animEnded is set and a looping sequence wraps to 0 while a
     * non-looping one stays on its last entry.
     */
    public final void updateAnimation() {
        frameTicks++;
        if (frameTicks < animation.getSequenceSpan(animKind, frameCursor)) {
            return;
        }
        frameCursor++;
        if (frameCursor >= animation.getSequenceLength(animKind)) {
            animEnded = true;
            if (loop) {
                frameCursor = 0;
            } else {
                frameCursor--;
            }
        }
        currentFrame = (short) animation.getSequenceByte(animKind, frameCursor);
        frameTicks = 0;
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (sprite.hidden && Game.gameState == 4) {
            // blink faster as the remaining time runs out
            if (ticksLeft > 5) {
                drawSprite(g, camX, camY);
            } else {
                if (blinkCount > 0) {
                    blinkCount--;
                } else {
                    blinkPeriod--;
                    if (blinkPeriod < 2) {
                        blinkPeriod = 2;
                    }
                    blinkCount = blinkPeriod;
                }
                if (blinkCount > blinkPeriod / 2) {
                    drawSprite(g, camX, camY);
                }
            }
            updateAnimation();
            return;
        }
        // Marks that the creature reached the normal paint path; the follow branch of chooseMove
        // only teleports over long distances while this is false.
        drawn = true;
        if (!flagA) {
            int sx = -camX;
            int sy = -camY;
            if (Game.gameState == 4) {
                // The bar is 22 by 4 pixels centred on the sprite: it starts 11 pixels left of its
                // x.
                int x = sx + sprite.posX;
                x -= 11;
                int y = sy + sprite.posY;
                if (sprite.persistent) {
                    Sprite.setClipRegion(g, x, y, 22, 4);
                    g.setColor(0);
                    g.drawRect(x, y, 21, 3);
                    if (!flagA) {
                        if (side == 0) {
                            g.setColor(5492991);
                        } else if (state == 4 || deathState == 4) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(1832275);
                        }
                        // Fill width is proportional to health: 30 of 60 health gives 10 of 20
                        // pixels.
                        g.fillRect(x + 1, y + 1, (20 * health) / maxHealth, 2);
                        drawEffects(g, sx, sy);
                    }
                }
            }
            if (getHeadIcon() >= 0 && deathState == 4 && !sprite.disabled) {
                // The icon id is params[1] minus 1, with two remaps: 8 becomes 5 and -1 (an icon
                // value of 0) becomes 8.
                int id = getHeadIcon() - 1;
                int x = sprite.posX - camX;
                int y = (sprite.posY - camY) - height - 2;
                if (id == 8) {
                    id = 5;
                } else if (id == -1) {
                    id = 8;
                }
                Game.getInstance().drawSpriteAt(g, id, x, y);
            }
        }
        if (currentSprite != null && !hidden) {
            drawSprite(g, camX, camY);
        }
        // Launches the delayed projectile of a type 9 attack once, aimed by Game.angleBetween from
        // this sprite to the stored target's sprite.
        if (sprite.typeId == 9 && pendingAttack && sprite.frameIndex > 1) {
            pendingAttack = false;
            Game.battleScene.addSprite(this, sprite.posX, getSpriteBottom(), Game.angleBetween(sprite, attackTarget.getOwner()), 5, facing, sprite.appearance);
        }
    }

    public void onStart() {
    }

    public void hideHelpers() {
    }

    public void updatePhase() {
    }

    /**
     * Draws from levelCap minus 2 up to levelCap and raises any result below 1 to 1, so a cap of 1
     * never yields 0 or less.
     */
    public static int pickRandomSteps() {
        int max = Game.levelCap;
        int min = max - 2;
        int result = Game.randomInt(min, max);
        if (result < 1) {
            result = 1;
        }
        return result;
    }

    public final void setLimitA(int val) {
        limitA = (short) val;
    }

    public final void setLimitB(int val) {
        limitB = (short) val;
    }

    /**
     * Only the upper end is clamped: healing stops at maxHealth, but a negative amount can take
     * health below zero.
     */
    public final void changeHealth(int amount) {
        health += amount;
        if (health >= maxHealth) {
            health = maxHealth;
        }
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public final int getPower() {
        return attackPower;
    }

    public final int getArmor() {
        return defense;
    }

    public final int getAccuracy() {
        if (Game.shouldSkipUpdate()) return 0;
        return accuracy;
    }

    public final int getCritRate() {
        return critRate;
    }

    public final int getAgility() {
        return extraAttack;
    }

    public final int getEvasion() {
        return 0;
    }

    /**
     * clearFlag runs first because it writes to the sprite, which is nulled right after.
     */
    public void release() {
        clearFlag();
        sprite = null;
        parent = null;
        effects = null;
        currentSprite = null;
        animation = null;
        followSprite = null;
    }

    /**
     * Counts the busy time down by one per call and pulls any negative value back to 0.
     */
    public final void decrementAnimId() {
        if (animId > 0) {
            animId--;
        } else {
            animId = 0;
        }
    }

    /**
     * Applies only to status 111. With maxHealth 200 the threshold is 160, and the heal is
     * -(200*10)/100 = -20 passed to takeDamage as negative damage. lastTime must be more than
     * 10000 behind Game.currentTime, and a heal also sets a busy time of twice sequence 5's total.
     */
    public final boolean trySelfHeal() {
        if (status != 111) {
            return false;
        }
        int threshold = (80 * maxHealth) / 100;
        if (health < threshold && Game.currentTime - lastTime > 10000L) {
            lastTime = Game.currentTime;
            int percent = 10;
            int heal = -(maxHealth * percent) / 100;
            takeDamage(heal);
            addDamageText(-2, -(height >> 1));
            setAnimation(0, 12, true);
            showAnimation(sprite, getFrameOffset(5), true);
            animId = (short) (sprite.appearance.getSequenceTotal(5) << 1);
            return true;
        }
        return false;
    }

    public final void saveAnim() {
        savedAnim = baseAnim;
    }

    /**
     * Returns early once right after an attack so the busy time set there is kept.
     */
    public final void restoreAnim() {
        if (skipRestore) {
            skipRestore = false;
            return;
        }
        animId = savedAnim;
    }

    /**
     * Per-tick decision: when follow is false, try to attack the combatant if it is in reach,
     * otherwise step toward its sprite position; when follow is true, move toward its target point
     * without attacking.
     */
    public final void chooseMove(Game game, Combatant combatant, boolean follow) {
        // Following aims at the combatant's target point; attacking aims at where its sprite
        // stands now.
        int targetX, targetY;
        if (follow) {
            targetX = combatant.getTargetX();
            targetY = combatant.getTargetY();
        } else {
            targetX = combatant.getOwner().posX;
            targetY = combatant.getOwner().posY;
        }
        int dx = targetX - sprite.posX;
        int dy = targetY - sprite.posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // Axis code for runMove: 1 means horizontal, 2 vertical.
        int direction = 1;
        // With magic 1, an attacking target inside offsetY on both axes picks the axis against the
        // inherited power: e.g. absDx 10, absDy 3 and power 4 give 1, while absDx 2 gives 2.
        if (magic == 1 && !follow && offsetY > absDx && offsetY > absDy) {
            if (absDx > absDy && absDy > power) {
                direction = 2;
            } else if (absDx >= power) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else if (absDx > absDy) {
            direction = 1;
        } else if (absDx >= absDy) {
            direction = Game.randomInt(0, 1);
            if (direction < 1) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else {
            direction = 2;
        }
        if (!follow) {
            // Without sight the creature neither attacks nor moves this tick.
            if (canSee) {
                if (!enabled) {
                    // wait until the previous attack sprite has finished
                    if (!getActiveSprite().animEnded) {
                        return;
                    }
                    canMove = true;
                    setEnabled(true);
                }
                short reachX, reachY;
                if (magic != 0 && magic == 1) {
                    if (facing == 0 || facing == 1) {
                        reachX = offsetX;
                        reachY = offsetY;
                    } else {
                        reachX = offsetY;
                        reachY = offsetX;
                    }
                } else {
                    reachX = offsetX;
                    reachY = offsetY;
                }
                boolean handled = false;
                if (facing == 0 || facing == 1) {
                    // Reach test with a 5-pixel margin on one axis: facing 0 with reach 20 by 30
                    // needs |dy| under 30 and |dx| under 15.
                    if (reachY > Math.abs(dy) && (reachX - 5) > Math.abs(dx)) {
                        handled = chooseMoveInner(combatant, dx, dy);
                    }
                } else if (facing == 2 || facing == 3) {
                    if (reachX > Math.abs(dx) && (reachY - 5) > Math.abs(dy)) {
                        handled = chooseMoveInner(combatant, dx, dy);
                    }
                }
                // Out of reach, cooldown 3 plays the standing animation and moves to 4, 4 or more
                // fires a ranged attack and resets to 0; below 3 nothing is handled and the
                // creature moves.
                if (!handled) {
                    if (cooldown == 3) {
                        int frameOff = getFrameOffset(facing);
                        showAnimation(sprite, frameOff, false);
                        incCooldown();
                        handled = true;
                    } else if (cooldown >= 4) {
                        cooldown = 0;
                        canMove = false;
                        int animFrame;
                        // Type 12 sprites always use animation 18 for this attack instead of their
                        // direction-based attack animation.
                        if (sprite.typeId == 12) {
                            animFrame = 18;
                        } else {
                            animFrame = getAltFrame(facing);
                        }
                        showAnimation(sprite, animFrame, false);
                        int totalSeq = sprite.appearance.getSequenceTotal(animFrame);
                        skipRestore = true;
                        // animId holds the attack animation length, scaled up by shiftBits, as the
                        // time the creature stays busy; skipRestore stops the next restoreAnim from
                        // overwriting it.
                        animId = (short) (totalSeq << shiftBits);
                        if (magic == 2) {
                            spawnFollowSprite(18, combatant.getPosX(), combatant.getPosY() + 4);
                        }
                        enabled = false;
                        // An attack by a creature on another side than the player sets the player
                        // ready and attaches this creature to it.
                        if (side != Game.player.side) {
                            Game.player.setReady(true);
                            Game.player.attachActor(this);
                        }
                        if (sprite.typeId == 9) {
                            pendingAttack = true;
                            attackTarget = combatant;
                        } else if (sprite.typeId == 11) {
                            Game.battleScene.addSprite(this, sprite.posX, getSpriteBottom(),
                                    Game.angleBetween(sprite, combatant.getOwner()), 5, facing, sprite.appearance);
                        }
                        handled = true;
                    } else if (cooldown > 3) {
                        incCooldown();
                        handled = true;
                    }
                }
                if (handled) {
                    return;
                }
            } else {
                return;
            }
        }
        if (follow) {
            int dist = Game.distance(dx, dy);
            // Closer than 5, or farther than 64 while never painted through the normal path, snaps
            // straight to the target and stands instead of walking.
            if (dist < 5 || (dist > 64 && !drawn)) {
                posX = (short) targetX;
                sprite.posX = posX;
                posY = (short) targetY;
                sprite.posY = posY;
                int frameOff = getFrameOffset(facing);
                showAnimation(sprite, frameOff, false);
                return;
            }
        }
        runMove(game, direction, dx, dy);
    }

    public final int getMode() {
        return mode3;
    }

    /**
     * A negative even cooldown pauses with the standing animation; anything else attacks. Both
     * steps decrement it, so from 0 the sequence is attack, attack, pause, attack, pause and so
     * on.
     */
    private boolean chooseMoveInner(Combatant combatant, int dx, int dy) {
        boolean handled = false;
        if (cooldown < 0 && cooldown % 2 == 0) {
            int frameOff = getFrameOffset(facing);
            showAnimation(sprite, frameOff, false);
            decCooldown();
            handled = true;
        } else {
            // A direction of -1 from Game.directionTo leaves facing unchanged.
            int pdir = Game.directionTo(dx, dy);
            if (pdir > -1) {
                setFacing(pdir);
            }
            // Creatures on side 0 are locked in place after a close attack until chooseMove
            // re-enables them.
            if (side == 0) {
                canMove = false;
            }
            int animFrame = getAltFrame(facing);
            showAnimation(sprite, animFrame, false);
            int totalSeq = sprite.appearance.getSequenceTotal(animFrame);
            skipRestore = true;
            animId = (short) (totalSeq << shiftBits);
            if (magic == 2) {
                spawnFollowSprite(18, combatant.getPosX(), combatant.getPosY() + 4);
            }
            decCooldown();
            enabled = false;
            if (side != Game.player.side) {
                Game.player.setReady(true);
                Game.player.attachActor(this);
            }
            if (sprite.typeId == 9) {
                pendingAttack = true;
                attackTarget = combatant;
            }
            handled = true;
        }
        return handled;
    }

    private void decCooldown() {
        cooldown--;
    }

    public final void incCooldown() {
        // A negative counter from close attacks restarts at 0 instead of climbing back one step at
        // a time.
        if (cooldown < 0) {
            cooldown = 0;
        } else {
            cooldown++;
        }
    }

    public final void setMode3(int val) {
        if (Game.shouldSkipUpdate()) return;
        mode3 = (short) val;
    }

    public final int getStepSize() {
        return sprite.stepSize;
    }

    public final int getFacing() {
        if (Game.shouldHideFacing()) {
            return 0;
        }
        return facing;
    }

    /**
     * Sets power and step size to 4 whatever the argument; reset later copies power back into the
     * step size.
     */
    public final void initStep(int val) {
        power = 4;
        sprite.stepSize = 4;
    }

    public final void consume(int val) {
        sprite.stepSize = 8;
    }

    public final void reset() {
        sprite.stepSize = power;
    }

    /**
     * Lowers the step from power: power 4 slowed by 1 steps 3, slowed by 4 or more steps 0.
     */
    public final void slowBy(int amount) {
        if (amount < power) {
            sprite.stepSize = (byte) (power - amount);
            return;
        }
        sprite.stepSize = 0;
    }

    /**
     * Shifts results at or above val up by one, so val itself is never returned; with val 2, a 2
     * becomes 3.
     */
    private static int randomTurn(int val) {
        int result = Game.randomInt(0, 2);
        if (result >= val) {
            result++;
        }
        return result;
    }

    /**
     * A blocked creature commits to the new direction for 3 to 5 steps, an unblocked one for 1 to
     * 2.
     */
    private void setWait(int dir, boolean blocked) {
        if (blocked) {
            waitCounter = Game.randomInt(3, 5);
        } else {
            waitCounter = Game.randomInt(1, 2);
        }
        waitDir = dir;
    }

    /**
     * Faces and animates the step direction, applies the encoded move and uses up one committed
     * step.
     */
    private void stepAt(Game game, int dir, int encoded) {
        setFacing(dir);
        int animFrame = getFrameBase(dir);
        showAnimation(sprite, animFrame, false);
        Game.applyMove(this, encoded);
        waitCounter--;
    }

    /**
     * Direction codes are 0 up, 1 down, 2 left, 3 right. The low 12 bits of getSpriteFrame's
     * result are the room available; less than power counts as blocked.
     */
    private void runMove(Game game, int dir, int dx, int dy) {
        int encoded;
        if (waitCounter > 0) {
            stepAt(game, waitDir, game.getSpriteFrame(sprite, waitDir));
            return;
        }
        if (nextMove != -1) {
            dir = nextMove;
        }
        switch (dir) {
            case 1:
                if (dx > 0) {
                    encoded = game.getSpriteFrame(sprite, 3);
                    // Blocked sideways: nextMove 2 forces the vertical axis on later calls, and a
                    // random other direction is walked for 3 to 5 steps; a free step clears
                    // nextMove.
                    if ((encoded & 0xFFF) < power) {
                        nextMove = 2;
                        setWait(randomTurn(3), true);
                        stepAt(game, waitDir, game.getSpriteFrame(sprite, waitDir));
                        return;
                    }
                    nextMove = -1;
                    setWait(3, false);
                    stepAt(game, waitDir, encoded);
                    return;
                }
                encoded = game.getSpriteFrame(sprite, 2);
                if ((encoded & 0xFFF) < power) {
                    nextMove = 2;
                    setWait(randomTurn(2), true);
                    stepAt(game, waitDir, game.getSpriteFrame(sprite, waitDir));
                    return;
                }
                nextMove = -1;
                setWait(2, false);
                stepAt(game, waitDir, encoded);
                return;
            case 2:
                if (dy > 0) {
                    encoded = game.getSpriteFrame(sprite, 1);
                    if ((encoded & 0xFFF) < power) {
                        nextMove = 1;
                        setWait(randomTurn(1), true);
                        stepAt(game, waitDir, game.getSpriteFrame(sprite, waitDir));
                        return;
                    }
                    nextMove = -1;
                    setWait(1, false);
                    stepAt(game, waitDir, encoded);
                    return;
                }
                encoded = game.getSpriteFrame(sprite, 0);
                if ((encoded & 0xFFF) < power) {
                    nextMove = 1;
                    setWait(randomTurn(0), true);
                    stepAt(game, waitDir, game.getSpriteFrame(sprite, waitDir));
                    return;
                }
                nextMove = -1;
                setWait(0, false);
                stepAt(game, waitDir, encoded);
                return;
            // Axis 3 moves horizontally and vertically in one call and ends facing the vertical
            // direction.
            case 3:
                if (dx > 0) {
                    encoded = game.getSpriteFrame(sprite, 3);
                } else {
                    encoded = game.getSpriteFrame(sprite, 2);
                }
                Game.applyMove(this, encoded);
                int altEncoded;
                int altDir;
                if (dy > 0) {
                    altEncoded = game.getSpriteFrame(sprite, 1);
                    altDir = 1;
                } else {
                    altEncoded = game.getSpriteFrame(sprite, 0);
                    altDir = 0;
                }
                setFacing(altDir);
                int animFrame = getFrameBase(altDir);
                showAnimation(sprite, animFrame, false);
                Game.applyMove(this, altEncoded);
                return;
            default:
                nextMove = -1;
                return;
        }
    }

    /**
     * Same axis choice as chooseMove but toward the creature's own target point, as set by setHome
     * or the route tables.
     */
    public final void moveToward(Game game) {
        int dx = targetX - sprite.posX;
        int dy = targetY - sprite.posY;
        int direction;
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = 1;
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            int coin = Game.randomInt(0, 1);
            if (coin < 1) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else {
            direction = 2;
        }
        runMove(game, direction, dx, dy);
    }

    /**
     * Keeps the smallest forward-point distance, skipping invalid targets (-1); on ties the
     * earlier combatant wins, and an empty array or all-invalid targets return false.
     */
    public final boolean attackNearest(Game game, Combatant[] combatants, int minDist, boolean raiseBar) {
        int bestDist = -1;
        int bestIndex = -1;
        int i = 0;
        while (i < combatants.length) {
            int d = distanceTo(game, combatants[i], 2);
            if (d != -1 && (bestDist == -1 || d < bestDist)) {
                bestDist = d;
                bestIndex = i;
            }
            i++;
        }
        if (bestIndex == -1) {
            return false;
        }
        return canAttack(game, combatants[bestIndex], bestDist, 2, false);
    }

    private int distanceTo(Game game, Combatant target, int mode) {
        boolean invalid = false;
        // Null, this creature itself, a combatant with flagA set or one whose sprite is disabled
        // is out of consideration.
        if (target == null || target.equals(this) || target.flagA || target.getOwner().disabled) {
            invalid = true;
        }
        if (invalid) {
            return -1;
        }
        if (mode == 2) {
            // measure from the point one body length ahead in the facing direction
            int x = sprite.posX;
            int y = sprite.posY;
            switch (facing) {
                case 0:
                    y -= height;
                    break;
                case 1:
                    y += height;
                    break;
                case 2:
                    x -= height;
                    break;
                case 3:
                    x += height;
                    break;
            }
            // E.g. facing 3 with height 20 at (100, 50) measures from (120, 50).
            return Game.distance(x - target.getOwner().posX, y - target.getOwner().posY);
        }
        return Game.distance(sprite.posX - target.getOwner().posX, sprite.posY - target.getOwner().posY);
    }

    public final boolean attackTarget(Game game, Combatant combatant, int attackRoll, boolean raiseBar) {
        int dist = distanceTo(game, combatant, 2);
        return canAttack(game, combatant, dist, 2, true);
    }

    private boolean canAttack(Game game, Combatant combatant, int dist, int mode, boolean close) {
        // Mode 2 allows the attack within rangeF, or at any distance while aggressive.
        if (mode == 2) {
            if (dist > rangeF && !aggressive) {
                return false;
            }
            return true;
        }
        int dx = sprite.posX - targetX;
        int dy = sprite.posY - targetY;
        int d = Game.distance(dx, dy);
        if (d > boundY) {
            aggressive = false;
        }
        if (dist > boundX && !aggressive) {
            return false;
        }
        return true;
    }

    public final void updateIdle(Game game) {
        switch (actionType) {
            case 1: {
                // A new decision: choice 0 faces a random direction and steps that way for 2 to 6
                // ticks, choice 1 plays the direction animation and stands for 1 to 5 ticks.
                if (idleReset) {
                    int choice = Game.randomInt(0, 1);
                    int steps = 0;
                    switch (choice) {
                        case 0:
                            steps = turnTo(Game.randomInt(0, 3));
                            moveKind = 0;
                            break;
                        case 1:
                            steps = wander(Game.randomInt(0, 3));
                            moveKind = 1;
                            break;
                    }
                    waitTicks = steps;
                    idleReset = false;
                    break;
                }
                // The decision is renewed on the tick that finds no ticks left, so each renewal
                // costs one tick without movement.
                if (waitTicks <= 0) {
                    idleReset = true;
                    break;
                }
                switch (moveKind) {
                    case 0:
                        int encoded = game.getSpriteFrame(sprite, facing);
                        Game.applyMove(this, encoded);
                        break;
                }
                waitTicks--;
                break;
            }
            case 2:
            case 5:
            case 6:
            case 7:
            case 9: {
                if (routes == null) break;
                if (idleReset) {
                    int pick = Game.randomInt(0, 1);
                    switch (pick) {
                        case 0: {
                            short route = routeIndex;
                            // Picks one random triple of the current row: its distance becomes
                            // waitTicks, its third value the next row, and the target point lies
                            // that distance away. E.g. (3, 12, 1) aims 12 pixels right and
                            // continues in row 1.
                            int len = routes[route].length / 3;
                            short direction;
                            // An empty row keeps direction 0 and leaves waitTicks and the target
                            // as they were.
                            if (len <= 0) {
                                direction = 0;
                            } else {
                                int choice = Game.randomInt(0, len - 1);
                                waitTicks = routes[route][choice * 3 + 1];
                                routeIndex = routes[route][choice * 3 + 2];
                                direction = routes[route][choice * 3];
                                switch (direction) {
                                    case 0:
                                        targetX = (short) sprite.posX;
                                        targetY = (short) (sprite.posY - waitTicks);
                                        break;
                                    case 1:
                                        targetX = (short) sprite.posX;
                                        targetY = (short) (sprite.posY + waitTicks);
                                        break;
                                    case 2:
                                        targetX = (short) (sprite.posX - waitTicks);
                                        targetY = (short) sprite.posY;
                                        break;
                                    case 3:
                                        targetX = (short) (sprite.posX + waitTicks);
                                        targetY = (short) sprite.posY;
                                        break;
                                }
                            }
                            turnTo(direction);
                            moveKind = 0;
                            idleReset = false;
                            break;
                        }
                        case 1:
                            moveKind = 1;
                            waitTicks = wander(Game.randomInt(0, 3));
                            idleReset = false;
                            break;
                    }
                    break;
                }
                if (waitTicks <= 0) {
                    idleReset = true;
                    break;
                }
                switch (moveKind) {
                    case 0:
                        // Each step is at most the sprite's step size: stepSize 4 over 10 pixels
                        // steps 4, 4, then 2.
                        int stepMax = sprite.stepSize;
                        if (stepMax > waitTicks) {
                            stepMax = waitTicks;
                        }
                        waitTicks -= stepMax;
                        // direction in the upper bits, distance in the lower 12
                        int encoded = (facing << 12) | stepMax;
                        Game.applyMove(this, encoded);
                        break;
                    case 1:
                        // A wander pick only shows its animation; the next tick starts a new
                        // decision.
                        idleReset = true;
                        waitTicks = 0;
                        break;
                }
                break;
            }
        }
    }

    /**
     * Directions 0 to 3 show that direction's step animation; any other value changes facing
     * without an animation. Returns 2 to 6 ticks.
     */
    private int turnTo(int direction) {
        int frames = Game.randomInt(2, 6);
        setFacing(direction);
        switch (direction) {
            case 0:
                showAnimation(sprite, getFrameBase(0), false);
                break;
            case 1:
                showAnimation(sprite, getFrameBase(1), false);
                break;
            case 2:
                showAnimation(sprite, getFrameBase(2), false);
                break;
            case 3:
                showAnimation(sprite, getFrameBase(3), false);
                break;
        }
        return frames;
    }

    public final int wander(int direction) {
        // A creature in state 4 gets 0 ticks, so updateIdle makes a new decision on its next call.
        if (state == 4) {
            return 0;
        }
        int frames = Game.randomInt(1, 5);
        setFacing(direction);
        switch (direction) {
            case 0:
                showAnimation(sprite, getFrameOffset(0), false);
                break;
            case 1:
                showAnimation(sprite, getFrameOffset(1), false);
                break;
            case 2:
                showAnimation(sprite, getFrameOffset(2), false);
                break;
            case 3:
                showAnimation(sprite, getFrameOffset(3), false);
                break;
        }
        return frames;
    }

    private void spawnFollowSprite(int animId, int x, int y) {
        // Does nothing while a live follow sprite exists.
        if (followSprite == null || followSprite.disabled) {
            // reuse a free pooled sprite, growing the pool by 5 when all are busy
            int slot = 0;
            // The first call makes a pool of 5 but fills only slot 0, which becomes the follow
            // sprite.
            if (Sprite2.extras == null) {
                Sprite2.extras = new Sprite2[5];
                Sprite2.cursor = 5;
                Sprite2.extras[0] = new Sprite2();
            } else {
                short cur = Sprite2.cursor;
                int i = 0;
                // The scan stops at the first empty or disabled slot; if all cursor slots are
                // busy, slot equals the cursor and the pool grows by 5 with a new sprite at the
                // old length.
                while (i < cur) {
                    if (Sprite2.extras[i] != null) {
                        if (!Sprite2.extras[i].disabled) {
                            i++;
                            slot++;
                            continue;
                        }
                    }
                    slot = i;
                    break;
                }
                if (slot == cur) {
                    Sprite2[] fresh = new Sprite2[cur + 5];
                    System.arraycopy(Sprite2.extras, 0, fresh, 0, cur);
                    Sprite2.extras = fresh;
                    Sprite2.cursor = (short) (cur + 5);
                    Sprite2.extras[slot] = new Sprite2();
                } else {
                    if (Sprite2.extras[slot] == null) {
                        Sprite2.extras[slot] = new Sprite2();
                    }
                }
            }
            Sprite2 s = Sprite2.extras[slot];
            // The pooled sprite copies the owner's state, is unlinked and enabled, then plays
            // looping animation 18 at the given point.
            s.copyStateFrom(sprite);
            s.linkedIndex = -1;
            s.disabled = false;
            followSprite = s;
            followSprite.setAnimation(18, true);
            followSprite.posX = x;
            followSprite.posY = y;
        }
    }
}
