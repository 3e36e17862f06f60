import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/** The first map's script plays its opening, step by step, through the scene change and back. */
public class OpeningTest {
    static final int FIRE = -5, UP = -1, ELDER = 10;

    @Test
    public void theOpeningPlaysAsScripted() throws Exception {
        Emulator.start();
        Object hero = Emulator.hero();
        Object elder = ((Object[]) Emulator.get("Sprite2", "sprites"))[ELDER];
        Object player = Emulator.get("Game", "player");
        int gold = Emulator.getInt(player, "gold");
        // the elder appears and walks up to the hero before he speaks
        for (int i = 0; i < 300 && ((Number) Emulator.get("Dialog", "mode")).intValue() != 2; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(2);
        assertEquals(240, Emulator.getInt(elder, "posX"));
        assertEquals(520, Emulator.getInt(elder, "posY"));
        assertEquals("L\u01b0u B\u1ecb", ((String[]) Emulator.get("Dialog", "labels"))[0]);
        assertEquals(5, ((short[]) Emulator.get("Dialog", "layout"))[6]);
        // a box holds the keys: the hero does not walk
        int y = Emulator.getInt(hero, "posY");
        Emulator.hold(UP, 5);
        assertEquals(y, Emulator.getInt(hero, "posY"));

        Set<String> seen = new LinkedHashSet<String>();
        int maxCamX = 0, maxFade = 0;
        for (int i = 0; i < 900; i++) {
            Emulator.frames(1);
            int mode = ((Number) Emulator.get("Dialog", "mode")).intValue();
            String[] labels = (String[]) Emulator.get("Dialog", "labels");
            seen.add("mode " + mode + (mode == 2 ? " " + labels[0] : ""));
            seen.add("level " + Emulator.getInt("Game", "level"));
            seen.add("elder anim " + Emulator.getInt(elder, "animId"));
            maxCamX = Math.max(maxCamX, Emulator.getInt("Game", "camX"));
            maxFade = Math.max(maxFade, Emulator.getInt("Game", "fadeLevel"));
            if (mode >= 0 && i % 6 == 0) {
                Emulator.hold(FIRE, 1);
            }
            // back, the script frees the hero and gives the field's quest, whose notice comes a frame or two later
            if (seen.contains("level 1") && Emulator.getInt("Game", "level") == 0 && !(Boolean) Emulator.get("Game", "messageWait")
                    && !(Boolean) Emulator.get("Game", "messageShown") && Emulator.getInt(player, "currentQuestCount") > 0) {
                break;
            }
        }
        String log = seen.toString();
        assertTrue(log, seen.contains("mode 2 Tri\u1ec7u V\u00e2n"));   // the hero answers
        assertTrue(log, seen.contains("mode 2 null"));                   // a line with no speaker
        assertTrue(log, seen.contains("mode 0"));                        // the message box, then the notice
        assertTrue(log, seen.contains("elder anim 9"));                  // the longer bow
        assertTrue(log, seen.contains("level 1"));                       // the village, with its own script
        assertEquals(240, maxCamX);                                      // the camera looked at the house
        assertEquals(255, maxFade);                                      // and the screen went black
        assertEquals(gold + 100, Emulator.getInt(player, "gold"));
        assertEquals(3, Emulator.call(player, "countItem", 0, 0));      // its potions, once the notice closed
        assertTrue((Integer) Emulator.call(player, "indexOfTrigger", 1001) > -1);
        assertTrue((Integer) Emulator.call(player, "indexOfTrigger", 1002) > -1);
        // back on the first map the cutscene is over: the hero walks again
        assertEquals(0, Emulator.getInt("Game", "level"));
        assertFalse((Boolean) Emulator.get("Game", "messageWait"));
        assertEquals(4, Emulator.getInt("Game", "gameState"));
        hero = Emulator.hero();
        y = Emulator.getInt(hero, "posY");
        Emulator.hold(UP, 5);
        assertTrue(Emulator.getInt(hero, "posY") < y);
    }
}
