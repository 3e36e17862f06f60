/*
 * Represents a single particle whose numeric state is packed into a short array. The slots are: 0
 * life, 1-2 position, 3-4 velocity, 5-6 acceleration, 7 state, 8 max life, 9 sequence id, 10 frame
 * id, 11 frame step (also the square size when no Sprite is set), 12 ticks in the current step,
 * and 13 damping. Velocities are in sixteenths of a pixel per update. The Task pool flips active
 * to hand particles out, and paintOverlay drives update and decayLife each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle
{
  public boolean active = false;
  public int color;
  private static byte fieldCount = 14;

  /**
   * Every write is cast to short, so values past 32767 wrap.
   */
  private short[] state = new short[fieldCount];

  private Sprite animations = null;
  public boolean finished = false;
  private Combatant owner;

  public final void setPos(int x, int y)
  {
    this.state[1] = (short)x;
    this.state[2] = (short)y;
  }

  public final int getX()
  {
    return this.state[1];
  }

  public final int getY() {
    return this.state[2];
  }

  /**
   * Y is negated because screen y grows downward, so 90 degrees points up. Speed 240 at angle 0
   * gives vx 240, which is 15 pixels per update.
   */
  public final void setVelocity(int speed, int angle) {
    this.state[3] = (short)(speed * ArrayUtils.cosScaled(angle) / 100);
    this.state[4] = (short)(-speed * ArrayUtils.sinScaled(angle) / 100);
  }

  public final void setAcceleration(int speed, int angle) {
    this.state[5] = (short)(speed * ArrayUtils.cosScaled(angle) / 100);
    this.state[6] = (short)(-speed * ArrayUtils.sinScaled(angle) / 100);
  }

  /**
   * Damping in slot 13 is subtracted from both velocity components on each update.
   */
  public final void clearDamping(int unused) {
    this.state[13] = 0;
  }

  /**
   * Argument order is max life first, current life second.
   */
  public final void setLife(int maxLife, int life) {
    this.state[8] = (short)maxLife;
    this.state[0] = (short)life;
  }

  public final int getMaxLife()
  {
    return this.state[8];
  }

  public final int getLife()
  {
    return this.state[0];
  }

  public final void setState(int newState)
  {
    this.state[7] = (short)newState;
  }

  public final int getState() {
    return this.state[7];
  }

  /**
   * Size shares slot 11 with the animation frame step, so a later setAnimation resets it to 0.
   */
  public final void setColorAndSize(int color, int size) {
    this.color = color;
    this.state[11] = (short)size;
  }

  public final void setAnimationSet(Sprite animations) {
    this.animations = animations;
  }

  public final Sprite getAnimationSet() {
    return this.animations;
  }

  public final int getFrameId()
  {
    return this.state[10];
  }

  public final void setOwner(Combatant combatant) {
    this.owner = combatant;
  }

  public final Combatant getOwner() {
    return this.owner;
  }

  /**
   * Does nothing without a Sprite, or when the sequence is already playing and force is not set.
   * Otherwise it restarts at step 0 with the sequence's first frame id.
   */
  public final void setAnimation(int animationId, boolean force)
  {

    if (this.animations == null || (!force && this.state[9] == animationId)) {
      return;
    }
    this.state[9] = (short)animationId;
    this.state[11] = 0;
    this.state[10] = (short)this.animations.getSequenceByte(this.state[9], 0);
    this.state[12] = 0;
    this.finished = false;
  }

  public final boolean isDead()
  {
    if ((this.state[0] <= 0) || (!this.active))
      return true;
    return false;
  }

  /**
   * True once life is below max life; Task.start stops spawning from a template in this state.
   */
  public final boolean hasAged()
  {
    if (this.state[0] < this.state[8])
      return true;
    return false;
  }

  public final void kill()
  {
    this.state[0] = 0;
    this.active = false;
  }

  public final void decayLife()
  {
    short[] values = this.state;
    values[0] = ((short)(values[0] - 1));
  }

  public final int getSize()
  {
    return this.state[11];
  }

  /**
   * Acceleration minus damping is added only when the velocity or acceleration component is
   * non-zero, so a resting particle with damping stays at rest. Position moves by velocity >> 4,
   * which rounds toward negative infinity, so velocity -1 still moves one pixel left or up.
   */
  public final void update()
  {
    if ((this.state[3] != 0) || (this.state[5] != 0))
      this.state[3] += (short)(this.state[5] - this.state[13]);
    if ((this.state[4] != 0) || (this.state[6] != 0)) {
      this.state[4] += (short)(this.state[6] - this.state[13]);
    }
    this.state[1] += (short)(this.state[3] >> 4);
    this.state[2] += (short)(this.state[4] >> 4);
    if (this.animations != null) {
      short[] values = this.state;
      values[12] = ((short)(values[12] + 1));
      // When the tick count reaches the current step's span, the next step is taken. Past the last
      // step, it wraps to 0 and sets finished.
      if (this.state[12] >= this.animations.getSequenceSpan(this.state[9], this.state[11])) {
        values = this.state;
        values[11] = ((short)(values[11] + 1));
        if (this.state[11] >= this.animations.getSequenceLength(this.state[9])) {
          this.state[11] = 0;
          this.finished = true;
        }
        this.state[10] = (short)this.animations.getSequenceByte(this.state[9], this.state[11]);
        this.state[12] = 0;
      }
    }
  }

  public final void render(Graphics graphics, int cameraX, int cameraY, boolean mirrorX, boolean mirrorY)
  {
    // Without a Sprite, the particle is drawn as a filled square of side slot 11 in its colour,
    // offset by the camera.
    if (this.animations == null) {
      graphics.setColor(this.color);
      graphics.fillRect(this.state[1] - cameraX, this.state[2] - cameraY, this.state[11], this.state[11]);
      return;
    }
    this.animations.paintFrame(graphics, this.state[1] - cameraX, this.state[2] - cameraY, mirrorX, mirrorY, this.state[10], true);
  }
}
