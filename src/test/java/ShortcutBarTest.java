/*
 * Tests drive the running game through the Emulator helper: they read and set fields by name,
 * press keys, advance frames and count screen pixels of one colour. One static player, fetched
 * once after the opening is skipped, is shared by every test. Bag, stats, skills, timers and mp
 * persist from test to test, so each test first sets the values it depends on. Shortcut-bar rows
 * are read as {kind, id} pairs: kind 2 is a bag item and kind 1 a skill, and a kind of 0 marks an
 * empty slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shortcut bar: a potion drunk with its key, a skill point spent in the skills
 * list (right soft key), the skill cast from the bar at its mp cost and cooldown, and the shield
 * it raises absorbing blows until it ends.
 */
public class ShortcutBarTest {
    /**
     * FIRE, DOWN and BACK are negative key codes handed to Emulator.key. SHOOTER is an index into
     * Game.creatures.
     */
    static final int FIRE = -5, DOWN = -2, BACK = -7, KEY1 = '1', KEY3 = '3', KEY0 = '0', SHOOTER = 13;
    // the shield's HUD icon, a placeholder square coloured by its id 3
    static final int SHIELD_ICON = 0x404040 + (3 * 0x2F4B1D & 0xBFBFBF);
    static Object player;

    @BeforeClass
    public static void freeHero() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        player = Emulator.get("Game", "player");
    }

    /**
     * Returns the live Player.shortcuts array, so every call reflects the bar as it is now.
     */
    static int[][] bar() throws Exception {
        return (int[][]) Emulator.get("Player", "shortcuts");
    }

    @Test
    public void aPotionOnTheBarIsDrunkWithItsKey() throws Exception {
        Emulator.emptyBag();
        Emulator.set("Game", "barLinked", false);
        Emulator.call(player, "addItemStack", 0, 0, 3);
        Emulator.frames(2);
        assertArrayEquals(new int[]{2, 0}, bar()[0]);                  // the first bag item goes on the bar
        // The potion adds 300, so 600 becomes 900 and the stack of 3 drops to 2.
        Emulator.set(player, "health", 600);
        Emulator.key(KEY1);
        assertEquals(900, Emulator.getInt(player, "health"));
        assertEquals(2, Emulator.call(player, "countItem", 0, 0));
        assertFalse((Boolean) Emulator.get("Equipment", "timerRunning"));  // the pie shows

        // the item gate: a second press at once does nothing, after 300 ms it drinks again
        Emulator.key(KEY1);
        // The press came at once, inside the 300 ms gate, so it is refused and the count stays 2.
        assertEquals(2, Emulator.call(player, "countItem", 0, 0));
        // Sleeping 400 ms clears the gate, and one frame lets the pie timer update.
        Thread.sleep(400);
        Emulator.frames(1);
        assertTrue((Boolean) Emulator.get("Equipment", "timerRunning"));
        // Of these two quick presses only the first drinks; after the sleep the third drinks
        // again, taking the count from 2 to 0.
        Emulator.key(KEY1);
        Emulator.key(KEY1);
        Thread.sleep(400);
        Emulator.key(KEY1);
        assertEquals(0, Emulator.call(player, "countItem", 0, 0));
        assertEquals(0, bar()[0][0]);                                    // the empty stack leaves the bar
    }

    @Test
    public void autoHealDrinksAHealingPotionAndADeadHeroNone() throws Exception {
        Emulator.emptyBag();
        Emulator.call(player, "addItemStack", 0, 1, 2);                  // the second potion heals too
        Emulator.set(player, "health", 100);
        // Polls for at most 40 frames until auto-heal fires. 100 rising to 600 means the potion
        // with id 1 healed 500.
        for (int i = 0; i < 40 && Emulator.getInt(player, "health") == 100; i++) {
            Emulator.frames(1);
        }
        assertEquals(600, Emulator.getInt(player, "health"));
        assertEquals(1, Emulator.call(player, "countItem", 0, 1));

        // A dead hero is not auto-healed: after 30 frames health and the potion count are
        // unchanged.
        Emulator.set(player, "dead", true);
        Emulator.set(player, "health", 100);
        Emulator.frames(30);
        assertEquals(100, Emulator.getInt(player, "health"));
        assertEquals(1, Emulator.call(player, "countItem", 0, 1));
        // Reviving the hero and syncing hp leaves a living hero for the later tests.
        Emulator.set(player, "dead", false);
        Emulator.call(player, "syncHp");
    }

    @Test
    public void aSkillPointBuysTheShieldWhichIsCastFromTheBar() throws Exception {
        Emulator.set(player, "skillPoints", 1);
        // BACK opens the skills list (mode 5, nine rows). Eight DOWN presses reach the ninth row,
        // which buys skill 8 and raises stats[8].
        Emulator.key(BACK);
        assertEquals(5, Emulator.mode());
        assertEquals(9, ((String[]) Emulator.get("Dialog", "labels")).length);
        for (int i = 0; i < 8; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        short[] levels = (short[]) Emulator.get(player, "stats");
        assertEquals(1, levels[8]);
        assertEquals(0, Emulator.getInt(player, "skillPoints"));
        // Scans slots 7 down to 0, so entry ends as the lowest slot holding skill 8, or stays -1
        // if no slot does.
        int entry = -1;
        for (int i = 7; i >= 0; i--) {
            entry = bar()[i][0] == 1 && bar()[i][1] == 8 ? i : entry;
        }
        assertTrue(entry >= 0);                                           // on the bar
        Emulator.key(FIRE);                                                        // no point left: refused
        assertEquals(1, levels[8]);
        assertEquals(8, ((short[]) Emulator.get("Dialog", "layout"))[0]);  // the row stays
        Emulator.key(BACK);
        assertEquals(-1, Emulator.mode());

        // cast: 30 mp, the cooldown starts and the shield takes the shooter's blows
        Emulator.set(player, "mp", 100);
        Object skill = ((Object[]) Emulator.get(player, "skills"))[8];
        // Slots 4 to 7 need KEY0 first. Within each group of four the keys are 1, 3, 7 and 9, so
        // entry 5 gives KEY0 then '3'.
        if (entry >= 4) {
            Emulator.key(KEY0);
        }
        int barKey = new int[]{KEY1, KEY3, '7', '9'}[entry % 4];
        Emulator.key(barKey);
        // The cast costs 30 mp: 100 − 30 = 70.
        assertEquals(70, Emulator.getInt(player, "mp"));
        assertFalse((Boolean) Emulator.get(skill, "ready"));
        assertEquals(500, Emulator.getInt(player, "shield"));
        Emulator.key(barKey);                                                      // cooling down: refused
        assertEquals(70, Emulator.getInt(player, "mp"));

        Object shooter = ((Object[]) Emulator.get("Game", "creatures"))[SHOOTER];
        int health = Emulator.getInt(player, "health");
        // The shooter's blow is absorbed by the shield, so health stays the same and the shield
        // can only drop.
        Emulator.call(player, "receiveAttack", Emulator.game(), shooter);
        assertEquals(health, Emulator.getInt(player, "health"));
        assertTrue(Emulator.getInt(player, "shield") <= 500);
        Emulator.frames(1);
        // 64 pixels is every pixel of the 8×8 icon box at (67, 30).
        assertEquals(64, Emulator.count(SHIELD_ICON, 67, 30, 8, 8));
    }

    @Test
    public void theShieldEndsAndItsSpriteIsReusedAndACastNeedsItsMp() throws Exception {
        short[] levels = (short[]) Emulator.get(player, "stats");
        // Sets the skill level directly, so this test does not depend on the purchase in another
        // test.
        levels[8] = 1;
        Object skill = ((Object[]) Emulator.get(player, "skills"))[8];
        int[][] timers = (int[][]) Emulator.get("Player", "timers");
        long[][] times = (long[][]) Emulator.get("Player", "timerValues");
        int sprite = -1;
        // Runs two full cast-and-expire rounds so that sprite holds the index used by the last
        // shield that ended.
        for (int round = 0; round < 2; round++) {
            Emulator.set(player, "mp", 100);
            Emulator.set(skill, "time", 0L);
            Emulator.frames(2);
            Emulator.call("Game", "castSkill", 8);
            Emulator.frames(1);
            assertEquals(64, Emulator.count(SHIELD_ICON, 67, 30, 8, 8));
            // 35 s later the buff is over: no timer and no icon
            sprite = timers[9][1];
            Object shield = ((Object[]) Emulator.get("Sprite2", "sprites"))[sprite];
            // Both the timer value and the sprite's start time are moved back 36 s, past the
            // buff's 35 s, so three frames end it.
            times[9][0] -= 36000;
            Emulator.set(shield, "startTime", (Long) Emulator.get(shield, "startTime") - 36000L);
            Emulator.frames(3);
            assertEquals(0, timers[9][0]);
            assertEquals(0, Emulator.count(SHIELD_ICON, 67, 30, 8, 8));
        }
        // the sprite whose time ran out is the next one taken
        Emulator.set(skill, "time", 0L);
        Emulator.frames(2);
        Emulator.call("Game", "castSkill", 8);
        // The next cast reuses the index of the sprite whose time ran out.
        assertEquals(sprite, timers[9][1]);

        // short of mp, a ready skill is not cast
        Emulator.call("Player", "stopTimer", 9);
        Emulator.set(skill, "time", 0L);
        Emulator.frames(2);
        // 29 is one below the 30 mp cost.
        Emulator.set(player, "mp", 29);
        Emulator.call("Game", "castSkill", 8);
        assertEquals(29, Emulator.getInt(player, "mp"));
        assertTrue((Boolean) Emulator.get(skill, "ready"));
        assertEquals(0, timers[9][0]);
    }

    @Test
    public void clearingTheBindingsHidesTheCastEffectAndKeepsTheHeroAndBuff25HasItsTimer() throws Exception {
        short[] levels = (short[]) Emulator.get(player, "stats");
        levels[6] = 1;
        Emulator.set(player, "mp", 100);
        Emulator.set(((Object[]) Emulator.get(player, "skills"))[6], "time", 0L);
        Emulator.frames(2);
        Emulator.call("Game", "castSkill", 6);
        // The first element of the actor pool is taken as the cast effect of skill 6.
        Object effect = ((java.util.Vector) Emulator.call("Player", "getActorPool")).elementAt(0);
        Object hero = Emulator.hero();
        // Clearing all bindings keeps the same hero object but hides the effect.
        Emulator.call(player, "clearBindingsAll");
        assertSame(hero, Emulator.hero());
        assertTrue((Boolean) Emulator.get(effect, "hidden"));

        // Starting the actor timer with id 25 writes 25 into timers[25][0].
        Emulator.call(player, "startActorTimer", 25, 3, false);
        assertEquals(25, ((int[][]) Emulator.get("Player", "timers"))[25][0]);
    }
}
