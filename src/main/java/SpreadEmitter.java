/*
 * Emitter whose particles leave the template's position at random angles with speed baseSpeed plus
 * or minus speedJitter; they stand still when no animation set is attached. reset rebuilds the
 * template to travel along angle. The template is drawn only once its life falls below its max
 * life, and spawning through Task.start stops at that same point.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpreadEmitter extends Task
{
  private int maxLife;
  private int initialLife;

  public SpreadEmitter()
  {
    this.particles = new Vector();
    this.template = new Particle();
    reset();
  }

  public final int getLifeLimit() { return this.maxLife; }

  public final void reset()
  {
    this.particles.removeAllElements();

    // Read first because the velocity and acceleration below follow the angle last given to
    // setPosition.
    int i = this.angle;
    super.anchorX = 0;
    super.anchorY = -120;

    setSpawnRate(15, 25, 3, 1, 0, 0);
    setSpeed(32, 16, 90);

    this.maxLife = 7;
    this.initialLife = 3;

    setAnimationSet(this.template.getAnimationSet());

    this.state = 1;
    this.template.active = true;

    this.template.setVelocity(240, i);
    this.template.setAcceleration(16, i);
    this.template.clearDamping(0);
    this.template.setColorAndSize(65280, 4);
    this.template.setAnimation(this.animationId, true);
  }

  /**
   * Advancing the pool index right after acquiring makes the next search start past this slot.
   * setLife gets max 3 and life 7, so in paintOverlay the particle stays in state 2 until life
   * drops below 3, then moves to state 6, and is removed once life reaches 0.
   */
  public final void spawnParticle() {
    Particle particle = acquireParticle();
    advancePoolIndex();
    int i = Game.randomInt(0, 360);
    int j = this.baseSpeed + Game.randomInt(-this.speedJitter, this.speedJitter);
    int k = this.template.getX();
    int m = this.template.getY();
    particle.setAnimationSet(this.animationSet);
    particle.setColorAndSize(16711680, 1);
    particle.setAnimation(this.animationId, true);
    if (this.animationSet == null) {
      particle.setPos(k, m);
      particle.setVelocity(0, i);
      particle.setAcceleration(0, i);
    } else {
      particle.setPos(k, m);
      particle.setVelocity(j, i);
      particle.setAcceleration(0, i);
    }

    particle.clearDamping(0);
    particle.setLife(this.initialLife, this.maxLife);
    particle.setState(2);
    this.particles.addElement(particle);
  }

  protected final void start()
  {
    // Skips spawning and life decay once the template is missing or dead.
    if ((this.template == null) || (this.template.isDead()))
      return;
    super.start();
  }

  public final void onParticleExpire()
  {
  }

  public final void renderBackground(Graphics graphics, int x, int y)
  {
    if (this.template.getLife() >= this.template.getMaxLife())
      return;
    Sprite.resetClip(graphics);
    this.template.setAnimation(this.animationId, false);
    this.template.render(graphics, x, y, this.mirrorX, this.mirrorY);
    this.template.update();
  }

  /**
   * Switches the particle to sequence 16 only when it is on a different one; nothing is drawn
   * here.
   */
  public final void renderParticle(Graphics graphics, Particle particle, int x, int y) {
    if (particle.getAnimationSet() == null)
      return;
    particle.setAnimation(16, false);
  }
}
