/*
 * Base emitter widget in which a template Particle stands for the emitter itself, giving its
 * position, lifetime and priority. Spawned particles are kept in the particles vector. Each paint
 * calls start, which spawns spawnsPerTick particles every spawnInterval frames and ages the
 * template. It then draws the subclass background and steps every live particle through a small
 * state machine. Particles come from one static 200-slot pool shared by every Task, and a slot's
 * active flag marks it as in use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Task extends Widget
{
  public int spawnInterval = 10;
  /**
   * Set to 1 by setSpawnRate. start divides by it, so setSpawnRate must run before the first
   * start.
   */
  private int intervalDivisor;
  private int frameCounter;
  private int spawnsPerTick;
  public int baseSpeed;
  public int speedJitter;
  public int angle;
  Sprite animationSet;
  Particle template;
  int animationId;
  boolean mirrorX;
  boolean mirrorY;
  public int anchorX;
  public int anchorY;
  private static Particle[] pool;
  private static int poolIndex = 0;
  private static int poolMark = 0;

  public Vector particles; //粒子

  public abstract void spawnParticle();

  public abstract void reset();

  public final void setAnimationSet(Sprite animationSet)
  {
    this.animationSet = animationSet;
  }

  /**
   * Moves the template immediately. The angle takes effect only at the next reset, which reads it
   * into the velocity.
   */
  public final void setPosition(int x, int y, int angle)
  {
    this.template.setPos(x, y);
    this.angle = angle; }

  public final void configure(Sprite animationSet, int animationId, boolean mirrorX, boolean mirrorY)
  {
    this.template.setAnimationSet(animationSet);
    this.animationId = animationId;
    this.mirrorX = mirrorX;
    this.mirrorY = mirrorY;
  }

  public final void setSpeed(int baseSpeed, int speedJitter, int unused)
  {
    this.baseSpeed = baseSpeed;
    this.speedJitter = speedJitter;
  }

  /**
   * The template gets max life maxLife and current life initialLife, in that argument order.
   */
  public final void setSpawnRate(int maxLife, int initialLife, int interval, int sequenceId, int unused, int spawnsPerTick)
  {
    this.template.setLife(maxLife, initialLife);
    this.spawnInterval = interval;
    this.intervalDivisor = 1;
    this.frameCounter = 0;
    this.spawnsPerTick = spawnsPerTick;
  }

  /**
   * Spawns only on frames where frameCounter is a multiple of the interval, which is clamped to at
   * least 1, and only while the template's life is not below its max. With interval 3, it spawns
   * on frames 0, 3 and 6. The template ages by one on every call either way.
   */
  protected void start()
  {
    int i;
    if ((i = this.spawnInterval / this.intervalDivisor) <= 0)
      i = 1;
    if ((this.frameCounter % i == 0) && (!this.template.hasAged()))
      for (int j = 0; j < this.spawnsPerTick; j++)
        spawnParticle();
    this.template.decayLife();
    this.frameCounter += 1;
  }

  public final void stop() {
    this.template.active = false;
  }

  public final void update(int x, int y)
  {
  }

  /**
   * Scans from poolIndex. An empty slot gets a new particle, an inactive one is reactivated, and
   * an active one is skipped. If every slot is active, the scan completes one full lap and returns
   * the particle at the starting slot while it is still in use.
   */
  public final Particle acquireParticle() {
    if (pool == null)
      pool = new Particle[200];
    poolMark = poolIndex;
    while (true) {
      if (pool[poolIndex] == null) {
        pool[poolIndex] = new Particle();
        pool[poolIndex].active = true;
      } else if (!pool[poolIndex].active) {
        pool[poolIndex].active = true;
      } else {
        advancePoolIndex();
        // keep searching until every slot has been tried once
        if (poolIndex != poolMark)
          continue;
      }
      return pool[poolIndex];
    }
  }

  public static void advancePoolIndex() {
    poolIndex += 1;
    if (poolIndex >= 200)
      poolIndex = 0;
  }

  public abstract void renderBackground(Graphics graphics, int x, int y);

  public abstract void renderParticle(Graphics graphics, Particle particle, int x, int y);

  public abstract void onParticleExpire();

  public abstract int getLifeLimit();

  public final void paint(Graphics g, int x, int y)
  {
    paintOverlay(g, x, y);
  }

  /**
   * Order matters: start spawns and ages the template first, and nothing is drawn once the
   * template is dead.
   */
  public final void paintOverlay(Graphics graphics, int x, int y)
  {
    start();
    if ((this.template != null) && (!this.template.isDead()))
      this.renderBackground(graphics, x, y);
    else
      return;

    {
      if (this.particles != null) {
        for (int j = 0; j < this.particles.size(); j++) {
          Particle particle;
          // Dead entries are removed and j is stepped back, so the element shifted into slot j is
          // not skipped.
          if ((particle = (Particle)this.particles.elementAt(j)) == null || particle.isDead()) {
            this.particles.removeElementAt(j);
            j--;
            continue;
          }
          this.renderParticle(graphics, particle, x, y);
          // State 2 moves and ages the particle until life drops below max life, then state 6
          // moves and ages it until life goes negative, and state 3 kills and removes it. State 7
          // ages the particle in place until life is below getLifeLimit, then moves it to state 2.
          switch (particle.getState()) {
          case 2:
            particle.update();
            this.onParticleExpire();
            particle.decayLife();
            if (particle.getLife() < particle.getMaxLife()) {
              particle.setState(6);
            }
            break;
          case 3:
            particle.update();
            particle.setState(0);
            particle.kill();
            this.particles.removeElementAt(j);
            j--;
            break;
          case 6:
            particle.update();
            this.onParticleExpire();
            particle.decayLife();
            if (particle.getLife() < 0) {
              particle.setState(3);
            }
            break;
          case 7:
            particle.decayLife();
            if (particle.getLife() < this.getLifeLimit()) {
              particle.setState(2);
            }
            break;
          default:
            particle.update();
          }
        }
      }
    }
  }

  public final int getPriority()
  {
    return this.template.getY();
  }

  public final boolean isVisible()
  {
    if ((this.template != null) && (!this.template.isDead())) {
      return true;
    }
    return false;
  }

  public final boolean isFloating()
  {
    return false;
  }

  public final void deactivate()
  {
  }
}
