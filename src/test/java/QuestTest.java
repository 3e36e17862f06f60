import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the opening the script opens a quest with its objectives and rewards; a kill and a
 * pick-up advance it, and the script completes it, handing out exp, gold and items with a notice.
 */
public class QuestTest {
    static final int MELEE = 12;

    @Test
    public void aQuestIsOpenedAdvancedAndRewarded() throws Exception {
        Emulator.start();
        Emulator.reload();
        Object player = Emulator.get("Game", "player");
        for (int i = 0; i < 100 && Emulator.getInt(player, "currentQuestCount") == 0; i++) {
            Emulator.frames(1);
        }
        Object quest = ((Object[]) Emulator.get(player, "quests"))[0];
        assertEquals("C\u00e1nh \u0111\u1ed3ng", Emulator.get(quest, "title"));
        assertArrayEquals(new int[]{1, 0}, (int[]) Emulator.get(quest, "targetIds"));
        assertEquals(200, Emulator.getInt(quest, "gold"));
        assertEquals(40, Emulator.getInt(quest, "exp"));
        assertEquals(1, Emulator.getInt(quest, "rewardCount"));
        assertEquals("C\u00e1nh \u0111\u1ed3ng", Emulator.get(player, "questTitle"));
        for (int i = 0; i < 100 && (Boolean) Emulator.get("Game", "messageShown"); i++) {
            Emulator.frames(1);                                     // the quest's notice closes by itself
        }

        // the kill, then the pick-up of its loot
        Object creature = ((Object[]) Emulator.get("Game", "creatures"))[MELEE];
        Object body = Emulator.call(creature, "getOwner");
        Emulator.set(creature, "health", 1);
        Emulator.standBelow(body, 24);
        for (int i = 0; i < 10 && !(Boolean) Emulator.get(creature, "flagA"); i++) {
            Emulator.hold(-5, 1);
            Emulator.frames(5);
        }
        assertEquals(1, ((int[]) Emulator.get(quest, "progress"))[0]);
        int gold = Emulator.getInt(player, "gold"), exp = Emulator.getInt(player, "experience");
        Emulator.call(player, "setPosition", Emulator.getInt(body, "posX"), Emulator.getInt(body, "posY"));
        for (int i = 0; i < 100 && Emulator.getInt(player, "currentQuestCount") > 0; i++) {
            Emulator.frames(1);
        }
        assertEquals(0, Emulator.getInt(player, "currentQuestCount"));
        assertEquals(gold + 200, Emulator.getInt(player, "gold"));
        assertEquals(exp + 40, Emulator.getInt(player, "experience"));
        assertEquals(3, Emulator.call(player, "countItem", 0, 0));          // the loot and two more
        assertTrue((Integer) Emulator.call(player, "indexOfTrigger", 1003) > -1);
        assertTrue((Boolean) Emulator.get("Game", "messageShown"));           // the rewards' notice
    }
}
