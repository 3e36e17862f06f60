/*
 * Emitter whose template drifts along angle, speeding up slightly, and drops stationary particles
 * at its current position. reset gives the template life 45 with max life 0, so it never counts as
 * young. It therefore keeps spawning two particles per interval until it dies. Only the particles
 * are drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AimedEmitter extends Task
{
  private int maxLife;
  private int initialLife;

  public AimedEmitter()
  {
    this.particles = new Vector();
    this.template = new Particle();
    reset();
  }

  public final int getLifeLimit() { return this.maxLife; }

  public final void reset()
  {
    this.particles.removeAllElements();

    // Taken first so the template's motion follows the angle last given to setPosition.
    int i = this.angle;
    super.anchorX = 0;
    super.anchorY = -120;
    // The random interval between 8 and 12 applies only until the first spawn, which sets
    // spawnInterval to 5.
    setSpawnRate(0, 45, Game.randomInt(8, 12), 1, 0, 2);
    setSpeed(0, 0, 90);

    this.maxLife = 10;
    this.initialLife = 0;

    setAnimationSet(this.template.getAnimationSet());

    this.template.active = true;

    this.template.setVelocity(96, i);
    this.template.setAcceleration(4, i);
    this.template.clearDamping(0);
    this.template.setColorAndSize(65280, 4);
    this.template.setAnimation(this.animationId, true);
  }

  public final void spawnParticle() {
    Particle particle = acquireParticle();
    advancePoolIndex();
    int i = Game.randomInt(0, 360);
    Game.randomInt(-this.speedJitter, this.speedJitter);
    int k = this.template.getX();
    int m = this.template.getY();
    this.spawnInterval = 5;
    particle.setAnimationSet(this.animationSet);
    particle.setColorAndSize(16711680, 1);
    particle.setAnimation(this.animationId, true);
    particle.setPos(k, m);
    particle.setVelocity(0, i);
    particle.setAcceleration(0, i);

    particle.clearDamping(0);
    // Life 10 with max life 0 keeps the particle in state 2, so paintOverlay removes it once life
    // reaches 0, about ten frames after spawning.
    particle.setLife(0, this.maxLife);
    particle.setState(2);
    this.particles.addElement(particle);
  }

  protected final void start() {
    if ((this.template == null) || (this.template.isDead()))
      return;
    super.start();
  }

  public final void onParticleExpire()
  {
  }

  /**
   * Only advances the template's motion; the template itself is not drawn.
   */
  public final void renderBackground(Graphics graphics, int x, int y)
  {
    Sprite.resetClip(graphics);
    this.template.update();
    Sprite.resetClip(graphics);
  }

  /**
   * Draws with the emitter's current sequence and no mirroring; particles without a Sprite are
   * skipped.
   */
  public final void renderParticle(Graphics graphics, Particle particle, int x, int y) {
    if (particle.getAnimationSet() == null)
      return;
    Sprite.resetClip(graphics);
    particle.setAnimation(this.animationId, false);
    particle.render(graphics, x, y, false, false);
  }
}
