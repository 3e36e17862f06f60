import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene that holds projectile units spawned during a battle.
 */
public final class BattleScene extends Task {
    private int spawnDelay;

    private int spawnBurst;

    public BattleScene() {
        this.sprites = new Vector();
        this.focus = new BattleUnit();
        this.reset();
    }

    public final void reset() {
        this.sprites.removeAllElements();
        this.scrollX = 0;
        // The view starts scrolled 120 up, so the scene begins above the origin.
        this.scrollY = -120;
        this.setupView(20, 30, 3, 1, 0, 0);
        this.setupGrid(32, 16, 90);
        this.spawnDelay = 60;
        this.spawnBurst = 3;
        this.attachSprite(this.focus.getSprite());
        this.mode = 1;
        this.focus.active = true;
    }

    /**
     * The direction parameter is kept only when the angle falls outside 0 to 360. Velocity is
     * speed times 16; for example, speed 5 gives 80.
     */
    public final void addSprite(final Combatant combatant, final int x, final int y, int angle, final int speed, int direction, final Sprite sprite) {
        final BattleUnit focus = this.getFocus();
        this.prepareUnit();
        final int velocity = speed << 4;
        focus.bind(combatant);
        if (sprite == null) {
            focus.setSprite(this.defaultSprite);
        } else {
            focus.setSprite(sprite);
        }
        // Map the angle in degrees to one of eight directions
        direction = ((angle > 30 && angle < 60) ? 4 : ((angle > 120 && angle < 150) ? 5 : ((angle > 210 && angle < 240) ? 6 : ((angle > 300 && angle < 330) ? 7 : ((angle >= 60 && angle <= 120) ? 0 : ((angle >= 240 && angle <= 300) ? 1 : ((angle >= 150 && angle <= 210) ? 2 : ((angle >= 0 && angle <= 30) || (angle >= 330 && angle <= 360)) ? 3 : direction)))))));
        focus.setDirection(direction, 1);
        focus.setFrame(pickFrame(focus), true);
        // With no default sprite, the unit is placed with zero velocity instead of moving.
        if (this.defaultSprite == null) {
            focus.setPosition(x, y);
            focus.setVelocity(0, angle);
            focus.setHeading(0, angle);
        } else {
            focus.setPosition(x, y);
            focus.setVelocity(velocity, angle);
            focus.setHeading(0, angle);
        }
        focus.setOrder(0);
        focus.setTiming(this.spawnBurst, this.spawnDelay);
        // New units start in state 7, which paintSprite skips, so they stay unseen until their
        // state changes.
        focus.setState(7);
        this.sprites.addElement(focus);
    }

    public final void onEnterScene() {
    }

    protected final void start() {
    }

    public final void onExitScene() {
    }

    public final void paintSprite(final Graphics graphics, final BattleUnit battleUnit, final int x, final int y) {
        if (battleUnit.getState() == 7) {
            return;
        }
        if (battleUnit.getSprite() != null) {
            battleUnit.setFrame(pickFrame(battleUnit), false);
            battleUnit.paint(graphics, x, y, false, false);
            if (battleUnit.stateChanged) {
                battleUnit.stateChanged = false;
                // Sprite 22 plays once; the unit is deactivated after its first state change.
                if (battleUnit.getSprite().index == 22) {
                    battleUnit.active = false;
                }
            }
        } else {
            if (battleUnit.getState() == 6) {
                graphics.setColor(ArrayUtils.blend(battleUnit.color, battleUnit.getProgress() * 100));
            } else {
                graphics.setColor(battleUnit.color);
            }
            graphics.drawLine(this.focus.getScreenX(), this.focus.getScreenY(), battleUnit.getScreenX(), battleUnit.getScreenY());
        }
    }

    public final void paintOverlay(final Graphics graphics, final int x, final int y) {
    }

    private static int pickFrame(final BattleUnit battleUnit) {
        if (battleUnit.getSprite().index == 11) {
            return 18;
        }
        if (battleUnit.getSprite().index == 13) {
            return 6;
        }
        if (battleUnit.getSprite().index == 15) {
            return 7;
        }
        if (battleUnit.getSprite().index == 14) {
            return 7;
        }
        // Picking a frame for sprite 22 with kind 9 also advances the game stage, and this runs on
        // every paint.
        if (battleUnit.getSprite().index == 22) {
            if (battleUnit.getKind() == 9) {
                Game.setStage(2);
                Game.setSubStage(1);
            }
            return 3;
        }
        return 18 + battleUnit.color;
    }

    public final int getSpawnDelay() {
        return this.spawnDelay;
    }
}
