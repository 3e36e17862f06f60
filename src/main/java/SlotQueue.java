/**
 * Keeps ten task slots filled in a ring: push overwrites slots in turn and wraps after index 9,
 * and updateAll calls update(0, 0) on each non-null slot. initSlots must run before either.
 */
public final class SlotQueue {
    public static Task[] slots;
    private static int nextIndex = 0;

    public static void initSlots() {
        slots = new Task[10];
    }

    public static void push(Task task) {
        SlotQueue.slots[nextIndex] = null;
        SlotQueue.slots[nextIndex] = task;
        if (++nextIndex >= 10) {
            nextIndex = 0;
        }
    }

    public static void updateAll() {
        for (int i = 0; i < 10; ++i) {
            if (SlotQueue.slots[i] == null) continue;
            SlotQueue.slots[i].update(0, 0);
        }
    }
}
