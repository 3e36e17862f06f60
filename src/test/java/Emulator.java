import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no display, as its launcher does, and reaches the game's
 * classes through the emulator's MIDlet class loader. Each test class runs in its own JVM.
 */
final class Emulator {
    static MIDlet midlet;
    static ClassLoader loader;

    static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "Midlet"});
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(20);
        }
        loader = midlet.getClass().getClassLoader();
        for (int i = 0; i < 300 && (get("Game", "player") == null || frame() < 3); i++) {
            Thread.sleep(20);
        }
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a field of a game object. */
    static Object get(Object owner, String name) throws Exception {
        return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String) owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    /** Calls a static method of a game class, or a method of a game object, by name and arity. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int frame() throws Exception {
        return getInt("Game", "frameCount");
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n) throws Exception {
        int until = frame() + n;
        for (int i = 0; i < n * 20 + 100 && frame() < until; i++) {
            Thread.sleep(10);
        }
    }

    static Object game() throws Exception {
        return call("Game", "getInstance");
    }

    static void press(int keyCode) throws Exception {
        call(game(), "keyPressed", keyCode);
    }

    static void release(int keyCode) throws Exception {
        call(game(), "keyReleased", keyCode);
    }

    /** Holds a key for n frames. */
    static void hold(int keyCode, int n) throws Exception {
        press(keyCode);
        frames(n);
        release(keyCode);
    }

    /** What the phone's screen shows, read halfway between two frames, when no paint is under way. */
    static java.awt.image.BufferedImage screen() throws Exception {
        frames(1);
        Thread.sleep(25);
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) get(display, "context");
        Object image = call(context.getDisplayComponent(), "getDisplayImage");
        return (java.awt.image.BufferedImage) call(image, "getImage");
    }

    /** How many pixels of the screen rectangle have exactly this colour. */
    static int count(int color, int x, int y, int w, int h) throws Exception {
        java.awt.image.BufferedImage img = screen();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                n += (img.getRGB(i, j) & 0xFFFFFF) == color ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Reloads the first map with the opening seen and its quest done (story flags 2 and 3), which
     * frees the hero.
     */
    static void skipOpening() throws Exception {
        call(get("Game", "player"), "pushTrigger", 1003);
        reload();
    }

    /** Reloads the first map with the opening marked as seen (story flag 2). */
    static void reload() throws Exception {
        call(get("Game", "player"), "pushTrigger", 1002);
        call("Game", "changeMap", 0, -1, -1, -1, false, false);
        for (int i = 0; i < 100 && ((Boolean) get("Game", "messageWait") || getInt("Game", "pendingLevel") >= 0); i++) {
            frames(1);
        }
        frames(1);                                        // the frame that loads the level is over
    }

    /** Frees the hero, then stops the game loop, so that a test runs the frames itself; the game. */
    static Object stopTheLoop() throws Exception {
        start();
        skipOpening();
        Object game = game();
        set(game, "running", false);
        Thread.sleep(200);
        return game;
    }

    /** A key tap, and two frames for the game to act on it. */
    static void key(int keyCode) throws Exception {
        hold(keyCode, 1);
        frames(2);
    }

    /** The open Dialog mode, -1 for none. */
    static int mode() throws Exception {
        return ((Number) get("Dialog", "mode")).intValue();
    }

    /** Puts the hero distance pixels below the sprite, facing up at it. */
    static void standBelow(Object sprite, int distance) throws Exception {
        Object player = get("Game", "player");
        call(player, "setPosition", getInt(sprite, "posX"), getInt(sprite, "posY") + distance);
        call(player, "setDirection", 0);
    }

    /** Empties the hero's bag (the worn slots stay). */
    static void emptyBag() throws Exception {
        Object[] bag = (Object[]) get(get("Game", "player"), "items2");
        for (int i = 3; i < bag.length; i++) {
            bag[i] = null;
        }
    }

    static Object hero() throws Exception {
        return call(get("Game", "player"), "getOwner");
    }
}
