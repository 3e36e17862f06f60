/*
 * Holds the combat state that the player and creatures share, and resolves melee hits.
 * receiveAttack rolls to hit and to crit, and works out damage from power and armour. The
 * defender's effects then cut that damage, and each attacker effect runs through applyEffect
 * before takeDamage changes hp and checks for death. Timed effects live in two slots: addEffect
 * fills them, updateEffects ticks them, and drawEffects draws them as bouncing icons. Each damage
 * figure goes into a three-entry ring at damageIndex; addDamageText turns the current entry into
 * floating text and advances the ring, and drawDamageText animates it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant {

    public byte typeCode;
    public byte variant;
    public int level;
    public int health;
    public int power;
    public boolean flagA;
    public int mp;
    public int exp;
    public int gold;
    public int strength;
    public int dexterity;
    public int vitality;
    public int intellect;
    public int luck;
    /**
     * Halved and passed to slowBy when effect 102 is applied.
     */
    public byte drainBase;
    /**
     * Percent of the dealt damage that effect 110 returns to this combatant as healing, with a
     * minimum of 2.
     */
    public short lifeSteal;
    public short reflectRate;
    public byte side;
    public byte stance = 0;
    /**
     * Set by receiveAttack on the attacker: 1 for a normal hit, 3 for a critical.
     */
    private short hitType;
    /**
     * Percent chance to be hit, clamped to 0..100 during receiveAttack.
     */
    private short hitChance;
    /**
     * Pool that effect 9 spends before hp is touched; when it runs out, timer 9 on Player is
     * stopped.
     */
    public int shield;
    /**
     * Team 1 triggers player hit feedback in takeDamage; any other team gives the player 1 mp when
     * it is hit.
     */
    public byte team;
    public boolean active = false;
    public boolean visible = false;
    // per slot: remaining ticks, time of the last tick
    public long[][] effectTimers = new long[2][2];
    // per slot: effect id, value per tick, icon, bounce offset, bounce limit, bounce direction
    public short[][] effects = new short[2][6];
    /**
     * Scratch list of icons for the active effect slots, rebuilt on each drawEffects call.
     */
    private short[] effectIcons = new short[2];
    /**
     * Ring of the last three damage values, written at damageIndex; -1 marks a hit fully absorbed
     * by the shield and is drawn as an image.
     */
    private int[] damage = new int[3];
    public int[] damageTextActive = new int[3];
    /**
     * Parallel to damage: 1 when that entry was a critical, which changes both the digit style and
     * the creature animation.
     */
    private int[] critical = new int[3];
    /**
     * Ring pointer over the three damage entries; only addDamageText advances it, so later writes
     * overwrite the same entry until then.
     */
    private int damageIndex = 0;
    private int[] damageFrame = new int[3];
    private int[] damageFrameTimer = new int[3];
    // per frame: duration, rise in pixels
    private static byte[][] damageFrames = {{1, 1}, {1, 5}, {1, 9}, {2, 13}, {1, 18}, {2, 22}, {2, 25}};
    private int[] damageX = new int[3];
    private int[] damageY = new int[3];
    /**
     * Shared static buffer, used only to count the characters of a damage number before drawing
     * it.
     */
    private static StringBuffer stringBuffer = new StringBuffer();
    
    /**
     * Holds Sprite2 handlers added through addHandler, with no duplicates by equals.
     */
    public Vector items = new Vector();
    

    public final void setStance(int stance)
    {
        this.stance = (byte) stance;
    }

    /**
     * Resolves one attack from attacker onto this combatant and applies the result. Example:
     * agility 70 against evasion 20 gives a 50 hitChance; a roll above 50 misses.
     */
    public final void receiveAttack(Game game, Combatant attacker)
    {
        // While attacks are blocked game-wide, nothing is rolled or changed.
        if (Game.attacksBlocked())
        {
            return;
        }
        this.hitChance = (short) (attacker.getAgility() - this.getEvasion());
        if (this.hitChance < 0)
        {
            this.hitChance = 0;
        }
        else if (this.hitChance > 100)
        {
            this.hitChance = 100;
        }
        int roll = Game.randomInt(0, 100);
        // A miss records 0 and returns before takeDamage, so no attacker effects run and hp is
        // unchanged.
        if (roll > this.hitChance)
        {
            damage[damageIndex] = 0;
            return;
        }
        // A hit is critical only when the same roll is also below the attacker's accuracy. With
        // hitChance 50 and accuracy 20, rolls 0..19 crit and rolls 20..50 hit normally.
        if (roll >= attacker.getAccuracy())
        {
            attacker.hitType = 1;
            critical[damageIndex] = 0;
        }
        else
        {
            attacker.hitType = 3;
            critical[damageIndex] = 1;
        }
        switch (attacker.hitType)
        {
            case 1:
                // Example: power 50 against armour 20 gives 30 scaled by 80..100 percent, so 24 to
                // 30.
                damage[damageIndex] = (attacker.getPower() - this.getArmor()) * Game.randomInt(80, 100) / 100;
                break;
            case 3:
                int base = (attacker.getPower() - this.getArmor()) * Game.randomInt(80, 100) / 100;
                // The crit rate is a percent multiplier; a rate of 150 turns a base of 24..30 into
                // 36..45.
                damage[damageIndex] = base * attacker.getCritRate() / 100;
                break;
            default:
                break;
        }
        // Armour at or above power would give zero or less, so a hit that lands always does at
        // least 1, up to level/5+1 (1..3 at level 12).
        if (damage[damageIndex] <= 0)
        {
            damage[damageIndex] = Game.randomInt(1, attacker.level / 5 + 1);
        }

        // the defender's own effects may absorb or reduce the hit
        if (damage[damageIndex] > 0)
        {
            for (int i = 0; i < this.getEffectCount(); i++)
            {
                int effectId = this.getEffectId(i);
                int effectLevel = this.getEffectValue(i);
                int chance = Game.randomInt(0, 100);
                switch (effectId)
                {
                    // The shield soaks the whole hit and the entry becomes -1. Example: shield 10
                    // against 25 damage leaves shield -15, so 15 goes through and the shield drops
                    // to 0.
                    case 9:
                        this.shield -= this.damage[this.damageIndex];
                        this.damage[this.damageIndex] = -1;
                        if (this.shield < 0)
                        {
                            this.damage[this.damageIndex] = -this.shield;
                            this.shield = 0;
                            Player.stopTimer(9);
                        }
                        break;
                    case 112:
                        // Against the player, effectLevel is a percent cut: level 30 turns 40
                        // damage into 28.
                        if (this instanceof Player)
                        {
                            int index = this.damageIndex;
                            this.damage[index] = this.damage[index] * (100 - effectLevel) / 100;
                            if (this.damage[this.damageIndex] < 0)
                            {
                                this.damage[this.damageIndex] = 0;
                            }
                            break;
                        }
                        else
                        {
                            // Against anything else, effectLevel gives a chance of (level*4)+16
                            // percent to cancel the hit; at level 5 that is 36 percent.
                            if (chance < (effectLevel << 2) + 16)
                            {
                                int index = this.damageIndex;
                                this.damage[index] = 0;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }

        // the attacker's effects are applied with the damage as it stood after defence
        int dealt = this.damage[this.damageIndex];
        // A -1 (fully shielded) entry skips all attacker effects; a zero left by effect 112 still
        // runs them.
        if (dealt >= 0)
        {
            for (int i = 0; i < attacker.getEffectCount(); i++)
            {
                this.applyEffect(game, attacker, attacker.getEffectId(i), dealt, attacker.getEffectValue(i));
            }
        }

        if (this.critical[this.damageIndex] == 1 && this instanceof Creature)
        {
            ((Creature) this).setAnimation(1, 2, true);
        }

        // Applies whatever the effects left in the current entry. Effects that already called
        // takeDamage themselves leave their own value there, and it is read again here.
        this.takeDamage(this.damage[this.damageIndex]);
    }

    /**
     * Stores amount in the current ring entry and applies it. A negative amount heals, and a
     * result of 0 hp or less calls die().
     */
    public final void takeDamage(int amount)
    {
        this.damage[this.damageIndex] = amount;
        // Only living targets take the hit, the player feedback and the mp reward; a hp of 0 or
        // less skips straight to the death check.
        if (this.health > 0)
        {
            if (this.team == 1)
            {
                if (Game.player.isReady())
                {
                    // Hit feedback fires only once while the player is ready, then waits until the
                    // ready flag is set again elsewhere.
                    Game.player.setReady(false);
                    if (this.critical[this.damageIndex] == 1)
                    {
                        Game.player.showHitFeedback(true);
                    }
                    else
                    {
                        Game.player.showHitFeedback(false);
                    }
                }
            }
            else
            {
                Game.player.healMp(1);
            }

            // changeHealth gets the negated amount; a negative amount therefore heals, and hp is
            // then capped at max.
            this.changeHealth(-this.damage[this.damageIndex]);
            if (this.health > this.getMaxHealth())
            {
                this.health = this.getMaxHealth();
            }
        }

        if (this.health <= 0)
        {
            this.health = 0;
            this.die();
            // Game over is flagged when the dying combatant's owner is the same object, by equals,
            // as the player's owner.
            if ((this.getOwner()).equals(Game.player.getOwner()))
            {
                Game.gameOver = true;
            }
        }
    }

    /**
     * Number of effects this combatant carries; indices 0..count-1 are read through getEffectId
     * and getEffectValue both when it defends and when it attacks.
     */
    public abstract int getEffectCount();

    public abstract int getEffectId(int index);

    public abstract int getEffectValue(int index);

    /**
     * Returns true when the creature is in state 4 or its owner has typeId 15 or 16; effects 106
     * and 113 then skip the knockback.
     */
    private static boolean isResistant(Creature creature)
    {
        if (creature.state != 4 && creature.getOwner().typeId != 16 && creature.getOwner().typeId != 15)
        {
            return false;
        }
        return true;
    }

    /**
     * Runs one attacker effect against this target, where amount is the damage left after defence.
     * Most cases rewrite the current damage entry, which receiveAttack then applies; the others
     * add a timed effect, knock back or heal the attacker.
     */
    private void applyEffect(Game game, Combatant attacker, int effectId, int amount, int level)
    {
        if (Game.effectsBlocked())
        {
            return;
        }
        int chance = Game.randomInt(0, 100);
        int base;
        int extra;
        switch (effectId)
        {
            case 1:
                // The extra crit chance applies only when the base roll did not crit, so a hit
                // never multiplies twice. Its odds are accuracy plus the level bonus.
                if (level > 0 && this.critical[damageIndex] == 0 && Game.randomInt(0, 100) < attacker.getAccuracy() + EffectMath.levelDamage(effectId, level))
                {
                    amount = (amount * attacker.getCritRate()) / 100;
                    critical[damageIndex] = 1;
                }

                damage[damageIndex] = amount;
                return;
            case 2:
                // Percent scaling: with levelDamage 120, 40 becomes 48.
                amount = amount * EffectMath.levelDamage(effectId, level) / 100;
                damage[damageIndex] = amount;
                return;
            case 3:
                if (level > 0 && this.critical[damageIndex] == 0 && Game.randomInt(0, 100) < attacker.getAccuracy() + EffectMath.levelDamage(effectId, level))
                {
                    amount = (amount * attacker.getCritRate()) / 100;
                    critical[damageIndex] = 1;
                }

                damage[damageIndex] = amount;
                return;
            case 4:
                // Adds a timed effect 103 worth 30 percent of the hit, at least 1 per tick,
                // lasting 5 ticks.
                if (amount > 0 && level > 0)
                {
                    extra = amount * 30 / 100;
                    if (extra < 1)
                    {
                        extra = 1;
                    }

                    this.addEffect(103, extra, 5, 5);
                    return;
                }
                break;
            case 5:
                if (level > 0 && this.critical[damageIndex] == 0 && Game.randomInt(0, 100) < attacker.getAccuracy() + EffectMath.levelDamage(effectId, level))
                {
                    amount = amount * attacker.getCritRate() / 100;
                    critical[damageIndex] = 1;
                }

                if (this.critical[damageIndex] == 1 && attacker instanceof Player)
                {
                    Game.startShake(2);
                }

                damage[damageIndex] = amount;
                return;
            case 6:
                // addEffect refuses an effect that is already active, so slowBy runs only when 102
                // is newly added.
                if (level > 0 && chance < EffectMath.levelDamage(effectId, level) && this.addEffect(102, 0, 4, 5))
                {
                    this.slowBy(this.drainBase >> 1);
                }
                break;
            case 7:
                amount = amount * EffectMath.levelDamage(effectId, level) / 100;
                damage[damageIndex] = amount;
                return;
            case 8:
                amount = amount * EffectMath.levelDamage(effectId, level) / 100;
                damage[damageIndex] = amount;
                return;
            case 10:
                // Recomputes damage from the attacker's power, ignoring amount, and applies it at
                // once through takeDamage.
                base = attacker.getPower() * Game.randomInt(80, 100) / 100 - this.getArmor();
                amount = base * EffectMath.levelDamage(effectId, level) / 100;
                damage[damageIndex] = amount;
                this.takeDamage(damage[damageIndex]);
                return;
            case 12:
                if (this.critical[damageIndex] == 0 && Game.randomInt(0, 100) < attacker.getAccuracy() + EffectMath.levelDamage(effectId, level))
                {
                    amount = amount * attacker.getCritRate() / 100;
                    if (attacker instanceof Player)
                    {
                        Game.startShake(2);
                    }

                    this.critical[damageIndex] = 1;
                }

                amount = amount * EffectMath.levelDamage(effectId, level) / 100;
                damage[damageIndex] += amount;
                return;
            case 13:
                base = attacker.getPower() * Game.randomInt(80, 100) / 100;
                extra = base * EffectMath.levelDamage(effectId, level) / 100;
                // The result is raised a second time using the level held in the player's stat 14,
                // then applied at once.
                damage[damageIndex] = extra + extra * EffectMath.levelDamage(effectId, Game.player.stats[14]) / 100;
                this.takeDamage(damage[damageIndex]);
                return;
            case 14:
                // levelDamage is divided by 100 before the multiply, so only whole hundreds of it
                // count.
                amount = amount * (EffectMath.levelDamage(effectId, level) / 100) / 100;
                damage[damageIndex] = amount;
                return;
            case 25:
                // Adds the post-defence damage again, doubling the entry.
                damage[damageIndex] += amount;
                return;
            case 26:
                // Duration grows by 2 ticks per level: level 3 lasts 10 ticks.
                this.addEffect(26, 0, 0, 4 + (level << 1));
                return;
            case 102:
                // Chance is 65 plus 5 per level, so 75 percent at level 2.
                if (chance < 65 + level * 5 && this.addEffect(102, 0, 4, 5))
                {
                    this.slowBy(this.drainBase >> 1);
                    return;
                }
                break;
            case 103:
                if (amount > 0)
                {
                    // The per-tick value is 18 plus 6 percent per level of the hit: 50 damage at
                    // level 2 gives 15 per tick, at least 1.
                    extra = amount * (18 + level * 6) / 100;
                    if (extra < 1)
                    {
                        extra = 1;
                    }

                    this.addEffect(103, extra, 5, 5);
                    return;
                }
                break;
            case 104:
                if (chance < 25 + level * 5)
                {
                    this.addEffect(104, 0, 6, 3);
                    return;
                }
                break;
            case 105:
                // Creatures resist by level: 15 plus 5 percent per level. The player's chance is
                // just the level.
                if (this instanceof Creature)
                {
                    extra = 15 + level * 5;
                }
                else
                {
                    extra = level;
                }

                if (chance < extra)
                {
                    this.addEffect(105, 0, 7, 2);
                    return;
                }
                break;
            case 106:
                if (this instanceof Creature && isResistant((Creature) this))
                {
                    return;
                }
                if (chance < 45 + level * 5)
                {
                    game.knockBack(attacker, this);
                    return;
                }
                break;
            case 107:
                if (chance < 20 + level * 5)
                {
                    this.addEffect(107, 0, 9, 3);
                    return;
                }
                break;
            case 108:
                // Adds a share of the target's own armour: armour 20 at level 1 adds 6.
                extra = this.getArmor() * (20 + level * 10) / 100;
                damage[damageIndex] += extra;
                return;
            case 109:
                // From the player the tick value is the level (at least 1) at a flat 40 percent
                // chance. Otherwise it is 10 percent of the hit at 35 plus 5 percent per level.
                // Repeated hits add to an active 109 rather than refresh it.
                if (attacker instanceof Player)
                {
                    if (chance < 40)
                    {
                        extra = level;
                        if (level < 1)
                        {
                            extra = 1;
                        }

                        this.addEffect(109, extra, 11, 5);
                        return;
                    }
                }
                else if (chance < 35 + level * 5)
                {
                    extra = amount * 10 / 100;
                    if (extra < 1)
                    {
                        extra = 1;
                    }

                    this.addEffect(109, extra, 11, 5);
                    return;
                }
                break;
            case 110:
                // the attacker regains part of the damage dealt
                extra = attacker.lifeSteal * amount / 100;
                if (extra < 2)
                {
                    extra = 2;
                }

                // A negative amount heals the attacker through takeDamage, and addDamageText then
                // shows it in the attacker's ring.
                attacker.takeDamage(-extra);
                attacker.addDamageText(-2, -(attacker.getHeight() >> 1));
                return;
            case 111:
                return;
            case 113:
                if (this instanceof Creature && isResistant((Creature) this))
                {
                    return;
                }

                game.knockBack(attacker, this);
                return;
            case 114:
                this.addEffect(105, 0, 7, 3);
                return;
            default:
        }
    }

    /**
     * Runs an item's effect on this combatant with zero as the damage amount, so only cases that
     * do not scale amount have any impact.
     */
    public final void applyItem(Game game, Combatant attacker, int effectId, int amount, int level)
    {
        this.applyEffect(game, attacker, effectId, 0, level);
    }

    /**
     * Calls tickEffect for each active slot on every update. Once per elapsed interval it also
     * removes one tick and applies the slot's value as damage, so five ticks of 15 deal 75 in
     * total.
     */
    public final void updateEffects(long now)
    {
        this.updateTimers();

        for (int slot = 0; slot < this.effectTimers.length; slot++)
        {
            if (this.effectTimers[slot][0] > 0L)
            {
                this.tickEffect(this.effects[slot][0]);
                int interval = 1000;
                switch (this.effects[slot][0])
                {
                    case 103:
                        interval = 2000;
                        break;
                    // 109 falls out of the switch here, so it shares the 2000 ms interval with
                    // 103.
                    case 109:
                        interval = 2000;
                }

                // The interval is counted from the last tick, not from a fixed schedule, so a late
                // update delays every later tick.
                if (now - this.effectTimers[slot][1] > interval)
                {
                    this.effectTimers[slot][0] -= 1L;
                    this.effectTimers[slot][1] = now;
                    if (this.effects[slot][1] > 0)
                    {
                        this.takeDamage(this.effects[slot][1]);
                        this.addDamageText((this.getOwner()).posX, (this.getOwner()).posY - this.getHeight());
                    }
                }
            }
            else
            {
                // A slot that has run out of ticks is cleared on the next update; clearing 102
                // first calls reset().
                if (this.effects[slot][0] == 102)
                {
                    this.reset();
                }

                this.effects[slot][0] = 0;
                this.effects[slot][1] = 0;
                this.effects[slot][2] = 0;
                this.effects[slot][3] = 0;
                this.effects[slot][4] = 0;
                this.effects[slot][5] = 0;
            }
        }
    }

    /**
     * Returns false only when the effect is already active and is not 109; otherwise it fills or
     * refreshes a slot and returns true.
     */
    private boolean addEffect(int effectId, int value, int icon, int duration)
    {
        boolean full = false;
        int existing = -1;
        
        for (int slot = 0; slot < 2; ++slot) {
            if (this.effects[slot][0] == effectId) {
                existing = slot;
                break;
            }
        }
        if (effectId == 109 && existing > -1) {
            this.effects[existing][1] += value;
            return true;
        } else if (existing != -1) {
            return false;
        } else {
            // without a free slot the first one is overwritten
            int target = 0;
            full = true;
            for (int slot = 0; slot < 2; ++slot) {
                if (this.effects[slot][0] == 0) {
                    target = slot;
                    full = false;
                    break;
                }
            }
            // Overwriting an active 102 in slot 0 calls reset() first, as expiry would.
            if (full && this.effects[0][0] == 102) {
                this.reset();
            }

            this.effects[target][0] = (short) effectId;
            this.effects[target][1] = (short) value;
            this.effects[target][2] = (short) icon;
            // The bounce starts at offset 0, rising, with limit 4.
            this.effects[target][3] = 0;
            this.effects[target][4] = 4;
            this.effects[target][5] = 0;
            // Duration is a count of ticks, and the start time marks the first interval.
            this.effectTimers[target][0] = duration;
            this.effectTimers[target][1] = Game.currentTime();
            return true;
        }
    }

    /**
     * Zeroes both slots without calling reset(), unlike expiry or overwrite.
     */
    public final void clearEffects()
    {
        for (int slot = 0; slot < this.effectTimers.length; ++slot)
        {
            this.effectTimers[slot][0] = 0L;
            this.effectTimers[slot][1] = 0L;
            this.effects[slot][0] = 0;
            this.effects[slot][1] = 0;
            this.effects[slot][2] = 0;
            this.effects[slot][3] = 0;
            this.effects[slot][4] = 0;
            this.effects[slot][5] = 0;
        }

    }

    /**
     * Draws one icon per active effect, 9 pixels apart and centred on the owner. With two icons
     * the x offsets are -9 and 0. Each draw also advances the bounce.
     */
    public final void drawEffects(Graphics graphics, int offsetX, int offsetY)
    {
        int centerX = offsetX + this.getOwner().posX;
        int baseY = offsetY + this.getOwner().posY;
        int count = 0;
        short[] icons = this.effectIcons;

        int slot;
        for (slot = 0; slot < 2; ++slot)
        {
            if (this.effects[slot][0] != 0)
            {
                icons[count++] = this.effects[slot][2];
            }
        }

        for (slot = 0; slot < count; ++slot)
        {
            // The bounce offset rises to 5, then falls to -1 and turns again; halving it moves the
            // icon up by at most 2 pixels.
            int iconY = baseY - this.getHeight() - 9 - this.effects[slot][3] / 2;
            if (this.effects[slot][5] == 0)
            {
                ++this.effects[slot][3];
                if (this.effects[slot][3] > this.effects[slot][4])
                {
                    this.effects[slot][5] = 1;
                }
            }
            else
            {
                --this.effects[slot][3];
                if (this.effects[slot][3] < 0)
                {
                    this.effects[slot][5] = 0;
                }
            }

            if (this.effects[slot][0] == 105)
            {
                int transform = 0;
                // For effect 105 the transform changes with the bounce: 8192 at half-offset 1 and
                // 16384 at half-offset 2.
                if (this.effects[slot][3] / 2 == 1)
                {
                    transform = 8192;
                }
                else if (this.effects[slot][3] / 2 == 2)
                {
                    transform = 16384;
                }

                Game.getInstance().drawIcon(graphics, icons[slot], centerX - count * 9 / 2 + slot * 9, iconY, transform);
            }
            else
            {
                Game.getInstance().drawIcon(graphics, icons[slot], centerX - count * 9 / 2 + slot * 9, iconY, 0);
            }
        }

    }

    /**
     * Turns the current damage entry into floating text with a small random jitter and moves on to
     * the next of the three entries. Callers therefore write the damage first and call this after.
     */
    public final void addDamageText(int x, int y)
    {
        this.damageTextActive[this.damageIndex] = 1;
        this.damageFrame[this.damageIndex] = 0;
        this.damageFrameTimer[this.damageIndex] = damageFrames[0][0];
        this.damageX[this.damageIndex] = x + Game.randomInt(-2, 3);
        this.damageY[this.damageIndex] = y + Game.randomInt(-2, 0);
        ++this.damageIndex;
        if (this.damageIndex > 2)
        {
            this.damageIndex = 0;
        }

    }

    /**
     * Draws every active damage entry, raised by the rise of its current frame, and steps its
     * animation. After the seventh frame the entry goes inactive and its critical mark is cleared.
     */
    public final void drawDamageText(Graphics graphics, int offsetX, int offsetY)
    {
        for (int i = 0; i < 3; ++i)
        {
            if (this.damageTextActive[i] == 1)
            {
                byte rise = damageFrames[this.damageFrame[i]][1];
                stringBuffer.append(this.damage[i]);
                // Counts characters minus one, with any sign included: 123 gives 2. The value is
                // used to centre the digits.
                int digits = stringBuffer.length() - 1;
                stringBuffer.setLength(0);
                if (this.damage[i] == 0)
                {
                    Sprite.setClipRegion(graphics, this.damageX[i] - offsetX - (Game.getInstance().statusImages[0].getWidth() >> 1), this.damageY[i] - offsetY - rise, Game.getInstance().statusImages[0].getWidth(), Game.getInstance().statusImages[0].getHeight());
                    Sprite.drawImageTransformed(graphics, Game.getInstance().statusImages[0], 0, this.damageX[i] - offsetX, this.damageY[i] - offsetY - rise, 17);
                }
                else if (this.damage[i] < 0)
                {
                    if (this.damage[i] == -1)
                    {
                        Sprite.setClipRegion(graphics, this.damageX[i] - offsetX - (Game.getInstance().statusImages[1].getWidth() >> 1), this.damageY[i] - offsetY - rise, Game.getInstance().statusImages[1].getWidth(), Game.getInstance().statusImages[1].getHeight());
                        Sprite.drawImageTransformed(graphics, Game.getInstance().statusImages[1], 0, this.damageX[i] - offsetX, this.damageY[i] - offsetY - rise, 17);
                    }
                    else
                    {
                        // Other negative values are heals; they are drawn as their magnitude in
                        // the heal style, offset by the owner's position because the text was
                        // placed relative to it.
                        Dialog.drawDigits(graphics, -this.damage[i], this.getOwner().posX + (this.damageX[i] - offsetX) - (digits + 1) * 6 / 2, this.getOwner().posY + (this.damageY[i] - offsetY) - rise, 2, 8);
                    }
                }
                else if (this.critical[i] == 1)
                {
                    // Crits use 12-pixel digits, normal hits 10-pixel digits, centred on the
                    // stored x.
                    Dialog.drawDigits(graphics, this.damage[i], this.damageX[i] - offsetX - digits * 12 / 2, this.damageY[i] - offsetY - rise, 4, 0);
                }
                else
                {
                    Dialog.drawDigits(graphics, this.damage[i], this.damageX[i] - offsetX - digits * 10 / 2, this.damageY[i] - offsetY - rise, 1, 0);
                }

                // A frame moves on once its timer reaches 0; then the next frame's duration is
                // loaded before this draw's decrement.
                if (this.damageFrameTimer[i] == 0)
                {
                    int[] frames = this.damageFrame;
                    ++frames[i];
                    if (this.damageFrame[i] >= damageFrames.length)
                    {
                        this.damageTextActive[i] = -1;
                        this.critical[i] = 0;
                        return;
                    }

                    this.damageFrameTimer[i] = damageFrames[this.damageFrame[i]][0];
                }

                int[] timers = this.damageFrameTimer;
                --timers[i];
            }
        }

    }

    /**
     * Skips the add when an equal handler is already held.
     */
    public final void addHandler(Sprite2 handler)
    {
        if (!this.containsHandler(handler))
        {
            this.items.addElement(handler);
        }

    }

    public final void removeHandlerAt(int index)
    {
        this.items.removeElementAt(index);
    }

    /**
     * Removes only the first entry equal to handler.
     */
    public final void removeHandler(Sprite2 handler)
    {
        for (int i = 0; i < this.items.size(); ++i)
        {
            Sprite2 current = (Sprite2) this.items.elementAt(i);
            if (current.equals(handler))
            {
                this.items.removeElementAt(i);
                return;
            }
        }

    }

    public final boolean containsHandler(Sprite2 handler)
    {
        for (int i = 0; i < this.items.size(); ++i)
        {
            if (handler.equals(this.items.elementAt(i)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Abstract hooks each subclass fills in: stats, positions and state changes that the combat
     * code above calls.
     */
    public abstract void showAnimation(Sprite2 handler, int value, boolean flag);

    /**
     * The sprite whose position anchors effect icons and damage text; equals on it decides game
     * over.
     */
    public abstract Sprite2 getOwner();

    public abstract void moveX(int dx);

    public abstract void moveY(int dy);

    public abstract int getPosX();

    public abstract int getPosY();

    public abstract void setPosition(int x, int y);

    public abstract int getSpeed();

    public abstract int getHeight();

    /**
     * Called when effect 102 expires, is overwritten, or is replaced in a full slot 0.
     */
    public abstract void reset();

    public abstract void slowBy(int amount);

    public abstract void consume(int amount);

    /**
     * Called on every updateEffects pass for each slot that still has ticks.
     */
    public abstract void tickEffect(int effectId);

    public abstract void updateTimers();

    /**
     * Positive amounts heal and negative amounts harm; takeDamage caps the result at getMaxHealth.
     */
    public abstract void changeHealth(int amount);

    public abstract int getMagic();

    public abstract void die();

    public abstract int getMaxHealth();

    public abstract int getPower();

    public abstract int getArmor();

    public abstract int getAccuracy();

    /**
     * Percent multiplier for critical damage; 100 leaves damage unchanged.
     */
    public abstract int getCritRate();

    public abstract int getAgility();

    public abstract int getEvasion();

    public abstract int getTargetX();

    public abstract int getTargetY();

    public abstract int getFacing();
}
