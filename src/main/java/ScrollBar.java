import javax.microedition.lcdui.Graphics;

public final class ScrollBar {
   private int width;
   private int pos = 0;
   private int height;
   private int range;
   private int mult;
   private int size;
   private int thumbX;
   private int thumbY;

   /**
    * A list that fits needs no scrolling, so range and step are 0 and the thumb stays at the top.
    */
   public final void setup(int width, int height, int maxListSize, int listSize) {
      this.pos = 0;
      this.width = width;
      this.height = height;
      this.size = listSize;
      if(listSize <= maxListSize) {
         this.range = 0;
         this.mult = 0;
         return;
      }

      this.range = height - 14;
      // Thumb step per list item in 8.8 fixed point
      this.mult = (this.range << 8) / (listSize - 1);
   }

   public final int getSize() {
      return this.size;
   }

   public final void draw(Graphics g, int x, int y, int activeLine) {
      if(activeLine < 0) {
         this.pos = 0;
      } else {
         this.pos = activeLine;
      }

      // The last item pins the thumb to the track end, so rounding in mult never leaves it short.
      if(activeLine == this.size - 1 && activeLine != 0) {
         this.thumbY = y + 8 + this.range;
      } else {
         this.thumbY = y + 8 - 1 + (this.pos * this.mult >> 8);
      }

      // Centres the thumb sprite horizontally in the bar.
      this.thumbX = x + (this.width + 1) / 2;

      // Draw scrollbar background
      Sprite.resetClip(g);
      g.setColor(0xe3fef7);
      g.drawRect(x, y, this.width + 1, this.height + 1);
      g.setColor(0x352c);
      g.fillRect(x + 1, y + 1, this.width, this.height);

      // Draw the thumb
      Game.scrolls.setAnimation(6, false);
      Game.scrolls.paint(g, this.thumbX, this.thumbY, false, false, Game.scrolls.getImageAhead(0), 0);
   }
}
