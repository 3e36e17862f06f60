/*
 * Contract for anything that can be shown, hidden and painted onto a Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
   void show();

   void hide();

   void paint(Graphics g);
}
