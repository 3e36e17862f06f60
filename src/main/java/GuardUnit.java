/**
 * A guard creature that plays one of two roles, chosen by its constructor type: type 1017 is the
 * main unit the player object points to, and type 1018 is a helper registered in the static
 * slotStates table. The main unit's updatePhase runs updateBehavior, which picks an action from
 * the player's distance and the cooldown: a close attack, a ranged shot fired through
 * Game.battleScene.addSprite, or a summon that reshuffles waypoints and makes three assignSlot
 * calls to wake helpers there. Helpers run phase 10, moving by their slot mode until their count
 * runs out and their sprite is disabled. Helpers must be constructed before a summon, and release
 * clears the shared table between sets.
 */
public final class GuardUnit extends Creature {
    /**
     * Current action mode, which is also the slotTable row for its animation: 5 at start, 0 after
     * an action, 1 close attack, 2 ranged shot, 3 summon, 4 rest after a summon.
     */
    private int mode5;

    private static byte[][] slotTable;

    /**
     * 1 and 2 are for the main unit, 3 is for resting after a summon, and 10 is for helpers;
     * setPhase2 keeps the old value in prevPhase so phase 3 can return to it.
     */
    private int phase;

    private int prevPhase;

    /**
     * count is reloaded from this when a ranged shot's animation ends: 10 for the main unit in
     * phase 1, and 0 once phase 2 begins.
     */
    private int resetCount = 0;

    /**
     * Checked and then decremented on each update that reaches the distance test, and a ranged
     * shot starts only while it is below zero: from 10, eleven updates bring it to -1, and the
     * twelfth can fire.
     */
    private int count = 0;

    /**
     * Permutation of the five waypointTable rows; each summon moves three random entries to the
     * end and uses the last three.
     */
    private byte[] shuffleOrder;

    private short[][] waypoints;

    private int waypointIndex = 0;

    /**
     * Set when a ranged shot or summon starts and cleared at the frame that acts on it, so the
     * shot or the summon happens once per animation even if that frame lasts several updates.
     */
    private boolean reorderPending;

    private static short[][] waypointTable;

    /**
     * Rest animation loops left in phase 3; it starts at 3, so the rest ends after the fourth loop
     * takes it below zero.
     */
    private static int pendingSteps;

    /**
     * One row per helper: [0] is its index in Game.creatures, [1] the loops left before it is
     * disabled, [2] its movement mode, and [3] and [4] mode data such as a position, or an angle
     * and a speed. Shared by every instance.
     */
    private static int[][] slotStates;

    /**
     * Number of helpers registered so far, and also the next row of slotStates to fill; the table
     * has three rows.
     */
    private static int slotCount;

    /**
     * Set to Game.player by every constructor; shots and helpers aim at its sprite position.
     */
    private static Combatant world;

    /**
     * On a helper, the slotStates row it is currently playing, or -1 when it holds none.
     */
    private int activeSlot = -1;

    private int frameCounter;

    public GuardUnit(final Sprite2 sprite2, final int type) {
        super(sprite2);
        GuardUnit.world = Game.player;
        this.shuffleOrder = new byte[]{0, 1, 2, 3, 4};
        this.waypoints = new short[3][2];
        this.category = 4;
        if (type == 1017) {
            (Game.player.owner = this).aiType = 4;
            this.shotType = 2;
            this.resetCount = 10;
            this.setPhase2(1);
        } else if (type == 1018) {
            this.getOwner().persistent = false;
            Game.player.addSlotUnit(this);
            final short linkedIndex = sprite2.linkedIndex;
            if (GuardUnit.slotStates == null) {
                GuardUnit.slotStates = new int[3][5];
            }
            // The slot stores the sprite's linkedIndex as its index into Game.units, which
            // getSlotUnit casts back to a GuardUnit.
            GuardUnit.slotStates[GuardUnit.slotCount][0] = linkedIndex;
            ++GuardUnit.slotCount;
            this.setPhase2(10);
            this.frameCounter = 0;
            this.maxHealth = 100;
            this.health = 100;
            // For example, if pickRandomSteps returns 2, the power is (30 + 50) * 150 / 100 = 120.
            this.attackPower = (30 + Creature.pickRandomSteps() * 25) * 150 / 100;
            this.extraAttack = 100;
        }
    }

    /**
     * Clears the static table shared by all instances, so the next helper constructed starts again
     * at row 0.
     */
    public final void release() {
        GuardUnit.slotStates = null;
        GuardUnit.slotCount = 0;
    }

    /**
     * Disabling every helper's sprite also makes each one a first choice for assignSlot.
     */
    public final void hideHelpers() {
        for (int i = 0; i < GuardUnit.slotCount; ++i) {
            getSlotUnit(GuardUnit.slotStates[i][0]).getOwner().disabled = true;
        }
    }

    private static GuardUnit getSlotUnit(final int index) {
        return (GuardUnit) Game.creatures[index];
    }

    /**
     * Needs at least one registered helper. It takes the first helper whose sprite is disabled;
     * otherwise it takes the one with the lowest count, with ties going to the earlier row. For
     * example, with no disabled helper and counts 2, 0, 0, the second row is taken.
     */
    private void assignSlot(final int animation, final int motion, final int lifetime, final int action) {
        int activeSlot = -1;
        int lowestCount = -1;
        int lowestIndex = 0;
        // Prefer a disabled slot; otherwise reuse the one with the lowest remaining count
        for (int i = 0; i < GuardUnit.slotCount; ++i) {
            final Sprite2 owner = getSlotUnit(GuardUnit.slotStates[i][0]).getOwner();
            if (lowestCount == -1 || lowestCount > GuardUnit.slotStates[i][1]) {
                lowestCount = GuardUnit.slotStates[i][1];
                lowestIndex = i;
            }
            if (owner.disabled) {
                activeSlot = i;
                break;
            }
        }
        if (activeSlot == -1) {
            activeSlot = lowestIndex;
        }
        final GuardUnit slotUnit = getSlotUnit(GuardUnit.slotStates[activeSlot][0]);
        slotUnit.activeSlot = activeSlot;
        slotUnit.getOwner().disabled = false;
        slotUnit.getOwner().setAnimation(animation, true);
        slotUnit.setStatus(109);
        // The helper gets one loop of life and movement mode 5, so the switch below takes the
        // waypoint branch.
        GuardUnit.slotStates[activeSlot][1] = 1;
        GuardUnit.slotStates[activeSlot][2] = 5;
        final Sprite2 slotSprite = slotUnit.getOwner();
        switch (GuardUnit.slotStates[activeSlot][2]) {
            case 1: {
                GuardUnit.slotStates[activeSlot][3] = (slotSprite.posX = GuardUnit.world.getPosX());
                GuardUnit.slotStates[activeSlot][4] = (slotSprite.posY = GuardUnit.world.getPosY());
                break;
            }
            case 2: {
                slotSprite.posX = this.getPosX();
                slotSprite.posY = this.getPosY();
                GuardUnit.slotStates[activeSlot][3] = Game.angleBetween(slotSprite, GuardUnit.world.getOwner());
                GuardUnit.slotStates[activeSlot][4] = Game.randomInt(4, 6);
                break;
            }
            case 3: {
                slotSprite.posX = this.getPosX();
                slotSprite.posY = this.getPosY();
                break;
            }
            case 4: {
                slotSprite.posX = this.getPosX();
                slotSprite.posY = this.getPosY() + 4;
                break;
            }
            case 5: {
                // Each call takes the next waypoint and wraps after the third; a summon makes
                // exactly three calls, so its helpers land on waypoints 0, 1 and 2 in order.
                slotSprite.posX = this.waypoints[this.waypointIndex][0];
                slotSprite.posY = this.waypoints[this.waypointIndex][1];
                ++this.waypointIndex;
                if (this.waypointIndex > this.waypoints.length - 1) {
                    this.waypointIndex = 0;
                    break;
                }
                break;
            }
        }
        Game.player.setVisible(true);
    }

    /**
     * Direction 3 mirrors the sprite and direction 2 restores it; other values leave it as it is.
     */
    public final void setFacing(final int direction) {
        if (direction == 3) {
            this.getOwner().flipX = true;
        } else if (direction == 2) {
            this.getOwner().flipX = false;
        }
    }

    private void setAnimState(final int mode5, final int variant) {
        this.mode5 = mode5;
        final byte b = GuardUnit.slotTable[mode5][0];
        this.getOwner().setAnimation(b, false);
    }

    public final void onStart() {
        this.setAnimState(5, 0);
    }

    private void setPhase2(final int phase) {
        this.prevPhase = this.phase;
        this.phase = phase;
    }

    private void updateBehavior() {
        // dy is measured to a point 8 less in y than the player's sprite.
        final int posX = GuardUnit.world.getOwner().posX;
        final int posY = GuardUnit.world.getOwner().posY;
        final int dx = posX - this.getOwner().posX;
        final int dy = posY - this.getOwner().posY - 8;
        boolean handled = false;
        // A unit that cannot see picks no action, but the frame and animation-end handling below
        // still runs.
        if (!this.canSee) {
            handled = true;
        } else {
            boolean checkRange = true;
            // While disabled, the unit is in the middle of an action and picks nothing new until
            // its active sprite's animation ends.
            if (!this.isEnabled()) {
                if (this.getActiveSprite().animEnded) {
                    this.setEnabled(true);
                    // the end of a summon leads to the rest phase below, before any new shot
                    if (this.mode5 == 3) {
                        checkRange = false;
                        handled = true;
                    }
                } else {
                    handled = true;
                    checkRange = false;
                }
            }
            if (checkRange) {
                // offsetX and offsetY act as half-widths of a box around the unit, and the player
                // must be strictly inside both.
                final boolean inRange = (this.offsetY > Math.abs(dy)) && (this.offsetX > Math.abs(dx));
                if (inRange && this.getCooldown() < 4) {
                    this.setFacing(2);
                    this.setCanMove(false);
                    this.setAnimState(1, 0);
                    this.setEnabled(false);
                    Game.player.setVisible(true);
                    Game.player.attachActor(this);
                    handled = true;
                } else if (this.getCooldown() >= 4) {
                    this.resetCooldown();
                    this.setCanMove(false);
                    this.setFacing(2);
                    this.setAnimState(3, 0);
                    this.setEnabled(false);
                    Game.player.setVisible(true);
                    Game.player.attachActor(this);
                    this.reorderPending = true;
                    handled = true;
                } else if (this.getCooldown() > 3) {
                    this.incCooldown();
                    handled = true;
                }
            }
        }
        // Reached when the unit can see, is free to act and chose neither branch above; a ranged
        // shot starts only if the player is farther than rangeF.
        if (!handled) {
            final int distance = Game.distance(dx, dy);
            if (distance > this.rangeF && this.count < 0) {
                this.setAnimState(2, 0);
                this.setEnabled(false);
                this.reorderPending = true;
            }
            --this.count;
        }
        // Frame 3 of the summon and frame 5 of the close attack are the impact frames.
        if ((this.mode5 == 3 && this.getOwner().frameIndex == 3) || (this.mode5 == 1 && this.getOwner().frameIndex == 5)) {
            Game.startShake(3);
            Game.startFlash(1);
            if (this.mode5 == 3 && this.reorderPending) {
                this.reorderPending = false;
                // Move three randomly picked entries to the end of the order
                final int length = this.shuffleOrder.length;
                // Each pick comes from the entries not yet moved, so the three moved entries are
                // distinct and end up in pick order. From 0,1,2,3,4 with picks 1, 0, 2, the order
                // becomes 2,3,1,0,4, and the waypoints are rows 1, 0 and 4.
                int remaining = length;
                for (int i = 0; i < 3; ++i) {
                    final byte pick = (byte) Game.randomInt(0, remaining - 1);
                    final byte picked = this.shuffleOrder[pick];
                    System.arraycopy(this.shuffleOrder, pick + 1, this.shuffleOrder, pick, length - 1 - pick);
                    this.shuffleOrder[length - 1] = picked;
                    --remaining;
                }
                for (int j = 0; j < 3; ++j) {
                    this.waypoints[j][0] = GuardUnit.waypointTable[this.shuffleOrder[j + 2]][0];
                    this.waypoints[j][1] = GuardUnit.waypointTable[this.shuffleOrder[j + 2]][1];
                }
                // All three helpers play the animation that slotTable gives for mode 7.
                final byte b4 = GuardUnit.slotTable[7][0];
                this.assignSlot(b4, 5, 1, 109);
                this.assignSlot(b4, 5, 1, 109);
                this.assignSlot(b4, 5, 1, 109);
            }
        }
        if (this.mode5 == 2 && this.reorderPending) {
            int fireFrame = 0;
            // The shot leaves on frame 2 of the ranged animation, from the sprite's x and bottom,
            // aimed at the player at speed 5.
            if (this.getOwner().frameIndex == 2) {
                fireFrame = 1;
            }
            if (fireFrame != 0) {
                this.reorderPending = false;
                Game.player.setVisible(true);
                Game.player.attachActor(this);
                // shotType reaches addSprite only as the fallback direction, used when the angle
                // is outside 0 to 360.
                Game.battleScene.addSprite(this, this.getSpriteX(), this.getSpriteBottom(), Game.angleBetween(this.getOwner(), GuardUnit.world.getOwner()), 5, this.shotType, this.getOwner().appearance);
            }
        }
        if (this.getOwner().animEnded) {
            this.getOwner().animEnded = false;
            // A summon's end goes to rest phase 3 with three loops pending instead of returning to
            // mode 0.
            if (this.mode5 == 2) {
                this.setAnimState(0, 0);
                this.count = this.resetCount;
            } else if (this.mode5 == 3) {
                this.setPhase2(3);
                GuardUnit.pendingSteps = 3;
            } else {
                this.setAnimState(0, 0);
            }
        }
    }

    /**
     * This is the per-frame state machine keyed by phase.
     */
    public final void updatePhase() {
        switch (this.phase) {
            case 1: {
                // Below half health (under 50 when the maximum is 100), the unit moves to phase 2
                // for good and sets resetCount to 0, so after a ranged shot the second update that
                // reaches the distance test can fire again.
                if (this.health < this.getMaxHealth() >> 1) {
                    this.setPhase2(2);
                    this.resetCount = 0;
                }
                this.updateBehavior();
                return;
            }
            case 2: {
                this.updateBehavior();
                return;
            }
            case 3: {
                // The check comes before the decrement, so the phase returns on the update after
                // pendingSteps drops below zero, and the rest animation is still set on that
                // update.
                if (GuardUnit.pendingSteps < 0) {
                    this.resetCooldown();
                    this.phase = this.prevPhase;
                }
                this.setAnimState(4, 0);
                if (this.getOwner().animEnded) {
                    --GuardUnit.pendingSteps;
                    this.getOwner().animEnded = false;
                    return;
                }
                break;
            }
            case 10: {
                // A helper acts only while it holds a slot and its sprite is enabled; mode 5,
                // given by assignSlot, has no case here, so such a helper stays where it was
                // placed.
                if (this.activeSlot >= 0) {
                    final Sprite2 sprite2 = getSlotUnit(GuardUnit.slotStates[this.activeSlot][0]).getOwner();
                    if (!sprite2.disabled) {
                        final int slot = this.activeSlot;
                        switch (GuardUnit.slotStates[slot][2]) {
                            // After each animation loop, the helper snaps to the player's
                            // position, one unit further in y.
                            case 1: {
                                if (sprite2.animEnded) {
                                    sprite2.posX = GuardUnit.world.getPosX();
                                    sprite2.posY = GuardUnit.world.getPosY() + 1;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // Moves in a straight line by the stored angle [3] and speed [4];
                                // the sine part is subtracted from posY.
                                final int stepX = GuardUnit.slotStates[slot][4] * ArrayUtils.cosScaled(GuardUnit.slotStates[slot][3]) / 100;
                                final int stepY = GuardUnit.slotStates[slot][4] * ArrayUtils.sinScaled(GuardUnit.slotStates[slot][3]) / 100;
                                sprite2.posX += stepX;
                                sprite2.posY -= stepY;
                                break;
                            }
                            case 3: {
                                // Recomputes the angle on every update, so the helper follows the
                                // player at speed 4.
                                final int angle = Game.angleBetween(sprite2, GuardUnit.world.getOwner());
                                final int stepX = 4 * ArrayUtils.cosScaled(angle) / 100;
                                final int stepY = 4 * ArrayUtils.sinScaled(angle) / 100;
                                sprite2.posX += stepX;
                                sprite2.posY -= stepY;
                                break;
                            }
                        }
                        // Each finished loop uses up one count; at zero the sprite is disabled and
                        // the slot released, making it a first choice for assignSlot.
                        if (sprite2.animEnded) {
                            sprite2.animEnded = false;
                            --GuardUnit.slotStates[this.activeSlot][1];
                            if (GuardUnit.slotStates[this.activeSlot][1] < 1) {
                                sprite2.disabled = true;
                                this.activeSlot = -1;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    static {
        // Each mode from 0 to 7 maps to the animation with the same number.
        GuardUnit.slotTable = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
        // Five fixed helper positions in two columns, at x 153 and x 259.
        GuardUnit.waypointTable = new short[][]{{153, 105}, {153, 170}, {153, 237}, {259, 237}, {259, 105}};
        GuardUnit.pendingSteps = 0;
        GuardUnit.slotCount = 0;
    }
}
