/*
 * Lays out text inside a fixed box, wrapping it to the box width and applying inline escapes for
 * colors, font styles, line breaks, tabs and a substitution string, then scrolls and draws it.
 * setText picks either layoutPlain, which works on the Java string, or pack, which works on glyph
 * codes from Game.dialog. Both fill the line list, the style runs and the size fields that paint
 * and update read. update is called once per frame to move pos from keys or by auto-scroll, and
 * returns true when the pane is empty or finished. paint draws the lines visible from pos, the
 * page-reveal effect when setMode enabled it, and a scroll bar when the text overflowed.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPane {
   private int lineSpacing = 2;
   private String substitution;
   private int lineHeight;
   private boolean overflowed;
   private int contentHeight;
   public int viewHeight;
   private int wrapWidth;
   private int fillColor;
   /**
    * Outline color of the three scroll bar boxes; paint draws them only when the layout
    * overflowed.
    */
   private int borderColor = -10066330;
   /**
    * Fill for the scroll bar's arrow pixels and its thumb.
    */
   private int arrowColor = -5592406;
   public int contentWidth;
   private int padding = 0;
   /**
    * 0 scrolls by keys a line or page at a time, 1 reveals the text page by page on keyCodes[4], 2
    * scrolls automatically; see update.
    */
   private int mode;
   /**
    * Bit 1 shrinks the width to the widest line, bit 2 shrinks the view to whole lines, bit 4
    * makes the view as tall as the content and disables the overflow restart.
    */
   private int flags;
   /**
    * Used by update by index: 0 line up, 1 line down, 2 page up, 3 page down, 4 next page in mode
    * 1.
    */
   private int keyCodes[] = new int[]{16388, 33024, 4112, 8256, 65568};
   /**
    * Scroll offset in pixels from the top of the content; it goes negative only in mode 2, when
    * the text restarts below the view.
    */
   private int pos;
   private int maxWidth;
   private int maxHeight;
   /**
    * Wrapped lines from layoutPlain; linesCodes holds the glyph-code lines from pack, and compiled
    * tells which of the two is live.
    */
   private String lines[];
   private short[][] linesCodes;
   private int fontSize = 8;
   private boolean compiled = false;
   private int scrollSpeed = 1;
   /**
    * Number of update calls to wait in mode 2 before auto-scroll starts; it is not reset after a
    * loop, so only the first pass pauses.
    */
   private int startDelay;
   private int paging;
   /**
    * [0] row being revealed, [1] pixels of that row already revealed, [2] blink counter for the
    * page arrow, [3] rows per page.
    */
   private int[] pageState;
   /**
    * Static, so it is read once from Game.textSpeed when the class is initialized.
    */
   private static int scrollStep = Game.textSpeed;
   /**
    * Set only when no flag bit 2 or 4 is given; in mode 2 it stops the auto-scroll.
    */
   private boolean fitsOnScreen = false;
   /**
    * Consecutive updates with a scroll key held; more than 5 turns a held key into repeated steps.
    */
   private int holdCount = 0;
   private int fontHeight;
   private boolean smooth = true;
   private int textColor;
   private int fontStyle = 6;
   private int linkColor;
   /**
    * Height of whole lines that fit in the box, used as the page jump and, in mode 1, as the
    * height drawn.
    */
   private int pageStep;
   /**
    * Glyph codes of the substitution string, spliced in by pack.
    */
   private short insertCodes[];
   /**
    * One entry per style escape: line index, offset inside that line, style, text color, link
    * color and font style in force from that point on.
    */
   private int styleRuns[][];
   /**
    * Growable glyph buffer for the line being built in pack; bufferPos is its fill count.
    */
   private short buffer[];
   private int bufferPos;

   /**
    * Uses a line spacing of 2 pixels; no text exists until setText is called.
    */
   public TextPane(int mode, int width, int height, int textColor, int linkColor, int bgColor, int flags) {
      init(mode, width, height, textColor, linkColor, bgColor, flags, 2);
   }

   public TextPane(int mode, int width, int height, int textColor, int linkColor, int bgColor, int flags, int lineSpacing) {
      init(1, width, height, textColor, linkColor, bgColor, 2, lineSpacing);
   }

   /**
    * Stores the box size and colors only; heights, widths and lines depend on the text and stay
    * unset until setText.
    */
   private void init(int mode, int width, int height, int textColor, int linkColor, int bgColor, int flags, int lineSpacing) {
      this.mode = mode;
      this.maxWidth = width;
      this.maxHeight = height;
      this.textColor = textColor;
      this.linkColor = linkColor;
      this.fillColor = bgColor;
      this.flags = flags;
      this.lineSpacing = lineSpacing;
      this.styleRuns = new int[0][];
      this.smooth = true;
      this.startDelay = 20;
   }

   public final void clearOverflow(boolean destroy) {
      this.overflowed = false;
   }

   /**
    * Enables the page reveal in paint. Rows per page uses fontHeight, so this must run after
    * setText, whose clearCache can also drop pageState. Example: maxHeight 40, spacing 2,
    * fontHeight 10 gives 42 / 12 = 3 rows.
    */
   public final void setMode(int mode) {
      this.paging = 1;
      this.pageState = new int[4];
      this.pageState[3] = (this.maxHeight + this.lineSpacing) / (this.fontHeight + this.lineSpacing);
   }

   /**
    * Appends one code, growing the array by five slots, or to the needed size, when it is full.
    */
   private void buffChar(int charCode) {
      int needed;
      if((needed = this.bufferPos + 1) > this.buffer.length) {
         int newLength;
         if((newLength = this.buffer.length + 5) < 0) {
            newLength = 0;
         } else if(needed > newLength) {
            newLength = needed;
         }
         short[] grown = new short[newLength];
         System.arraycopy(this.buffer, 0, grown, 0, this.bufferPos);
         this.buffer = grown;
      }
      this.buffer[this.bufferPos++] = (short) charCode;
   }

   /**
    * Copies only the filled part, so each stored line keeps its own array after bufferPos is reset
    * and the buffer is reused.
    */
   private short[] getBuffer() {
      short[] charCodes = new short[this.bufferPos];
      System.arraycopy(this.buffer, 0, charCodes, 0, this.bufferPos);
      return charCodes;
   }

   /**
    * true lays out glyph codes through pack, false lays out the plain string through layoutPlain;
    * either resets pos to the top.
    */
   public final void setText(String text, boolean compile) {
      if(compile) {
         this.pack(text);
      } else {
         this.layoutPlain(text);
      }

   }

   /**
    * The text is stored with its glyph codes, for plain and compiled text; it must be set before
    * text that uses the insert escape is laid out.
    */
   public final void setSubstitution(String substitution, boolean hideLines) {
      this.substitution = substitution;
      this.insertCodes = Game.dialog.toGlyphs(substitution);
   }

   public final void setSmooth(boolean isNoSmooth) {
      this.smooth = false;
   }

   /**
    * Glyph-code version of layoutPlain: the same wrapping, escapes, overflow restart and sizing,
    * but over codes from Game.dialog.toGlyphs.
    */
   private void pack(String text) {
      this.compiled = true;
      // Fixed height for glyph text; unlike layoutPlain it does not come from the current font.
      this.fontHeight = 12;
      short[] chars = Game.dialog.toGlyphs(text);
      this.clearCache();
      // Glyph lines get 2 extra pixels of gap on top of the spacing.
      this.lineHeight = this.fontHeight + this.lineSpacing + 2;
      Vector tmpLines = new Vector();
      this.wrapWidth = this.maxWidth;
      this.overflowed = false;
      this.buffer = new short[20];
      this.bufferPos = 0;
      int style = 0;
      int tmpTextColor = this.textColor;
      int tmpLinkColor = this.linkColor;
      int tmpFontStyle = this.fontStyle;

      for(int i = 0; i < chars.length; ++i) {
         // Code 97 ends the current line, like '\n' in layoutPlain.
         if(chars[i] == 97) {
            tmpLines.addElement(this.getBuffer());
            this.bufferPos = 0;
         } else if(chars[i] == 64) {
            // Escape code: the following code selects the action
            short code = chars[i + 1];
            switch(code) {
            // Replaces the escape and its code with insertCodes, then steps i back so the loop
            // rescans the spliced codes from the same index, including any escapes they contain.
            case 5: {
               int length = chars.length;
               int insertLength = this.insertCodes.length;
               short[] old = chars;
               chars = new short[length - 2 + insertLength];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(this.insertCodes, 0, chars, i, insertLength);
               System.arraycopy(old, i + 2, chars, i + insertLength, chars.length - i - insertLength);
               --i;
               continue;
            }
            // Turns the escape into a single code 96 by overwriting the second code and dropping
            // the first; the rescan then expands it to four blanks.
            case 84: {
               int length = chars.length;
               chars[i + 1] = 96;
               short[] old = chars;
               chars = new short[length - 1];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(old, i + 1, chars, i, chars.length - i);
               --i;
               continue;
            }
            // Same splice as above, but the result is code 97, so the rescan ends the line.
            case 78: {
               int length = chars.length;
               chars[i + 1] = 97;
               short[] old = chars;
               chars = new short[length - 1];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(old, i + 1, chars, i, chars.length - i);
               --i;
               continue;
            }
            // Any other code adds a style run at the current line and buffer offset; the values
            // stored at the end are the state after this escape.
            default: {
               int k = this.styleRuns.length;
               int[][] oldRuns = this.styleRuns;
               this.styleRuns = new int[k + 1][];
               System.arraycopy(oldRuns, 0, this.styleRuns, 0, k);
               this.styleRuns[k] = new int[6];
               this.styleRuns[k][0] = tmpLines.size();
               this.styleRuns[k][1] = this.bufferPos;
               switch(code) {
               // Skips the code and the six codes after it without reading them; the loop's ++i
               // then lands on the next code.
               case 66:
                  i += 7;
                  break;
               case 67:
                  try {
                     // The six codes after the escape code are read as a hex color.
                     tmpTextColor = Dialog.readHexCode(chars, i + 2, 6);
                  } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                  }
                  i += 7;
                  break;
               // Restores every constructor default; ++i skips only the code itself.
               case 68:
                  style = 0;
                  tmpTextColor = this.textColor;
                  tmpLinkColor = this.linkColor;
                  tmpFontStyle = this.fontStyle;
                  ++i;
                  break;
               // The code after 83 picks a style or font style; i += 2 leaves i on it so the loop
               // moves past.
               case 83:
                  switch(chars[i + 2]) {
                  case 33:
                     style = 495;
                     break;
                  case 35:
                     style = 170;
                     break;
                  case 40:
                     tmpFontStyle = 3;
                     break;
                  case 44:
                     tmpFontStyle = 6;
                     break;
                  case 46:
                     style = 0;
                     break;
                  case 50:
                     tmpFontStyle = 10;
                     break;
                  case 51:
                     style = 256;
                     break;
                  default:
                     break;
                  }
                  i += 2;
                  break;
               default:
                  break;
               }

               this.styleRuns[k][2] = style;
               this.styleRuns[k][3] = tmpTextColor;
               this.styleRuns[k][4] = tmpLinkColor;
               this.styleRuns[k][5] = tmpFontStyle;
               break;
            }
            }
         } else {
            // Code 96 becomes four zero codes.
            if(chars[i] == 96) {
               this.buffChar(0);
               this.buffChar(0);
               this.buffChar(0);
               this.buffChar(0);
            } else {
               this.buffChar(chars[i]);
            }
            // When the new code makes the line too wide, it is removed, i is stepped back so it
            // starts the next line, and the line is stored.
            if(ArrayUtils.measureWidthRange(this.buffer, 0, this.bufferPos) > this.wrapWidth) {
               --this.bufferPos;
               --i;
               tmpLines.addElement(this.getBuffer());
               this.bufferPos = 0;
            }
         }

         // Restart the layout with room for the scroll bar once the text overflows
         int height;
         // Only in mode 0 without flag 4. height counts finished lines without trailing spacing;
         // it triggers when over the box, or exactly full with codes still left. i = -1 restarts
         // the loop at 0 on the already spliced array, 5 pixels narrower for the bar.
         if(this.mode == 0 && !this.overflowed && (this.flags & 4) == 0 && ((height = tmpLines.size() * this.lineHeight - this.lineSpacing) > this.maxHeight || height == this.maxHeight && i < chars.length)) {
            this.overflowed = true;
            i = -1;
            this.wrapWidth = this.maxWidth - 5;
            tmpLines.removeAllElements();
            this.styleRuns = new int[0][];
         }
      }

      // The partial line left in the buffer is always stored, so there is at least one line, even
      // for empty text.
      tmpLines.addElement(this.getBuffer());
      this.linesCodes = new short[tmpLines.size()][];
      tmpLines.copyInto(this.linesCodes);
      // Lines times lineHeight minus the spacing under the last line.
      this.contentHeight = this.linesCodes.length * this.lineHeight - this.lineSpacing;
      // Flag 1 narrows the box to the widest line, adding back the 5 bar pixels when overflowed.
      if((this.flags & 1) != 0) {
         this.wrapWidth = 0;

         for(int i2 = 0; i2 < this.linesCodes.length; ++i2) {
            int k = ArrayUtils.measureWidthRange(this.linesCodes[i2], 0, this.linesCodes[i2].length);
            if(k > this.wrapWidth) {
               this.wrapWidth = k;
            }
         }

         this.contentWidth = this.wrapWidth;
         if(this.overflowed) {
            this.contentWidth += 5;
         }
      } else {
         this.contentWidth = this.maxWidth;
      }

      // Flag 4 shows everything at once, so a page is the whole content.
      if((this.flags & 4) != 0) {
         this.viewHeight = this.contentHeight;
         this.pageStep = this.contentHeight;
      } else {
         // Rounds the box down to whole lines. Example: maxHeight 40, lineHeight 12, spacing 2
         // gives 42 / 12 * 12 = 36.
         this.pageStep = (this.maxHeight + this.lineSpacing) / this.lineHeight * this.lineHeight;
         if((this.flags & 2) != 0) {
            // Flag 2 fits the view to short content, else to the page height minus the last
            // spacing, 34 in the example above.
            this.viewHeight = this.contentHeight <= this.maxHeight?this.contentHeight:this.pageStep - this.lineSpacing;
         } else {
            this.viewHeight = this.maxHeight;
            this.fitsOnScreen = this.contentHeight <= this.maxHeight;
         }
      }

      this.pos = 0;
   }

   private void layoutPlain(String text) {
      this.compiled = false;
      // The font size is shared through ArrayUtils, so it is saved here and restored at the end.
      int savedSize = ArrayUtils.font.getSize();
      ArrayUtils.setFontSize(this.fontSize);
      this.clearCache();
      // lineHeight follows the real font height at fontSize.
      this.fontHeight = ArrayUtils.fontHeight;
      this.lineHeight = this.fontHeight + this.lineSpacing;
      Vector tmpLines = new Vector();
      this.wrapWidth = this.maxWidth;
      this.overflowed = false;
      char[] chars = text.toCharArray();
      StringBuffer buffer = new StringBuffer();
      int style = 0;
      int tmpTextColor = this.textColor;
      int tmpLinkColor = this.linkColor;
      int tmpFontStyle = this.fontStyle;

      for(int i = 0; i < chars.length; ++i) {
         // A real newline ends the current line.
         if(chars[i] == '\n') {
            tmpLines.addElement(buffer.toString());
            buffer.setLength(0);
         } else if(chars[i] == '`') {
            // Escape code: the following character selects the action
            char code = chars[i + 1];
            switch(code) {
            // Escape then '%' splices in substitution; setSubstitution must have been called
            // first. Example: "A`%B" with "xy" becomes "AxyB", and i is stepped back to rescan
            // "xy".
            case '%': {
               int length = chars.length;
               int insertLength = this.substitution.length();
               char[] old = chars;
               chars = new char[length - 2 + insertLength];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(this.substitution.toCharArray(), 0, chars, i, insertLength);
               System.arraycopy(old, i + 2, chars, i + insertLength, chars.length - i - insertLength);
               --i;
               continue;
            }
            // Example: "a`nb" becomes "a\nb"; the rescan then hits the newline.
            case 'n': {
               int length = chars.length;
               chars[i + 1] = '\n';
               char[] old = chars;
               chars = new char[length - 1];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(old, i + 1, chars, i, chars.length - i);
               --i;
               continue;
            }
            // Becomes a tab character, which the rescan widens to four spaces.
            case 't': {
               int length = chars.length;
               chars[i + 1] = '\t';
               char[] old = chars;
               chars = new char[length - 1];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(old, i + 1, chars, i, chars.length - i);
               --i;
               continue;
            }
            // Same run recording as in pack; the run marks where the new state begins in the
            // current line.
            default: {
               int k = this.styleRuns.length;
               int[][] oldRuns = this.styleRuns;
               this.styleRuns = new int[k + 1][];
               System.arraycopy(oldRuns, 0, this.styleRuns, 0, k);
               this.styleRuns[k] = new int[6];
               this.styleRuns[k][0] = tmpLines.size();
               this.styleRuns[k][1] = buffer.length();
               switch(code) {
               // Reads six hex digits after the code and sets the alpha byte. For "`b00FF00x", i
               // += 7 leaves i on the last digit and the loop resumes at 'x'.
               case 'b':
                  tmpLinkColor = Integer.valueOf(new String(chars, i + 2, 6), 16).intValue() | 0xff000000;
                  i += 7;
                  break;
               case 'c':
                  tmpTextColor = Integer.valueOf(new String(chars, i + 2, 6), 16).intValue() | 0xff000000;
                  i += 7;
                  break;
               // Restores every constructor default.
               case 'd':
                  style = 0;
                  tmpTextColor = this.textColor;
                  tmpLinkColor = this.linkColor;
                  tmpFontStyle = this.fontStyle;
                  ++i;
                  break;
               // The letter after 's' picks a style or font style; unknown letters still record a
               // run with the state unchanged.
               case 's':
                  switch(chars[i + 2]) {
                  case 'A':
                     style = 495;
                     break;
                  case 'C':
                     style = 170;
                     break;
                  case 'H':
                     tmpFontStyle = 3;
                     break;
                  case 'L':
                     tmpFontStyle = 6;
                     break;
                  case 'N':
                     style = 0;
                     break;
                  case 'R':
                     tmpFontStyle = 10;
                     break;
                  case 'S':
                     style = 256;
                     break;
                  default:
                     break;
                  }

                  i += 2;
                  break;
               default:
                  break;
               }

               this.styleRuns[k][2] = style;
               this.styleRuns[k][3] = tmpTextColor;
               this.styleRuns[k][4] = tmpLinkColor;
               this.styleRuns[k][5] = tmpFontStyle;
               break;
            }
            }
         } else {
            // A tab is drawn as four spaces.
            if(chars[i] == '\t') {
               buffer.append("    ");
            } else {
               buffer.append(chars[i]);
            }
            // Measures the whole line after each character; on overflow the last character is
            // taken back and reread on a new line.
            if(ArrayUtils.stringWidth(buffer.toString()) > this.wrapWidth) {
               buffer.setLength(buffer.length() - 1);
               --i;
               tmpLines.addElement(buffer.toString());
               buffer.setLength(0);
            }
         }

         // Restart the layout with room for the scroll bar once the text overflows
         int height;
         // Same overflow restart as in pack: redo the layout 5 pixels narrower so the scroll bar
         // fits.
         if(this.mode == 0 && !this.overflowed && (this.flags & 4) == 0 && ((height = tmpLines.size() * this.lineHeight - this.lineSpacing) > this.maxHeight || height == this.maxHeight && i < chars.length)) {
            this.overflowed = true;
            i = -1;
            this.wrapWidth = this.maxWidth - 5;
            tmpLines.removeAllElements();
            this.styleRuns = new int[0][];
         }
      }

      tmpLines.addElement(buffer.toString());
      this.lines = new String[tmpLines.size()];
      tmpLines.copyInto(this.lines);
      this.contentHeight = this.lines.length * this.lineHeight - this.lineSpacing;
      if((this.flags & 1) != 0) {
         this.wrapWidth = 0;

         for(int i = 0; i < this.lines.length; ++i) {
            int width = ArrayUtils.stringWidth(this.lines[i]);
            if(width > this.wrapWidth) {
               this.wrapWidth = width;
            }
         }

         this.contentWidth = this.wrapWidth;
         if(this.overflowed) {
            this.contentWidth += 5;
         }
      } else {
         this.contentWidth = this.maxWidth;
      }

      if((this.flags & 4) != 0) {
         this.viewHeight = this.contentHeight;
         this.pageStep = this.contentHeight;
      } else {
         this.pageStep = (this.maxHeight + this.lineSpacing) / this.lineHeight * this.lineHeight;
         if((this.flags & 2) != 0) {
            this.viewHeight = this.contentHeight <= this.maxHeight?this.contentHeight:this.pageStep - this.lineSpacing;
         } else {
            this.viewHeight = this.maxHeight;
            this.fitsOnScreen = this.contentHeight <= this.maxHeight;
         }
      }

      this.pos = 0;
      // Restores the caller's font size.
      ArrayUtils.setFontSize(savedSize);
   }

   /**
    * Drops the previous lines of the current kind together with their style runs and paging state,
    * so old runs do not apply to new text.
    */
   private void clearCache() {
      if(this.compiled) {
         if(this.linesCodes != null) {
            this.styleRuns = new int[0][];
            this.linesCodes = null;
            this.pageState = null;
            this.buffer = null;
         }
      } else if(this.lines != null) {
         this.styleRuns = new int[0][];
         this.lines = null;
         this.pageState = null;
      }

   }

   /**
    * Expects a layout from setText. Draws the lines visible at pos inside the view, then the page
    * reveal and scroll bar, restoring the caller's clip and font size.
    */
   public final void paint(Graphics g, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // Clips to the text area only; the scroll bar, drawn later outside it, needs the restored
      // clip.
      g.setClip(x, y, this.wrapWidth, this.viewHeight);
      ArrayUtils.fillColorRect(g, x, y, this.contentWidth, this.viewHeight, this.fillColor);
      int dy;
      int firstLine;
      // In mode 2 a negative pos pushes the first line down by -pos pixels.
      if(this.mode == 2 && this.pos < 0) {
         dy = -this.pos;
         firstLine = 0;
      } else {
         // Example: pos 30 and lineHeight 12 give firstLine 2, drawn 6 pixels above the top.
         firstLine = this.pos / this.lineHeight;
         dy = -this.pos % this.lineHeight;
      }

      // Mode 1 draws one page, other modes the view height.
      int stepY = this.mode == 1?this.pageStep:this.viewHeight;
      int savedSize = ArrayUtils.font.getSize();
      ArrayUtils.setFontSize(this.fontSize);
      if(this.compiled) {
         int tmpTextColor = this.textColor;
         int tmpFontStyle = this.fontStyle;
         int run;
         // Finds the last run starting before firstLine to carry its color into the first drawn
         // line; run then becomes the index to scan from.
         for(run = this.styleRuns.length - 1; run >= 0; --run) {
            if(this.styleRuns[run][0] < firstLine) {
               tmpTextColor = this.styleRuns[run][3];
               break;
            }
         }

         ++run;

         // Stops at the last line or once a line would start past stepY.
         for(int line = firstLine; line < this.linesCodes.length && dy < stepY; ++line, dy += this.lineHeight) {
            int subIndex = 0;
            int endX = x;
            // Each run on this line draws the text before its offset in the old state, moves endX
            // past it, then adopts the run's state.
            for(int r = run; r < this.styleRuns.length; ++r) {
               if(this.styleRuns[r][0] == line) {
                  short[] part = ArrayUtils.copyShortRange(this.linesCodes[line], subIndex, this.styleRuns[r][1]);
                  subIndex = this.styleRuns[r][1];
                  run = r;
                  Game.dialog.drawTextAligned(g, part, Dialog.colorKind(tmpTextColor), endX, y + dy, this.wrapWidth, this.fontHeight, tmpFontStyle, this.smooth);
                  // Switching into font style 10 puts the next piece back at the left edge instead
                  // of after the previous piece.
                  if(tmpFontStyle != this.styleRuns[r][5] && this.styleRuns[r][5] == 10) {
                     endX = x;
                  } else {
                     endX += ArrayUtils.measureWidth(part);
                  }

                  tmpTextColor = this.styleRuns[r][3];
                  tmpFontStyle = this.styleRuns[r][5];
               }
            }

            // What follows the last run on the line is drawn in the state left by the runs.
            if(this.linesCodes[line] != null) {
               Game.dialog.drawTextAligned(g, ArrayUtils.copyShortRange(this.linesCodes[line], subIndex, this.linesCodes[line].length), Dialog.colorKind(tmpTextColor), endX, y + dy, this.wrapWidth, this.fontHeight, tmpFontStyle, this.smooth);
            }
         }
      } else {
         // Plain branch: same run walk, but it also carries style and link color and draws with
         // ArrayUtils.drawOutlinedText.
         int style = 0;
         int tmpTextColor = this.textColor;
         int tmpLinkColor = this.linkColor;
         int tmpFontStyle = this.fontStyle;
         int run;
         for(run = this.styleRuns.length - 1; run >= 0; --run) {
            if(this.styleRuns[run][0] < firstLine) {
               style = this.styleRuns[run][2];
               tmpTextColor = this.styleRuns[run][3];
               tmpLinkColor = this.styleRuns[run][4];
               break;
            }
         }

         ++run;

         for(int line = firstLine; line < this.lines.length && dy < stepY; ++line, dy += this.lineHeight) {
            int subIndex = 0;
            int endX = x;
            for(int r = run; r < this.styleRuns.length; ++r) {
               if(this.styleRuns[r][0] == line) {
                  String part = this.lines[line].substring(subIndex, this.styleRuns[r][1]);
                  subIndex = this.styleRuns[r][1];
                  run = r;
                  ArrayUtils.drawOutlinedText(g, part, tmpTextColor, tmpLinkColor, endX, y + dy, this.wrapWidth, this.fontHeight, style, tmpFontStyle);
                  if(tmpFontStyle != this.styleRuns[r][5] && this.styleRuns[r][5] == 10) {
                     endX = x;
                  } else {
                     endX += ArrayUtils.stringWidth(part);
                  }

                  style = this.styleRuns[r][2];
                  tmpTextColor = this.styleRuns[r][3];
                  tmpLinkColor = this.styleRuns[r][4];
                  tmpFontStyle = this.styleRuns[r][5];
               }
            }

            // Draw the rest of the line
            ArrayUtils.drawOutlinedText(g, this.lines[line].substring(subIndex, this.lines[line].length()), tmpTextColor, tmpLinkColor, endX, y + dy, this.wrapWidth, this.fontHeight, style, tmpFontStyle);
         }
      }

      int drawX;
      int drawY;
      if(this.paging == 1) {
         // Reveal the page progressively by covering the rows not yet shown
         g.setColor(this.fillColor);
         int pageOffset = this.pageState[3] * this.pos / this.pageStep;

         // Rows after the one being revealed are covered fully; the current row is covered right
         // of pageState[1].
         for(int row = 0; row < this.pageState[3]; ++row) {
            if(row > this.pageState[0]) {
               g.fillRect(x, y + row * this.lineHeight, this.wrapWidth, this.fontHeight + 1);
            } else if(row == this.pageState[0]) {
               g.fillRect(x + this.pageState[1], y + row * this.lineHeight, this.wrapWidth - this.pageState[1], this.fontHeight + 1);
               // Each paint uncovers scrollStep more pixels until the row's line is fully shown,
               // then moves on to the next row.
               if(row + pageOffset <= (this.compiled?this.linesCodes.length:this.lines.length) - 1 && this.pageState[1] < (this.compiled?ArrayUtils.measureWidth(this.linesCodes[row + pageOffset]):ArrayUtils.stringWidth(this.lines[row + pageOffset]))) {
                  this.pageState[1] += scrollStep;
               } else {
                  ++this.pageState[0];
                  this.pageState[1] = 0;
               }
            }
         }

         // Once every row is revealed, a two-tone arrow is drawn just below the box's bottom-right
         // corner.
         if(this.pageState[0] > this.pageState[3] - 1) {
            g.setColor(16711680);
            if(this.pageState[2] < 4) {
               drawX = x + this.maxWidth - 2;
               drawY = y + this.maxHeight + 5;
               g.setClip(drawX - 5, drawY - 5, 10, 10);
               g.setColor(0);
               g.fillTriangle(drawX, drawY, drawX - 5, drawY - 5, drawX + 5, drawY - 5);
               g.setColor(16711680);
               g.fillTriangle(drawX, drawY - 1, drawX - 3, drawY - 4, drawX + 3, drawY - 4);
            }

            // The counter runs 0 to 7, and the arrow shows for 0 to 3, so it blinks every 4
            // paints.
            if(this.pageState[2] > 6) {
               this.pageState[2] = 0;
            } else {
               ++this.pageState[2];
            }
         }
      }

      ArrayUtils.setFontSize(savedSize);
      // The clip is restored before the bar, which lies at the right edge outside the text clip.
      g.setClip(clipX, clipY, clipW, clipH);
      // The bar takes the 5 pixels reserved by the overflow restart: arrow boxes at top and bottom
      // and a track between them starting 4 pixels down.
      if(this.overflowed) {
         drawX = x + this.contentWidth - 5;
         drawY = y + 5 - 1;
         int trackHeight = this.viewHeight - 8;
         ArrayUtils.drawRectBorder(g, drawX, y, 5, 5, 1, this.borderColor);
         ArrayUtils.drawRectBorder(g, drawX, y + this.viewHeight - 5, 5, 5, 1, this.borderColor);
         ArrayUtils.drawRectBorder(g, drawX, drawY, 5, trackHeight, 1, this.borderColor);
         // Thumb height is proportional to the visible share. Example: viewHeight 40,
         // contentHeight 100 gives track 32 and thumb 30 * 40 / 100 = 12.
         int thumbSize = (trackHeight - 2) * this.viewHeight / this.contentHeight;
         if(thumbSize < 1) {
            thumbSize = 1;
         }

         // Thumb offset follows pos over its maximum; in the example, pos 30 of 60 gives (30 - 12)
         // * 30 / 60 + 1 = 10.
         int thumbPos = (trackHeight - 2 - thumbSize) * this.pos / (this.contentHeight - this.viewHeight) + 1;
         // Three-pixel chevrons: apex on top in the upper box, at the bottom in the lower box.
         ArrayUtils.fillColorRect(g, drawX + 2, y + 1, 1, 1, this.arrowColor);
         ArrayUtils.fillColorRect(g, drawX + 1, y + 2, 1, 1, this.arrowColor);
         ArrayUtils.fillColorRect(g, drawX + 3, y + 2, 1, 1, this.arrowColor);
         ArrayUtils.fillColorRect(g, drawX + 2, y + this.viewHeight - 2, 1, 1, this.arrowColor);
         ArrayUtils.fillColorRect(g, drawX + 1, y + this.viewHeight - 3, 1, 1, this.arrowColor);
         ArrayUtils.fillColorRect(g, drawX + 3, y + this.viewHeight - 3, 1, 1, this.arrowColor);
         ArrayUtils.fillColorRect(g, drawX + 1, drawY + thumbPos, 3, thumbSize, this.arrowColor);
      }

   }

   /**
    * Called once per frame; returns true when there is no text or the current mode has finished,
    * false otherwise.
    */
   public final boolean update() {
      // Don't do anything if we have no lines
      if(this.compiled) {
         if(this.linesCodes == null || this.linesCodes.length == 0) {
            return true;
         }
      } else if(this.lines == null || this.lines.length == 0) {
         return true;
      }

      // Handle input for the current mode
      switch(this.mode) {
      case 0:
         // Only one action per call; a key counts on a fresh press, or every update once held
         // longer than 5 updates.
         if((this.holdCount > 5 && Game.isHeld(this.keyCodes[0])) || Game.isKeyPressed(this.keyCodes[0])) {
            // Scroll up by one line
            this.pos -= this.lineHeight;
         } else if((this.holdCount > 5 && Game.isHeld(this.keyCodes[1])) || Game.isKeyPressed(this.keyCodes[1])) {
            // Scroll down by one line
            this.pos += this.lineHeight;
         } else if((this.holdCount > 5 && Game.isHeld(this.keyCodes[2])) || Game.isKeyPressed(this.keyCodes[2])) {
            // Page up
            this.pos -= this.pageStep;
         } else if((this.holdCount > 5 && Game.isHeld(this.keyCodes[3])) || Game.isKeyPressed(this.keyCodes[3])) {
            // Page down
            if(this.pos == this.contentHeight - this.viewHeight) {
               // Page down at the bottom reports completion to the caller instead of moving.
               return true;
            }
            this.pos += this.pageStep;
         }
         // Any of the four keys held keeps the repeat counter going; releasing them all resets it.
         if(Game.isHeld(this.keyCodes[0] | this.keyCodes[1] | this.keyCodes[2] | this.keyCodes[3])) {
            this.holdCount++;
         } else {
            this.holdCount = 0;
         }
         // Don't scroll past the top or bottom
         if(this.pos + this.viewHeight > this.contentHeight) {
            // Clamp to the last full view, then to the top; content shorter than the view ends at
            // 0.
            this.pos = this.contentHeight - this.viewHeight;
         }
         if(this.pos < 0) {
            this.pos = 0;
         }
         break;

      case 1:
         // The first press finishes the page being revealed; the next one starts the following
         // page.
         if(Game.isKeyPressed(this.keyCodes[4])) {
            // If we are mid-page-scroll, "fix" the display and process scrolling
            if(this.pageState[0] < this.pageState[3]) {
               this.pageState[0] = this.pageState[3];
               this.pageState[1] = 0;
            } else {
               // Scroll down to next page
               this.pageState[0] = 0;
               this.pageState[1] = 0;
               this.pos += this.pageStep;
               // If we have hit the end, exit this text pane
               if(this.pos >= this.contentHeight) {
                  // Past the end, pos steps back to the last page and the pane reports done.
                  this.pos -= this.pageStep;
                  return true;
               }
            }
         }
         break;

      case 2:
         // Text that fits never scrolls, so it finishes only if pos already reached contentHeight.
         if(!this.fitsOnScreen) {
            if(this.startDelay > 0) {
               // A slight pause before scrolling the text
               this.startDelay--;
            } else {
               // Scroll the text by a number of pixels defined in scrollSpeed
               this.pos += this.scrollSpeed;
            }
         }
         if(this.pos >= this.contentHeight) {
            // When the entire text has been scrolled,
            // start again from below the view
            this.pos = -this.viewHeight;
            // Example: contentHeight 100, viewHeight 40: pos goes from 100 to -40, and paint draws
            // the text entering from the bottom; true is returned once per loop.
            return true;
         }
         break;

      default:
         break;
      }

      return false;
   }
}
