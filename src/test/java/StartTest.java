import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts one game on the first map, a pause stops it until the resume goes on with
 * the same game, destroy ends it.
 */
public class StartTest {

    @Test
    public void startsOnTheFirstMapAndResumesTheSameGame() throws Exception {
        Emulator.start();
        Object game = Emulator.game();
        Object player = Emulator.get("Game", "player");
        Object[] level = (Object[]) Emulator.get("Sprite2", "sprites");
        assertSame(level[0], Emulator.call(player, "getOwner"));
        assertEquals(240, Emulator.getInt(level[0], "posX"));
        assertNotNull(Emulator.get("Equipment", "names"));
        Emulator.frames(3);
        // the hero (blue) stands in the middle of the screen, the shortcut bar (brown) at the bottom
        assertTrue(Emulator.count(0x2850D8, 110, 200, 20, 50) > 100);
        assertTrue(Emulator.count(0x4A2C14, 60, 290, 120, 24) > 1000);

        // paused, the game stands still and its clock stops; resumed, it goes on
        long clock = (Long) Emulator.call("Game", "currentTime");
        Emulator.access().pauseApp();
        int frame = Emulator.frame();
        Thread.sleep(500);
        assertEquals(frame, Emulator.frame());
        Emulator.access().startApp();
        assertTrue((Long) Emulator.call("Game", "currentTime") - clock < 400);
        frame = Emulator.frame();
        Emulator.frames(5);
        assertSame(game, Emulator.game());
        assertTrue(Emulator.frame() >= frame + 5);

        Emulator.access().destroyApp(true);
        Thread.sleep(300);
        frame = Emulator.frame();
        Thread.sleep(300);
        assertEquals(frame, Emulator.frame());
        assertFalse((Boolean) Emulator.get(game, "running"));
    }
}
