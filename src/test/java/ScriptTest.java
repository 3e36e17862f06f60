/*
 * Exercises the game's script VM directly. A one-time setup starts the emulator, clears the game
 * object's running flag so the game loop stops stepping the VM, and fetches its vm field. Each
 * test resets slot 0, loads a script file and steps it with run, then reads the results back from
 * slot 0's scores array. Globals take two ints each, a type and then a value, and a string
 * global's value indexes the VM's string table for slot 0. All tests share the one VM and slot, so
 * each resets the slot before loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script engine's rules, on the game's own ScriptVM with the game loop stopped: arithmetic,
 * string joins and branches; calls, locals and returns; suspend, sleep and resume; broken files.
 */
public class ScriptTest {
    static Object vm;

    @BeforeClass
    public static void stopTheLoop() throws Exception {
        Emulator.start();
        // With running cleared, only the tests' own run calls step the script; the sleep gives the
        // loop time to notice the flag and stop.
        Emulator.set(Emulator.game(), "running", false);
        Thread.sleep(200);
        vm = Emulator.get(Emulator.game(), "vm");
    }

    static void load(String name) throws Exception {
        Emulator.call(vm, "resetSlot", 0);
        // The slot is reset first so no earlier test's script or globals remain; a return of 0
        // means the file loaded.
        assertEquals(0, Emulator.call(vm, "loadScript", name, 0));
    }

    static boolean running() throws Exception {
        return (Boolean) Emulator.call("ScriptVM", "isRunning", 0);
    }

    /** Global n of the script: its type and its value. */
    static int[] global(int n) throws Exception {
        Object slot = ((Object[]) Emulator.get("ScriptVM", "slots"))[0];
        int[] scores = (int[]) Emulator.get(slot, "scores");
        // Globals sit in pairs, so global 3 is scores[6] for its type and scores[7] for its value.
        return new int[]{scores[2 * n], scores[2 * n + 1]};
    }

    static String text(int n) throws Exception {
        // A string global holds an index into slot 0's string table, not the characters; text(8)
        // reads the entry that global 8's value points to.
        return ((String[][]) Emulator.get(vm, "stringTables"))[0][global(n)[1]];
    }

    @Test
    public void computesJoinsAndBranches() throws Exception {
        load("/t_ops.xs");
        Emulator.call(vm, "run", 10);
        assertFalse(running());
        int[] expected = {12, 12, 42, 7, 3, 16, 1, 5};
        for (int n = 0; n < expected.length; n++) {
            assertEquals("global " + n, expected[n], global(n)[1]);
        }
        // Type 2 marks a string global, as global 8 holds the joined "abcd".
        assertEquals(2, global(8)[0]);
        assertEquals("abcd", text(8));
        assertEquals("xy7", text(9));
        assertEquals(6, global(10)[1]);
        assertEquals(0, global(11)[0]);
        assertEquals(2, global(11)[1]);
    }

    @Test
    public void callsKeepLocalsAndReturnsEndTheEntry() throws Exception {
        Object player = Emulator.get("Game", "player");
        load("/t_calls.xs");
        Emulator.call(vm, "run", 10);
        Emulator.call(vm, "run", 10);
        assertTrue((Integer) Emulator.call(player, "indexOfTrigger", 1007) > -1);
        assertFalse((Boolean) Emulator.get("Game", "scriptActive"));
    }

    @Test
    public void suspendsUntilActivated() throws Exception {
        load("/t_suspend.xs");
        Emulator.call(vm, "run", 10);
        assertEquals(1, global(0)[1]);
        Emulator.call(vm, "run", 10);
        // The script is suspended after setting global 0 to 1, so a plain run leaves it at 1; only
        // activate lets it go on.
        assertEquals(1, global(0)[1]);
        Emulator.call(vm, "activate", 0);
        Emulator.call(vm, "run", 10);
        assertEquals(2, global(0)[1]);
        assertFalse(running());
        assertEquals(6, Emulator.getInt("Game", "nextAction"));
        Emulator.call(vm, "activate", 0);
        Emulator.call(vm, "run", 10);
        assertEquals("asleep for the minute in global 1", 3, global(0)[1]);
    }

    @Test
    public void refusesBrokenFiles() throws Exception {
        for (String name : new String[]{"/t_magic.xs", "/t_cut.xs"}) {
            Emulator.call(vm, "resetSlot", 0);
            try {
                Emulator.call(vm, "loadScript", name, 0);
                fail(name + " loaded");
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever loadScript throws, so the IOException is checked as
                // the cause, and the refused file must leave the slot not running.
                assertTrue(name, e.getCause() instanceof IOException);
            }
            assertFalse(running());
        }
    }
}
