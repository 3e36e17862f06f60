import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A resting creature wanders, an angered one chases and strikes, the shooter's shots fly at
 * the hero and hurt him, and a creature's on-hit effect shows on the hero and runs out.
 */
public class CreatureTest {
    static final int MELEE = 12, SHOOTER = 13;

    static Object creature(int i) throws Exception {
        return ((Object[]) Emulator.get("Game", "creatures"))[i];
    }

    static void anger(Object c) throws Exception {
        Emulator.set(c, "aggressive", true);
        Emulator.set(c, "animId", (short) 0);
        Emulator.call(c, "startTimer", System.currentTimeMillis());
    }

    @Test
    public void wandersChasesShootsAndHurts() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        Object hero = Emulator.hero();

        // at rest the melee creature walks about on its own
        Object melee = creature(MELEE);
        Object body = Emulator.call(melee, "getOwner");
        Emulator.set(melee, "animId", (short) 0);
        int x = Emulator.getInt(body, "posX"), y = Emulator.getInt(body, "posY");
        for (int i = 0; i < 200 && x == Emulator.getInt(body, "posX") && y == Emulator.getInt(body, "posY"); i++) {
            Emulator.frames(1);
        }
        assertTrue(x != Emulator.getInt(body, "posX") || y != Emulator.getInt(body, "posY"));

        // angered, it closes in on the hero and its blows carry its burn (109)
        Emulator.call(melee, "setStatus", 109);
        Emulator.call(player, "setPosition", Emulator.getInt(body, "posX") + 90, Emulator.getInt(body, "posY"));
        anger(melee);
        int health = Emulator.getInt(player, "health");
        int far = Math.abs(Emulator.getInt(body, "posX") - Emulator.getInt(hero, "posX"));
        short[][] effects = (short[][]) Emulator.get(player, "effects");
        for (int i = 0; i < 600 && effects[0][0] != 109 && effects[1][0] != 109; i++) {
            Emulator.frames(1);
            anger(melee);
        }
        assertTrue(Math.abs(Emulator.getInt(body, "posX") - Emulator.getInt(hero, "posX")) < far);
        assertTrue(Emulator.getInt(player, "health") < health);
        int slot = effects[0][0] == 109 ? 0 : 1;
        assertEquals(11, effects[slot][2]);                  // its icon
        // the burn runs out after five ticks of two seconds
        Emulator.call(player, "setPosition", 20, 620);
        Emulator.set(melee, "aggressive", false);            // calmed, it does not follow him there
        for (int i = 0; i < 300 && effects[slot][0] == 109; i++) {
            Emulator.frames(1);
        }
        assertEquals(0, effects[slot][0]);

        // the shooter, kept out of reach, fires shots that fly to the hero and hurt him
        Object shooter = creature(SHOOTER);
        Object gun = Emulator.call(shooter, "getOwner");
        Vector shots = (Vector) Emulator.get(Emulator.get("Game", "battleScene"), "particles");
        health = Emulator.getInt(player, "health");
        for (int i = 0; i < 300 && shots.isEmpty(); i++) {
            anger(shooter);
            Emulator.call(player, "setPosition", Emulator.getInt(gun, "posX"), Emulator.getInt(gun, "posY") + 100);
            Emulator.frames(1);
        }
        assertEquals(shooter, Emulator.call(shots.elementAt(0), "getOwner"));
        for (int i = 0; i < 40 && Emulator.getInt(player, "health") == health; i++) {
            Emulator.frames(1);
        }
        assertTrue(Emulator.getInt(player, "health") < health);

        // a shot with no sprite, in a scene with none, is placed where it starts and stays there
        Emulator.call(Emulator.get("Game", "battleScene"), "addSprite", shooter, 50, 60, 90, 5, 0, null);
        Object still = shots.lastElement();
        Emulator.frames(3);
        assertEquals(50, Emulator.call(still, "getX"));
        assertEquals(60, Emulator.call(still, "getY"));
    }
}
