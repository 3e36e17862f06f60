/**
 * Pairs a primary Sprite2 with an optional secondary one. bindSecondary places the secondary at
 * the primary's position, and resetState disables both, sets their deadlines to -1 and stops the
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

  public final Sprite2 getPrimary() { return this.primary; }

  public final void bindSecondary(Sprite2 secondary)
  {
    this.secondary = secondary;
    this.secondary.posX = this.primary.posX;
    this.secondary.posY = this.primary.posY;
  }

  public final void resetState() {
    this.primary.disabled = true;
    this.primary.deadline = -1L;
    if (this.secondary != null) {
      this.secondary.disabled = true;
      this.secondary.loops = false;
      this.secondary.deadline = -1L;
    }
  }
}
