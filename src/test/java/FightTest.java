import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fire key's blows hurt the creature in front with floating numbers, the creature dies and
 * drops loot that the hero picks up, creatures hurt the hero, and at 0 hp the game is over and
 * the scene starts again.
 */
public class FightTest {
    static final int FIRE = -5, MELEE = 12;

    static void fire() throws Exception {
        Emulator.hold(FIRE, 1);
        Emulator.frames(5);
    }

    @Test
    public void fightsKillsLootsAndDies() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        Object creature = ((Object[]) Emulator.get("Game", "creatures"))[MELEE];
        Object body = Emulator.call(creature, "getOwner");
        // the creature rests for a while after the map loads: stand just below it, facing up
        Emulator.standBelow(body, 24);
        int health = Emulator.getInt(creature, "health");
        fire();
        assertEquals(2, Emulator.getInt(Emulator.hero(), "animId"));          // the first blow of the combo
        assertTrue(((int[]) Emulator.get(creature, "damageTextActive"))[0] == 1);
        assertTrue((Boolean) Emulator.get(creature, "aggressive"));
        assertTrue(Emulator.getInt(creature, "health") <= health);

        int exp = Emulator.getInt(player, "experience");
        int gold = Emulator.getInt(player, "gold");
        Emulator.set(creature, "health", 1);
        Emulator.call(player, "setPosition", Emulator.getInt(body, "posX"), Emulator.getInt(body, "posY") + 24);
        for (int i = 0; i < 10 && !(Boolean) Emulator.get(creature, "flagA"); i++) {
            fire();
        }
        assertTrue((Boolean) Emulator.get(creature, "flagA"));
        assertTrue((Boolean) Emulator.get(body, "hidden"));
        assertEquals(exp + 2, Emulator.getInt(player, "experience"));
        assertEquals(gold + 20, Emulator.getInt(player, "gold"));
        // the loot lies where the creature fell; walking onto it puts it in the bag
        Emulator.call(player, "setPosition", Emulator.getInt(body, "posX"), Emulator.getInt(body, "posY"));
        Emulator.frames(3);
        assertEquals(1, Emulator.call(player, "countItem", 0, 0));
        assertNull(((Object[]) Emulator.get("Game", "creatures"))[MELEE]);

        // the other creature, once angered, comes and hits the hero until he falls
        Object shooter = ((Object[]) Emulator.get("Game", "creatures"))[MELEE + 1];
        Object shooterBody = Emulator.call(shooter, "getOwner");
        Emulator.set(shooter, "aggressive", true);
        Emulator.set(shooter, "animId", (short) 0);
        Emulator.call(shooter, "startTimer", System.currentTimeMillis());
        Emulator.call(player, "setPosition", Emulator.getInt(shooterBody, "posX"), Emulator.getInt(shooterBody, "posY") + 30);
        Emulator.set(player, "health", 40);
        for (int i = 0; i < 400 && !(Boolean) Emulator.get("Game", "gameOver"); i++) {
            Emulator.frames(1);
        }
        assertTrue((Boolean) Emulator.get("Game", "gameOver"));
        assertTrue((Boolean) Emulator.get(player, "dead"));
        assertEquals(36, Emulator.getInt(Emulator.hero(), "animId"));           // lying down
        for (int i = 0; i < 200 && (Boolean) Emulator.get("Game", "gameOver"); i++) {
            Emulator.frames(1);
        }
        Emulator.frames(3);
        assertFalse((Boolean) Emulator.get(player, "dead"));
        assertEquals(Emulator.call(player, "getMaxHealth"), Emulator.get(player, "health"));
        assertEquals(0, Emulator.getInt("Game", "level"));
    }
}
