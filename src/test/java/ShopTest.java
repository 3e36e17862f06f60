import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fire key in front of the merchant brings his line, then his shop: a scrolling menu of
 * one row of Equipment.layouts at the code's prices, which buys, and which sells from the bag.
 * The item tables give back the ints they hold.
 */
public class ShopTest {
    static final int FIRE = -5, DOWN = -2, BACK = -7, MERCHANT = 11;

    static int row() throws Exception {
        return ((short[]) Emulator.get("Dialog", "layout"))[0];
    }

    /** Fire in front of the merchant: his line, then his shop. */
    static void openShop() throws Exception {
        Object merchant = ((Object[]) Emulator.get("Sprite2", "sprites"))[MERCHANT];
        Emulator.standBelow(merchant, 24);
        Emulator.frames(2);
        Emulator.key(FIRE);
        assertEquals(2, Emulator.mode());
        assertEquals("Doanh nh\u00e2n", ((String[]) Emulator.get("Dialog", "labels"))[0]);
        for (int i = 0; i < 10 && Emulator.mode() == 2; i++) {
            Emulator.key(FIRE);
        }
        assertEquals(5, Emulator.mode());                                  // the shop: buy or sell
    }

    @Test
    public void talksThenBuysAndSells() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        openShop();
        Object shop = Emulator.get(Emulator.game(), "currentView");
        assertEquals("ForgeScreen", shop.getClass().getName());

        Emulator.key(FIRE);                                                // buy: row 0 of the layouts
        String[] goods = (String[]) Emulator.get("Dialog", "labels");
        assertEquals(18, goods.length);
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(DOWN);                                                // 4000, a stone at 100
        int gold = Emulator.getInt(player, "gold");
        Emulator.key(FIRE);
        assertEquals(gold - 100, Emulator.getInt(player, "gold"));
        assertEquals(1, Emulator.call(player, "countItem", 4, 0));

        Emulator.key(BACK);                                                // out of the shop
        assertEquals(-1, Emulator.mode());
        assertNull(Emulator.get(Emulator.game(), "currentView"));

        // selling the stone back gives a fifth of its price
        for (int i = 0; i < 10 && Emulator.mode() != 5; i++) {
            Emulator.key(FIRE);
        }
        Emulator.key(DOWN);
        Emulator.key(FIRE);                                                // sell: the bag
        gold = Emulator.getInt(player, "gold");
        Emulator.key(FIRE);
        assertEquals(gold + 20, Emulator.getInt(player, "gold"));
        assertEquals(0, Emulator.call(player, "countItem", 4, 0));
        assertTrue(Emulator.mode() == 5);
        Emulator.key(BACK);
    }

    @Test
    public void sellsTheChosenStackKeepsTheRowAndSaysTheBagIsFull() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        Emulator.call(player, "addItemStack", 4, 0, 1);
        Emulator.call(player, "addItemStack", 0, 0, 99);
        Emulator.call(player, "addItemStack", 0, 0, 5);                 // a second stack of potions
        openShop();
        Emulator.key(DOWN);
        Emulator.key(FIRE);                                                        // sell
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        Object[] bag = (Object[]) Emulator.get(player, "items2");
        assertEquals(99, Emulator.call(bag[4], "getCount"));
        assertEquals(4, Emulator.call(bag[5], "getCount"));              // the chosen stack
        assertEquals(2, row());                                           // and the row stays
        Emulator.key(BACK);
        assertEquals(-1, Emulator.mode());

        // a full bag: the purchase is refused with a word, and nothing is paid
        for (int i = 0; i < 45; i++) {
            Emulator.call(player, "addItemStack", 2, 0, 1);
        }
        openShop();
        Emulator.key(FIRE);                                                        // buy
        Emulator.key(DOWN);
        int gold = Emulator.getInt(player, "gold");
        Emulator.key(FIRE);
        assertEquals(gold, Emulator.getInt(player, "gold"));
        assertEquals("M\u1eb9o: g\u00f3i \u0111\u1ea7y \u0111\u1ee7\uff01", Emulator.get("Game", "message"));
        assertEquals(1, row());
        Emulator.key(BACK);
        Emulator.emptyBag();
    }

    @Test
    public void anItemsStoredIntComesBackWhole() throws Exception {
        Emulator.start();
        short[] entry = ((short[][][]) Emulator.get("Equipment", "stats"))[2][0];
        short high = entry[3], low = entry[4];
        entry[3] = (short) (40000 >> 16);                                  // split as loadTables stores it
        entry[4] = (short) 40000;
        try {
            assertEquals(40000, Emulator.call("Equipment", "getPackedValue", 2, 0));
            assertEquals(40000, Emulator.call("Equipment", "getPackedValue", 2000));
        } finally {
            entry[3] = high;
            entry[4] = low;
        }
    }
}
