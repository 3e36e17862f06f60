import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The direction keys walk the hero, solid objects and the map's edge stop him, the camera
 * follows; a sprite's frame draws parts from any of its regions.
 */
public class WalkTest {
    static final int UP = -1, LEFT = -3;

    @Test
    public void walksIsStoppedAndIsFollowed() throws Exception {
        Emulator.start();
        Emulator.skipOpening();
        Object player = Emulator.get("Game", "player");
        Object hero = Emulator.hero();
        int y = Emulator.getInt(hero, "posY");
        Emulator.press(UP);
        Emulator.frames(20);
        assertEquals(1, Emulator.getInt(hero, "animId"));          // the walk of direction 0
        Emulator.release(UP);
        Emulator.frames(2);
        assertEquals(0, Emulator.getInt(hero, "animId"));          // standing again
        int walked = y - Emulator.getInt(hero, "posY");
        assertTrue("walked " + walked, walked >= 75);
        assertEquals(Emulator.getInt(hero, "posY") - 160, Emulator.getInt("Game", "camY"));

        // a tree stands at (300, 380) with its box 24 wide and 40 high above that point
        Emulator.call(player, "setPosition", 300, 440);
        Emulator.hold(UP, 20);
        assertEquals(408, Emulator.getInt(hero, "posY"));

        // the hero's box stays inside the map, which starts at x 0
        Emulator.call(player, "setPosition", 40, 100);
        Emulator.hold(LEFT, 20);
        assertEquals(7, Emulator.getInt(hero, "posX"));
        assertEquals(0, Emulator.getInt("Game", "camX"));

        // the world is drawn in depth order: lower on the screen is drawn later
        Object[] ordered = (Object[]) Emulator.get("Widget", "ordered");
        int count = Emulator.getInt("Widget", "count");
        for (int i = 1; i < count; i++) {
            if (ordered[i].getClass().getName().equals("Sprite2") && ordered[i - 1].getClass().getName().equals("Sprite2")) {
                assertTrue(Emulator.getInt(ordered[i - 1], "posY") <= Emulator.getInt(ordered[i], "posY"));
            }
        }
    }

    @Test
    public void aFramePartOfRegion200IsDrawn() throws Exception {
        Emulator.start();
        // an entry of /an.hy: one frame of one part, drawn from region 200 of the sprite's image
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(0);
        d.writeShort(1);
        d.write(new byte[]{1, (byte) 200, -1, 0, 0, 0});
        d.write(new byte[18]);                                   // the two trailing records, no sequences
        Object sprite = Emulator.type("Sprite").newInstance();
        Emulator.call(sprite, "readFrames", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Emulator.set(sprite, "frameData", new short[201 * 4]);
        Object image = Emulator.call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        Emulator.call(sprite, "paintFrame", Emulator.call(image, "getGraphics"), 120, 160, false, false, 0, false);   // no crash
    }
}
