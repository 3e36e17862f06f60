/*
 * Keeps a pooled list of particles used for battle shots and effects. reset clears the list and
 * restores the spawn, speed and life settings. addSprite takes a particle from the pool, aims it
 * by an angle in degrees, and gives it an owner, an animation and a life before adding it to the
 * list. renderParticle draws each particle as an animation frame chosen by pickFrame or, when it
 * has no animation set, as a coloured line from the template particle to it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Task {
    /**
     * Passed as the second argument of setLife for every particle addSprite creates; reset sets it
     * to 60, and getLifeLimit reports it.
     */
    private int spawnDelay;

    private int spawnBurst;

    public BattleScene() {
        this.particles = new Vector();
        this.template = new Particle();
        this.reset();
    }

    public final void reset() {
        this.particles.removeAllElements();
        this.anchorX = 0;
        this.anchorY = -120;
        this.setSpawnRate(20, 30, 3, 1, 0, 0);
        this.setSpeed(32, 16, 90);
        this.spawnDelay = 60;
        this.spawnBurst = 3;
        this.setAnimationSet(this.template.getAnimationSet());
        this.state = 1;
        this.template.active = true;
    }

    public final void addSprite(final Combatant combatant, final int x, final int y, int angle, final int speed, int direction, final Sprite sprite) {
        final Particle focus = this.acquireParticle();
        advancePoolIndex();
        // Speed is scaled by 16 for setVelocity, so GuardUnit's speed of 5 becomes 80.
        final int velocity = speed << 4;
        focus.setOwner(combatant);
        if (sprite == null) {
            focus.setAnimationSet(this.animationSet);
        } else {
            focus.setAnimationSet(sprite);
        }
        // Map the angle in degrees to one of eight directions
        direction = ((angle > 30 && angle < 60) ? 4 : ((angle > 120 && angle < 150) ? 5 : ((angle > 210 && angle < 240) ? 6 : ((angle > 300 && angle < 330) ? 7 : ((angle >= 60 && angle <= 120) ? 0 : ((angle >= 240 && angle <= 300) ? 1 : ((angle >= 150 && angle <= 210) ? 2 : ((angle >= 0 && angle <= 30) || (angle >= 330 && angle <= 360)) ? 3 : direction)))))));
        // The direction index doubles as the particle colour, which pickFrame adds to 18 for
        // unlisted animation sets: angle 45 gives direction 4 and frame 22. Angles outside 0 to
        // 360 keep the direction passed in.
        focus.setColorAndSize(direction, 1);
        // With no sprite, the unit is placed with zero velocity instead of moving, and shows no frame.
        if (focus.getAnimationSet() == null) {
            focus.setPos(x, y);
            focus.setVelocity(0, angle);
            focus.setAcceleration(0, angle);
        } else {
            focus.setAnimation(pickFrame(focus), true);
            focus.setPos(x, y);
            focus.setVelocity(velocity, angle);
            focus.setAcceleration(0, angle);
        }
        focus.clearDamping(0);
        focus.setLife(this.spawnBurst, this.spawnDelay);
        // State 7 makes renderParticle skip the particle, so it is not drawn while it stays in
        // that state.
        focus.setState(7);
        this.particles.addElement(focus);
    }

    public final void spawnParticle() {
    }

    protected final void start() {
    }

    public final void onParticleExpire() {
    }

    public final void renderParticle(final Graphics graphics, final Particle battleUnit, final int x, final int y) {
        if (battleUnit.getState() == 7) {
            return;
        }
        if (battleUnit.getAnimationSet() != null) {
            battleUnit.setAnimation(pickFrame(battleUnit), false);
            battleUnit.render(graphics, x, y, false, false);
            // A finished animation only clears the flag, except for animation set 22, which also
            // ends the particle by deactivating it.
            if (battleUnit.finished) {
                battleUnit.finished = false;
                if (battleUnit.getAnimationSet().index == 22) {
                    battleUnit.active = false;
                }
            }
        } else {
            if (battleUnit.getState() == 6) {
                // In state 6 the colour is dimmed by the remaining life times 100.
                graphics.setColor(ArrayUtils.dimColor(battleUnit.color, battleUnit.getLife() * 100));
            } else {
                graphics.setColor(battleUnit.color);
            }
            graphics.drawLine(this.template.getX(), this.template.getY(), battleUnit.getX(), battleUnit.getY());
        }
    }

    public final void renderBackground(final Graphics graphics, final int x, final int y) {
    }

    /**
     * Animation set 11 gives frame 18, 13 gives 6, 14 and 15 give 7, 22 gives 3, and any other set
     * gives 18 plus the colour. renderParticle calls this on every draw, so a set-22 particle
     * whose owner's owner has typeId 9 starts a shake and a flash each time it is drawn.
     */
    private static int pickFrame(final Particle battleUnit) {
        if (battleUnit.getAnimationSet().index == 11) {
            return 18;
        }
        if (battleUnit.getAnimationSet().index == 13) {
            return 6;
        }
        if (battleUnit.getAnimationSet().index == 15) {
            return 7;
        }
        if (battleUnit.getAnimationSet().index == 14) {
            return 7;
        }
        if (battleUnit.getAnimationSet().index == 22) {
            if (battleUnit.getOwner().getOwner().typeId == 9) {
                Game.startShake(2);
                Game.startFlash(1);
            }
            return 3;
        }
        return 18 + battleUnit.color;
    }

    public final int getLifeLimit() {
        return this.spawnDelay;
    }
}
