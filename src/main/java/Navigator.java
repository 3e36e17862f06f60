/**
 * Moves the hero on the current map for scripts (H43).
 */
public final class Navigator {

    public static void moveTo(int x, int y) {
        Game.player.setPosition(x, y);
        Game.updateCamera();
    }
}
