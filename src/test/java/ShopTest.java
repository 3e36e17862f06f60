import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11: the fire key in front of the merchant brings his line, then his shop: a scrolling menu of
 * one row of Equipment.layouts at the code's prices, which buys, and which sells from the bag.
 */
public class ShopTest {
    static final int FIRE = -5, DOWN = -2, BACK = -7, MERCHANT = 11;

    static void key(int code) throws Exception {
        Emulator.hold(code, 1);
        Emulator.frames(2);
    }

    static int mode() throws Exception {
        return ((Number) Emulator.get("Dialog", "mode")).intValue();
    }

    @Test
    public void talksThenBuysAndSells() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        Object merchant = ((Object[]) Emulator.get("Sprite2", "sprites"))[MERCHANT];
        Emulator.call(player, "setPosition", Emulator.getInt(merchant, "posX"), Emulator.getInt(merchant, "posY") + 24);
        Emulator.call(player, "setMode2", 0);
        Emulator.frames(2);
        key(FIRE);
        assertEquals(2, mode());
        assertEquals("Doanh nh\u00e2n", ((String[]) Emulator.get("Dialog", "labels"))[0]);
        for (int i = 0; i < 10 && mode() == 2; i++) {
            key(FIRE);
        }
        assertEquals(5, mode());                                  // the shop: buy or sell
        Object shop = Emulator.get(Emulator.game(), "currentView");
        assertEquals("ForgeScreen", shop.getClass().getName());

        key(FIRE);                                                // buy: row 0 of the layouts
        String[] goods = (String[]) Emulator.get("Dialog", "labels");
        assertEquals(18, goods.length);
        key(DOWN);
        key(DOWN);
        key(DOWN);                                                // 4000, a stone at 100
        int gold = Emulator.getInt(player, "gold");
        key(FIRE);
        assertEquals(gold - 100, Emulator.getInt(player, "gold"));
        assertEquals(1, Emulator.call(player, "countItem", 4, 0));

        key(BACK);                                                // out of the shop
        assertEquals(-1, mode());
        assertNull(Emulator.get(Emulator.game(), "currentView"));

        // selling the stone back gives a fifth of its price
        for (int i = 0; i < 10 && mode() != 5; i++) {
            key(FIRE);
        }
        key(DOWN);
        key(FIRE);                                                // sell: the bag
        gold = Emulator.getInt(player, "gold");
        key(FIRE);
        assertEquals(gold + 20, Emulator.getInt(player, "gold"));
        assertEquals(0, Emulator.call(player, "countItem", 4, 0));
        assertTrue(mode() == 5);
    }
}
