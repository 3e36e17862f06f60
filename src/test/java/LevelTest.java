import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exp from a kill fills the bar, and enough of it levels the hero up with new points. */
public class LevelTest {

    @Test
    public void killsFillTheBarAndLevelUp() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        assertEquals(1, Emulator.getInt(player, "level"));
        assertEquals(25, Emulator.call(player, "getLevelSpan"));     // 35 exp for level 2, 10 at level 1
        Emulator.call(player, "addExp", 23);
        assertEquals(23, Emulator.call(player, "getExpInLevel"));
        Emulator.frames(2);
        assertEquals(1, Emulator.getInt(player, "level"));

        // a kill of a level-1 creature gives the last 2 points, and 20 gold
        Object creature = ((Object[]) Emulator.get("Game", "creatures"))[12];
        Object body = Emulator.call(creature, "getOwner");
        Emulator.set(creature, "health", 1);
        Emulator.standBelow(body, 24);
        int gold = Emulator.getInt(player, "gold");
        for (int i = 0; i < 10 && Emulator.getInt(player, "level") == 1; i++) {
            Emulator.hold(-5, 1);
            Emulator.frames(5);
        }
        assertEquals(2, Emulator.getInt(player, "level"));
        Emulator.frames(2);                                           // the frame after the kill grants the points
        assertEquals(gold + 20, Emulator.getInt(player, "gold"));
        assertEquals(5, Emulator.getInt(player, "statPoints"));
        assertEquals(2, Emulator.getInt(player, "skillPoints"));
        assertEquals(1150, Emulator.call(player, "getMaxHealth"));
        assertEquals(Emulator.call(player, "getMaxHealth"), Emulator.get(player, "health"));
        assertTrue((Integer) Emulator.call(player, "getLevelSpan") > 25);
    }
}
