/*
 * The tests drive the stopped game directly through receiveAttack, updateEffects, addExp and
 * single ticks. Before every test, creature 13 is given fixed stats with no on-hit effect, and the
 * hero is set back to level 1 with 10 exp and has its effects cleared. Because of that, no test
 * depends on what another one left behind. blow measures one hit as the hero's drop in health,
 * which is 0 when the blow misses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fights rest on, with the game loop stopped and frames run one by one: hit and
 * miss, criticals, on-hit effects, death with its drop, and levels.
 */
public class CombatRulesTest {
    static Object game, player, creature;

    @BeforeClass
    public static void stopTheLoop() throws Exception {
        game = Emulator.stopTheLoop();
        player = Emulator.get("Game", "player");
    }

    @Before
    public void freshAttacker() throws Exception {
        // These are the attacker's fixed stats for each test: attack 120, extraAttack 200 (which
        // acts as its agility), accuracy 0 and critRate 200. setStatus 0 gives its blows no on-hit
        // effect.
        creature = ((Object[]) Emulator.get("Game", "creatures"))[13];
        Emulator.set(creature, "attackPower", 120);
        Emulator.set(creature, "extraAttack", 200);
        Emulator.set(creature, "accuracy", (short) 0);
        Emulator.set(creature, "critRate", (short) 200);
        Emulator.call(creature, "setStatus", 0);
        Emulator.call(player, "clearEffects");
        // The hero is put back at level 1 with 10 exp, and resetLevelStats applies that level's
        // stats before the test runs.
        Emulator.set(player, "level", 1);
        Emulator.set(player, "experience", 10);
        Emulator.call(player, "resetLevelStats");
    }

    /** The hero's loss from one blow of the creature. */
    static int blow() throws Exception {
        int before = Emulator.getInt(player, "health");
        Emulator.call(player, "receiveAttack", game, creature);
        return before - Emulator.getInt(player, "health");
    }

    @Test
    public void blowsHitByAgilityAndCritByAccuracy() throws Exception {
        // armor 20 leaves 100, rolled down to 80 at least; a critical doubles it at critRate 200
        for (int i = 0; i < 20; i++) {
            int loss = blow();
            assertTrue("plain " + loss, loss >= 80 && loss <= 100);
            Emulator.call(player, "syncHp");
        }
        // An accuracy of 101 makes every blow a critical, so the range doubles from 80 to 100 up
        // to 160 to 200.
        Emulator.set(creature, "accuracy", (short) 101);
        for (int i = 0; i < 20; i++) {
            int loss = blow();
            assertTrue("critical " + loss, loss >= 160 && loss <= 200);
            Emulator.call(player, "syncHp");
        }
        // agility 0 against the hero's evasion 10: a blow lands only on a roll of 0
        Emulator.set(creature, "extraAttack", 0);
        int landed = 0;
        for (int i = 0; i < 100; i++) {
            landed += blow() > 0 ? 1 : 0;
        }
        // Up to 5 landed blows out of 100 are allowed, to leave room for chance.
        assertTrue("landed " + landed, landed < 6);
    }

    @Test
    public void effectsBurnStunAndPush() throws Exception {
        // The arrays are fetched once and then read again after later calls, so the test relies on
        // them being the hero's live arrays.
        short[][] effects = (short[][]) Emulator.get(player, "effects");
        long[][] timers = (long[][]) Emulator.get(player, "effectTimers");
        // burn (109): a tenth of the blow every two seconds, five times
        Emulator.call(creature, "setStatus", 109);
        // Blows can miss, so the test keeps striking, up to 50 times, until the burn lands in slot
        // 0.
        for (int i = 0; i < 50 && effects[0][0] != 109; i++) {
            blow();
        }
        assertEquals(109, effects[0][0]);
        // The damage of each tick is taken from effects[0][1], and the time the burn started is
        // taken from timers[0][1].
        int tick = effects[0][1];
        long now = timers[0][1];
        for (int i = 1; i <= 5; i++) {
            int before = Emulator.getInt(player, "health");
            // Each step moves the clock 2001 ms further, just past the two-second interval, so
            // every call applies exactly one tick.
            Emulator.call(player, "updateEffects", now + 2001L * i);
            assertEquals(tick, before - Emulator.getInt(player, "health"));
        }
        // The sixth interval ends the burn, which leaves slot 0 empty.
        Emulator.call(player, "updateEffects", now + 2001L * 6);
        assertEquals(0, effects[0][0]);

        // stun (114 gives 105): no walking and no blows while it lasts
        Emulator.call(creature, "setStatus", 114);
        blow();
        // The start time is read again for the new effect. After four steps of 1001 ms each, the
        // hero can walk again.
        now = timers[0][1];
        Emulator.call(player, "updateEffects", now);
        assertFalse((Boolean) Emulator.get(player, "canMove"));
        assertFalse((Boolean) Emulator.get(player, "canAttack"));
        for (int i = 1; i <= 4; i++) {
            Emulator.call(player, "updateEffects", now + 1001L * i);
        }
        assertTrue((Boolean) Emulator.get(player, "canMove"));

        // knockback (113): 12 pixels along the attacker's facing
        Emulator.call(creature, "setStatus", 113);
        Emulator.set(creature, "facing", (byte) 1);
        Emulator.call(player, "setPosition", 240, 450);
        blow();
        // Facing 1 pushes the hero along +y, so his y goes from 450 to 462.
        assertEquals(462, Emulator.call(player, "getPosY"));
    }

    @Test
    public void aDeadCreatureDropsItsLootAndPays() throws Exception {
        Object melee = ((Object[]) Emulator.get("Game", "creatures"))[12];
        Object body = Emulator.call(melee, "getOwner");
        int exp = Emulator.getInt(player, "experience"), gold = Emulator.getInt(player, "gold");
        // With 1 health the creature dies from the hero's first landed blow, and a single tick is
        // enough to process the death.
        Emulator.set(melee, "health", 1);
        Emulator.set(player, "effectCount", 0);
        while (Emulator.getInt(melee, "health") > 0) {
            Emulator.call(melee, "receiveAttack", game, player);
        }
        Emulator.call(game, "tick");
        assertTrue((Boolean) Emulator.get(melee, "flagA"));
        assertTrue((Boolean) Emulator.get(body, "hidden"));
        assertEquals(4, Emulator.getInt(melee, "animKind"));          // loot 0 shows as sequence 4
        assertEquals(exp + 2, Emulator.getInt(player, "experience"));
        // This creature pays 2 exp and 20 gold.
        assertEquals(gold + 20, Emulator.getInt(player, "gold"));
    }

    @Test
    public void bigExpGainsGiveEveryLevelItsPoints() throws Exception {
        int stat = Emulator.getInt(player, "statPoints"), skill = Emulator.getInt(player, "skillPoints");
        // from 10 exp at level 1, 140 more reaches 150: level 4 needs 4*5*9*5/6 = 150
        Emulator.call(player, "addExp", 140);
        Emulator.call(game, "tick");
        assertEquals(4, Emulator.getInt(player, "level"));
        // Three levels gained give 12 stat points and 3 skill points, which is 4 stat points and 1
        // skill point per level.
        assertEquals(stat + 12, Emulator.getInt(player, "statPoints"));
        assertEquals(skill + 3, Emulator.getInt(player, "skillPoints"));
        // The 150 exp reached is exactly the level-4 threshold, so no exp is left over into the
        // new level.
        assertEquals(0, Emulator.call(player, "getExpInLevel"));
    }
}
