/*
 * Each test moves the stopped game to a boss's place with changeMap and then drives it frame by
 * frame, so frames advance only through step and never on their own. The game, the hero and an
 * off-screen Graphics are fetched once and kept in static fields, so every test works on the same
 * game and inherits whatever the earlier tests left behind. The boss is always read from slot 2 of
 * Game.creatures and its helpers from slot 3 upward. Shots are counted as the size of the battle
 * scene's particle Vector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Turret's fight on the first place of the world map and the GuardUnit's on the second,
 * with the game loop stopped and frames run (and drawn, which plays the animations) one by one.
 */
public class BossTest {
    /**
     * The two places are the level numbers handed to changeMap, and FIRE is the key code sent to
     * keyPressed and keyReleased. The places also pick a row of the loot table through place - 2,
     * so 2 gives row 0 and 3 gives row 1.
     */
    static final int TURRET_PLACE = 2, GUARD_PLACE = 3, FIRE = -5;
    static Object game, player, graphics;

    @BeforeClass
    public static void stopTheLoop() throws Exception {
        // From here on the game object only advances when a test calls tick on it.
        game = Emulator.stopTheLoop();
        player = Emulator.get("Game", "player");
        // The MIDP Image.createImage(width, height) call gives a mutable 240x320 image, and its
        // Graphics is what paint draws on, so a frame can be drawn without a screen.
        Object image = Emulator.call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        graphics = Emulator.call(image, "getGraphics");
    }

    /**
     * Each frame runs the logic with tick and then draws it with paint, in that order.
     */
    static void step(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            Emulator.call(game, "tick");
            Emulator.call(game, "paint", graphics);
        }
    }

    /** Goes to the place's level and returns its boss; the hero is made hard to kill. */
    static Object enter(int level) throws Exception {
        Emulator.call("Game", "changeMap", level, -1, -1, -1, false, false);
        // Three frames let the new map settle before the hero's stats are changed.
        step(3);
        // The larger maxHp is applied through syncHp, and clearEffects drops any effects left over
        // from an earlier test.
        Emulator.set(player, "maxHp", 100000);
        Emulator.call(player, "syncHp");
        Emulator.call(player, "clearEffects");
        return creatures()[2];
    }

    static Object[] creatures() throws Exception {
        return (Object[]) Emulator.get("Game", "creatures");
    }

    static Object body(Object creature) throws Exception {
        return Emulator.call(creature, "getOwner");
    }

    static int phase(Object boss) throws Exception {
        return Emulator.getInt(boss, "phase");
    }

    /** The helpers (the entries after the boss's) that are out of their pool now. */
    static int helpersOut() throws Exception {
        int out = 0;
        // Slots from 3 on hold the helpers, and a body whose disabled flag is false counts as out
        // of the pool.
        for (int i = 3; i < creatures().length; i++) {
            out += (Boolean) Emulator.get(body(creatures()[i]), "disabled") ? 0 : 1;
        }
        return out;
    }

    static int shots() throws Exception {
        return ((Vector<?>) Emulator.get(Emulator.get("Game", "battleScene"), "particles")).size();
    }

    @Test
    public void bothBossesFallToTheHerosBlowsAndPay() throws Exception {
        // Each row is the pair of values passed to countItem, once the hero has picked up that
        // boss's drop.
        int[][] loot = {{3, 1}, {2, 1}};
        for (int place = TURRET_PLACE; place <= GUARD_PLACE; place++) {
            Object boss = enter(place);
            int exp = Emulator.getInt(player, "experience"), gold = Emulator.getInt(player, "gold");
            // With 30 health a few blows are enough; the loop gives up after 40 rounds and stops
            // as soon as flagA is set.
            Emulator.set(boss, "health", 30);
            for (int i = 0; i < 40 && !(Boolean) Emulator.get(boss, "flagA"); i++) {
                // The hero is placed 24 below the boss's body before each press, so every blow is
                // struck in reach.
                Emulator.standBelow(body(boss), 24);
                Emulator.call(game, "keyPressed", FIRE);
                step(1);
                Emulator.call(game, "keyReleased", FIRE);
                step(6);
            }
            assertTrue((Boolean) Emulator.get(boss, "flagA"));
            // When the boss falls, every helper is back in the pool.
            assertEquals(0, helpersOut());
            assertTrue(Emulator.getInt(player, "experience") > exp);
            assertEquals(gold + 500, Emulator.getInt(player, "gold"));
            // Standing at offset 0, on the boss's spot, and running three frames lets the hero
            // collect exactly one of the expected items.
            Emulator.standBelow(body(boss), 0);
            step(3);
            assertEquals(1, Emulator.call(player, "countItem", loot[place - 2][0], loot[place - 2][1]));
            // The boss's slot is emptied once its fight is over.
            assertNull(creatures()[2]);
            assertEquals(4, Emulator.getInt("Game", "waitMode"));          // the place's script goes on
        }
    }

    @Test
    public void theGuardShootsSummonsRestsAndGrowsHarder() throws Exception {
        Object guard = enter(GUARD_PLACE);
        // The count taken before the loop is the baseline, because earlier tests may have left
        // particles in the scene.
        int shotsBefore = shots();
        for (int i = 0; i < 60 && shots() == shotsBefore; i++) {
            step(1);                                                      // the hero is far: a shot
        }
        assertTrue(shots() > shotsBefore);
        // A cooldown of 4 shortens the wait until the guard summons.
        Emulator.set(guard, "cooldown", 4);
        for (int i = 0; i < 80 && helpersOut() == 0; i++) {
            step(1);
        }
        assertEquals(3, helpersOut());                                    // summoned on the waypoints
        for (int i = 3; i < 6; i++) {
            int x = Emulator.getInt(body(creatures()[i]), "posX");
            // The two allowed values are the x coordinates of the waypoints that helpers are
            // summoned on.
            assertTrue(x == 153 || x == 259);
        }
        for (int i = 0; i < 80 && phase(guard) != 3; i++) {
            step(1);
        }
        assertEquals(3, phase(guard));                                    // the rest after a summon
        for (int i = 0; i < 400 && phase(guard) == 3; i++) {
            step(1);
        }
        // After its rest the guard is back in phase 1 with its cooldown at 0.
        assertEquals(1, phase(guard));
        assertEquals(0, Emulator.call(guard, "getCooldown"));

        // in reach its blows land on the hero; below half hp it shoots without a pause
        Emulator.standBelow(body(guard), 30);
        int health = Emulator.getInt(player, "health");
        for (int i = 0; i < 120 && Emulator.getInt(player, "health") == health; i++) {
            step(1);
        }
        assertTrue(Emulator.getInt(player, "health") < health);
        // Health is set just under half, for example 499 when maxHealth is 1000. The next frame
        // must switch the guard to phase 2 without a reset.
        Emulator.set(guard, "health", Emulator.getInt(guard, "maxHealth") / 2 - 1);
        step(1);
        assertEquals(2, phase(guard));
        assertEquals(0, Emulator.getInt(guard, "resetCount"));
    }

    @Test
    public void theTurretShootsVanishesAmbushesAndSummons() throws Exception {
        Object turret = enter(TURRET_PLACE);
        Object body = body(turret);
        for (int i = 0; i < 60 && shots() == 0; i++) {
            step(1);
        }
        assertEquals(3, shots());                                         // aimed, and one each side
        // The test waits up to 300 frames for phase 4, the phase in which the turret takes the
        // hero's position.
        for (int i = 0; i < 300 && phase(turret) != 4; i++) {
            step(1);
        }
        assertEquals(4, phase(turret));                                   // it appears on the hero
        // The two values are compared as boxed objects through equals, so both must box to the
        // same type.
        assertEquals(Emulator.call(player, "getPosX"), Emulator.get(body, "posX"));
        assertEquals(Emulator.call(player, "getPosY"), Emulator.get(body, "posY"));
        for (int i = 0; i < 100 && helpersOut() == 0; i++) {
            step(1);
        }
        assertEquals(1, helpersOut());                                    // the ambush
        for (int i = 0; i < 200 && helpersOut() < 5; i++) {
            step(1);
        }
        assertEquals(5, helpersOut());                                    // back at a spawn point, summoning
        int x = Emulator.getInt(body, "posX"), y = Emulator.getInt(body, "posY");
        // Because && binds tighter than ||, the check allows five points: (164, 62), 77 or 239 at
        // y 95, and 31 or 287 at y 158.
        assertTrue((x == 164 && y == 62) || (x == 77 || x == 239) && y == 95 || (x == 31 || x == 287) && y == 158);
        int heroX = (Integer) Emulator.call(player, "getPosX");
        for (int i = 3; i < 8; i++) {
            int dx = Emulator.getInt(body(creatures()[i]), "posX") - heroX;
            // Each helper is summoned at the hero's x or 48 pixels to either side of it.
            assertTrue(dx == 0 || Math.abs(dx) == 48);                    // around the hero
        }
        for (int i = 0; i < 80 && phase(turret) != 3; i++) {
            step(1);
        }
        assertEquals(3, phase(turret));

        // below half hp each volley is five shots
        Emulator.set(turret, "health", Emulator.getInt(turret, "maxHealth") / 2 - 1);
        for (int i = 0; i < 400 && phase(turret) != 2; i++) {
            step(1);
        }
        // The scene is reset so that the count that follows measures a single volley of the
        // turret, which below half health must be five shots.
        Emulator.call(Emulator.get("Game", "battleScene"), "reset");
        for (int i = 0; i < 100 && shots() == 0; i++) {
            step(1);
        }
        assertEquals(5, shots());
    }

    @Test
    public void helpersHitTheHeroAndGoBackToThePoolWhenKilled() throws Exception {
        Object turret = enter(TURRET_PLACE);
        Emulator.set(turret, "entering", true);                           // summon at once
        step(2);
        // Two frames are enough for all five helpers to come out.
        assertEquals(5, helpersOut());
        int health = Emulator.getInt(player, "health");
        for (int i = 0; i < 100 && Emulator.getInt(player, "health") == health; i++) {
            step(1);                                                      // the one on the hero strikes
        }
        assertTrue(Emulator.getInt(player, "health") < health);

        Object helper = creatures()[3];
        // The hero is used as the attacker, and the blows repeat until the helper's health reaches
        // 0 or less.
        while (Emulator.getInt(helper, "health") > 0) {
            Emulator.call(helper, "receiveAttack", game, player);
        }
        step(1);
        assertTrue((Boolean) Emulator.get(body(helper), "disabled"));
        // The helper that died stays in slot 3. Its body is disabled, its health is back at 100
        // and flagA is cleared, which means it is returned to the pool and not removed.
        assertNotNull(creatures()[3]);
        assertEquals(100, Emulator.getInt(helper, "health"));
        assertFalse((Boolean) Emulator.get(helper, "flagA"));
        Emulator.set(turret, "entering", true);                           // the next summon takes it again
        // The test allows up to 300 frames for the next summon to take this same helper out of the
        // pool again.
        for (int i = 0; i < 300 && (Boolean) Emulator.get(body(helper), "disabled"); i++) {
            step(1);
        }
        assertFalse((Boolean) Emulator.get(body(helper), "disabled"));
    }
}
