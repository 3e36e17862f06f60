/**
 * Receives the choice made in the fixed menu (Dialog mode 4), which offers the places of the
 * world map; scripts read the choice through Game.selectedIndex.
 */
public final class MenuHandler {

    public static void select(int index) {
        Game.selectedIndex = index;
        Game.menuOpen = false;
        Game.messageShown = false;
    }

    public static void cancel() {
        Game.selectedIndex = -1;
        Game.menuOpen = false;
        Game.messageShown = false;
    }
}
