/*
 * Each frame, gathers the player-driven entries and ten queued slot entries into one array,
 * updates each one, and sorts the visible ones into a draw order before painting them. Entries in
 * state 5 are skipped, invisible ones are deactivated, and state-2 entries are painted at once
 * through paintOverlay, outside the sorted pass. The arrays grow on demand and are dropped by
 * releaseAll, and the next renderAll allocates them again.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    private static Widget[] active = null;
    static Widget[] ordered;
    static int count;
    private static int limit;

    /**
     * renderAll reads this: 5 skips the widget, 2 sends it to the overlay path, and 1 and 3 change
     * where it goes in the draw order.
     */
    public short state = 0;

    abstract void update(int x, int y);

    abstract void deactivate();

    abstract void paint(Graphics graphics, int x, int y);

    abstract void paintOverlay(Graphics graphics, int x, int y);

    abstract int getPriority();

    abstract boolean isVisible();

    abstract boolean isFloating();

    public static void renderAll(final Graphics graphics, final int x, final int y) {
        int size = Player.poolEnd + 10;
        // The arrays are reallocated only when they are too small, so they never shrink between
        // frames.
        if (active == null || active.length < size) {
            active = null;
            active = new Widget[size];
            ordered = new Widget[size];
        }
        limit = size;
        // size is reused here as the copy offset: the first Player.poolEnd entries come from
        // Sprite2.sprites, and the ten SlotQueue slots follow. Both source arrays must be at least
        // that long, or arraycopy throws.
        System.arraycopy(Sprite2.sprites, 0, active, 0, size = Player.poolEnd);
        System.arraycopy(SlotQueue.slots, 0, active, size, 10);
        Widget.count = 0;
        for (int i = 0; i < limit; ++i) {
            final Widget widget;
            if ((widget = active[i]) != null && widget.state != 5) {
                widget.update(x, y);
                if (widget.isVisible()) {
                    if (widget.state != 2) {
                        // find the insertion point that keeps the draw order sorted
                        int i2 = 0;
                        while (i2 < Widget.count) {
                            boolean b;
                            if (widget.state == 3) {
                                b = (Widget.ordered[i2].state == 3 && 0L < 0L);
                            } else if (Widget.ordered[i2].state != 3) {
                                if (Widget.ordered[i2].state != 1) {
                                    if (widget.state == 1) {
                                        b = true;
                                    } else if (widget.isFloating()) {
                                        // Painting runs in array order, so a later entry is drawn
                                        // on top. A floating widget is placed before entries of
                                        // equal priority, while a non-floating widget goes after
                                        // them and keeps its arrival order.
                                        b = (Widget.ordered[i2].getPriority() < widget.getPriority());
                                    } else {
                                        b = (Widget.ordered[i2].getPriority() <= widget.getPriority());
                                    }
                                } else {
                                    b = false;
                                }
                            } else {
                                b = true;
                            }
                            if (b) {
                                i2++;
                                continue;
                            }
                            break;
                        }
                        // Shifts the tail right by one to open position i2. ordered has as many
                        // entries as active, so count never overflows it.
                        System.arraycopy(Widget.ordered, i2, Widget.ordered, i2 + 1, Widget.count - i2);
                        Widget.ordered[i2] = widget;
                        ++Widget.count;
                    } else {
                        widget.paintOverlay(graphics, x, y);
                    }
                } else {
                    widget.deactivate();
                }
            }
        }
        // This runs after every update and before any sorted paint.
        Game.clearDrawnFlags();
        for (int i = 0; i < Widget.count; ++i) {
            Widget.ordered[i].paint(graphics, x, y);
        }
        Sprite2.updateAll();
    }

    public static void releaseAll() {
        // Setting the arrays to null forces the next renderAll to allocate them again.
        Sprite2.reset();
        Widget.active = null;
        Widget.ordered = null;
    }
}
