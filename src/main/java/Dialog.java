/*
 * Runs the one modal dialog the game shows at a time (notice, timed box, text boxes, bottom
 * prompt, fixed menu, scrolling menu) and also draws frames, sprites, gauges, bitmap text and
 * image-strip digits. The active dialog lives in static fields: a show* method sets mode, labels,
 * labelGlyphs, widgets and a mode-specific layout array, render runs handleInput then paintCurrent
 * each frame, and clearDialog resets everything. Strings become glyph ids through toGlyphs, which
 * uses GB2312 bytes and the tables read by loadFontData. drawGlyph then plots those ids pixel by
 * pixel from fontData with a 12-entry per-row palette, so loadFontData must run before any glyph
 * text is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog
{
  /**
   * Instance link used for refreshScreen, currentView and drawItemIcon; the dialog state itself is
   * static and shared by every Dialog.
   */
  private Game game;
  /**
   * Menu option strings in modes 4 and 5, the tab title in mode 2, or a one-element array holding
   * null in mode 1; its length bounds every selection index.
   */
  private static String[] labels = null;
  /**
   * Glyph arrays built from labels by index in modes 4 and 5, measured for row width and painted
   * instead of the raw strings.
   */
  private static short[][] labelGlyphs;
  /**
   * Every show method builds a one-element array, and only widgets[0] is ever read.
   */
  private static TextPane[] widgets = null;
  /**
   * Slot meaning depends on mode. Mode 0 holds x, y and a frame countdown. Modes 4 and 5 hold [0]
   * the selected index, [1],[2] the body position, [3] the row width, [4] the row x and [5] the
   * first row y. Mode 5 adds the frame rectangle in [6..9], the scroll flag [10], the bar height
   * [11], the list height [12], the row step [13], the visible rows [14], the first visible index
   * [15] and the row height [16].
   */
  private static short[] layout = null;

  /**
   * -1 means no dialog; handleInput and paintCurrent switch on it, and a value with no case does
   * nothing in either.
   */
  private static byte mode = -1;
  /**
   * Passed back unchanged to onDialogResult when a mode 5 selection is confirmed.
   */
  private static byte listAction = 0;
  /**
   * Sideways marquee offset for the selected label in mode 5 when it is wider than its row; every
   * up or down move resets it to 0.
   */
  private static int scrollTick = 0;
  /**
   * Pixel position of the selection in the mode 5 list; it moves by layout[13] per step, so it
   * always equals the selected index times the row step, and it sets the scroll bar thumb
   * position.
   */
  private static int scrollPos = 0;

  /**
   * Scroll bar colors: outlineColor for the track pieces, thumbColor for the end dots and the
   * thumb, trackColor for the inner line.
   */
  private int outlineColor = -16777168;
  private int thumbColor = -16429991;
  private int trackColor = -7020820;
  /**
   * Read as eight (dx, dy) pairs, where pair i sits at index i<<1. drawPieGauge scales each pair
   * by 8 from the gauge center to get the fixed vertex of eighth i.
   */
  private static byte[] cornerDirs = { 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1 };

  /**
   * Each palette has 12 colors, one per glyph pixel row. drawGlyph uses plane[row] when
   * highlighted and plane[11] otherwise. drawBitmapGlyph reuses the last entry for rows past 11.
   */
  private int[] normalPalette = { 15327782, 15327782, 15327782, 15258371, 15258371, 250459935, 250459935, 15768605, 15895065, 15895065, 15895065, 15895065 };

  private int[] whitePalette = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };

  private int[] redPalette = { 16772581, 16770265, 16767433, 16763830, 16759969, 16755850, 16751219, 16742724, 16746843, 16742724, 16738863, 16732172 };

  private int[] cyanPalette = { 14090227, 14090227, 14090227, 12386294, 10158078, 7600127, 4845311, 2090735, 56830, 51174, 51174, 51174 };

  private int[] blackPalette = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * One mask per bit column, most significant bit first; a pixel is set when (rowData & mask)
   * equals mask, which also holds for the sign bit because both sides widen the same way.
   */
  private byte[] bitMasks = { -128, 64, 32, 16, 8, 4, 2, 1 };
  /**
   * 24 bytes per glyph (12 rows of two bytes each), indexed by glyph id times 24; filled by
   * loadFontData.
   */
  private byte[] fontData;
  /**
   * charTable[row][k] is the glyph offset for the k-th listed code of a GB2312 row; decodeChar
   * adds 98 to it. Rows stored with size 0 stay null.
   */
  private short[][] charTable;
  /**
   * Flat list of trail-byte columns (trail minus 161). charOffsets[row] is where a row's run
   * starts, and the next entry, or the end of the list for the last row, is where it stops.
   */
  private short[] charCodes;
  private short[] charOffsets;
  /**
   * Raw byte blocks read by loadSprites, one per entry in the resource; unloadSprites sets it to
   * null.
   */
  public byte[][] sprites;
  /**
   * Shared scratch buffer: drawDigits appends a value to count its characters and empties it again
   * right away.
   */
  private static StringBuffer digitBuffer = new StringBuffer();

  Dialog(Game g)
  {
    this.game = g;
  }

  /**
   * Mode 0 notice centered on the 240x320 screen; because shift binds looser than minus, a
   * contentWidth of 200 gives x = (240-200)>>1 = 20. layout[2] starts at 50 and handleInput counts
   * it down once per frame.
   */
  public static void showNotice(String text, int lifetime)
  {
    mode = 0;

    widgets = new TextPane[1];
    widgets[0] = new TextPane(1, 230, 100, -16777216, -16777216, -3874, 3);

    widgets[0].setText(text, false);

    layout = new short[] { (short)(240 - widgets[0].contentWidth >> 1), (short)(320 - widgets[0].viewHeight >> 1), 50 };
  }
  
  /**
   * Mode 6 box; paintCurrent draws its frame at layout[2]-10, layout[3]-10 with size layout[4]+20
   * by layout[5]+20, which is 0,0,240,320, the full screen. handleInput has no case for mode 6, so
   * only clearDialog closes it.
   */
  public static void showTimedBox(String text, int lifetime, int arg2, int arg3, boolean staticMode) {
	    mode = 6;

	    widgets = new TextPane[1];

	    widgets[0] = new TextPane(1, 220, 300, -1, -1, 1654360, 2, 0);

	    widgets[0].setText(text, true);
	    widgets[0].clearOverflow(false);

	    layout = new short[] { (short)(240 - widgets[0].contentWidth >> 1), (short)(320 - widgets[0].viewHeight >> 1), 10, 10, 220, 300 };
	  }

  /**
   * Mode 1 box 144 wide at x 48 and the given y. The substitution is set before setText, and
   * clearOverflow(false) follows the text. Input only calls widgets[0].update(), so handleInput
   * never closes it.
   */
  public static void showButtonBox(String title, String body, String substitution, int x, int y, int width, int height, int color, boolean keepOverflow)
  {
    mode = 1;

    labels = new String[] { null };

    widgets = new TextPane[1];
    widgets[0] = new TextPane(2, 144, 46, 0 | 0xFF000000, 0 | 0xFF000000, 16444329, 0);

    widgets[0].setSubstitution(substitution, false);
    widgets[0].setText(body, false);
    widgets[0].clearOverflow(false);

    layout = new short[] { 48, (short)y };
  }

  /**
   * Mode 3 box at x,y of the given size. When a title exists it is prefixed with the inline markup
   * string and joined to the body by a newline. clearOverflow runs only when keepOverflow is false.
   */
  public static void showTitledBox(String title, String body, int x, int y, int width, int height, int color, boolean keepOverflow)
  {
    mode = 3;

    widgets = new TextPane[1];
    widgets[0] = new TextPane(0, width, height, color | 0xFF000000, color | 0xFF000000, 16444329, 2);

    if (title != null)
      widgets[0].setText("`cfffc00`sH" + title + "`d\n" + body, false);
    else
      widgets[0].setText(body, false);

    if (!keepOverflow) {
      widgets[0].clearOverflow(false);
    }
    layout = new short[] { (short)x, (short)y };
  }

  /**
   * Same mode 1 box as showButtonBox, but with caller-given position and size and no substitution.
   */
  public static void showInfoBox(String title, String body, int x, int y, int width, int height, int color, boolean keepOverflow)
  {
    mode = 1;

    labels = new String[] { null };

    widgets = new TextPane[1];
    widgets[0] = new TextPane(2, width, height, 0 | 0xFF000000, 0 | 0xFF000000, 16444329, 0);

    widgets[0].setText(body, false);
    widgets[0].clearOverflow(false);

    layout = new short[] { (short)x, (short)y };
  }

  /**
   * Mode 2 prompt anchored to the screen bottom, with the speaker's name in a tab above it. With
   * fontHeight 12: tabHeight = 16, paneHeight = 28, boxHeight = 44, boxY = 276, text at (10, 284).
   * layout[6] holds heroIcon, drawn when it is above -1, and layout[7] holds tabHeight.
   */
  public static void showPrompt(String speaker, String body, int heroIcon)
  {
    mode = 2;

    labels = new String[] { speaker };

    widgets = new TextPane[1];

    int tabHeight = ArrayUtils.fontHeight + 4;
    int paneHeight = (ArrayUtils.fontHeight << 1) + 4;
    int boxHeight = paneHeight + 16;
    int boxY = 320 - boxHeight;

    widgets[0] = new TextPane(1, 220, paneHeight, 0, -16777216, -332887, 2, 4);

    widgets[0].setText(body, false);
    widgets[0].setMode(1);

    layout = new short[] { 10, (short)(boxY + 8), 0, (short)boxY, 240, (short)boxHeight, (short)heroIcon, (short)tabHeight };
  }

  /**
   * Mode 4 vertical menu with 20 px rows. layout[0] receives x, so x is the first highlighted
   * index, not a coordinate. The body and all rows are centered together vertically.
   */
  public static void showMenu(String body, String[] options, int x, int y)
  {
    mode = 4;
    listAction = 0;
    layout = new short[6];

    layout[3] = 0;

    labels = options;
    // A null options array gives zero glyph rows.
    labelGlyphs = new short[(labels == null ? 0 : labels.length)][];

    int count = labelGlyphs.length;

    for (int i = 0; i < count; i++) {
      labelGlyphs[i] = Game.dialog.toGlyphs(options[i]);
    }
    for (int i = 0; i < count; i++) {
      int textWidth = ArrayUtils.measureWidth(labelGlyphs[i]);

      // Row width becomes the widest label plus 4 px, so every highlight bar is the same width.
      if (layout[3] < textWidth + 4) {
        layout[3] = (short)(textWidth + 4);
      }
    }

    widgets = new TextPane[1];
    widgets[0] = new TextPane(0, 192, 0, 16259353, -16777216, -12224103, 5);

    if (body != null) {
      widgets[0].setText(body, true);
    } else {
      widgets[0].setText("", true);
    }

    layout[0] = (short)x;
    layout[1] = (short)(0 + (240 - widgets[0].contentWidth >> 1));
    // Block height is the body height (only when a body exists) plus 20 per option, then centered
    // in the 320 px screen.
    layout[2] = (short)(0 + (320 - ((body != null ? widgets[0].viewHeight : 0) + labels.length * 20) >> 1));
    layout[4] = (short)(0 + (240 - layout[3] >> 1));
    layout[5] = (short)(layout[2] + (body != null ? widgets[0].viewHeight : 0));
  }

  /**
   * Mode 5 list with 28 px rows, at most four visible at a time. It requests a camera reset, and
   * all selections are reported back to the current view rather than closing the dialog.
   */
  public static void showScrollMenu(String body, String[] options, int maxWidth, int action, boolean render)
  {
    Game.cameraResetPending = true;

    mode = 5;
    listAction = (byte)action;
    layout = new short[17];

    layout[3] = 0;

    labels = options;
    labelGlyphs = new short[(labels == null ? 0 : labels.length)][];

    int count = labelGlyphs.length;

    for (int i = 0; i < count; i++) {
      labelGlyphs[i] = Game.dialog.toGlyphs(options[i]);
    }
    int visibleRows = 4;
    boolean scrollable = false;

    // More than four options turns on scrolling and adds 6 px of padding per side for the bar;
    // e.g. maxWidth 200 with 6 options gives scrollPad 14 and layoutWidth 172.
    if (count > 4)
      scrollable = true;
    else {
      visibleRows = count;
    }
    int scrollPad = 8 + (scrollable ? 6 : 0);
    int layoutWidth = maxWidth - (scrollPad << 1);

    widgets = new TextPane[1];
    widgets[0] = new TextPane(0, layoutWidth, 0, -16777216, -16777216, -4396560, 4);

    if (body != null) {
      widgets[0].setText(body, true);
    } else {
      widgets[0].setText("", true);
    }
    widgets[0].setSmooth(false);

    for (int i = 0; i < count; i++) {
      int textWidth = ArrayUtils.measureWidth(labelGlyphs[i]);

      if (layout[3] < textWidth + 4) {
        layout[3] = (short)(textWidth + 4);
      }
    }

    int bodyWidth = widgets[0].contentWidth;

    // Row width is the larger of the widest label plus 4 and the body width, then capped to
    // layoutWidth; labels wider than the cap scroll sideways in paintCurrent.
    if (layout[3] < bodyWidth) {
      layout[3] = (short)bodyWidth;
    }
    if (layout[3] > layoutWidth) {
      layout[3] = (short)layoutWidth;
    }
    int totalWidth = layout[3];
    // With 6 options this adds 4 * 28 = 112 px of rows to the body height; the frame at
    // layout[6..9] extends scrollPad left and right and 8 px above and below.
    int viewHeight = widgets[0].viewHeight + 28 * (count > visibleRows ? visibleRows : count);
    int x0 = 240 - layout[3] >> 1;
    int y0 = 320 - viewHeight >> 1;

    layout[0] = 0;
    layout[1] = (short)(240 - widgets[0].contentWidth >> 1);
    layout[2] = (short)y0;
    layout[16] = 28;
    layout[4] = (short)(240 - layout[3] >> 1);
    layout[5] = (short)(layout[2] + 1 + (body != null ? widgets[0].viewHeight : 0));
    layout[6] = (short)(x0 - scrollPad);
    layout[7] = (short)(y0 - 8);
    layout[8] = (short)(totalWidth + (scrollPad << 1));
    layout[9] = (short)(viewHeight + 16);
    layout[10] = (short)(scrollable ? 1 : 0);
    // With 4 visible and 6 total rows: bar height 110, list height 168. Because scrolling needs
    // more than four rows, layout[12] - layout[13] is always positive whenever the bar is drawn.
    layout[11] = (short)(visibleRows * 28 - 2);
    layout[12] = (short)(count * 28);
    layout[13] = 28;
    layout[14] = (short)visibleRows;
    layout[15] = 0;
    scrollPos = 0;
  }

  /**
   * Puts the mode 5 selection on row index, with the window scrolled down to it as the keys would
   * leave it, so a list shown again stays where it was.
   */
  public static void select(int index)
  {
    layout[0] = (short)index;
    layout[15] = (short)(index < layout[14] ? 0 : index - (layout[14] - 1));
    scrollPos = index * layout[13];
  }

  /**
   * Resets all shared dialog state; paintCurrent then draws nothing because -1 has no case.
   */
  public static void clearDialog()
  {
    mode = -1;
    labels = null;
    labelGlyphs = null;
    widgets = null;
    layout = null;
  }

  /**
   * Input runs first so a dialog closed this frame is not painted this frame.
   */
  public final void render(Graphics g) {
    handleInput();
    paintCurrent(g);
  }

  /**
   * Advances the active dialog by one frame of input. In modes 4 and 5 it returns the index
   * selected before this frame's keys; otherwise it returns -1. It returns 0 without touching
   * state when Game.isChecksum8Valid() is true.
   */
  public final short handleInput() {
    short result = -1;

    if (Game.isChecksum8Valid()) {
      return 0;
    }
    switch (mode) {
    case 0:
      // Countdown started at 50 in showNotice; the notice closes once it goes below 0 or the
      // confirm mask is pressed.
      layout[2] -= 1;

      if ((Game.isKeyPressed(65568)) || (layout[2] < 0)) {
        // Keys are cleared first so the closing press does not also reach the game; movement and
        // input are then released.
        Game.clearKeys();
        Game.messageShown = false;
        Game.messageWait = false;
        clearDialog();
      }
      break;
    case 1:
      widgets[0].update();
      break;
    case 2:
      if (widgets[0].update()) {
        Game.clearKeys();
        clearDialog();

        // For these two messageCode values, both input flags are released and a stats overlay is closed
        // with a screen refresh; any other value only unpauses input.
        if ((Game.messageCode == -300) || (Game.messageCode == -101)) {
          Game.messageShown = false;
          Game.messageWait = false;

          if (Game.drawingStats) {
            Game.drawingStats = false;
            game.refreshScreen();
          }
        } else {
          Game.messageShown = false;
        }
      }
      break;
    case 3:
      widgets[0].update();
      break;
    case 4:
      // Captured before any move, so the caller sees the selection that was shown this frame.
      result = layout[0];
      if (Game.isKeyPressed(16388)) {
        layout[0] -= 1;

        // Up from index 0 wraps to the last option; down from the last wraps to 0.
        if (layout[0] < 0)
          layout[0] = (short)(labels.length - 1);
        break;
      }
      if (Game.isKeyPressed(33024)) {
        layout[0] += 1;

        if (layout[0] >= labels.length)
          layout[0] = 0;
        break;
      }
      if ((Game.isKeyPressed(65568)) || (Game.isKeyPressed(131072))) {
        Game.clearKeys();
        // The chosen index goes to MenuHandler.select while the dialog is still set, and the
        // dialog is cleared afterwards.
        MenuHandler.select(layout[0]);
        clearDialog();
        break;
      }
      if (Game.isKeyPressed(262144)) {
        MenuHandler.cancel();
        clearDialog();
      }

      break;
    case 5:
      result = layout[0];

      if (Game.isKeyPressed(16388)) {
        if (labels != null)
        {
          // Up moves scrollPos one row step; from 0 it wraps to the last row, e.g. 168 - 28 = 140
          // for 6 rows.
          scrollPos -= layout[13];

          if (scrollPos < 0) {
            scrollPos = (layout[12] - layout[13]);
          }

          layout[0] -= 1;

          if (layout[0] < 0) {
            layout[0] = (short)(labels.length - 1);
            // Wrapping to the last option puts it at the bottom of the window: 6 options and 4
            // visible give index 5 and first visible 5 - 3 = 2.
            layout[15] = (short)(layout[0] - (layout[14] - 1));
          }

          // Moving above the window pulls its top up to the selection.
          if ((layout[0] >= 0) && (layout[0] < layout[15])) {
            layout[15] = layout[0];

            if (layout[15] < 0) {
              layout[15] = 0;
            }

          }

          scrollTick = 0; } break;
      }if (Game.isKeyPressed(33024)) {
        if (labels != null)
        {
          scrollPos += layout[13];

          // Passing the end wraps scrollPos to 0, in step with the index wrapping to 0 below.
          if (scrollPos + layout[13] > layout[12]) {
            scrollPos = 0;
          }
          layout[0] += 1;

          if (layout[0] >= labels.length) {
            layout[0] = 0;
            layout[15] = 0;
          }

          // Moving below the window pushes its top down: index 4 with top 0 gives 4 > 3, so top
          // becomes 1.
          if (layout[0] - layout[15] > layout[14] - 1) {
            layout[15] = (short)(layout[0] - (layout[14] - 1));
          }

          scrollTick = 0; } break;
      }if ((Game.isKeyPressed(65568)) || (Game.isKeyPressed(131072))) {
        Game.clearKeys();
        ((ForgeScreen)this.game.currentView).onDialogResult(listAction, layout[0]);
        break;
      }
      // Cancel also goes to the view's cancel, and the dialog state is left as it is.
      if (Game.isKeyPressed(262144)) {
        Game.clearKeys();
        ((ForgeScreen)this.game.currentView).cancel();
      }

      break;
    }

    return result;
  }

  /**
   * Draws the active dialog from layout; modes 1 and 3 draw only their text pane, and the others
   * add frames, rows or a scroll bar first.
   */
  public final void paintCurrent(Graphics g) {
    switch (mode) {
    case 0:
      // The frame reaches 10 px outside the text on every side, using style 1 with its default
      // fill.
      drawFrame(g, 1, layout[0] - 10, layout[1] - 10, widgets[0].contentWidth + 20, widgets[0].viewHeight + 20, -1);

      Sprite.resetClip(g);
      widgets[0].paint(g, layout[0], layout[1]);
      break;
    case 6:
      drawFrame(g, 2, layout[2] - 10, layout[3] - 10, layout[4] + 20, layout[5] + 20, 1654360);

      Sprite.resetClip(g);
      widgets[0].paint(g, layout[0], layout[1]);
      break;
    case 2:
    {
      if (labels[0] != null) {
        Sprite.resetClip(g);
        int tipWidth = ArrayUtils.stringWidth(labels[0]);
        // The title tab is right-aligned to the prompt box's right edge, and its height of
        // layout[7] + 6 ends exactly at the box top (tipY = boxY - height).
        int tipX = layout[2] + layout[4] - tipWidth - 20;
        int tipY = layout[3] - layout[7] - 6;

        drawFrame(g, 2, tipX, tipY, tipWidth + 20, layout[7] + 6, -1);

        g.setClip(tipX, tipY, tipWidth + 20, layout[7] + 6);
        ArrayUtils.drawOutlinedText(g, labels[0], 0, 0, tipX, tipY, tipWidth + 20, layout[7] + 6, 0, 3);

        if (layout[6] > -1) {
          Sprite.resetClip(g);

          // Hero icon drawn at the left screen edge just inside the box top.
          Game.getInstance().drawHeroIcon(g, layout[6], 0, layout[3] + 4, 0, 36);
        }
      }

      drawFrame(g, 2, layout[2], layout[3], layout[4], layout[5], -1);

      widgets[0].paint(g, layout[0], layout[1]);
      break; }
    case 1:
    case 3:
      widgets[0].paint(g, layout[0], layout[1]);
      break;
    case 4:
      Sprite.resetClip(g);
      widgets[0].paint(g, layout[1], layout[2]);

      // The selected row gets a button face 10 px wider on each side than the text area; its label
      // uses palette 5, and other rows use palette 2.
      for (int i = 0; i < labels.length; i++) {
        int buttonX = layout[4];
        int buttonY = layout[5] + i * 20;

        if (i == layout[0]) {
          drawButtonFace(g, buttonX - 10, buttonY + 1, layout[3] + 20, 18, true);
        }

        drawTextAligned(g, labelGlyphs[i], i == layout[0] ? 5 : 2, buttonX, buttonY + 1, layout[3], 18, 3, true);
      }

      break;
    case 5:
      drawFrame(g, 2, layout[6], layout[7], layout[8], layout[9], 12380656);
      widgets[0].paint(g, layout[1], layout[2]);

      short itemHeight = layout[16];

      // Draws only the window from the first visible index; showScrollMenu and the key handling
      // keep layout[15] + layout[14] within labels.length.
      for (int i = layout[15]; i < layout[15] + layout[14]; i++) {
        short buttonX = layout[4];
        int buttonY = layout[5] + itemHeight * (i - layout[15]);

        g.setClip(buttonX, buttonY, layout[3], itemHeight);

        int scrollOffset = 0;
        boolean overflowing = false;
        boolean drawFill = false;

        // A label overflows when it is wider than the row minus the 4 px inset on each side.
        if (layout[3] - 8 < ArrayUtils.measureWidth(labelGlyphs[i])) {
          overflowing = true;
        }
        if (i == layout[0]) {
          drawFill = true;

          // labels wider than the row scroll sideways while selected
          if (overflowing) {
            // The offset climbs 2 px per frame and, after passing the label width, restarts at
            // minus the row width. Since only values above 6 are applied, a 172 px row holds still
            // for about 90 frames before scrolling again.
            scrollTick += 2;

            if (scrollTick > ArrayUtils.measureWidth(labelGlyphs[i])) {
              scrollTick = -layout[3];
            }
            scrollOffset = scrollTick > 6 ? scrollTick : 0;
          }

          // With two or fewer visible rows only the selected row gets a face; with three or more
          // every row gets one, filled only for the selection.
          if (layout[14] < 3) {
            drawButtonFace(g, buttonX, buttonY + 1, layout[3], itemHeight - 2, true);
          }

        }

        if (layout[14] > 2) {
          drawButtonFace(g, buttonX, buttonY + 1, layout[3], itemHeight - 2, drawFill);
        }

        g.setClip(buttonX + 4, buttonY, layout[3] - 8, itemHeight);
        // Overflowing labels use align 6 (left edge, vertical center) so the marquee starts at the
        // text start; others use 3 (centered both ways).
        drawTextAligned(g, labelGlyphs[i], i == layout[0] ? 5 : 3, buttonX + 4 - scrollOffset, buttonY + 1, layout[3] - 8, itemHeight - 2, overflowing ? 6 : 3, true);
      }

      // scroll bar along the right edge of the list
      if (layout[10] == 1) {
        // Bar box starts 6 px left of the frame and spans its width, so the 3 px track sits 9 px
        // inside the frame's right edge.
        int barX = layout[6] - 6;
        short barY = layout[5];
        short barW = layout[8];
        short barH = layout[11];
        short totalHeight = layout[12];
        short rowHeight = layout[13];

        g.setClip(barX, barY, barW, barH);

        int trackX = barX + barW - 3;
        int trackY = barY + 3 - 1;
        int trackH = barH - 4;

        ArrayUtils.drawRectBorder(g, trackX, barY, 3, 3, 1, outlineColor);
        ArrayUtils.drawRectBorder(g, trackX, barY + barH - 3, 3, 3, 1, outlineColor);
        ArrayUtils.drawRectBorder(g, trackX, trackY, 3, trackH, 1, outlineColor);
        ArrayUtils.fillColorRect(g, trackX + 1, trackY + 1, 1, trackH - 2, trackColor);

        // Thumb length follows visible share: trackH 106 and 6 rows give (104 * 28) / 168 = 17 px,
        // never below 1.
        int thumbH = (trackH - 2) * rowHeight / totalHeight;

        if (thumbH < 1) {
          thumbH = 1;
        }
        // Thumb follows the selected row, not the window top: scrollPos 56 gives (104 - 17) * 56 /
        // 140 + 1 = 35.
        int thumbY = (trackH - 2 - thumbH) * scrollPos / (totalHeight - rowHeight) + 1;

        ArrayUtils.fillColorRect(g, trackX + 1, barY, 1, 1, thumbColor);
        ArrayUtils.fillColorRect(g, trackX, barY + 1, 1, 1, thumbColor);
        ArrayUtils.fillColorRect(g, trackX + 2, barY + 1, 1, 1, thumbColor);
        ArrayUtils.fillColorRect(g, trackX + 1, barY + barH - 1, 1, 1, thumbColor);
        ArrayUtils.fillColorRect(g, trackX, barY + barH - 2, 1, 1, thumbColor);
        ArrayUtils.fillColorRect(g, trackX + 2, barY + barH - 2, 1, 1, thumbColor);
        ArrayUtils.fillColorRect(g, trackX + 1, trackY + thumbY, 1, thumbH, thumbColor);
      }
      break;
    }
  }

  /**
   * Draws hero icon 0 at x,y; flags is not read.
   */
  public static void drawCornerIcon(Graphics g, int x, int y, int flags) {
    Game.getInstance().drawHeroIcon(g, 0, x, y, 0, 20);
  }

  /**
   * Draws a filled panel in one of four styles. The clip is first set to the frame. color -1 picks
   * the style's default fill, and OR with 0xFF000000 forces full alpha. Nested 1 px rectangles,
   * each inset by one more pixel, make the border. Styles 0 to 2 finish with a flipped corner
   * sprite at each corner. Style 3 has no corners, and any other style draws no fill or border but
   * still draws corner sprite 20.
   */
  public final void drawFrame(Graphics g, int style, int x, int y, int w, int h, int color)
  {
    Sprite.setClipRegion(g, x, y, w, h);

    int cornerSprite = 20;

    if (style == 0) {
      if (color == -1) {
        color = 16444329;
      }
      ArrayUtils.fillColorRect(g, x + 1, y + 1, w - 2, h - 2, color | 0xFF000000);
      g.setColor(276534);
      g.drawRect(x, y, w - 1, h - 1);
      g.drawRect(x + 2, y + 2, w - 5, h - 5);
      g.setColor(9756396);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      cornerSprite = 20;
    } else if (style == 1) {
      if (color == -1) {
        color = 16773342;
      }
      ArrayUtils.fillColorRect(g, x + 1, y + 1, w - 2, h - 2, color | 0xFF000000);
      g.setColor(1315860);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(13731859);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      g.setColor(9124109);
      g.drawRect(x + 2, y + 2, w - 5, h - 5);
      g.drawRect(x + 4, y + 4, w - 9, h - 9);
      g.setColor(15524917);
      g.drawRect(x + 3, y + 3, w - 7, h - 7);
      cornerSprite = 2;
    } else if (style == 2) {
      if (color == -1) {
        color = 16444329;
      }
      ArrayUtils.fillColorRect(g, x + 1, y + 1, w - 2, h - 2, color | 0xFF000000);
      g.setColor(657930);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(13855750);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      g.setColor(8795392);
      g.drawRect(x + 2, y + 2, w - 5, h - 5);
      cornerSprite = 4;
    } else if (style == 3) {
      if (color == -1) {
        color = 16444329;
      }
      ArrayUtils.fillColorRect(g, x + 2, y + 2, w - 4, h - 4, color | 0xFF000000);
      g.setColor(4784128);
      g.drawRect(x, y, w - 1, h - 1);
      g.drawRect(x + 2, y + 2, w - 5, h - 5);
      g.setColor(10849900);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      return;
    }

    // Sprites at x+w and y+h are flipped so each corner mirrors the top-left one; the clip set
    // above trims them to the frame.
    drawSprite(g, x, y, cornerSprite, false, false);
    drawSprite(g, x + w, y, cornerSprite, true, false);
    drawSprite(g, x, y + h, cornerSprite, false, true);
    drawSprite(g, x + w, y + h, cornerSprite, true, true);
  }

  /**
   * Ignores its position and size and always draws a style-0-like frame in the fixed rectangle at
   * 57,98, 125 by 137, with the given fill. It draws nothing when Game.isChecksum16Valid() is
   * true.
   */
  public final void drawBoxFrame(Graphics g, int x, int y, int w, int h, int fillColor)
  {
    if (Game.isChecksum16Valid()) {
      return;
    }
    Sprite.setClipRegion(g, 57, 98, 125, 137);

    ArrayUtils.fillColorRect(g, 58, 99, 123, 135, fillColor);
    g.setColor(276534);
    g.drawRect(57, 98, 124, 136);
    g.drawRect(59, 100, 120, 132);
    g.setColor(9756396);
    g.drawRect(58, 99, 122, 134);
    drawSprite(g, 57, 98, 20, false, false);
    drawSprite(g, 182, 98, 20, true, false);
    drawSprite(g, 57, 235, 20, false, true);
    drawSprite(g, 182, 235, 20, true, true);
  }

  /**
   * The two overlapping fills leave the four corner pixels unpainted, giving a cut-corner box;
   * innerColor then covers all but the 1 px rim.
   */
  public static void fillFramedRect(Graphics g, int x, int y, int w, int h, int fillColor, int innerColor) {
    Sprite.setClipRegion(g, x, y, w, h);

    g.setColor(fillColor);
    g.fillRect(x, y + 1, w, h - 2);
    g.fillRect(x + 1, y, w - 2, h);
    g.setColor(innerColor);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
  }

  /**
   * 1 px outline with the corner pixels skipped and one pixel set diagonally inside each corner,
   * which reads as rounded.
   */
  private static void drawRoundedOutline(Graphics g, int x, int y, int w, int h, int color)
  {
    g.setColor(color);
    g.fillRect(x + 1, y, w - 2, 1);
    g.fillRect(x + 1, y + h - 1, w - 2, 1);
    g.fillRect(x, y + 1, 1, h - 2);
    g.fillRect(x + w - 1, y + 1, 1, h - 2);
    g.fillRect(x + 1, y + 1, 1, 1);
    g.fillRect(x + w - 2, y + 1, 1, 1);
    g.fillRect(x + 1, y + h - 2, 1, 1);
    g.fillRect(x + w - 2, y + h - 2, 1, 1);
  }

  /**
   * Ignores its arguments and draws a fixed 176 by 204 page at 32,58: stacked rounded outlines, an
   * inner panel with a cut-corner box, and sprite 13 at the corners x 32 or 208 (32 + 176) and y
   * 58 or 262 (58 + 204).
   */
  public final void drawBackdrop(Graphics g, int x, int y, int w, int h)
  {
    Sprite.setClipRegion(g, 32, 58, 176, 204);

    int pageW = 176;
    int pageH = 204;

    ArrayUtils.fillColorRect(g, 33, 59, pageW - 2, pageH - 2, -12224103);
    drawRoundedOutline(g, 32, 58, pageW, pageH, 655364);
    drawRoundedOutline(g, 33, 59, pageW - 2, pageH - 2, 16777215);
    drawRoundedOutline(g, 34, 60, pageW - 4, pageH - 4, 16777215);
    drawRoundedOutline(g, 35, 61, pageW - 6, pageH - 6, 0);
    drawRoundedOutline(g, 36, 62, pageW - 8, pageH - 8, 16777215);
    drawRoundedOutline(g, 37, 63, pageW - 10, pageH - 10, 655364);
    drawRoundedOutline(g, 43, 82, pageW - 22, pageH - 35, 655364);
    drawRoundedOutline(g, 44, 83, pageW - 24, pageH - 37, 16777215);
    drawRoundedOutline(g, 45, 84, pageW - 26, pageH - 39, 655364);
    ArrayUtils.fillColorRect(g, 45, 84, pageW - 26, pageH - 39, -15122856);
    fillFramedRect(g, 50, 89, pageW - 36, pageH - 49, 16777215, 12380656);
    drawSpriteP(g, 32, 58, false, false);
    drawSpriteP(g, 208, 58, true, false);
    drawSpriteP(g, 208, 262, true, true);
    drawSpriteP(g, 32, 262, false, true);
  }

  /**
   * Draws an 18 by 18 slot at x,y with a light top-left bevel and a dark bottom-right bevel; w and
   * h are not read.
   */
  public final void drawItemSlot(Graphics g, int x, int y, int w, int h)
  {
    int slotSize = 18;

    fillFramedRect(g, x, y, slotSize, slotSize, 342829, 0);

    g.setColor(11979977);
    g.fillRect(x + 2, y + 1, 14, 1);
    g.fillRect(x + 1, y + 2, 1, 14);
    g.setColor(5735035);
    g.fillRect(x + 2, y + 16, 14, 1);
    g.fillRect(x + 16, y + 2, 1, 14);
  }

  /**
   * Fills the face, with active choosing the fill color, then draws a white inner line and a black
   * outer line.
   */
  private static void drawButtonFace(Graphics g, int x, int y, int w, int h, boolean active)
  {
    if (active) {
      g.setColor(1654360);
    } else {
      g.setColor(4553113);
    }
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(16777215);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(0);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Ignores its arguments and fills a fixed 104 by 40 panel at 68,93 with a rounded outline.
   */
  public final void drawTitleBar(Graphics g, int x, int y, int maxWidth, int maxHeight)
  {
    int panelW = 104;
    int panelH = 40;
    int panelY = 93;
    int panelX = 68;

    Sprite.setClipRegion(g, panelX, panelY, panelW, panelH);

    int fillColor = 1654360;
    int outlineColor = 655364;

    ArrayUtils.fillColorRect(g, panelX + 1, panelY + 1, panelW - 2, panelH - 2, fillColor | 0xFF000000);

    drawRoundedOutline(g, panelX, panelY, panelW, panelH, outlineColor);
  }

  /**
   * Draws eight rising bars centered on screen x 120, lit while the index is below
   * Game.difficultyLevel. Style 0 gives 10 px bars on a 12 px step, so the row is 94 px wide and
   * starts at x 73. Bar i is 2 + 2i tall with its top at bottomY - 2i, so all bars share one
   * bottom line.
   */
  public final void drawPowerBars(Graphics g, int x, int y, int style)
  {
    int barW = style == 0 ? 10 : 3;
    int stepW = barW + 2;

    int totalWidth = stepW * 8;
    totalWidth -= 2;
    int rowWidth = totalWidth;

    int startX = 120 - (totalWidth >> 1);

    y += 2;
    int bottomY = y + 14;

    for (int i = 0; i < 8; i++) {
      if (i < Game.difficultyLevel) {
        g.setColor(13578260);
      }
      else {
        g.setColor(5066057);
      }

      g.fillRect(startX + stepW * i, bottomY - i * 2, barW, 2 + i * 2);
    }

    if (style == 0) {
      Game.buttonBack.setAnimation(7, false);
      Game.buttonBack.paint(g, startX - 2, bottomY - 5, false, false, Game.buttonBack.imageId, 0);
      Game.buttonBack.paint(g, startX + rowWidth + 2, bottomY - 5, true, false, Game.buttonBack.imageId, 0);
    } else {
      drawArrow(g, startX - 4, bottomY - 6, false, true, true);
      drawArrow(g, startX + rowWidth + 4, bottomY - 6, false, false, true);
    }
  }

  /**
   * Draws the four shortcut slots of set slotSet, taken from Player.shortcuts at slotSet * 4,
   * spaced 24 px apart between two buttonSkip end sprites. Type 2 is an equipment slot and type 1
   * a skill slot.
   */
  public final void drawSlotRow(Graphics g, int x, int y, int slotSet)
  {
    Game.buttonSkip.setAnimation(0, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(7), 0);

    Sprite.resetClip(g);

    for (int i = 0; i < 4; i++) {
      int[] slot = Player.shortcuts[(i + (slotSet << 2))];

      int slotType = slot[0];
      int slotRef = slot[1];

      if (slotType == 2)
      {
        if (Game.player.getEquipItem(slotRef) != null) {
          game.drawItemIcon(g, Game.player.getEquipItem(slotRef).getIcon(), x + 12 + i * 24, y - 18, Game.player.getEquipItem(slotRef).getType());

          if (!Equipment.timerRunning)
          {
            // While Equipment.timerRunning is false the slot shows a pie gauge of elapsed over
            // timeoutMillis; otherwise it shows the item's hp as digits.
            drawPieGauge(g, x + 12 + i * 24, y - 6, Equipment.elapsed, Equipment.timeoutMillis);
          }
          else
            drawDigits(g, Game.player.getEquipItem(slotRef).getCount(), x + 12 + i * 24, y - 18, 0, 0);
        }
        else
        {
          // An equipment link whose item is gone is changed to type 0 in the shared shortcuts
          // array, so it is skipped from then on.
          slot[0] = 0;
        }
      }
      else if (slotType == 1) {
        game.drawItemIcon(g, Game.player.skills[slotRef].iconId, x + 12 + i * 24, y - 18, 5);
        if (!Game.player.skills[slotRef].ready) {
          drawPieGauge(g, x + 12 + i * 24, y - 6, Game.player.skills[slotRef].elapsedMs, Game.player.skills[slotRef].cooldownMs);
        }
      }
    }

    Game.buttonSkip.setAnimation(0, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(8), 0);
  }

  /**
   * Shades the part of a 16 px square not yet elapsed, clockwise in eighths. Value 35 of 80 gives
   * startStep 280 / 80 = 3, stepVal 2240 / 80 = 28 and fraction 4, so eighths 3 to 7 are shaded
   * and eighth 3 starts 4 px along its edge. A negative stepCount draws nothing.
   */
  public final void drawPieGauge(Graphics g, int x, int y, long value, long stepCount) {
    if (stepCount < 0L) {
      return;
    }

    int steps = (int)stepCount;
    int level = (int)value;
    int maxSize = 16;
    int centerOffset = 8;

    y -= 12;

    int maxBound = x + maxSize;
    int centerX = x + centerOffset;
    int centerY = y + centerOffset;
    int bottomY = y + maxSize;

    int startStep = level * 8 / steps;
    int stepVal = level * 64 / steps;
    int fraction = stepVal - startStep * 8;

    if (fraction < 0)
      fraction = 0;
    else if (fraction > 8)
      fraction = 8;
    g.setClip(x + 1, y + 1, maxSize - 2, maxSize - 2);
    g.setColor(14069949);

    // fill the remaining eighths of the square as triangles around the center
    for (int i = startStep; i < 8; i++) {
      // Fixed vertex of eighth i, 8 px from the center along its direction pair.
      int innerX = centerX + 8 * cornerDirs[(i << 1)];
      int innerY = centerY + 8 * cornerDirs[((i << 1) + 1)];

      // Only the first shaded eighth is cut short; later ones start at their edge's beginning.
      int stepProgress = i == startStep ? fraction : 0;

      int outerX = x;
      int outerY = y;

      // The third vertex slides along the square's edge for that eighth, from the top middle
      // around through the right, bottom and left edges.
      switch (i) {
      case 0:
        outerX = centerX + stepProgress;
        outerY = y;
        break;
      case 1:
        outerX = maxBound;
        outerY = y + stepProgress;
        break;
      case 2:
        outerX = maxBound;
        outerY = centerY + stepProgress;
        break;
      case 3:
        outerX = maxBound - stepProgress;
        outerY = bottomY;
        break;
      case 4:
        outerX = centerX - stepProgress;
        outerY = bottomY;
        break;
      case 5:
        outerX = x;
        outerY = bottomY - stepProgress;
        break;
      case 6:
        outerX = x;
        outerY = centerY - stepProgress;
        break;
      case 7:
        outerX = x + stepProgress;
        outerY = y;
      }

      g.fillTriangle(centerX, centerY, innerX, innerY, outerX, outerY);
    }
  }

  /**
   * Draws frame spriteIdx of buttonSkip animation 0, optionally mirrored; it draws nothing when
   * Game.isChecksum16Valid() is true.
   */
  public final void drawSprite(Graphics g, int x, int y, int spriteIdx, boolean flipH, boolean flipV)
  {
    if (Game.isChecksum16Valid()) {
      return;
    }
    Game.buttonSkip.setAnimation(0, false);
    Game.buttonSkip.paint(g, x, y, flipH, flipV, Game.buttonSkip.getImageAhead(spriteIdx), 0);
  }

  /**
   * Uses paintFrame with a leading false instead of paint, drawing frame 23 of animation 0.
   */
  public final void drawIconA(Graphics g, int x, int y, int z)
  {
    Game.buttonSkip.setAnimation(0, false);
    Game.buttonSkip.paintFrame(false, g, x, y, false, false, Game.buttonSkip.getImageAhead(23), 0);
  }

  public final void drawCursor(Graphics g, int x, int y)
  {
    Game.buttonSkip.setAnimation(13, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(0), 0);
  }

  public final void drawSpriteB(Graphics g, int x, int y, int z)
  {
    Game.buttonSkip.setAnimation(4, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(z), 0);
  }

  public final void drawSpriteC(Graphics g, int x, int y, int z)
  {
    Game.buttonSkip.setAnimation(5, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(z), 0);
  }

  /**
   * Selected arrows use animation 12 and flip vertically for rightSide; unselected ones use
   * animation 11 and flip horizontally; upArrow picks frame 0 or 1.
   */
  public final void drawArrow(Graphics g, int x, int y, boolean selected, boolean rightSide, boolean upArrow)
  {
    if (selected) {
      Game.buttonSkip.setAnimation(12, false);
      Game.buttonSkip.paint(g, x, y, false, rightSide, Game.buttonSkip.getImageAhead(upArrow ? 0 : 1), 0);
    } else {
      Game.buttonSkip.setAnimation(11, false);
      Game.buttonSkip.paint(g, x, y, rightSide, false, Game.buttonSkip.getImageAhead(upArrow ? 0 : 1), 0);
    }
  }

  /**
   * Draws a style 3 frame of the given width; the height is always 56, whatever h is.
   */
  public final void drawBorderBox(Graphics g, int x, int y, int w, int h)
  {
    drawFrame(g, 3, x, y, w, 56, -1);
  }

  public final void drawCornerSprites(Graphics g, int x, int y, int w, int h)
  {
    Game.buttonSkip.setAnimation(10, false);

    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.imageId, 0);
    Game.buttonSkip.paint(g, x + w, y, true, false, Game.buttonSkip.imageId, 0);
    Game.buttonSkip.paint(g, x, y + h, false, true, Game.buttonSkip.imageId, 0);
    Game.buttonSkip.paint(g, x + w, y + h, true, true, Game.buttonSkip.imageId, 0);
  }

  /**
   * Draws the same frame at four corners, flipped to mirror, and advances the animation, so
   * calling it every frame animates the corners.
   */
  public final void drawNinePatch(Graphics g, int x, int y, int w, int h)
  {
    Game.buttonHelp.setAnimation(9, false);

    Game.buttonHelp.paint(g, x, y, false, false, Game.buttonHelp.imageId, 0);
    Game.buttonHelp.paint(g, x + w, y, true, false, Game.buttonHelp.imageId, 0);
    Game.buttonHelp.paint(g, x, y + h, false, true, Game.buttonHelp.imageId, 0);
    Game.buttonHelp.paint(g, x + w, y + h, true, true, Game.buttonHelp.imageId, 0);
    Game.buttonHelp.advanceFrame();
  }

  /**
   * visible is passed as the horizontal flip flag, not as a show or hide switch; the animation
   * advances on each call.
   */
  public final void drawIndicator(Graphics g, int x, int y, boolean visible)
  {
    Game.buttonNext.setAnimation(8, false);
    Game.buttonNext.paint(g, x, y, visible, false, Game.buttonNext.imageId, 0);
    Game.buttonNext.advanceFrame();
  }

  public final void drawToggle(Graphics g, int x, int y, boolean on)
  {
    Game.buttonSkip.setAnimation(0, false);

    if (on) {
      Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(1), 0);
    }
    else
      Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(0), 0);
  }

  private void drawSpriteP(Graphics g, int x, int y, boolean flipH, boolean flipV)
  {
    Game.buttonSkip.setAnimation(0, false);
    Game.buttonSkip.paint(g, x, y, flipH, flipV, Game.buttonSkip.getImageAhead(13), 0);
  }

  public final void drawMarker(Graphics g, int x, int y)
  {
    Game.buttonSkip.setAnimation(0, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(10), 0);
  }

  public final void drawSpriteD(Graphics g, int x, int y, int z)
  {
    Game.buttonSkip.setAnimation(2, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(1), 0);
  }

  public final void drawSpriteE(Graphics g, int x, int y)
  {
    Game.buttonSkip.setAnimation(3, false);
    Game.buttonSkip.paint(g, x, y, false, false, Game.buttonSkip.getImageAhead(0), 0);
  }

  /**
   * Maps a color, with alpha stripped, to a drawText palette number; the listed colors give 1, 2,
   * 4 or 5, and black or any color not listed gives 3.
   */
  public static int colorKind(int color) {
    int key = color & 0xFFFFFF;

    if (key == 0) {
      return 3;
    }
    if ((key == 16777159) || (key == 15896064) || (key == 10347310) || (key == 16757032))
    {
      return 1;
    }if (key == 16777215) {
      return 2;
    }
    if ((key == 16259353) || (key == 16711680) || (key == 16711878))
    {
      return 5;
    }if ((key == 10104319) || (key == 9699570)) {
      return 4;
    }
    return 3;
  }

  /**
   * Draws the glyph frame for textId with palette 1, highlighted. Width is estimated as 12 px per
   * glyph: align 20 is left, 17 centered, 24 right, and 3 centered and raised 6 px. With 5 glyphs,
   * align 17 starts 30 px left of x. Negative ids draw nothing.
   */
  public final void drawAlignedText(Graphics g, int textId, int x, int y, int extra, int align)
  {
    if (textId < 0) return;

    short[] glyphs = Game.getFrame(textId);

    short[] textBuffer = Game.getFrame(textId);

    int textLen = textBuffer.length;
    int glyphWidth = 12;
    int charSpacing = 0;
    int drawX = x;
    int drawY = y;

    if (align == 20) {
      drawX = x;
    } else if (align == 17) {
      drawX = x - (glyphWidth * textLen + charSpacing * (textLen - 1) >> 1);
    } else if (align == 24) {
      drawX = x - (glyphWidth * textLen + charSpacing * (textLen - 1));
    } else if (align == 3) {
      drawX = x - (glyphWidth * textLen + charSpacing * (textLen - 1) >> 1);
      drawY = y - 6;
    }

    Sprite.resetClip(g);
    drawText(g, glyphs, drawX, drawY, 1, true);
  }

  /**
   * The first 36 bytes hold two 9-row glyphs of 18 bytes each, drawn side by side 8 px apart. The
   * rest holds 14-row glyphs of 28 bytes, stacked 14 px apart from 9 px lower. A 92-byte array
   * gives (92 - 36) / 28 = 2 stacked glyphs, and a partial trailing block is ignored.
   */
  public final void drawBitmapRows(byte[] bitmapData, Graphics g, int id, int x, int y, int style, int flags)
  {
    int headerRows = 2;
    int[] palette = null;

    if (style == 0)
      palette = whitePalette;
    else {
      palette = normalPalette;
    }
    for (int i = 0; i < headerRows; i++) {
      drawBitmapGlyph(bitmapData, g, 9, x + (i << 3), y, i * 18, palette);
    }
    y += 9;
    int offset = 36;
    int stackedCount = (bitmapData.length - offset) / 28;

    for (int i = headerRows; i - headerRows < stackedCount; i++) {
      drawBitmapGlyph(bitmapData, g, 14, x + 0, y + (i - headerRows) * 14, offset + (i - headerRows) * 28, palette);
    }
  }

  /**
   * Treats the whole array as 14-row glyphs of 28 bytes stacked 14 px apart; style 0 is white, 1
   * red and anything else normal.
   */
  public final void drawBitmapCells(byte[] bitmapData, Graphics g, int id, int x, int y, int style, int flags)
  {
    int offset = 0;
    int[] palette = null;

    if (style == 0) {
      palette = whitePalette;
    }
    else if (style == 1)
      palette = redPalette;
    else {
      palette = normalPalette;
    }
    for (int count = bitmapData.length / 28; count > offset; offset++)
      drawBitmapGlyph(bitmapData, g, 14, x + 0, y + offset * 14, offset * 28, palette);
  }

  /**
   * Each row holds (rows - 1) / 8 + 1 bytes, which is 2 for both 9 and 14 rows, read most
   * significant bit first as one pixel each. 128 >> bit is computed before the AND, so each test
   * checks a single bit.
   */
  private static void drawBitmapGlyph(byte[] bitmapData, Graphics g, int rows, int x, int y, int offset, int[] palette)
  {
    int glyphColumns = (rows - 1) / 8 + 1;
    int paletteColor = 0;

    for (int row = 0; row < rows; row++)
    {
      for (int b = 0; b < glyphColumns; b++)
      {
        for (int bit = 0; bit < 8; bit++) {
          if ((bitmapData[(offset + row * glyphColumns + b)] & 128 >> bit) == 0) continue;
          // Rows past the palette's 12 entries reuse its last color.
          paletteColor = row < palette.length ? palette[row] : palette[(palette.length - 1)];

          g.setColor(paletteColor);
          g.fillRect(x + (b << 3) + bit, y + row, 1, 1);
        }
      }
    }
  }

  /**
   * Align is a bit set: 0x4 left, 0x8 right, otherwise centered across w; 0x10 top, 0x20 bottom,
   * otherwise centered in h, treating glyphs as 12 px tall. A 40 px label in a 100 px centered box
   * starts at x + 30.
   */
  public final void drawTextAligned(Graphics g, short[] glyphs, int palette, int x, int y, int w, int h, int align, boolean highlight) {
    int len = ArrayUtils.measureWidth(glyphs);

    int drawX = x;
    int drawY = y;

    if ((align & 0x4) != 0) {
      drawX = x;
    }
    else if ((align & 0x8) != 0) {
      drawX = x + w - len;
    }
    else {
      drawX = x + (w - len >> 1);
    }
    if ((align & 0x10) != 0) {
      drawY = y;
    }
    else if ((align & 0x20) != 0) {
      drawY = y + h - 12;
    }
    else {
      drawY = y + (h - 12 >> 1);
    }
    drawText(g, glyphs, drawX, drawY, palette, highlight);
  }

  /**
   * Palette 1 is normal, 4 cyan, 2 white, 3 black, 5 red, and any other value is white; a null
   * glyph array draws nothing.
   */
  private void drawText(Graphics g, short[] glyphs, int x, int y, int palette, boolean highlight) {
    if (glyphs == null) {
      return;
    }

    int[] plane = null;

    if (palette == 1) {
      plane = normalPalette;
    } else if (palette == 4) {
      plane = cyanPalette;
    } else if (palette == 2) {
      plane = whitePalette;
    } else if (palette == 3) {
      plane = blackPalette;
    } else if (palette == 5) {
      plane = redPalette;
    } else {
      plane = whitePalette;
    }
    // glyph ids above 97 are full-width characters
    for (int i = 0; i < glyphs.length; i++) {
      short id = glyphs[i];

      if (id > 97) {
        drawGlyph(g, x, y, id, plane, highlight);
        // Pen advance is 12 px for table glyphs and 6 px for ids 0 to 97, yet drawGlyph always
        // plots up to 12 columns.
        x += 12;
      }
      else {
        drawGlyph(g, x, y, id, plane, highlight);

        x += 6;
      }
    }
  }

  /**
   * Plots one 12 by 12 glyph from fontData starting at id * 24; a negative id gives a negative
   * offset and draws nothing.
   */
  private void drawGlyph(Graphics g, int x, int y, int id, int[] plane, boolean highlight)
  {
    int offset = 0;
    offset = id * 24;

    if (offset < 0) {
      return;
    }

    // each glyph row is 12 pixels stored in two bytes
    for (int row = 0; row < 12; row++) {
      // First byte covers columns 0 to 7; the second byte's top four bits cover columns 8 to 11.
      byte rowData = fontData[(offset++)];

      for (int col = 0; col < 8; col++) {
        if ((rowData & bitMasks[col]) != bitMasks[col]) continue;
        g.setColor(highlight ? plane[row] : plane[11]);
        g.fillRect(x + col, y + row, 1, 1);
      }

      rowData = fontData[(offset++)];
      for (int col = 0; col < 4; col++) {
        if ((rowData & bitMasks[col]) != bitMasks[col]) continue;
        g.setColor(highlight ? plane[row] : plane[11]);
        g.fillRect(x + col + 8, y + row, 1, 1);
      }
    }
  }

  /**
   * Converts text to GB2312 bytes and decodes one glyph id per character, stepping one byte for
   * values below 128 and two otherwise. One ASCII and one double-byte character give 3 bytes and 2
   * ids, and the result is trimmed to that count.
   */
  public final short[] toGlyphs(String text)
  {
    byte[] bytes = ArrayUtils.toGb2312Bytes(text);

    // Empty text has no bytes and no glyphs.
    if (bytes == null) {
      return new short[0];
    }
    short[] glyphs = new short[bytes.length];
    int count = 0;
    int offset = 0;

    while (offset < bytes.length) {
      glyphs[(count++)] = (short)decodeChar(bytes, offset);

      int byte1 = bytes[offset] & 0xFF;

      if (byte1 < 128)
        offset++;
      else {
        offset += 2;
      }
    }
    short[] result = new short[count];

    System.arraycopy(glyphs, 0, result, 0, count);

    return result;
  }

  private int decodeChar(byte[] bytes, int offset)
  {
    // Single-byte path: ids start at space = 0, so 'A' (65) gives 33; newline gives 97, tab gives
    // 96, and other control bytes give 0.
    int byte1 = bytes[offset] & 0xFF;

    if (byte1 < 128) {
      int code = byte1 - 32;

      if (byte1 == 10) {
        code = 97;
      } else if (byte1 == 9) {
        code = 96;
      }

      return code >= 0 ? code : 0;
    }

    int byte2 = bytes[(offset + 1)] & 0xFF;

    // GB2312 double-byte character: row from the lead byte, column looked up in the code table.
    // Rows start at lead byte 161, so the accented Latin letters of row 168 (such as á and ê) have
    // glyphs as well as the hanzi from 176 on.
    byte1 -= 161;
    // Subtracting 161 makes the first trail byte column 0.
    byte2 -= 161;

    if (byte1 < 0) {
      return 0;
    }

    int rowCount = charOffsets.length;
    int codeCount = charCodes.length;
    // The row's candidate columns run from charOffsets[row] up to the next row's offset, or to the
    // end of charCodes for the last row.
    int start = charOffsets[byte1];
    int end = codeCount;

    if (byte1 < rowCount - 1) {
      end = charOffsets[(byte1 + 1)];
    }

    int colIndex = -1;

    // Linear search; the match position within the row indexes charTable for that row.
    for (int i = start; i < end; i++) {
      if (byte2 == charCodes[i]) {
        colIndex = i - start;
        break;
      }
    }

    // A column not listed for that row maps to glyph 0.
    if (colIndex < 0) {
      return 0;
    }

    try
    {
      int index = charTable[byte1][colIndex];
      // Table glyphs start at 98, right after the ASCII and control ids, which is why drawText
      // treats ids above 97 as wide.
      return index + 98;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Reads six ASCII glyph ids starting at offset, adds back the 32 that decodeChar subtracted, and
   * parses them as hex; glyphs for "ff0000" give 0xFF0000. length is not read, and non-hex
   * characters throw NumberFormatException.
   */
  public static int readHexCode(short[] data, int offset, int length)
    throws UnsupportedEncodingException
  {
    byte[] bytes = new byte[6];

    for (int i = 0; i < 6; i++) {
      bytes[i] = (byte)(data[(offset + i)] + 32);
    }

    String hexString = new String(bytes, "gb2312");
    int value = Integer.valueOf(hexString, 16).intValue();

    return value;
  }

  /**
   * Reads the glyph count through Game.readCount, then count * 24 bytes of bitmaps, then the
   * lookup tables. Any exception is swallowed, so fields not reached keep their previous values.
   */
  public final void loadFontData()
  {
    try
    {
      String path = "/fd.hy";
      DataInputStream dis = new DataInputStream(Game.openResource(path.getClass(), path));

      int count = Game.readCount(dis);

      byte bytesPerGlyph = 24;

      fontData = new byte[count * bytesPerGlyph];
      dis.readFully(fontData);
      dis.close();
      loadCharTables(); return;
    }
    catch (Exception e) {
    }
  }
  
  private void loadCharTables() throws IOException {
    String path = "/fst.hy";
    DataInputStream dis = new DataInputStream(Game.openResource(path.getClass(), path));

    // Every value is a compact short: the row count, then for each row a size and that many glyph
    // offsets (rows of size 0 stay null), then the charCodes list and the charOffsets list, each
    // with its own count first.
    int charTableCount = Game.readCompactShort(dis);
    this.charTable = new short[charTableCount][];

    for (int i = 0; i < charTableCount; i++) {
      int charTableSize = Game.readCompactShort(dis);

      if (charTableSize > 0) {
        this.charTable[i] = new short[charTableSize];

        for (int j = 0; j < charTableSize; j++) {
          this.charTable[i][j] = Game.readCompactShort(dis);
        }
      }
    }
    int codeCount = Game.readCompactShort(dis);
    this.charCodes = new short[codeCount];

    for (int i = 0; i < codeCount; i++) {
      this.charCodes[i] = Game.readCompactShort(dis);
    }
    int offsetCount = Game.readCompactShort(dis);
    this.charOffsets = new short[offsetCount];

    for (int i = 0; i < offsetCount; i++) {
      this.charOffsets[i] = Game.readCompactShort(dis);
    }

    dis.close();
  }

  /**
   * Reads the block count, then every size, then every block's bytes, in that order; any exception
   * is swallowed.
   */
  public final void loadSprites() {
    try {
      String path = "/mf.hy";
      DataInputStream dis = new DataInputStream(Game.openResource(path.getClass(), path));

      short spriteCount = dis.readShort();

      int[] sizes = new int[spriteCount];
      sprites = new byte[spriteCount][];

      for (int i = 0; i < spriteCount; i++) {
        sizes[i] = dis.readShort();
      }
      for (int i = 0; i < spriteCount; i++) {
        sprites[i] = new byte[sizes[i]];

        dis.readFully(sprites[i], 0, sprites[i].length);
      }

      dis.close(); return;
    }
    catch (Exception e) {
    }
  }

  public final void unloadSprites()
  {
    sprites = null;
  }

  /**
   * Draws value from a digit-strip image. Each character is shown by clipping one letterWidth cell
   * and shifting the strip left by digit * letterWidth; cells 10 to 13 hold extra symbols. Styles
   * 2 and 3 load their strip on first use and cache it in numberImages.
   */
  public static void drawDigits(Graphics g, int value, int x, int y, int style, int align)
  {
    Image dimg = null;
    int letterHeight = 0;
    int letterWidth = 0;
    int digitSpacing = 0;

    if (style == 0) {
      dimg = Game.getInstance().numberImages[style];
      letterHeight = 7;
      letterWidth = 5;
      digitSpacing = 5;
    }
    else if (style == 1) {
      dimg = Game.getInstance().numberImages[style];
      letterHeight = 17;
      letterWidth = 10;
      digitSpacing = 10;
    } else if (style == 2) {
      if (Game.getInstance().numberImages[style] == null) {
        dimg = Game.getInstance().numberImages[style] = Game.loadImage("/num_mid.png");
      }
      else {
        dimg = Game.getInstance().numberImages[style];
      }

      letterHeight = 8;
      letterWidth = 6;
      digitSpacing = 5;
    } else if (style == 3) {
      if (Game.getInstance().numberImages[style] == null) {
        dimg = Game.getInstance().numberImages[style] = Game.loadImage("/num_big.png");
      }
      else {
        dimg = Game.getInstance().numberImages[style];
      }

      letterHeight = 26;
      letterWidth = 18;
      digitSpacing = 16;
    } else if (style == 4) {
      dimg = Game.getInstance().numberImages[style];
      letterHeight = 20;
      letterWidth = 12;
      digitSpacing = 10;
    }

    if (dimg != null) {
      // Appending the value and reading the length gives the character count; digitCount is one
      // less, the highest digit index.
      digitBuffer.append(value);

      int digitCount = digitBuffer.length() - 1;

      digitBuffer.setLength(0);

      // These aligns draw left to right from x. Aligns 2 and 8 first draw symbol cell 10 or 11 and
      // move one step right, 5 draws cell 11 after the digits, and 7 shifts left by half the
      // width.
      if ((align == 8) || (align == 0) || (align == 2) || (align == 5) || (align == 7))
      {
        if (align == 2) {
          g.setClip(x, y, letterWidth, letterHeight);
          g.drawImage(dimg, x - letterWidth * 10, y, 20);
          x += digitSpacing;
        } else if (align == 5) {
          g.setClip(x - 1 + digitSpacing * (digitCount + 1), y, letterWidth, letterHeight);
          g.drawImage(dimg, x - 1 + digitSpacing * (digitCount + 1) - letterWidth * 11, y, 20);
        }
        else if (align == 7) {
          x -= (digitCount + 1) * letterWidth / 2;
        } else if (align == 8) {
          g.setClip(x, y, letterWidth, letterHeight);
          g.drawImage(dimg, x - letterWidth * 11, y, 20);
          x += digitSpacing;
        }
        // Value 305 in style 0 gives digitCount 2, drawing 3 at x, 0 at x + 5 and 5 at x + 10,
        // each digit being value % 10^(k+1) / 10^k.
        for (int index = digitCount; index > -1; index--)
        {
          g.setClip(x + digitSpacing * (digitCount - index), y, letterWidth, letterHeight);
          g.drawImage(dimg, x + digitSpacing * (digitCount - index) - value % pow10(10, index + 1) / pow10(10, index) * letterWidth, y, 20);
        }
      }
      else if (align == 6) {
        g.setClip(x, y, letterWidth, letterHeight);

        if (value == 11) {
          g.drawImage(dimg, x - letterWidth * 12, y, 20);
        } else if (value == 10) {
          g.drawImage(dimg, x - letterWidth * 13, y, 20);
        } else if (value == 12)
          g.drawImage(dimg, x - letterWidth * 11, y, 20);
      }
      else {
        // Remaining aligns end the digits at x: br = x - (digitCount + 1) * spacing. Align 3 first
        // steps x left and draws cell 10 there, and align 4 adds cell 11 just left of the digits.
        if (align == 3) {
          x -= digitSpacing;

          g.setClip(x, y, letterWidth, letterHeight);
          g.drawImage(dimg, x - letterWidth * 10, y, 20);
        }

        int br = x - (digitCount + 1) * digitSpacing;

        for (int index = 0; index < digitCount + 1; index++) {
          g.setClip(br + digitSpacing * (digitCount - index), y, letterWidth, letterHeight);

          g.drawImage(dimg, br + digitSpacing * (digitCount - index) - value % pow10(10, index + 1) / pow10(10, index) * letterWidth, y, 20);
        }

        if (align == 4) {
          br = br - letterWidth;
          g.setClip(br, y, letterWidth, letterHeight);
          g.drawImage(dimg, br - letterWidth * 11, y, 20);
        }
      }
    }
  }

  /**
   * Returns 10 raised to b for b of 0 or more; a is not read.
   */
  private static int pow10(int a, int b)
  {
    if (b == 0) {
      return 1;
    }
    if (b == 1) {
      return 10;
    }

    int result = 10;

    for (int i = 2; i <= b; i++)
      result *= 10;
    return result;
  }
}
