import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J12: once the first map's scene is over, the left soft key opens the world map's eight places;
 * the back key closes it, a chosen place shows its text, and the hero travels to its level, then
 * on to another.
 */
public class MapTest {
    static final int FIRE = -5, DOWN = -2, MAP = -6, BACK = -7;

    /** Chooses the place on row, reads its text to the end and waits for the next level. */
    static void travel(int row) throws Exception {
        Emulator.key(MAP);
        for (int i = 0; i < row; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        assertEquals(2, Emulator.mode());                                          // the place's text
        assertEquals((row + 1) + " \u0111i\u1ec3m", ((String[]) Emulator.get("Dialog", "labels"))[0]);
        for (int i = 0; i < 10 && Emulator.mode() == 2; i++) {
            Emulator.key(FIRE);
        }
        for (int i = 0; i < 200 && Emulator.getInt("Game", "level") != 2 + row; i++) {
            Emulator.frames(1);
        }
        assertEquals(2 + row, Emulator.getInt("Game", "level"));
    }

    @Test
    public void theMapOpensClosesAndTakesTheHeroToTheChosenPlaces() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        for (int i = 0; i < 100 && Emulator.getInt("Game", "waitMode") != 4; i++) {
            Emulator.frames(1);
        }
        Emulator.key(MAP);
        assertEquals(4, Emulator.mode());
        String[] places = (String[]) Emulator.get("Dialog", "labels");
        assertEquals(8, places.length);
        assertEquals("1 \u0111i\u1ec3m", places[0]);
        assertTrue((Boolean) Emulator.get("Game", "menuOpen"));
        Emulator.key(BACK);
        assertEquals(-1, Emulator.mode());
        assertFalse((Boolean) Emulator.get("Game", "menuOpen"));
        assertEquals(0, Emulator.getInt("Game", "level"));

        travel(2);
        Object hero = Emulator.hero();
        assertEquals(240, Emulator.getInt(hero, "posX"));                 // placed by the script (H43)
        assertEquals(440, Emulator.getInt(hero, "posY"));
        Object creature = ((Object[]) Emulator.get("Game", "creatures"))[6];
        assertEquals(23, Emulator.getInt(creature, "level"));             // the place's suggested level
        for (int i = 0; i < 100 && Emulator.getInt("Game", "waitMode") != 4; i++) {
            Emulator.frames(1);
        }
        travel(5);
    }
}
