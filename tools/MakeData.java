import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources from the readable tables below:
 * run "java tools/MakeData.java" from the project root. Art is placeholder: every sprite image is
 * one plain colour, and glyphs and digits are drawn from a standard font.
 */
public class MakeData {

    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new File(OUT).mkdirs();
        writeSprites();
        writeLevels();
        writeItems();
        writeFont();
        writeDigits();
        Scripts.write();
    }

    // ---------------------------------------------------------------- sprites: an.hy, gf.hy, ad.hy

    /** One sprite: a plain image, regions cut from it, frames made of parts, and sequences. */
    static class SpriteDef {
        int w = 1, h = 1, color;
        List<int[]> regions = new ArrayList<>();          // x, y, w, h
        List<List<int[]>> frames = new ArrayList<>();     // parts: region, flip, dx, dy
        List<int[]> sequences = new ArrayList<>();        // frame, ticks, frame, ticks, ...

        SpriteDef(int w, int h, int color) {
            this.w = w;
            this.h = h;
            this.color = color;
        }

        int region(int w, int h) {
            regions.add(new int[]{0, 0, w, h});
            return regions.size() - 1;
        }

        int frame(int... parts) {
            List<int[]> f = new ArrayList<>();
            for (int i = 0; i < parts.length; i += 3) {
                f.add(new int[]{parts[i], 0, parts[i + 1], parts[i + 2]});
            }
            frames.add(f);
            return frames.size() - 1;
        }

        void seq(int... frameTicks) {
            sequences.add(frameTicks);
        }
    }

    static final int HERO = 0, MELEE = 1, SHOOTER = 2, TREE = 3, FOLK = 4, HOUSE = 5, MERCHANT = 6, LOOT = 7,
            GUARD = 8, GUARD_HELPER = 9, TURRET = 15, TURRET_HELPER = 16, EFFECTS = 31, UI = 32, SPRITE_COUNT = 33;

    static SpriteDef[] sprites() {
        SpriteDef[] s = new SpriteDef[SPRITE_COUNT];
        s[HERO] = hero();
        s[MELEE] = actor(0xC03028);
        s[SHOOTER] = actor(0x8030B0);
        s[FOLK] = actor(0xD0B020);
        s[MERCHANT] = actor(0x20A0A0);
        s[TREE] = still(24, 40, 0x1E4A1E);
        s[HOUSE] = still(64, 48, 0x7A5028);
        s[LOOT] = loot();
        s[GUARD] = boss(0x802020, 40);
        s[GUARD_HELPER] = boss(0xE08040, 20);
        s[TURRET] = boss(0x604090, 40);                  // the Turret shoots only as sprite 14 or 15
        s[TURRET_HELPER] = boss(0xC060E0, 20);
        s[EFFECTS] = effects();
        s[UI] = ui();
        for (int i = 0; i < SPRITE_COUNT; i++) {
            if (s[i] == null) {
                s[i] = still(1, 1, 0);
            }
        }
        return s;
    }

    /** Nine sequences a direction (stand, walk, four blows and three more poses), then death. */
    static SpriteDef hero() {
        SpriteDef s = new SpriteDef(32, 32, 0x2850D8);
        int body = s.region(14, 28), vWeapon = s.region(4, 14), hWeapon = s.region(14, 4), lying = s.region(28, 12);
        int stand = s.frame(body, -7, -28);
        int walk = s.frame(body, -7, -30);
        int dead = s.frame(lying, -14, -12);
        int[][] blows = new int[4][4];
        for (int d = 0; d < 4; d++) {
            for (int k = 0; k < 4; k++) {
                int swing = (k - 1) * 3;
                switch (d) {
                    case 0: blows[d][k] = s.frame(body, -7, -28, vWeapon, -2 + swing, -44); break;
                    case 1: blows[d][k] = s.frame(body, -7, -28, vWeapon, -2 + swing, -4); break;
                    case 2: blows[d][k] = s.frame(body, -7, -28, hWeapon, -21, -16 + swing); break;
                    default: blows[d][k] = s.frame(body, -7, -28, hWeapon, 7, -16 + swing); break;
                }
            }
        }
        for (int d = 0; d < 4; d++) {
            int[] b = blows[d];
            s.seq(stand, 20);
            s.seq(walk, 4, stand, 4);
            s.seq(b[0], 2, b[0], 2, stand, 2);
            s.seq(b[1], 2, b[1], 2, stand, 2);
            s.seq(stand, 20);
            s.seq(b[2], 2, b[2], 2, stand, 2);
            s.seq(stand, 20);
            s.seq(b[3], 2, b[3], 2, stand, 2);
            s.seq(stand, 20);
        }
        s.seq(dead, 20);
        while (s.sequences.size() < 47) {
            s.seq(stand, 20);
        }
        for (int d = 0; d < 4; d++) {
            s.seq(blows[d][0], 2, blows[d][0], 2, stand, 2);
        }
        return s;
    }

    /**
     * Creatures and folk: 0-3 walk, 4-7 stand, 8-11 attack, 12-17 still poses and 18-25 a shot in
     * each of eight directions.
     */
    static SpriteDef actor(int color) {
        SpriteDef s = new SpriteDef(32, 32, color);
        int body = s.region(16, 24), vWeapon = s.region(4, 10), hWeapon = s.region(10, 4), ball = s.region(6, 6);
        int stand = s.frame(body, -8, -24);
        int walk = s.frame(body, -8, -26);
        int[] hit = {s.frame(body, -8, -24, vWeapon, -2, -34), s.frame(body, -8, -24, vWeapon, -2, -2),
                s.frame(body, -8, -24, hWeapon, -18, -12), s.frame(body, -8, -24, hWeapon, 8, -12)};
        int shot = s.frame(ball, -3, -3);
        for (int d = 0; d < 4; d++) {
            s.seq(walk, 3, stand, 3);
        }
        for (int d = 0; d < 4; d++) {
            s.seq(stand, 20);
        }
        for (int d = 0; d < 4; d++) {
            s.seq(hit[d], 3, hit[d], 3, stand, 2);
        }
        for (int i = 12; i < 18; i++) {
            s.seq(stand, 20);
        }
        for (int i = 18; i < 26; i++) {
            s.seq(shot, 2, shot, 2);
        }
        return s;
    }

    /**
     * A boss or a helper: sequences 0 to 7 are its poses (the boss code plays them by number and
     * acts on frames up to 8), each eight frames of the pose and its body; 7 is also the Turret's
     * shot, and 18 to 25 the GuardUnit's shots in eight directions.
     */
    static SpriteDef boss(int color, int size) {
        SpriteDef s = new SpriteDef(size, size, color);
        int body = s.region(size * 2 / 3, size), wide = s.region(size, size / 2), ball = s.region(8, 8);
        int stand = s.frame(body, -size / 3, -size);
        int[] poses = {stand, s.frame(body, -size / 3, -size, wide, 0, -size * 3 / 4), s.frame(body, -size / 3, -size - 6),
                s.frame(wide, -size / 2, -size, body, -size / 3, -size), s.frame(wide, -size / 2, -size / 2),
                s.frame(body, -size / 3, -size, ball, -4, -size - 10), s.frame(body, -size / 3, -size * 2 / 3), s.frame(ball, -4, -8)};
        for (int pose : poses) {
            int[] q = new int[16];
            for (int f = 0; f < 8; f++) {
                q[2 * f] = f % 2 == 0 || pose == poses[7] ? pose : stand;
                q[2 * f + 1] = 4;
            }
            s.seq(q);
        }
        while (s.sequences.size() < 26) {
            s.seq(poses[7], 2, poses[7], 2);
        }
        return s;
    }

    static SpriteDef still(int w, int h, int color) {
        SpriteDef s = new SpriteDef(w, h, color);
        s.seq(s.frame(s.region(w, h), -w / 2, -h), 20);
        return s;
    }

    /** Nine loot sequences, a small bobbing box. */
    static SpriteDef loot() {
        SpriteDef s = new SpriteDef(10, 10, 0xF0D040);
        int box = s.region(10, 10);
        int low = s.frame(box, -5, -10), high = s.frame(box, -5, -12);
        for (int i = 0; i < 9; i++) {
            s.seq(low, 4, high, 4);
        }
        return s;
    }

    /** Thirty-one bursts: a square growing from 8 to 32 pixels. */
    static SpriteDef effects() {
        SpriteDef s = new SpriteDef(32, 32, 0xFFF0A0);
        int[] f = new int[4];
        for (int i = 0; i < 4; i++) {
            int size = 8 * (i + 1);
            f[i] = s.frame(s.region(size, size), -size / 2, -size);
        }
        for (int i = 0; i < 31; i++) {
            s.seq(f[0], 2, f[1], 2, f[2], 2, f[3], 2);
        }
        return s;
    }

    /**
     * Sequence 0 holds 24 frames read by position: 2, 4 and 20 are frame corners, 7 the shortcut
     * bar's back and 8 its front. Sequences 1 to 13 hold one small mark each.
     */
    static SpriteDef ui() {
        SpriteDef s = new SpriteDef(120, 24, 0x4A2C14);
        int corner = s.region(6, 6), bar = s.region(120, 24), mark = s.region(8, 8);
        int[] seq0 = new int[48];
        for (int i = 0; i < 24; i++) {
            int f;
            if (i == 2 || i == 4 || i == 20) {
                f = s.frame(corner, 0, 0);
            } else if (i == 7) {
                f = s.frame(bar, 0, -22);
            } else if (i == 8) {
                f = s.frame();
            } else {
                f = s.frame(mark, 0, 0);
            }
            seq0[2 * i] = f;
            seq0[2 * i + 1] = 2;
        }
        s.seq(seq0);
        int m = s.frame(mark, 0, 0);
        for (int i = 1; i < 14; i++) {
            s.seq(m, 2);
        }
        return s;
    }

    static void writeSprites() throws IOException {
        SpriteDef[] defs = sprites();
        ByteArrayOutputStream an = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(an);
        a.writeByte(0);                                  // no borrowed parts, so an empty part map
        byte[][] entries = new byte[defs.length][];
        for (int i = 0; i < defs.length; i++) {
            entries[i] = animations(defs[i]);
        }
        writeTable(a, entries);
        save("an.hy", an.toByteArray());

        ByteArrayOutputStream gf = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(gf);
        byte[][] headers = new byte[defs.length][];
        byte[][] names = new byte[defs.length][];
        for (int i = 0; i < defs.length; i++) {
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(h);
            d.writeByte(0);                              // kind 0: parts are regions of the image
            d.writeByte(0);
            d.writeByte(i);                              // image slot
            d.writeByte(0);                              // byte coordinates
            d.writeByte(0);                              // no offsets
            d.writeShort(defs[i].regions.size());
            for (int[] r : defs[i].regions) {
                for (int v : r) {
                    d.writeByte(v);
                }
            }
            headers[i] = h.toByteArray();
            ByteArrayOutputStream n = new ByteArrayOutputStream();
            DataOutputStream nd = new DataOutputStream(n);
            nd.writeUTF("s" + i);
            nd.writeByte(0);
            names[i] = n.toByteArray();
        }
        writeTable(g, headers);
        writeTable(g, names);
        save("gf.hy", gf.toByteArray());

        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ad);
        d.writeShort(defs.length);
        for (SpriteDef s : defs) {
            BufferedImage img = new BufferedImage(s.w, s.h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = img.createGraphics();
            gr.setColor(new Color(s.color));
            gr.fillRect(0, 0, s.w, s.h);
            byte[] png = png(img);
            d.writeInt(png.length);
            d.write(png);
        }
        save("ad.hy", ad.toByteArray());
    }

    static byte[] animations(SpriteDef s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(2);                                  // word-sized part offsets
        d.writeShort(s.frames.size());
        for (List<int[]> f : s.frames) {
            d.writeByte(f.size());
            for (int[] p : f) {
                d.writeByte(p[0]);
                d.writeByte(-1);                         // the part is drawn from this sprite's image
                d.writeByte(p[1]);
                d.writeShort(p[2]);
                d.writeShort(p[3]);
            }
            for (int i = 0; i < 8; i++) {
                d.writeShort(0);
            }
        }
        d.writeShort(s.sequences.size());
        for (int[] q : s.sequences) {
            d.writeByte(q.length / 2);
            for (int i = 0; i < q.length; i += 2) {
                d.writeInt(q[i] | (q[i + 1] / 2) << 8);  // frame, and half the ticks it stays
            }
        }
        return out.toByteArray();
    }

    /** A short count, count + 1 int offsets (only their differences are read), then the parts. */
    static void writeTable(DataOutputStream d, byte[][] parts) throws IOException {
        d.writeShort(parts.length);
        int at = 0;
        d.writeInt(0);
        for (byte[] p : parts) {
            at += p.length;
            d.writeInt(at);
        }
        for (byte[] p : parts) {
            d.write(p);
        }
    }

    // ---------------------------------------------------------------- levels: sc.hy

    static final int SOLID = 8, DISABLED = 32, PERSISTENT = 64, TALKER = 20;

    /** A level: its size and its entries; entry 0 is the hero and entry 1 holds the effect sheet. */
    static class Level {
        int w, h;
        List<int[]> entries = new ArrayList<>();         // type, sprite, anim, flags, x, y, l, t, r, b
        List<int[]> params = new ArrayList<>();

        Level(int w, int h, int heroX, int heroY, int facing) {
            this.w = w;
            this.h = h;
            add(new int[]{0, HERO, facing, PERSISTENT, heroX, heroY, -7, -28, 7, 0});
            add(new int[]{0, EFFECTS, 0, DISABLED, 0, 0, 0, 0, 0, 0});
        }

        int add(int[] entry, int... p) {
            entries.add(entry);
            params.add(p);
            return entries.size() - 1;
        }

        void tree(int x, int y) {
            add(new int[]{0, TREE, 0, SOLID, x, y, -12, -40, 12, 0});
        }

        void house(int x, int y) {
            add(new int[]{0, HOUSE, 0, SOLID, x, y, -32, -48, 32, 0});
        }

        /** Folk (type 20) stand facing down and speak their line of Player.dialogues; a hidden one starts disabled. */
        int folk(int sprite, int x, int y, boolean hidden, int dialogue) {
            return add(new int[]{TALKER, sprite, 5, PERSISTENT | (hidden ? DISABLED : 0), x, y, -8, -24, 8, 0}, dialogue);
        }

        /** kind, head icon, level, LevelConfig type, idle action, gold, loot, route triples */
        int creature(int type, int sprite, int x, int y, int... p) {
            return add(new int[]{type, sprite, 5, PERSISTENT, x, y, -8, -24, 8, 0}, p);
        }

        /** A boss's helper starts hidden; LevelConfig type 0 leaves the stats its boss gives it. */
        int helper(int type, int sprite, int x, int y, int kind) {
            return add(new int[]{type, sprite, 0, DISABLED, x, y, -8, -24, 8, 0}, kind, -1, 1, 0, -1, 0, -1);
        }
    }

    static final Map<String, Integer> ENTRY = new HashMap<>();

    static Level[] levels() {
        Level first = new Level(480, 640, 240, 560, 0);
        for (int[] t : new int[][]{{64, 96}, {120, 420}, {400, 140}, {420, 470}, {60, 600}, {300, 380}, {200, 200}}) {
            first.tree(t[0], t[1]);
        }
        first.house(380, 620);
        ENTRY.put("elder", first.folk(FOLK, 300, 500, true, 1));
        ENTRY.put("merchant", first.folk(MERCHANT, 120, 540, false, 12));
        ENTRY.put("melee", first.creature(1, MELEE, 150, 300, 1001, -1, 1, 2, 1, 20, 0));
        ENTRY.put("shooter", first.creature(11, SHOOTER, 340, 260, 1001, -1, 1, 1, 1, 30, 1));

        Level second = new Level(480, 480, 240, 420, 0);
        for (int[] t : new int[][]{{80, 80}, {400, 90}, {100, 300}, {380, 320}}) {
            second.tree(t[0], t[1]);
        }
        Level[] all = new Level[2 + PLACE_LEVELS.length];
        all[0] = first;
        all[1] = second;
        for (int p = 0; p < PLACE_LEVELS.length; p++) {
            all[2 + p] = place(PLACE_LEVELS[p], p >= 2);
        }
        // the first place holds the Turret's fight, the second the GuardUnit's: each boss with
        // its hidden helpers, its hp bar and its LevelConfig type, near its spawn points or
        // waypoints (Turret.spawnPoints, GuardUnit.waypointTable)
        all[2].creature(15, TURRET, 164, 62, 1020, -1, 1, 5, -1, 500, 3001);
        for (int i = 0; i < 5; i++) {
            all[2].helper(13, TURRET_HELPER, 164, 62, 1021);
        }
        all[3].creature(16, GUARD, 206, 170, 1017, -1, 1, 6, -1, 500, 2001);
        for (int i = 0; i < 3; i++) {
            all[3].helper(13, GUARD_HELPER, 206, 170, 1018);
        }
        return all;
    }

    /** The suggested level of each place of the world map (Player.dialogues 13 to 20). */
    static final int[] PLACE_LEVELS = {5, 14, 23, 31, 37, 43, 48, 60};

    /**
     * A place of the world map: a field with two creatures of its suggested level, or a boss's
     * arena, small enough to be seen whole.
     */
    static Level place(int level, boolean field) {
        Level l = field ? new Level(480, 480, 240, 240, 0) : new Level(320, 320, 160, 160, 0);
        if (field) {
            for (int[] t : new int[][]{{60, 80}, {420, 120}, {90, 380}, {400, 400}}) {
                l.tree(t[0], t[1]);
            }
            l.creature(1, MELEE, 150, 180, 1001, -1, level, 2, 1, 10 * level, 0);
            l.creature(11, SHOOTER, 340, 160, 1001, -1, level, 1, 1, 10 * level, 1);
        }
        return l;
    }

    static void writeLevels() throws IOException {
        Level[] levels = levels();
        byte[][] blobs = new byte[levels.length][];
        for (int i = 0; i < levels.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeByte(0);
            d.writeLong(i);
            Level l = levels[i];
            d.writeShort(l.entries.size());
            for (int e = 0; e < l.entries.size(); e++) {
                int[] en = l.entries.get(e);
                d.writeByte(en[0]);
                d.writeByte(en[1]);
                d.writeShort(en[2]);
                d.writeShort(en[3]);
                for (int k = 4; k < 10; k++) {
                    d.writeShort(en[k]);
                }
                int[] p = l.params.get(e);
                d.writeByte(p.length * 2);
                for (int v : p) {
                    d.writeShort(v);
                }
            }
            blobs[i] = out.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(levels.length);
        int at = 2 + levels.length * 8;
        for (int i = 0; i < levels.length; i++) {
            d.writeInt(at);
            d.writeShort(levels[i].w);
            d.writeShort(levels[i].h);
            at += blobs[i].length;
        }
        for (byte[] b : blobs) {
            d.write(b);
        }
        save("sc.hy", out.toByteArray());
    }

    // ---------------------------------------------------------------- items: it.hy

    /** name, level, price, icon, then (stat id, amount) pairs. */
    static final Object[][][] ITEMS = {
        {   // 0: things to use
            {"Thu\u1ed1c m\u00e1u", 1, 50, 0, 14, 300},
            {"Thu\u1ed1c h\u1ed3i ph\u1ee5c", 1, 120, 1, 14, 500, 25, 50},   // auto-heal drinks 0, then 1
            {"Cu\u1ed9n v\u1ec1 nh\u00e0", 1, 100, 2, 31, 1},
        },
        {   // 1: recipes, ids 2 to 16 are listed in Equipment.skillIds
            {"C\u00f4ng th\u1ee9c 0", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 1", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 2", 1, 10, 3},
            {"C\u00f4ng th\u1ee9c 3", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 4", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 5", 1, 10, 3},
            {"C\u00f4ng th\u1ee9c 6", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 7", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 8", 1, 10, 3},
            {"C\u00f4ng th\u1ee9c 9", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 10", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 11", 1, 10, 3},
            {"C\u00f4ng th\u1ee9c 12", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 13", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 14", 1, 10, 3},
            {"C\u00f4ng th\u1ee9c 15", 1, 10, 3}, {"C\u00f4ng th\u1ee9c 16", 1, 10, 3},
        },
        weapons("Ki\u1ebfm", 1, 20, 4),
        weapons("Gi\u00e1p", 2, 15, 5),
        weapons("\u0110\u00e1", 6, 100, 6),
    };

    static Object[][] weapons(String name, int stat, int step, int icon) {
        Object[][] rows = new Object[9][];
        for (int i = 0; i < 9; i++) {
            rows[i] = new Object[]{name + " " + (i + 1), i + 1, 100 * (i + 1), icon, stat, step * (i + 1)};
        }
        return rows;
    }

    static void writeItems() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (Object[][] category : ITEMS) {
            d.writeShort(category.length);
            for (Object[] it : category) {
                d.writeUTF((String) it[0]);
                d.writeBoolean(false);
                d.writeShort((Integer) it[1]);
                d.writeShort((Integer) it[2]);
                d.writeShort((Integer) it[3]);
                d.writeInt(0);
                d.writeBoolean(false);
                d.writeByte(0);
                int stats = (it.length - 4) / 2;
                d.writeByte(stats);
                for (int s = 0; s < stats; s++) {
                    d.writeByte((Integer) it[4 + 2 * s]);
                    d.writeShort((Integer) it[5 + 2 * s]);
                }
            }
        }
        save("it.hy", out.toByteArray());
    }

    // ---------------------------------------------------------------- glyphs and digits

    /**
     * 98 glyphs of 12 rows: ASCII 32 to 127 drawn from a standard font, then tab and line feed;
     * then the accented Latin letters of GB2312 (row 0xA8, trail bytes 0xA1 to 0xBA), which are
     * the letters of the menus' Vietnamese texts that GB2312 has, centred in their wide cells.
     */
    static void writeFont() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        String latin = "";
        for (int t = 0xA1; t <= 0xBA; t++) {
            latin += new String(new byte[]{(byte) 0xA8, (byte) t}, "GB2312");
        }
        d.writeShort(98 + latin.length());
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
        for (int c = 32; c < 130 + latin.length(); c++) {
            BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            if (c < 127) {
                g.drawString(String.valueOf((char) c), 0, 10);
            } else if (c >= 130) {
                g.drawString(latin.substring(c - 130, c - 129), 3, 10);
            }
            for (int y = 0; y < 12; y++) {
                int bits = 0;
                for (int x = 0; x < 12; x++) {
                    if ((img.getRGB(x, y) & 0xFF) > 128) {
                        bits |= 0x800 >> x;
                    }
                }
                d.writeByte(bits >> 4);
                d.writeByte((bits & 0xF) << 4);
            }
        }
        save("fd.hy", out.toByteArray());
        // rows from lead byte 0xA1: rows 0 to 6 empty, row 7 (0xA8) the letters, glyphs 0 on
        out.reset();
        d.writeShort(8);
        for (int row = 0; row < 7; row++) {
            d.writeShort(0);
        }
        d.writeShort(latin.length());
        for (int i = 0; i < latin.length(); i++) {
            d.writeShort(i);
        }
        d.writeShort(latin.length());
        for (int i = 0; i < latin.length(); i++) {
            d.writeShort(i);                             // trail byte 0xA1 + i
        }
        d.writeShort(8);
        for (int row = 0; row < 8; row++) {
            d.writeShort(0);
        }
        save("fst.hy", out.toByteArray());
    }

    /** Strips of 14 cells: the digits, then '-', '+', '%' and 'x'. */
    static void writeDigits() throws IOException {
        digits("num_small.png", 5, 7, 0xFFFFFF);
        digits("num_hit.png", 10, 17, 0xFFFFFF);
        digits("num_mid.png", 6, 8, 0x60FF60);
        digits("num_big.png", 18, 26, 0xFFFFFF);
        digits("num_crit.png", 12, 20, 0xFFD020);
        word("miss.png", "MISS", 0xFFFFFF);
        word("block.png", "BLOCK", 0x80C0FF);
    }

    static void digits(String name, int w, int h, int color) throws IOException {
        BufferedImage img = new BufferedImage(w * 14, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h + 1));
        String cells = "0123456789-+%x";
        for (int i = 0; i < 14; i++) {
            g.setColor(Color.BLACK);
            g.drawString(cells.substring(i, i + 1), i * w + 1, h - 1);
            g.setColor(new Color(color));
            g.drawString(cells.substring(i, i + 1), i * w, h - 2);
        }
        save(name, png(img));
    }

    static void word(String name, String text, int color) throws IOException {
        BufferedImage img = new BufferedImage(text.length() * 7 + 2, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
        g.setColor(Color.BLACK);
        g.drawString(text, 2, 11);
        g.setColor(new Color(color));
        g.drawString(text, 1, 10);
        save(name, png(img));
    }

    // ---------------------------------------------------------------- helpers

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }

    // ---------------------------------------------------------------- scripts: s<level>.xs

    /**
     * A small assembler for the script engine: instructions of a 16-bit opcode and 5-byte operands
     * (a kind byte and an int), the string table, the functions and the command names.
     */
    static class Script {
        static final int INT = 0, STR = 2, VAR = 3, RET = 8;
        List<int[][]> code = new ArrayList<>();           // {opcode}, then {kind, value} per operand
        List<String> strings = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        List<Object[]> functions = new ArrayList<>();     // start, params, locals, name
        Map<String, Integer> labels = new HashMap<>();
        Map<int[], String> fixups = new HashMap<>();
        int globals = 8;

        int[] i(int v) { return new int[]{INT, v}; }
        int[] v(int n) { return new int[]{VAR, n}; }
        int[] ret() { return new int[]{RET, 0}; }
        int[] s(String text) {
            strings.add(text);
            return new int[]{STR, strings.size() - 1};
        }
        int[] to(String label) {
            int[] op = {INT, 0};
            fixups.put(op, label);
            return op;
        }

        Script op(int opcode, int[]... operands) {
            int[][] ins = new int[operands.length + 1][];
            ins[0] = new int[]{opcode};
            System.arraycopy(operands, 0, ins, 1, operands.length);
            code.add(ins);
            return this;
        }

        Script label(String name) {
            labels.put(name, code.size());
            return this;
        }

        Script function(String name, int params, int locals) {
            functions.add(new Object[]{code.size(), params, locals, name});
            return this;
        }

        /** Pushes the arguments in order and runs command Hnn. */
        Script cmd(int n, int[]... args) {
            for (int[] a : args) {
                op(26, a);
            }
            String name = String.format("H%02d", n);
            if (!commands.contains(name)) {
                commands.add(name);
            }
            return op(30, i(commands.indexOf(name)));
        }

        Script end() {
            return op(19, i(-1));
        }

        byte[] bytes() throws IOException {
            for (Map.Entry<int[], String> f : fixups.entrySet()) {
                f.getKey()[1] = labels.get(f.getValue());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeUTF("XSE0");
            d.writeByte(0);
            d.writeByte(8);
            d.writeInt(0);                               // 1024 cells
            d.writeInt(globals);
            d.writeByte(1);                              // has an entry function
            d.writeInt(0);                               // the entry is function 0
            d.writeByte(0);
            d.writeInt(0);
            d.writeInt(code.size());
            for (int[][] ins : code) {
                d.writeShort(ins[0][0]);
                d.writeByte(ins.length - 1);
                for (int k = 1; k < ins.length; k++) {
                    d.writeByte(ins[k][0]);
                    d.writeInt(ins[k][1]);
                }
            }
            d.writeInt(strings.size());
            for (String s : strings) {
                d.writeUTF(s);
            }
            d.writeInt(functions.size());
            for (Object[] f : functions) {
                d.writeInt((Integer) f[0]);
                d.writeByte((Integer) f[1]);
                d.writeInt((Integer) f[2]);
                d.writeUTF((String) f[3]);
            }
            d.writeInt(commands.size());
            for (String c : commands) {
                d.writeUTF(c);
            }
            return out.toByteArray();
        }
    }

    static class Scripts {
        static void write() throws IOException {
            save("s0.xs", opening().bytes());
            save("s1.xs", village().bytes());
            for (int p = 0; p < PLACE_LEVELS.length; p++) {
                save("s" + (2 + p) + ".xs", p < 2 ? place(160, 270).bytes() : place(240, 440).bytes());
            }
            new File(TESTS).mkdirs();
            byte[] ops = operations().bytes(), calls = calls().bytes();
            save("../../test/resources/t_ops.xs", ops);
            save("../../test/resources/t_calls.xs", calls);
            save("../../test/resources/t_suspend.xs", suspension().bytes());
            byte[] magic = ops.clone();
            magic[5] = '1';                              // "XSE1"
            save("../../test/resources/t_magic.xs", magic);
            save("../../test/resources/t_cut.xs", Arrays.copyOf(calls, 100));
        }

        static final String TESTS = "src/test/resources/";

        /**
         * For the engine's tests: arithmetic into globals 0 to 7, string joins into 8 and 9, and
         * in global 10 one point for each branch that went the right way (six in all). Global 11
         * is an int that a join leaves alone and text that is no number adds 0 to. It then
         * waits, suspended, to be read.
         */
        static Script operations() {
            Script s = new Script();
            s.globals = 12;
            s.function("MAIN", 0, 0);
            s.op(0, s.v(0), s.i(7)).op(1, s.v(0), s.i(5));                 // 12
            s.op(0, s.v(1), s.i(20)).op(2, s.v(1), s.i(8));                // 12
            s.op(0, s.v(2), s.i(6)).op(3, s.v(2), s.i(7));                 // 42
            s.op(0, s.v(3), s.i(45)).op(4, s.v(3), s.i(6));                // 7
            s.op(0, s.v(4), s.i(45)).op(5, s.v(4), s.i(6));                // 3
            s.op(0, s.v(5), s.i(2)).op(6, s.v(5), s.i(4));                 // 16
            s.op(0, s.v(6), s.i(3)).op(6, s.v(6), s.i(0));                 // 1
            s.op(0, s.v(7), s.i(5)).op(6, s.v(7), s.i(1));                 // 5
            s.op(0, s.v(8), s.s("ab")).op(1, s.v(8), s.s("cd"));           // "abcd"
            s.op(0, s.v(9), s.s("x")).op(16, s.v(9), s.s("y")).op(16, s.v(9), s.i(7));  // "xy7"
            s.op(0, s.v(11), s.i(2)).op(16, s.v(11), s.s("z"));           // an int: no string entry 2 is written
            s.op(1, s.v(11), s.s("two"));                                  // 2
            s.op(0, s.v(10), s.i(0));
            String[] ok = {"eq", "ne", "g", "l", "ge", "le"};
            int[][] taken = {{20, 3, 3}, {21, 3, 4}, {22, 5, 3}, {23, 3, 5}, {24, 5, 5}, {25, 5, 5}};
            int[][] missed = {{20, 3, 4}, {21, 3, 3}, {22, 3, 5}, {23, 5, 3}, {24, 3, 5}, {25, 5, 3}};
            for (int b = 0; b < 6; b++) {
                s.op(missed[b][0], s.i(missed[b][1]), s.i(missed[b][2]), s.to("wrong"));
                s.op(taken[b][0], s.i(taken[b][1]), s.i(taken[b][2]), s.to(ok[b]));
                s.op(19, s.to("wrong"));
                s.label(ok[b]).op(8, s.v(10));
            }
            s.label("wrong").op(32, s.i(0)).end();
            return s;
        }

        /**
         * DOUBLE(n) keeps n + n in its local across a push and returns it in global 0; the entry
         * function calls it with 21, sets flag 7 when the answer is 42, and returns, which ends the
         * script.
         */
        static Script calls() {
            Script s = new Script();
            s.function("MAIN", 0, 0);
            s.op(26, s.i(21)).op(28, s.i(1));
            s.op(21, s.v(0), s.i(42), s.to("done"));
            s.cmd(29, s.i(7));
            s.label("done").op(29);
            s.function("DOUBLE", 1, 1);
            s.op(0, s.v(-1), s.v(-3));
            s.op(1, s.v(-1), s.v(-3));
            s.op(26, s.i(99)).op(27, s.v(1));
            s.op(0, s.v(0), s.v(-1));
            s.op(29);
            return s;
        }

        /**
         * Global 0 counts the steps: 1, then a suspend, 2, then a command that suspends, 3, then a
         * sleep for the minute that global 1 holds, 4.
         */
        static Script suspension() {
            Script s = new Script();
            s.function("MAIN", 0, 0);
            s.op(0, s.v(0), s.i(1)).op(32, s.i(0));
            s.op(0, s.v(0), s.i(2)).cmd(25, s.i(1));
            s.op(0, s.v(0), s.i(3)).op(0, s.v(1), s.i(60000)).op(31, s.v(1));
            s.op(0, s.v(0), s.i(4)).op(32, s.i(0)).end();
            return s;
        }

        /** Waits until the open box is closed (H02 returns 1). */
        static void waitBox(Script s, String label) {
            s.label(label).op(31, s.i(50)).cmd(2).op(20, s.ret(), s.i(0), s.to(label));
        }

        /**
         * The opening of level 0: an elder appears and walks to the hero, they talk, the camera
         * looks at the house and comes back, the screen fades, a story flag is set and read, and the
         * scene changes to the village (level 1). Once the hero is back (flag 2), it only frees him.
         */
        static Script opening() {
            Script s = new Script();
            int elder = ENTRY.get("elder");
            s.function("MAIN", 0, 0);
            s.cmd(4, s.i(1));                                             // the hero may not move
            s.cmd(38, s.i(2)).op(21, s.ret(), s.i(0), s.to("free"));       // back from the village?
            s.cmd(20, s.i(elder), s.i(1));                                 // the elder appears
            s.cmd(21, s.i(elder), s.i(0), s.i(240), s.i(520), s.i(0), s.i(1), s.i(1), s.i(0));
            s.cmd(3, s.i(1), s.s("Con \u0111\u00e3 v\u1ec1. Qu\u00e1i v\u1eadt \u0111ang \u1edf ph\u00eda b\u1eafc l\u00e0ng, h\u00e3y c\u1ea9n th\u1eadn."));
            waitBox(s, "talk1");
            s.cmd(3, s.i(0), s.s("Con s\u1ebd \u0111i xem."));
            waitBox(s, "talk2");
            s.cmd(3, s.i(1000), s.s("Gi\u00f3 th\u1ed5i qua c\u00e1nh \u0111\u1ed3ng."));
            waitBox(s, "talk3");
            s.cmd(35, s.s("Nh\u00e0 c\u1ee7a tr\u01b0\u1edfng l\u00e0ng"));
            waitBox(s, "box");
            s.cmd(12, s.i(elder), s.i(8));                                 // a bow
            s.cmd(23, s.i(elder), s.i(0), s.i(9), s.i(0), s.i(1));         // and a longer one, waited for
            s.cmd(11, s.i(3), s.i(elder));                                 // a glow over the elder
            s.cmd(32, s.i(1000), s.i(380), s.i(560), s.i(6));              // look at the house
            s.cmd(22, s.i(8));
            s.cmd(36, s.i(0));                                             // and back to the hero
            s.cmd(24, s.i(1));                                             // fade out
            s.cmd(20, s.i(elder), s.i(0));                                 // the elder has gone
            s.cmd(23, s.i(elder), s.i(2), s.i(300), s.i(500), s.i(0));     // back to his place
            s.cmd(24, s.i(0));                                             // fade in
            s.cmd(42, s.i(2004), s.i(1));                                  // a sword, put in his hand
            s.cmd(29, s.i(1));
            s.cmd(38, s.i(1)).op(20, s.ret(), s.i(0), s.to("unflagged"));
            // 100 gold, 30 exp and three potions, with a notice
            s.cmd(18, s.i(1), s.i(3), s.i(0), s.i(100), s.i(1), s.i(30), s.i(2), s.i(0), s.i(3));
            s.op(19, s.to("leave"));
            s.label("unflagged");
            s.cmd(3, s.i(1000), s.s("..."));
            waitBox(s, "talk4");
            s.label("leave");
            s.cmd(29, s.i(2));
            s.cmd(27, s.i(1), s.i(240), s.i(420), s.i(0), s.i(0), s.i(0), s.i(1000));
            s.end();
            s.label("free");
            s.cmd(4, s.i(0));
            s.cmd(14, s.i(0));                                             // the cutscene is over
            quest(s);
            travel(s);
            return s;
        }

        /**
         * Once a level's scene is over it takes a place chosen on the world map (wait mode 4,
         * H25): it waits for the choice (H44) and for its text to close, reads the place (H05
         * gives 13 + its row) and travels to its level, 2 + row, with a fade (H19, H27).
         */
        static void travel(Script s) {
            s.cmd(25, s.i(0));
            s.label("travel").op(31, s.i(500)).cmd(44).op(20, s.ret(), s.i(0), s.to("travel"));
            waitBox(s, "place text");
            s.cmd(5).op(0, s.v(0), s.ret()).op(2, s.v(0), s.i(11));
            s.cmd(19, s.i(0), s.v(0));
            s.cmd(27, s.v(0), s.i(-1), s.i(-1), s.i(1), s.i(1), s.i(0), s.i(1000));
            s.end();
        }

        /** A place of the world map: the hero walks in at its south end, free, and may travel on. */
        static Script place(int x, int y) {
            Script s = new Script();
            s.function("MAIN", 0, 0);
            s.cmd(4, s.i(0));
            s.cmd(43, s.i(x), s.i(y));
            s.cmd(14, s.i(0));
            travel(s);
            return s;
        }

        /**
         * Unless it is done already (flag 3), a quest: kill the creature with the club (type 1)
         * and pick up a potion (item 0), for 200 gold, 40 exp and two potions. The script waits
         * for it, then hands the rewards out.
         */
        static void quest(Script s) {
            s.cmd(38, s.i(3)).op(21, s.ret(), s.i(0), s.to("quest done"));
            s.cmd(7, s.s("Di\u1ec7t qu\u00e1i v\u1eadt c\u1ea7m g\u1eady v\u00e0 nh\u1eb7t m\u1ed9t b\u00ecnh thu\u1ed1c"), s.s("C\u00e1nh \u0111\u1ed3ng"), s.i(1));
            s.cmd(16, s.i(0), s.i(2), s.i(1), s.i(0), s.i(1), s.i(0), s.i(1), s.i(1));
            s.cmd(18, s.i(0), s.i(3), s.i(0), s.i(200), s.i(1), s.i(40), s.i(2), s.i(0), s.i(2));
            s.cmd(10, s.i(0));
            s.cmd(15, s.s("C\u00e1nh \u0111\u1ed3ng"));
            s.label("quest wait").op(31, s.i(500)).cmd(17).op(20, s.ret(), s.i(0), s.to("quest wait"));
            s.cmd(1).cmd(6, s.i(1));                                       // stage 1: done
            s.cmd(9);
            s.cmd(29, s.i(3));
            s.label("quest done");
        }

        /** Level 1: a word from the village, then back to the first map. */
        static Script village() {
            Script s = new Script();
            s.function("MAIN", 0, 0);
            s.cmd(4, s.i(1));
            s.cmd(3, s.i(0), s.s("L\u00e0ng v\u1eabn y\u00ean b\u00ecnh. M\u00ecnh ph\u1ea3i quay l\u1ea1i c\u00e1nh \u0111\u1ed3ng."));
            waitBox(s, "talk");
            s.cmd(27, s.i(0), s.i(240), s.i(560), s.i(0), s.i(0), s.i(0), s.i(1000));
            s.end();
            return s;
        }
    }
}
