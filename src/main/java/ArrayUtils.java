/*
 * Static helpers shared by the drawing and effect code: a cached system font with its height,
 * colour fills that honour the alpha byte through DirectGraphics, aligned and outlined text,
 * big-endian byte readers, array resizing and slicing, fixed-width glyph measuring, and integer
 * trigonometry over a quarter-wave table. The static initializer loads a size-8 font, so font and
 * fontHeight are set before any text helper runs. setFontSize always replaces both together.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ArrayUtils
{
  /**
   * Returns a new array. A positive delta opens delta zeroed slots at index, and a negative delta
   * drops -delta elements starting at index. For example, with length 5 and index 2, delta 2 gives
   * length 7 with source[2..4] moved to 4..6, while delta -1 gives length 4 with source[3..4]
   * moved to 2..3.
   */
  public static int[] insertIntGap(int[] source, int index, int delta)
  {
    int k = source.length;
    int[] result = new int[k + delta];
    System.arraycopy(source, 0, result, 0, index);
    if (delta > 0) {
      System.arraycopy(source, index, result, index + delta, k - index);
    } else {
      System.arraycopy(source, index - delta, result, index, k + delta - index);
    }
    return result;
  }

  public static Font font = null;
  public static int fontHeight;
  // Sine of 0..90 degrees, scaled by 100.
  private static final byte[] SINE_TABLE = { 0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42, 43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100 };

  static {
    short[] transforms = { 0, 16384, 8192, 24576, 16474, 270, 90, 8282 };
    setFontSize(8);
  }

  /**
   * Chooses by the alpha byte: fully opaque uses a plain fillRect, partial alpha goes through
   * DirectGraphics fillPolygon with the ARGB colour, and zero alpha draws nothing. Callers must
   * therefore pass the alpha byte even for solid colours.
   */
  public static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
    if ((color & 0xFF000000) == -16777216) {
      graphics.setColor(color);
      graphics.fillRect(x, y, w, h);
    }
    else if ((color & 0xFF000000) != 0)
      DirectUtils.getDirectGraphics(graphics).fillPolygon(
        new int[] {x, x, x + w, x + w }, 0, 
        new int[] { y, y + h, y + h, y }, 0, 4, color);
  }

  /**
   * Draws four one-pixel strips around the w by h box. Each strip starts one pixel further round,
   * so every corner is covered exactly once.
   */
  public static void drawRectBorder(Graphics graphics, int x, int y, int w, int h, int borderSize, int borderColor)
  {
    fillColorRect(graphics, x, y, w - 1, 1, borderColor);
    fillColorRect(graphics, x + w - 1, y, 1, h - 1, borderColor);
    fillColorRect(graphics, x + 1, y + h - 1, w - 1, 1, borderColor);
    fillColorRect(graphics, x, y + 1, 1, h - 1, borderColor);
  }

  /**
   * Rebuilds the font only when the size differs, keeping fontHeight in step with font.
   */
  public static void setFontSize(int size)
  {
    if ((font == null) || (font.getSize() != size))
    {
      font = Font.getFont(0, 0, size);
      fontHeight = font.getHeight();
    }
  }

  /**
   * Returns null for null or empty text. It also returns null when the platform lacks the GB2312
   * encoding, because the exception is swallowed.
   */
  public static byte[] toGb2312Bytes(String text)
  {
    if ((text == null) || ("".equals(text)))
      return null;
    byte[] bytes = null;
    try {
      bytes = text.getBytes("GB2312");
    } catch (Exception e) {
    }
    return bytes;
  }

  public static int stringWidth(String text)
  {
    return font.stringWidth(text);
  }

  /**
   * Approximates width as 12 pixels per code above 97 and 6 otherwise. For three codes 65, 200 and
   * 300 it returns 6 + 12 + 12 = 30.
   */
  public static int measureWidthRange(short[] chars, int offset, int count)
  {
    int i = 0;
    for (int j = 0; j < count; j++) {
      int k = chars[offset + j];
      if (k > 97)
        i += 12;
      else
        i += 6;
    }
    return i; }

  /**
   * Applies the same 12-or-6 rule over the whole array.
   */
  public static int measureWidth(short[] chars) {
    int i = 0;
    int j = 0;
    while (j < chars.length) {
      int k = chars[j];
      if (k > 97)
        i += 12;
      else
        i += 6;
      j++;
    }
    return i;
  }

  /**
   * Copies the half-open range start..end-1 and throws StringIndexOutOfBoundsException on bad
   * bounds. Start 1 and end 4 yield three elements; start equal to end yields an empty array.
   */
  public static short[] copyShortRange(short[] source, int start, int end) {
    if (start < 0)
      throw new StringIndexOutOfBoundsException(start);
    if (end > source.length)
      throw new StringIndexOutOfBoundsException(end);
    if (start > end)
      throw new StringIndexOutOfBoundsException(end - start);
    short[] result = new short[end - start];
    System.arraycopy(source, start, result, 0, end - start);
    return result;
  }

  /**
   * Positions the text inside the box using the Graphics anchor bits. TOP or BOTTOM pins it
   * vertically and LEFT or RIGHT pins it horizontally; otherwise it is centred. With height 20 and
   * fontHeight 12, centred text starts 4 pixels down.
   */
  public static void drawOutlinedText(Graphics graphics, String text, int color, int outlineColor, int x, int y, int width, int height, int outlineMask, int align)
  {
    int k = font.stringWidth(text);
    int i;
    if ((align & 0x10) != 0) {
      i = y;
    } else {
      if ((align & 0x20) != 0)
        i = y + height - fontHeight;
      else
        i = y + (height - fontHeight >> 1);
    }
    int j;
    if ((align & 0x4) != 0) {
      j = x;
    } else {
      if ((align & 0x8) != 0)
        j = x + width - k;
      else
        j = x + (width - k >> 1);
    }
    graphics.setFont(font);
    // Each of the low nine mask bits stamps the outline colour at one of the 3 by 3 offsets, row
    // by row from (-1,-1) to (+1,+1), so 0x1FF draws all nine. The main text is drawn last so it
    // sits on top.
    if (outlineMask != 0) {
      graphics.setColor(outlineColor);
      for (int l = i - 1; l <= i + 1; l++)
        for (int m = j - 1; m <= j + 1; m++) {
          if ((outlineMask & 0x1) != 0)
            graphics.drawString(text, m, l, 20);
          outlineMask >>= 1;
        }
    }
    graphics.setColor(color);
    graphics.drawString(text, j, i, 20);
  }

  /**
   * Scales each RGB channel by factor/256 and forces full alpha. A factor of 256 or more returns
   * the colour untouched. For example, 0x808080 with factor 128 becomes 0xFF404040.
   */
  public static int dimColor(int color, int factor) {
    if (factor < 256) {
      color = 0xFF000000 | (color & 0xFF) * factor >> 8 & 0xFF | (color >> 8 & 0xFF) * factor >> 8 << 8 & 0xFF00 | (color >> 16 & 0xFF) * factor >> 8 << 16 & 0xFF0000;
    }
    return color;
  }

  public static short[] prependZero(short[] source, int index, int count)
  {
    short[] result = new short[source.length + 1];
    System.arraycopy(source, 0, result, 0, 0);
    System.arraycopy(source, 0, result, 1, source.length);
    return result;
  }

  /**
   * Reads big-endian: bytes 0x01, 0x02 give 258.
   */
  public static short readShort(byte[] data, int offset) {
    short s = (short) (data[(offset + 1)] & 0xFF | data[offset] << 8 & 0xFF00);
    return s;
  }

  /**
   * Reads four bytes big-endian starting at i.
   */
  public static int readInt(byte[] arr, int i) {
    int j = arr[(i + 3)] & 255 | arr[(i + 2)] << 8 & 65280 | arr[(i + 1)] << 16 & 16711680
      | arr[i] << 24 & -16777216;
    return j;
  }

  /**
   * Works roughly as an inverse sine in degrees. It turns |length|/|distance| into a percentage and
   * returns the first table index whose entry reaches it. It returns 90 when distance is zero or when
   * the ratio exceeds every entry before index 90.
   */
  public static int findAngleIndex(int distance, int length)
  {
    if (distance == 0)
      return 90;
    int ratio = Math.abs(length) * 100 / Math.abs(distance);
    for (int i = 0; i < 90; i++) {
      if (ratio <= SINE_TABLE[i])
        return i;
    }
    return 90;
  }

  /**
   * Folds the angle into the first quadrant and applies the sign. Adding 720 keeps inputs from
   * -720 upward non-negative before the modulo. For example, 210 maps to -SINE_TABLE[30].
   */
  public static int sinScaled(int a)
  {
    if ((a = (a + 720) % 360) <= 90)
      return SINE_TABLE[a];
    if (a <= 180)
      return SINE_TABLE[(180 - a)];
    if (a <= 270)
      return -SINE_TABLE[(a - 180)];
    if (a <= 360)
      return -SINE_TABLE[(360 - a)];
    return 0;
  }

  /**
   * Uses the same folding for cosine; for example, 120 maps to -SINE_TABLE[30].
   */
  public static int cosScaled(int a)
  {
    if ((a = (a + 720) % 360) <= 90)
      return SINE_TABLE[(90 - a)];
    if (a <= 180)
      return -SINE_TABLE[(a - 90)];
    if (a <= 270)
      return -SINE_TABLE[(270 - a)];
    if (a <= 360)
      return SINE_TABLE[(a - 270)];
    return 0;
  }
}
