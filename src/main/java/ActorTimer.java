/**
 * Pairs a primary Sprite2 with an optional secondary one. attach places the secondary at
 * the primary's position, and dispose disables both, sets their deadlines to -1 and stops the
 * secondary looping.
 */
final class ActorTimer
{
  private Sprite2 primary;
  private Sprite2 secondary;
  public ActorTimer(Player player, Sprite2 primary)
  {
    this.primary = primary;
  }

  public final Sprite2 getSprite() { return this.primary; }

  public final void attach(Sprite2 secondary)
  {
    this.secondary = secondary;
    this.secondary.posX = this.primary.posX;
    this.secondary.posY = this.primary.posY;
  }

  public final void dispose() {
    this.primary.disabled = true;
    this.primary.lifetime = -1L;
    if (this.secondary != null) {
      this.secondary.disabled = true;
      this.secondary.loops = false;
      this.secondary.lifetime = -1L;
    }
  }
}
