import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Once the first map's scene is over, the left soft key opens the world map's eight places;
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
        Emulator.frames(2);                            // the level's script runs after the load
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

        // every map change loads the sprite set again: the sprites kept hold their images once
        Object image = ((Object[]) Emulator.get("Sprite", "images"))[0];
        travel(2);
        assertEquals(1, ((byte[]) Emulator.get("Sprite", "imageRefs"))[0]);
        assertSame(image, ((Object[]) Emulator.get("Sprite", "images"))[0]);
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

    static Object pane(int mode, int width, int height, int flags) throws Exception {
        return Emulator.type("TextPane").getConstructor(int.class, int.class, int.class, int.class, int.class, int.class, int.class)
                .newInstance(mode, width, height, 0, 0, 0, flags);
    }

    /** Calls update up to n times, until the pane says it is finished. */
    static boolean finishes(Object pane, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            if ((Boolean) Emulator.call(pane, "update")) {
                return true;
            }
        }
        return false;
    }

    /** The text of the boxes pages, scrolls, measures and takes its insert. */
    @Test
    public void textPanesPageScrollMeasureAndInsert() throws Exception {
        Emulator.start();
        String text = "1\n2\n3\n4\n5\n6\n7\n8";
        // mode 0: page down (6 or right, held) goes down a page at a time and finishes at the bottom
        Object pane = pane(0, 100, 30, 0);
        Emulator.call(pane, "setText", text, false);
        Emulator.set("Game", "keysHeld", 0x2040);
        try {
            assertTrue(finishes(pane, 30));
        } finally {
            Emulator.set("Game", "keysHeld", 0);
        }
        // mode 2, the same pane for a short text, then a long one: the long one scrolls by
        pane = pane(2, 100, 30, 0);
        Emulator.call(pane, "setText", "1", false);
        Emulator.call(pane, "setText", text, false);
        assertTrue(finishes(pane, 300));

        // compiled text: the insert escape takes the substitution's glyphs, 6 pixels each
        pane = pane(1, 200, 100, 1);
        Emulator.call(pane, "setSubstitution", "abc", false);
        Emulator.call(pane, "setText", "x`%y", true);
        assertEquals(30, Emulator.getInt(pane, "contentWidth"));
        Emulator.call(pane, "setText", "ab`ncd", true);                            // and `n breaks the line
        assertEquals(12, Emulator.getInt(pane, "contentWidth"));
        // a range is measured from its offset: two wide glyphs, then two narrow ones
        assertEquals(12, Emulator.call("ArrayUtils", "measureWidthRange", new short[]{200, 200, 10, 10}, 2, 2));
    }
}
