/**
 * Sets up a creature's level, combat stats and display settings from a level and a type code, all
 * in the static configureLevel. The fields and the two constructors hold no logic of their own
 * here. configureLevel first reads the owner's params[1], sets two values shared by every type,
 * and then switches on type. Each case computes health, experience, attack and defense from the
 * level and sets size, speed, offsets and bounds. Several cases branch on a current state of 4,
 * and types 3 and 4 force that state and register the creature as Game.player.owner.
 */
public class LevelConfig {
    public boolean enabled;
    public boolean visible;
    public boolean running;
    public boolean sleeping;
    public long startTime;
    public long endTime;
    public byte[][] code;
    public int[] scores;
    public int[] counts;
    public String[] names;
    public String[] labels;

    public LevelConfig(ScriptVM vm) {
    }

    public LevelConfig() {
    }

    /**
     * Type values that match no case, such as 8, 9, 11 or anything above 13, change only the two
     * settings made before the switch. The level argument is a local copy, so raising it inside a
     * case never affects the caller.
     */
    public static void configureLevel(Creature c, int level, int type) {
        // This is read before the switch because cases 3, 6 and 10 choose mode3 or health from it.
        // getOwner() is dereferenced unconditionally, so a creature whose owner is null throws
        // NullPointerException here.
        short type2 = c.getOwner().params[1];
        c.animSpeed = 10;
        c.extraAttack = 150;
        switch (type) {
            case 1: {
                // State 4 triples the base health and gives three experience per level instead of
                // two. For example, level 3 gives base health 1250 + 2 * 250 = 1750, tripled to
                // 5250; attack is 30 + 3 * 25 = 105 and defense is 40 in both branches.
                if (c.state == 4) {
                    c.level = level;
                    c.health = c.maxHealth = (1250 + (level - 1) * 250) * 3;
                    c.exp = level * 3;
                    c.attackPower = 30 + level * 25;
                    c.defense = (level - 1) * 20;
                    c.setTimeoutSeconds(-1);
                    c.setSpawnY(100);
                } else {
                    c.level = level;
                    c.health = c.maxHealth = 1250 + (level - 1) * 250;
                    c.exp = level * 2;
                    c.attackPower = 30 + level * 25;
                    c.defense = (level - 1) * 20;
                }
                c.animId = 80;
                c.frame = 0;
                c.size = 4;
                c.speed = 1;
                c.setOffset(21, 18);
                c.resetMagic(0);
                c.setBounds(-11, -36, 10, 0);
                break;
            }
            case 2: {
                c.level = level;
                if (c.state == 4) {
                    c.level = level;
                    c.health = c.maxHealth = (1250 + (level - 1) * 250) * 3;
                    c.exp = level * 3;
                    c.attackPower = 30 + level * 25;
                    c.defense = (level - 1) * 20;
                    c.setTimeoutSeconds(-1);
                    c.setSpawnY(100);
                } else {
                    c.level = level;
                    // Creatures of this type not in state 4 get 80 percent of the base health, so
                    // level 3 gives 1750 * 80 / 100 = 1400. Multiplying before dividing leaves
                    // integer truncation to the final step.
                    c.health = c.maxHealth = (1250 + (level - 1) * 250) * 80 / 100;
                    c.exp = level * 2;
                    c.attackPower = 30 + level * 25;
                    c.defense = (level - 1) * 20;
                }
                c.animId = 80;
                c.frame = 0;
                c.size = 5;
                c.speed = 2;
                // Status 109 is applied only when Game.randomInt(0, 100) returns less than 50, so
                // it can differ between creatures of the same type and level.
                if (Game.randomInt(0, 100) < 50) {
                    c.setStatus(109);
                }
                c.setOffset(80, 72);
                c.setBoundX(96);
                c.setBoundY(112);
                c.resetMagic(0);
                c.setBounds(-11, -36, 10, 0);
                break;
            }
            case 3: {
                c.level = level;
                // Cases 3 to 7 raise the level by two before every formula, and c.level stores the
                // raised value, so experience and attack use it too.
                level += 2;
                c.level = level;
                // Multiplication binds first, so 50 is added after (level - 1) * 120 * 40. Passing
                // level 1 gives level 3 and 50 + 2 * 4800 = 9650 health, with attack (30 + 75) *
                // 110 / 100 = 115 after truncation.
                c.health = c.maxHealth = 50 + (level - 1) * 120 * 40;
                c.exp = c.level * 3;
                c.attackPower = (30 + c.level * 25) * 110 / 100;
                c.defense = (c.level - 1) * 20;
                c.setTimeoutSeconds(-1);
                c.setSpawnY(100);
                c.animId = 100;
                c.frame = 0;
                c.size = 2;
                c.speed = 1;
                c.setStatus(107);
                c.setOffset(40, 30);
                c.setBoundX(480);
                c.setBoundY(480);
                c.resetMagic(0);
                c.setBounds(-21, -49, 25, 0);
                // State is set to 4 whatever it was before, whereas cases 1, 2 and 10 only read
                // it.
                c.state = 4;
                // The value of mode3 depends on the owner's params[1].
                if (type2 == 2) {
                    c.mode3 = 1010;
                } else {
                    c.mode3 = 1014;
                }
                Game.player.owner = c;
                break;
            }
            case 4: {
                c.level = level;
                level += 2;
                c.level = level;
                // Passing level 1 gives level 3, so health is 50 + 2 * 9000 = 18050 and attack is
                // (30 + 75) * 120 / 100 = 126.
                c.health = c.maxHealth = 50 + (level - 1) * 100 * 90;
                c.exp = c.level * 3;
                c.attackPower = (30 + c.level * 25) * 120 / 100;
                c.defense = (c.level - 1) * 20;
                c.setStatus(104);
                c.setTimeoutSeconds(-1);
                c.setBoundX(480);
                c.setBoundY(480);
                c.setRangeF(480);
                c.setSpawnY(100);
                c.animId = 80;
                c.frame = 0;
                c.size = 2;
                c.speed = 1;
                c.setOffset(21, 18);
                c.resetMagic(0);
                c.setBounds(-21, -43, 21, 1);
                c.state = 4;
                c.mode3 = 1015;
                Game.player.owner = c;
                break;
            }
            case 5: {
                c.level = level;
                level += 2;
                c.level = level;
                c.health = c.maxHealth = 50 + (level - 1) * 100 * 40;
                c.exp = c.level * 3;
                c.attackPower = (30 + c.level * 25) * 150 / 100;
                c.defense = (c.level - 1) * 20;
                c.setTimeoutSeconds(-1);
                c.setSpawnY(100);
                c.animId = 80;
                c.frame = 0;
                c.size = 0;
                c.speed = 1;
                c.setOffset(21, 18);
                c.resetMagic(0);
                c.setBounds(-20, -53, 21, 0);
                c.mode3 = 1011;
                break;
            }
            case 6: {
                c.level = level;
                level += 2;
                c.level = level;
                c.health = c.maxHealth = 50 + (level - 1) * 100 * 80;
                c.exp = c.level * 3;
                c.attackPower = (30 + c.level * 25) * 130 / 100;
                c.defense = (c.level - 1) * 20;
                c.animId = 100;
                c.frame = 0;
                c.setTimeoutSeconds(-1);
                c.size = 2;
                c.speed = 1;
                c.setStatus(105);
                c.setOffset(48, 40);
                c.resetMagic(0);
                c.setBounds(-22, -59, 22, 3);
                c.setBoundX(112);
                c.setBoundY(128);
                c.setRangeF(96);
                c.setSpawnY(100);
                // An owner params[1] of 6 selects mode3 1013, and the break inside the if keeps
                // the following assignment from overwriting it. Any other value leads to 1009.
                if (type2 == 6) {
                    c.mode3 = 1013;
                    break;
                }
                c.mode3 = 1009;
                break;
            }
            case 7: {
                c.level = level;
                level += 2;
                c.level = level;
                c.health = c.maxHealth = 50 + (level - 1) * 100 * 160;
                c.exp = c.level * 3;
                c.attackPower = (30 + c.level * 25) * 130 / 100;
                c.defense = (c.level - 1) * 20;
                c.setTimeoutSeconds(-1);
                c.setSpawnY(100);
                c.animId = 100;
                c.frame = 0;
                c.size = 0;
                c.speed = 1;
                c.setStatus(113);
                c.setOffset(64, 56);
                c.setBoundX(80);
                c.setBoundY(70);
                c.resetMagic(0);
                c.setBounds(-22, -63, 30, 1);
                c.mode3 = 1016;
                break;
            }
            case 10: {
                c.level = level;
                // Only state 4 gets the raised level, status, timeout, ranges and spawn setting.
                // Other states keep the level as passed and triple the base health.
                if (c.state == 4) {
                    level += 2;
                    c.level = level;
                    c.health = c.maxHealth = 50 + (level - 1) * 100 * 50;
                    c.exp = c.level * 3;
                    c.attackPower = (30 + c.level * 25) * 110 / 100;
                    c.defense = (c.level - 1) * 20;
                    c.setStatus(107);
                    c.setTimeoutSeconds(-1);
                    c.setBoundX(96);
                    c.setBoundY(112);
                    c.setRangeF(80);
                    c.setSpawnY(100);
                    // For any other type2, this case leaves mode3 as it was.
                    if (type2 == 4) {
                        c.mode3 = 1012;
                    }
                    // This replaces the health computed above and uses the raised level. Passing
                    // level 1 gives level 3, so the 10050 set above becomes (1250 + 500) * 5 =
                    // 8750.
                    if (type2 == 0) {
                        c.health = c.maxHealth = (1250 + (level - 1) * 250) * 5;
                    }
                } else {
                    c.level = level;
                    c.health = c.maxHealth = (1250 + (level - 1) * 250) * 3;
                    c.exp = level * 2;
                    // Outside state 4, attack is cut to 90 percent, so level 3 gives 105 * 90 /
                    // 100 = 94 after truncation.
                    c.attackPower = (30 + c.level * 25) * 90 / 100;
                    c.defense = (level - 1) * 20;
                }
                c.animId = 100;
                c.frame = 0;
                c.size = 4;
                c.speed = 1;
                c.setOffset(26, 56);
                c.setBoundX(80);
                c.setBoundY(96);
                c.resetMagic(0);
                c.setBounds(-30, -57, 29, 1);
                break;
            }
            case 12: {
                c.level = level;
                // Types 12 and 13 never read state and never raise the level. Type 12 triples the
                // base health and type 13 doubles it.
                c.health = c.maxHealth = (1250 + (level - 1) * 250) * 3;
                c.exp = level * 2;
                c.attackPower = (30 + c.level * 25) * 120 / 100;
                c.defense = (c.level - 1) * 20;
                c.animId = 100;
                c.frame = 0;
                c.size = 1;
                c.speed = 1;
                c.setCheckInterval(1500L);
                c.setBounds(-12, -54, 12, 7);
                c.tickRate = 15;
                c.setCheckInterval(2500L);
                c.setTimeoutSeconds(-1);
                break;
            }
            case 13: {
                c.level = level;
                c.health = c.maxHealth = (1250 + (c.level - 1) * 250) * 2;
                c.exp = c.level * 2;
                c.attackPower = (30 + c.level * 25) * 130 / 100;
                c.defense = (c.level - 1) * 20;
                c.animId = 100;
                c.frame = 0;
                c.size = 1;
                c.speed = 1;
                c.setBounds(-12, -54, 12, 7);
                c.tickRate = 16;
                // The interval differs from creature to creature: Game.randomInt(3, 6) multiplied
                // by 1000.
                c.setCheckInterval(Game.randomInt(3, 6) * 1000);
                c.setTimeoutSeconds(-1);
                break;
            }
        }
    }
}
