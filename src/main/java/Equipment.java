/*
 * Loads item tables from a binary resource into static arrays indexed by category (0 to 4) and id,
 * then serves them through static getters and builds per-item instances from them. Most getters
 * come in two forms: one takes (category, id), the other a global index read as category * 1000 +
 * id, so 2015 means category 2, id 15. loadTables must run before any getter or fromTable, because
 * the tables stay null until it does. Instances hold the runtime state of one item, such as count,
 * stack and bonus set. The class also holds a static timer gate and small fixed lookup lists.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Equipment {

    public static String[][] names;
    public static String[][] notes;
    public static byte[][] icons;
    /**
     * Per entry, index 0 is level, 1 is the optional short or -1, 2 is the value getPrice
     * returns, 3 and 4 are the high and low halves of an int, and 5 is the slot count n. Then come
     * n (kind, amount) pairs, starting at index 6.
     */
    public static short[][][] stats;
    /**
     * Per entry, index 0 is the pair count and the pairs start at index 1.
     */
    private static short[][][] pairs;
    private short count, level, stack, price;
    /**
     * Starts at -1 until setBonusSet assigns a set.
     */
    private short bonusSet = -1;
    private short row;
    private short col;
    private String name, description;
    private byte rank;
    private short icon;
    private int value;
    private short[] ids, amounts;
    private int tier;
    /**
     * Cleared back to -1 by clear.
     */
    public byte shortcut = -1;
    public static long timeoutMillis = 300,
            elapsed;
    public static boolean timerRunning = true;
    private static long baseTime;
    /**
     * Each row maps a global index (column 0) to the byte lookupRank returns (column 1).
     */
    private static byte[][] lookup = new byte[][]{
        {79, 14}};
    private static String[] tips = new String[]{
        "Vật liệu kim loại, tổng hợp các tài liệu cần thiết cho bài viết。",
        "Có thể được nhúng vào một groove của thiết bị。",
        "Vật liệu và trang thiết bị cần thiết để tăng cường。"};
    public static final short[][] skillIds = {
        {1002, 1003, 1004, 1005, 1006, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016},
        {}
    };
    public static short[] rangeIds = {
        30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Every entry starts at -1, and resetStates sets every entry back to -1.
     */
    public static byte[][] states = new byte[][]{
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {}
    };
    public static String[] captions = {
        "Nội dung thu được",
        "Nội dung thu được",
        "Nội dung thu được",
        "Nội dung thu được",
        "Nội dung thu được",
        "Pick ra khỏi cuối",
        "Cuộc thám hiểm Bắc Cao mùa thu",
        "Hạ Hầu Đôn vào mùa thu",
        "Ngưỡng mộ mùa thu",
        "Không khí mùa thu",
        "Hoa Dung Cao mùa thu",
        "Hạ Hầu Uyên mùa thu",
        "Meng Huo mùa thu",
        "Cuộc thám hiểm Bắc Riboud đã giảm"
    };
    public static short limit = 3;
    /**
     * The rows differ only in their last six entries, which go up by one from each row to the
     * next.
     */
    public static short[][] layouts = {
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2000, 2001, 2002, 3000, 3001, 3002},
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2001, 2002, 2003, 3001, 3002, 3003},
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2002, 2003, 2004, 3002, 3003, 3004},
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2003, 2004, 2005, 3003, 3004, 3005},
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2004, 2005, 2006, 3004, 3005, 3006},
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2005, 2006, 2007, 3005, 3006, 3007},
        {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2006, 2007, 2008, 3006, 3007, 3008},
    };
    /**
     * Stays null until initOrder runs.
     */
    public static short[] orderIds;

    public final static short getIcon(int kind, int id) {
        return icons[kind][id];
    }

    public final static String getNote(int category, int id) {
        return notes[category][id];
    }

    public final static short getPrice(int kind, int id) {
        return stats[kind][id][2];
    }

    public final static short getPrice(int globalIndex) {
        return stats[globalIndex / 1000][(globalIndex % 1000)][2];
    }

    public final static int getPackedValue(int category, int id) {
        // Rebuilds the int that loadTables split across indexes 3 and 4: the high half is shifted
        // back into place, then combined with the low half read unsigned.
        return stats[category][id][3] << 16 | stats[category][id][4] & 0xFFFF;
    }

    public final static int getPackedValue(int globalIndex) {
        return stats[globalIndex / 1000][(globalIndex % 1000)][3] << 16 | stats[globalIndex / 1000][(globalIndex % 1000)][4] & 0xFFFF;
    }

    public final static String getName(int category, int id) {
        return names[category][id];
    }

    public final static String getName(int globalIndex) {
        return names[globalIndex / 1000][(globalIndex % 1000)];
    }

    public final static short getSlotCount(int category, int id) {
        return stats[category][id][5];
    }

    public final static short getSlotCount(int globalIndex) {
        return stats[globalIndex / 1000][(globalIndex % 1000)][5];
    }

    public final static short getSlotKind(int category, int id, int slot) {
        // Slot kinds sit at even offsets from 6: slot 2 reads index 6 + 4 = 10, and its amount is
        // at 11.
        return stats[category][id][6 + (slot << 1)];
    }

    public final static short getSlotKind(int globalIndex, int slot) {
        return stats[globalIndex / 1000][(globalIndex % 1000)][6 + (slot << 1)];
    }

    public final static short getSlotAmount(int kind, int id, int slot) {
        return stats[kind][id][6 + (slot << 1) + 1];
    }

    public final static int getSlotAmount(int globalIndex, int slot) {
        return stats[globalIndex / 1000][(globalIndex % 1000)][6 + (slot << 1) + 1];
    }

    public final static short getPairCount(int kind, int id) {
        return pairs[kind][id][0];
    }

    public final static int getPairFirst(int kind, int id, int pair) {
        // Pair k's first value sits at 1 + 2k, so pair 1 reads index 3 and its second value reads
        // index 4.
        return pairs[kind][id][1 + (pair << 1)];
    }

    public final static short getPairSecond(int kind, int id, int pair) {
        return pairs[kind][id][1 + (pair << 1) + 1];
    }

    public static boolean isEquippable(int globalIndex) {
        if (globalIndex == 1
                || globalIndex == 6
                || globalIndex == 2
                || globalIndex == 3
                || globalIndex == 5) {
            return true;
        }
        return false;
    }

    public static boolean isRetreatable(int globalIndex) {
        if (globalIndex == 4) {
            return true;
        }
        return false;
    }

    public static boolean isExpanded(int category, int id) {
        // Entries 0 and 1 of category 0 are the only ones in that category that return false.
        if (category == 0 && id > 1) {
            return true;
        }
        return false;
    }

    public static void updateTimer(long currentTime) {
        // While the gate is running, baseTime follows the current time. Once something clears
        // timerRunning, elapsed is measured from the last base. For example, with base 1000 and
        // current 1350, elapsed is 350, which is past the default 300, so the gate runs again.
        if (timerRunning) {
            baseTime = currentTime;
        } else {
            elapsed = currentTime - baseTime;
            if (elapsed > timeoutMillis) {
                timerRunning = true;
            }
        }
    }

    public static byte lookupRank(int globalIndex) {
        // Scans linearly and returns the second column of the first row whose first column
        // matches. Returns -1 if no row matches.
        for (int i = 0; i < lookup.length; i++) {
            if (globalIndex == lookup[i][0]) {
                return lookup[i][1];
            }
        }
        return -1;
    }

    public final void setTier(int val) {
        tier = val;
    }

    public final int getTier() {
        return tier;
    }

    public final void setCount(int val) {
        count = (short) val;
    }

    public final void addCount(int val) {
        // count is a short, so a large sum wraps around rather than saturating.
        count += val;
    }

    public final int getLevel() {
        return level;
    }

    public final int getPrice() {
        return price;
    }

    public final int getBonusSet() {
        return bonusSet;
    }

    public final void setBonusSet(int bonusSet) {
        this.bonusSet = (short) bonusSet;
    }

    public final void incrementStack() {
        stack++;
    }

    /**
     * Decrementing from 0 is clamped back to 0, so the stack never goes negative through this
     * method.
     */
    public final void decrementStack() {
        stack--;
        if (stack < 0) {
            stack = 0;
        }
    }

    public final void setStack(int val) {
        // The cast keeps only the low 16 bits of val.
        stack = (short) val;
    }

    public final int getStack() {
        return stack;
    }

    public final int getCount() {
        return count;
    }

    public final int getType() {
        Object data = null;
        if (Game.isChecksum16Valid()) {
            return 0;
        }
        return row;
    }

    public final int getSubType() {
        return col;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final byte getRank() {
        return rank;
    }

    public final int getValue() {
        return value;
    }

    public final int getStatCount() {
        return ids.length;
    }

    public final int getStatId(int index) {
        return ids[index];
    }

    public final int getStatValue(int index) {
        return amounts[index];
    }

    public final int getIcon() {
        return icon;
    }

    public final void setIcon(int icon) {
        this.icon = (short) icon;
    }

    /**
     * Drops the reference fields and resets state. Numeric fields such as count, stack and bonusSet keep
     * their values.
     */
    public final void clear() {
        name = null;
        description = null;
        ids = null;
        amounts = null;
        shortcut = -1;
    }

    /**
     * Copies one table entry into a new instance. price takes the stats index 2 value, icon takes
     * the icons byte, and row and col record the category and id the item came from. The slot
     * kinds and amounts are copied into fresh arrays, so changing them does not change the tables.
     */
    public static Equipment fromTable(int category, int id) {
        Equipment result = new Equipment();
        short level = stats[category][id][0];
        short price = getPrice(category, id);
        short icon = getIcon(category, id);
        short slotCount = getSlotCount(category, id);
        short[] ids = new short[slotCount];
        short[] amounts = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            ids[i] = getSlotKind(category, id, i);
            amounts[i] = getSlotAmount(category, id, i);
        }
        String name = names[category][id];
        String description = notes[category][id];
        int value = getPackedValue(category, id);
        result.level = level;
        result.price = price;
        result.row = (short) category;
        result.col = (short) id;
        result.name = name;
        result.description = description;
        result.value = value;
        result.ids = ids;
        result.amounts = amounts;
        result.icon = icon;
        // Rank is computed from category and id, not read from the file.
        result.rank = computeRank(category, id);
        return result;
    }

    public static void loadTables(String path) {
        // The tables load only once. Later calls return at once, even with a different path.
        if (names != null) {
            return;
        }
        names = new String[5][];
        notes = new String[5][];
        DataInputStream input = null;
        icons = new byte[5][];
        stats = new short[5][][];
        pairs = new short[5][][];
        try {
            input = new DataInputStream(Game.openResource(path));
            for (int i = 0; i < 5; i++) {
                // The file holds five sections in category order, each starting with its entry
                // count.
                int count = input.readShort();

                names[i] = new String[count];
                notes[i] = new String[count];
                icons[i] = new byte[count];
                stats[i] = new short[count][];
                pairs[i] = new short[count][];

                for (int j = 0; j < count; j++) {
                    // Record layout, read in this order: UTF name; a flag and an optional UTF
                    // note; level; stat; category as a short, narrowed to a byte; an int value; a
                    // flag and an optional short; a byte count of short pairs; and a byte count of
                    // (byte kind, short amount) slots. Reordering these reads would misalign every
                    // record after the first.
                    names[i][j] = input.readUTF();
                    boolean hasNote = input.readBoolean();
                    if (hasNote) {
                        notes[i][j] = input.readUTF();
                    }
                    short level = input.readShort();
                    short price = input.readShort();
                    icons[i][j] = (byte) input.readShort();
                    int shiftedValue = input.readInt();
                    boolean hasSlot = input.readBoolean();
                    // Stays -1 when the flag says the short is absent.
                    short skillType4 = -1;
                    if (hasSlot) {
                        skillType4 = input.readShort();
                    }
                    short attrCount = (short) input.readByte();
                    pairs[i][j] = new short[1 + (attrCount << 1)];
                    pairs[i][j][0] = attrCount;
                    for (int k = 0; k < attrCount; k++) {
                        pairs[i][j][1 + (k << 1)] = input.readShort();
                        pairs[i][j][1 + (k << 1) + 1] = input.readShort();
                    }
                    short slotCount = (short) input.readByte();
                    stats[i][j] = new short[6 + (slotCount << 1)];
                    stats[i][j][0] = level;
                    stats[i][j][1] = skillType4;
                    stats[i][j][2] = price;
                    // The int is stored split into two shorts because the table is short-typed.
                    stats[i][j][3] = (short) (shiftedValue >> 16);
                    stats[i][j][4] = (short) shiftedValue;
                    stats[i][j][5] = slotCount;
                    for (int k = 0; k < slotCount; k++) {
                        stats[i][j][6 + (k << 1)] = (short) input.readByte();
                        stats[i][j][6 + (k << 1) + 1] = input.readShort();
                    }
                }
            }
        } catch (IOException e) {
            // After a read failure, the tables keep whatever was filled so far, and names is
            // already non-null, so loading is not retried.
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * For categories 1 to 5, type 1 costs (rawCost + 1) * 5 * base, and types 2, 3 and 6 cost
     * (rawCost + 1) * 3 * base. With rawCost 2 and base 10, those give 150 and 90. Type 5 uses the
     * integer division (rawCost + 2) / 3, so 4 / 3 = 1 gives 10. Any other type in those
     * categories costs 0, and every other category returns base unchanged.
     */
    public static int computeCost(int category, int type, int rawCost, int base) {
        switch (category) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (type == 1) {
                    return (rawCost + 1) * 5 * base;
                }
                if (type == 6 || type == 3 || type == 2) {
                    return (rawCost + 1) * 3 * base;
                }
                if (type == 5) {
                    return ((rawCost + 2) / 3) * base;
                }
                return 0;
        }
        return base;
    }

    public static String getLookupKey(int globalIndex) {
        if (globalIndex == 1) {
            return "`c325de0";
        }
        if (globalIndex == 2) {
            return "`c1850ad";
        }
        if (globalIndex == 3) {
            return "`c063172";
        }
        if (globalIndex == 4) {
            return "`cdf08ff";
        }
        if (globalIndex == 5) {
            return "`cb200cc";
        }
        if (globalIndex == 6) {
            return "`c8b009f";
        }
        if (globalIndex == 7) {
            return "`cea4209";
        }
        if (globalIndex == 8) {
            return "`ce12f00";
        }
        if (globalIndex == 9) {
            return "`cc5120e";
        }
        if (globalIndex == 10) {
            return "`ca6001e";
        }
        return "`c000000";
    }

    public static String getHint(int globalIndex) {
        // Valid indexes are 0 to 2.
        return tips[globalIndex];
    }

    /**
     * Category 0 id 2 gives 0. Category 4 gives 1 for ids 0 to 5 and 2 for ids 6 and up.
     * Everything else, including negative category-4 ids, gives -1.
     */
    public static byte computeRank(int category, int id) {
        if (category == 0) {
            if (id == 2) {
                return 0;
            }
        } else if (category == 4) {
            if (id > -1 && id < 6) {
                return 1;
            }
            if (id >= 6) {
                return 2;
            }
        }
        return -1;
    }

    public static void resetStates() {
        for (int i = 0; i < states.length; i++) {
            for (int j = 0; j < states[i].length; j++) {
                states[i][j] = -1;
            }
        }
    }

    static void initOrder() {
        // This list contains repeated ids, such as 4008 and 4007.
        orderIds = new short[]{
            1017, 1018, 1019, 1020, 1021, 1022, 1023, 4009, 4008,
            4008, 4007, 4007, 4005, 4000, 4001, 4003,
            1003, 1005, 1006, 1008
        };
    }

}
