// Builds the game's data files and blank placeholder images, the jar-root resources GameCanvas reads
// (their byte layout: the readers loadResources, loadTiles, loadData, loadScripts and loadMap).
// Run from the project root:  java tools/Content.java src/main/resources
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class Content {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        images();
        resources();
        tiles();
        data();
        scripts();
        uiMaps();
        levels();
    }

    // ---------------------------------------------------------------- images: one flat colour each
    static void images() throws IOException {
        image(0, 8, 8, 0xFFFFFF);     // font sheet: every glyph is cut from (0,0)
        image(1, 128, 128, 0x23326C); // splash 1
        image(2, 128, 128, 0x101830); // splash 2, under the loading bar
        // 8 * 14 = 112 px wide, so each UI tile's x from tileSet, up to 104, lies on the sheet.
        image(3, 8 * UI_KINDS.length, 8, 0x636DBC); // UI tiles, 8x8
        // 16 * 5 = 80 px, one 16-px tile per terrain kind.
        image(4, 16 * TERRAIN_KINDS.length, 16, 0x5CA124); // terrain, levels 0..1
        image(5, 64, 64, 0xC08040);   // sprites of entities, units and item icons
        image(6, 32, 32, 0xF0E020);   // effects: battle marks, projectiles, obstacles, hits
        image(7, 64, 32, 0xE0E0E0);   // UI frames: cursors, arrows, tabs, logo
        image(8, 16 * TERRAIN_KINDS.length, 16, 0xB59445); // terrain, levels 2 and up
    }

    static void image(int n, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(dir, n + ".png"));
    }

    // ---------------------------------------------------------------- "r": sounds, texts, font, frames
    static final int TEXTS = 377;

    // Text k is a placeholder made of glyph codes: the digits of k, or several such lines.
    static byte[][] texts() {
        byte[][] t = new byte[TEXTS][];
        for (int k = 0; k < TEXTS; k++) {
            t[k] = digits(k);
        }
        for (int k = 286; k <= 293; k++) {
            t[k] = join(digits(k), new byte[]{-2}); // quest names: one quest a line in the log
        }
        t[TXT_DIALOGUE] = lines(TXT_DIALOGUE, 8);
        t[TXT_LONG] = lines(TXT_LONG, 6);
        // unit detail labels, with the blank lines showUnitInfo leaves after the first and fourth value
        t[373] = join(digits(1), new byte[]{-2, -2}, digits(2), new byte[]{-2}, digits(3), new byte[]{-2},
                digits(4), new byte[]{-2, -2}, digits(5), new byte[]{-2}, digits(6));
        t[374] = lines(374, 5);
        byte[] grid = new byte[28]; // name-entry glyph table, 7x4; the last cell deletes
        for (int i = 0; i < grid.length; i++) {
            grid[i] = (byte) (20 + i);
        }
        t[375] = grid;
        t[376] = lines(376, 30);
        return t;
    }

    static final int GLYPHS = 123;

    static void resources() throws IOException {
        Out o = new Out();
        // placeholder tone data of the four sounds: menu, hit, ending, message
        byte[][] sounds = {{2, 74, 58, 64}, {2, 74, 58, 80}, {2, 74, 58, 96}, {2, 74, 58, 112}};
        o.b(sounds.length);
        for (byte[] s : sounds) {
            o.b(s.length);
            o.bytes(s);
        }
        byte[][] t = texts();
        // TEXTS + 1 offsets: text k runs from offset k to offset k + 1, so text 0, one byte, spans
        // 0..1.
        o.s(TEXTS + 1);
        int at = 0;
        for (int k = 0; k <= TEXTS; k++) {
            o.s(at);
            // The extra offset at k == TEXTS adds nothing and equals the total length.
            at += k < TEXTS ? t[k].length : 0;
        }
        o.s(at);  // length of the text bytes
        for (byte[] text : t) {
            o.bytes(text);
        }
        o.b(GLYPHS);
        o.bytes(new byte[GLYPHS]); // x of each glyph in 0.png
        o.bytes(new byte[GLYPHS]); // y
        for (int c = 0; c < GLYPHS; c++) {
            o.b(c < 10 ? 4 : 5);   // width: digits 4 px, the rest 5
        }
        o.b(7); // line spacing (glyph height)
        o.b(3); // advance of the break codes
        o.b(0); // char spacing

        int[][] frames = frames();
        // Each frame is five bytes and a u16 transform, seven bytes in all.
        o.s(frames.length);
        for (int[] f : frames) {
            o.b(f[0]);
            o.b(f[1]);
            o.b(f[2]);
            o.b(f[3]);
            o.b(f[4]);
            o.s(0); // transform
        }
        int[] anims = animationFrames();
        o.s(anims.length);
        for (int a = 0; a < anims.length; a++) {
            o.s(2 * a); // each animation is one part and its terminator
        }
        // One more index closes the list: 100 records of four bytes for 50 animations.
        o.s(2 * anims.length);
        for (int f : anims) {
            int w = frames[f][3];
            int h = frames[f][4];
            o.s(f);
            o.b(-w / 2); // (x, y) is the foot point: the part stands centred on it
            // A 12x14 sprite gets the offset (-6, -14).
            o.b(-h);
            // A frame of -1 ends the animation's parts.
            o.s(-1);
            o.b(0);
            o.b(0);
        }
        o.write("r");
    }

    // {image, srcX, srcY, width, height} of each of the 94 frames
    static int[][] frames() {
        // Frames not set below keep the 12x14 entity sprite of image 5.
        int[][] f = new int[94][];
        for (int i = 0; i < f.length; i++) {
            f[i] = new int[]{5, 0, 0, 12, 14};  // entity and unit sprite
        }
        f[0] = new int[]{7, 0, 0, 6, 6};        // path step that is not straight
        f[1] = new int[]{5, 0, 0, 16, 16};      // hero portrait
        f[3] = new int[]{5, 0, 0, 10, 10};      // item icon
        f[23] = new int[]{7, 0, 0, 4, 4};       // map border mark
        f[24] = new int[]{7, 0, 0, 9, 9};       // action and spell cursor
        f[25] = new int[]{7, 0, 0, 6, 6};       // the turn passes
        f[26] = new int[]{7, 0, 0, 5, 5};       // cursor
        for (int i = 27; i <= 30; i++) {
            f[i] = new int[]{7, 0, 0, 3, 9};    // dialogue tabs
        }
        f[31] = new int[]{6, 0, 0, 14, 10};     // battle hex mark
        f[32] = new int[]{6, 0, 0, 4, 4};       // projectile
        f[33] = new int[]{6, 0, 0, 12, 10};     // battle obstacle
        f[34] = new int[]{6, 0, 0, 12, 12};     // hit and spell effect
        for (int i = 72; i <= 81; i++) {
            f[i] = new int[]{7, 0, 0, 6, 6};    // path arrows
        }
        f[82] = new int[]{7, 0, 0, 60, 30};     // main-menu logo
        f[88] = new int[]{7, 0, 0, 7, 7};       // cursor of a ranged stack
        f[92] = new int[]{7, 0, 0, 5, 4};       // main-menu scroll arrows
        f[93] = new int[]{7, 0, 0, 5, 4};
        return f;
    }

    // the frame of each of the 50 animations
    static int[] animationFrames() {
        int[] a = new int[50];
        Arrays.fill(a, 2);                      // sprites: hero walk 1..3, entities 4..8, units 20..30
        a[0] = 1;                               // hero portrait
        for (int i = 14; i <= 18; i++) {
            a[i] = 31;                          // battle hex marks
        }
        for (int i = ITEM_ANIM; i < ITEM_ANIM + 14; i++) {
            a[i] = 3;                           // item icons and spell effects
        }
        // Animations 45..49 use the effect frames: 45 and 46 projectile, 47 and 48 obstacle, 49
        // hit.
        a[45] = 32;
        a[46] = 32;
        a[47] = 33;
        a[48] = 33;
        a[49] = 34;
        return a;
    }

    // ---------------------------------------------------------------- "t": three tile sets
    // UI tiles (set 0, 8 px); index = tile number in the UI maps, value = its kind. Tile 0 is the
    // background, tile 2 the selection mark, tiles 11..13 the scroll-bar pieces.
    static final int TEXT = 1, BOTTOM_LEFT = 3, BOTTOM_RIGHT = 4, LIST = 5, NODE = 6, CELL = 7, CELL2 = 8,
            TRACK_TOP = 9, TRACK_BOTTOM = 10;
    static final int[] UI_KINDS = {0, 1, 0, 2, 3, 4, 7, 10, 11, 12, 13, 14, 16, 15};
    // terrain tiles (sets 1 and 2, 16 px): floor, grass, wall, encounter spot, water
    static final int FLOOR = 0, WALL = 2, SPOT = 3, WATER = 4;
    static final int[] TERRAIN_KINDS = {0, 1, 2, 3, 4};

    static void tiles() throws IOException {
        Out o = new Out();
        tileSet(o, UI_KINDS, 8);
        tileSet(o, TERRAIN_KINDS, 16);
        tileSet(o, TERRAIN_KINDS, 16);
        o.write("t");
    }

    static void tileSet(Out o, int[] kinds, int size) throws IOException {
        o.b(kinds.length);
        for (int i = 0; i < kinds.length; i++) {
            // Source x of tile i on its strip, e.g. tile 3 at 16 px is at 48; the zeros after are
            // the y values.
            o.b(i * size);
        }
        o.bytes(new byte[kinds.length]);
        for (int k : kinds) {
            o.b(k);
        }
    }

    // ---------------------------------------------------------------- "d": units, items, pool, entries
    static final int ITEM_ANIM = 31, ITEM_KINDS = 32;
    /**
     * Both 1: each is a flag in bit 0 of its own packed byte.
     */
    static final int RANGED = 1, FLYING = 1;
    // per unit type: hit points per unit, attack, shown defence, ranged, move range, flying, defence
    static final int[][] UNITS = {
            {10, 3, 2, 0, 3, 0, 2},
            {8, 3, 1, 0, 2, FLYING, 1},
            {6, 2, 1, RANGED, 2, 0, 1},
            {15, 4, 3, 0, 2, 0, 3},
            {20, 5, 3, 0, 2, 0, 3},
            {8, 3, 2, RANGED, 2, 0, 2},
            {12, 4, 2, 0, 4, FLYING, 2},
            {25, 5, 4, 0, 3, 0, 4},
            {30, 6, 4, 0, 2, 0, 4},
            {12, 5, 3, RANGED, 2, 0, 3},
    };

    // (kind, count) blocks of entries 0..37; the rest are empty
    static final int[][] ENTRIES = {
            {0, 20, 0, 10, 5, 5, 1, 4},  // 0 army: two stacks of type 0, ranged type 5, flying type 1
            {20, 3, 24, 1, 14, 2, 16, 1, 26, 1, 31, 2, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 8, 1, 9, 1,
                    7, 1},               // 1 inventory, one more than its grid shows
            {7, 3, 8, 2},                // 2 spellbook: kind 7 needs hero level 0, kind 8 level 1
            {20, 5, 21, 4, 24, 2},       // 3 shop
            {20, 1, 22, 2},              // 4 gift of items
            {7, 1, 1, 2},                // 5 gift of spells
            {3, 2},                      // 6 recruits for the army
    };

    static void data() throws IOException {
        Out units = new Out();
        for (int t = 0; t < UNITS.length; t++) {
            int[] u = UNITS[t];
            units.b(t == 0 ? 20 : 21 + t);                  // animation; type 0 also uses the next
            units.b(60 + t);                                // name text
            units.b(u[0]);
            // Bit 0 ranged, bits 1..3 attack, bits 4 and up shown defence; type 2 packs 1 | 2 << 1
            // | 1 << 4 = 21. Attack must stay under 8.
            units.b(u[3] | u[1] << 1 | u[2] << 4);
            // Bit 0 flying, move range above it: type 6 packs 1 | 4 << 1 = 9.
            units.b(u[5] | u[4] << 1);
            // Defence in the high nibble; writeByte keeps the low 8 bits, so it must stay under
            // 16.
            units.b(u[6] << 4);
        }
        Out items = new Out();
        for (int k = 0; k < ITEM_KINDS; k++) {
            // Kinds share the 14 icon animations 31..44: kind 20 uses 31 + 20 % 14 = 37.
            items.b(ITEM_ANIM + k % 14);
            // Kind 5 writes -123, the byte 0x85, which is 133 unsigned; kinds must stay under 128.
            items.b(k - 128);                               // name text 128 + k
            items.b(k + 32 - 128);                          // description text 160 + k
            items.b(2 + k % 5);                             // price / 8
        }
        Out pool = new Out();
        Out entries = new Out();
        // Offsets are one byte, so the pool must stay under 256 bytes; these blocks fill 60.
        // Entries past ENTRIES get the current offset and a count of 0.
        for (int e = 0; e < 38; e++) {
            int[] block = e < ENTRIES.length ? ENTRIES[e] : new int[0];
            entries.b(pool.size());
            entries.b(block.length / 2);
            for (int v : block) {
                pool.b(v);
            }
        }
        Out o = new Out();
        for (Out block : new Out[]{units, items, pool, entries}) {
            o.s(block.size());
            o.bytes(block.toByteArray());
        }
        o.write("d");
    }

    // ---------------------------------------------------------------- "q": scripts and entities
    static final int TXT_DIALOGUE = 50, TXT_CHOICE = 51, TXT_LONG = 54;
    static final int S_BATTLE = 1, S_NPC = 2, S_TREASURE = 11, S_RECRUITS = 12;

    // script id -> bytecode (one command each)
    static final int[][] SCRIPTS = {
            {1},                                             // 0 nothing
            {2},                                             // 1 battle against the entity met
            {13, 5, 3, 4, 5, 6, 7},                          // 2 first NPC: the chain 3..7
            {8, 4 << 2 | 1},                                 // 3 gift: entry 4 into the inventory
            {8, 5 << 2 | 2},                                 // 4 gift: entry 5 into the spellbook
            {10, 0},                                         // 5 quest 0 active
            {11, 7},                                         // 6 quest 7 done: experience
            {6, TXT_DIALOGUE, 3, TXT_CHOICE, 8, TXT_CHOICE + 1, 9, TXT_CHOICE + 2, 10}, // 7 dialogue
            {7, 3 << 2 | 1},                                 // 8 exchange: inventory and the shop
            {12, TXT_LONG},                                  // 9 a long message
            {4, 20},                                         // 10 mana, and the NPC leaves
            {4, 60},                                         // 11 treasure: gold
            {8, 6 << 2},                                     // 12 recruits: entry 6 into the army
    };

    static int level(int x, int y, int level) {
        // Bits 0..4 x, 5..9 y, 10 and up level, so x and y stay under 32; level(2, 6, 12) = 2 |
        // 192 | 12288 = 12482. Level 31 marks an entity out of play.
        return x | y << 5 | level << 10;
    }

    static int battle(int type, int count, int strength) {
        // Type in bits 1..4, count in 5..7, strength from 8; battle(3, 1, 20) = 6 | 32 | 5120 =
        // 5158. Count must stay under 8 and strength under 256 for the u16 word.
        return type << 1 | count << 5 | strength << 8;
    }

    static int moves(int moves, int script) {
        // Script -1 sets every bit from 5 up: moves(4, -1) is -28, written as FF E4.
        return moves | script << 5;
    }

    static void scripts() throws IOException {
        Out code = new Out();
        Out o = new Out();
        // Script count, the u16 offset of each into the code, then the code length and the code.
        o.s(SCRIPTS.length);
        for (int[] s : SCRIPTS) {
            o.s(code.size());
            for (int v : s) {
                code.b(v);
            }
        }
        o.s(code.size());
        o.bytes(code.toByteArray());
        List<int[]> e = new ArrayList<>();
        // Four words each: battle, position, moves and script, animation.
        e.add(new int[]{0, level(2, 3, 12), moves(4, -1), 1});                 // 0 hero, walks with 1..3
        e.add(new int[]{0, level(2, 6, 12), moves(2, S_NPC), 4});              // 1 first NPC
        e.add(new int[]{battle(3, 1, 20), level(8, 5, 12), moves(0, S_BATTLE), 5}); // 2 monster
        while (e.size() < 47) {
            e.add(new int[]{0, level(0, 0, 31), moves(0, -1), -1});            // 3..46 not in play
        }
        // Fills to id 279 so the entities of file "1" take ids 280 and up.
        while (e.size() < 280) {                                               // 47..279 encounter groups
            // Types cycle through the 10 units: entity 53 has type 3.
            e.add(new int[]{battle(e.size() % 10, 0, 5), level(0, 0, 31), moves(0, S_BATTLE), 8});
        }
        // Word count, four per entity: 4 * 280 = 1120.
        o.s(4 * e.size());
        words(o, e.toArray(new int[0][]));
        o.write("q");
    }

    // ---------------------------------------------------------------- levels: file "1"
    static void levels() throws IOException {
        // This level builds a grid; the three-argument level packs a position.
        byte[][] twelve = level(12);
        byte[][] thirteen = level(13);
        int[][] entities12 = {
                {0, level(10, 1, 12), moves(0, S_RECRUITS), 4},                        // 280 recruits
                {0, level(9, 2, 12), moves(0, S_TREASURE), 6}};                        // 281 treasure
        int[][] entities13 = {{battle(9, 3, 10), level(6, 4, 13), moves(0, S_BATTLE), 7}}; // 282 final
        // Blob 0 is level 12 without entities; blob 1 carries 280 and 281, blob 2 entity 282.
        archive("1", levelBlob(twelve, new int[0][]), levelBlob(twelve, entities12),
                levelBlob(thirteen, entities13));
    }

    // 12x8, walled, with an opening on the side of the other level
    static byte[][] level(int n) {
        byte[][] g = new byte[12][8];
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 8; y++) {
                g[x][y] = (byte) (x == 0 || y == 0 || x == 11 || y == 7 ? WALL : FLOOR);
            }
        }
        // The opening, rows 3 and 4, is in the east wall of level 12 and the west wall of 13.
        int exit = n == 12 ? 11 : 0;
        g[exit][3] = FLOOR;
        g[exit][4] = FLOOR;
        if (n == 12) {
            g[4][4] = WATER;
            g[5][4] = WALL;
            g[5][6] = SPOT;
            g[8][6] = WALL; // (9,6) is walled in
            g[9][5] = WALL;
            g[10][6] = WALL;
        }
        return g;
    }

    static byte[] levelBlob(byte[][] grid, int[][] entities) throws IOException {
        Out o = new Out();
        o.b(0); // overview layout: this level beside its pair
        grid(o, grid);
        o.s(entities.length);
        words(o, entities);
        return o.toByteArray();
    }

    // the four words of each entity
    static void words(Out o, int[][] entities) throws IOException {
        for (int[] entity : entities) {
            for (int w : entity) {
                o.s(w);
            }
        }
    }

    // ---------------------------------------------------------------- UI maps: i0, i1, i2
    static void uiMaps() throws IOException {
        // Blob order is the index: i0#0 is the main menu read at start.
        archive("i0", menu(), options(), textScreen(true), textScreen(false), exchange(), itemGrid(), quantity());
        archive("i1", army(), hero(), info(), dialogue(), popup(7), popup(3), message(4));
        archive("i2", message(11), battleField(), confirm(), battleField(), levelUp());
    }

    static class Ui {
        final byte[][] g;

        Ui(int w, int h) {
            g = new byte[w][h];
        }

        // a rect record: its start tile, and the corners that end the walk down and then right
        Ui rect(int start, int x, int y, int x2, int y2) {
            g[x][y] = (byte) start;
            // If y equals y2 the start tile is overwritten by BOTTOM_LEFT, so a rect needs two
            // rows or more.
            g[x][y2] = BOTTOM_LEFT;
            g[x2][y2] = BOTTOM_RIGHT;
            return this;
        }

        Ui text(int x, int y, int x2, int y2) {
            return rect(TEXT, x, y, x2, y2);
        }

        Ui list(int x, int y, int x2, int y2) {
            return rect(LIST, x, y, x2, y2);
        }

        // an icon cell: a node rect and, one row down, a list rect with the same corners
        Ui node(int x, int y, int x2, int y2) {
            rect(NODE, x, y, x2, y2);
            // Written after the corners, so a node only two rows high would lose its BOTTOM_LEFT.
            g[x][y + 1] = LIST;
            return this;
        }

        Ui track(int x, int y, int y2) {
            g[x][y] = TRACK_TOP;
            g[x][y2] = TRACK_BOTTOM;
            return this;
        }

        Ui cell(int tile, int x, int y) {
            g[x][y] = (byte) tile;
            return this;
        }

        byte[] blob() throws IOException {
            Out o = new Out();
            grid(o, g);
            return o.toByteArray();
        }
    }

    // title and gold in the top row
    static Ui header(int w, int h) {
        return new Ui(w, h).text(1, 0, 10, 1).text(11, 0, 14, 1);
    }

    static byte[] menu() throws IOException { // state 1
        Ui u = new Ui(16, 16);
        for (int i = 0; i < 5; i++) {
            u.list(3, 5 + 2 * i, 12, 6 + 2 * i);
        }
        return u.blob();
    }

    static byte[] options() throws IOException { // state 10
        Ui u = new Ui(16, 16).text(1, 1, 14, 2);
        for (int i = 0; i < 5; i++) {
            int y = 4 + 2 * i;
            u.text(1, y, 7, y + 1).text(8, y, 14, y + 1).cell(CELL, 9, y).cell(CELL2, 13, y);
        }
        return u.blob();
    }

    static byte[] textScreen(boolean track) throws IOException { // states 9 and 21; 8 and 12
        Ui u = new Ui(16, 16).text(1, 1, 14, 2).text(1, 3, 13, 14);
        if (track) {
            u.track(14, 3, 14);
        }
        return u.blob();
    }

    static byte[] exchange() throws IOException { // state 3
        Ui u = header(16, 16);
        for (int r = 0; r < 3; r++) {
            for (int x : new int[]{1, 4, 9, 12}) {
                u.node(x, 3 + 4 * r, x + 2, 5 + 4 * r);
            }
        }
        return u.track(7, 3, 13).track(15, 3, 13).blob();
    }

    static byte[] itemGrid() throws IOException { // states 2 and 18
        Ui u = header(16, 16);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 5; c++) {
                u.node(3 * c, 3 + 4 * r, 3 * c + 2, 5 + 4 * r);
            }
        }
        return u.track(15, 3, 13).blob();
    }

    static byte[] quantity() throws IOException { // state 5
        return header(16, 14).node(6, 3, 8, 5).text(1, 7, 14, 8).text(1, 9, 14, 10).text(1, 11, 7, 12)
                .text(8, 11, 12, 12).cell(CELL, 13, 11).cell(CELL2, 14, 11).blob();
    }

    static byte[] army() throws IOException { // state 17
        Ui u = header(16, 16);
        for (int r = 0; r < 3; r++) {
            u.node(1, 3 + 4 * r, 3, 5 + 4 * r);
        }
        return u.track(4, 3, 13).text(5, 3, 15, 13).blob();
    }

    static byte[] hero() throws IOException { // state 4
        Ui u = header(16, 16).node(1, 3, 3, 5).text(5, 3, 9, 4).text(10, 3, 14, 4).text(5, 5, 9, 6)
                .text(10, 5, 14, 6);
        for (int y = 8; y <= 14; y += 2) {
            u.text(1, y, 8, y + 1).text(9, y, 14, y + 1);
        }
        return u.track(15, 3, 15).blob();
    }

    static byte[] info() throws IOException { // state 16
        return header(16, 16).node(1, 3, 3, 5).text(4, 3, 14, 4).text(1, 7, 14, 15).track(15, 7, 15).blob();
    }

    static byte[] dialogue() throws IOException { // state 14
        return header(16, 16).text(1, 2, 14, 8).text(1, 10, 14, 14).track(15, 10, 14).blob();
    }

    static byte[] popup(int items) throws IOException { // states 15; 13, 19 and 20
        Ui u = new Ui(10, 2 * items);
        for (int i = 0; i < items; i++) {
            u.list(1, 2 * i, 8, 2 * i + 1);
        }
        return u.blob();
    }

    static byte[] message(int boxTiles) throws IOException { // states 7 (3 lines) and 11
        // message(4) puts the box on rows 2..6 and the buttons on 7..8, 9 rows in all.
        int bottom = 2 + boxTiles;
        return new Ui(16, bottom + 3).text(1, 0, 14, 1).text(1, 2, 13, bottom).track(14, 2, bottom)
                .list(5, bottom + 1, 10, bottom + 2).blob();
    }

    static byte[] confirm() throws IOException { // state 22
        return new Ui(16, 9).text(1, 0, 14, 1).text(1, 2, 13, 6).track(14, 2, 6).list(2, 7, 6, 8)
                .list(9, 7, 13, 8).blob();
    }

    static byte[] levelUp() throws IOException { // state 23
        Ui u = header(16, 14).text(1, 3, 14, 4);
        for (int y = 6; y <= 12; y += 2) {
            u.text(1, y, 8, y + 1).list(9, y, 13, y + 1);
        }
        return u.blob();
    }

    static byte[] battleField() throws IOException { // state 6: 8x8 terrain
        Out o = new Out();
        grid(o, new byte[8][8]);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- writing
    static void grid(Out o, byte[][] g) throws IOException {
        // Width, height, then the columns in order; g needs at least one column for g[0].
        o.s(g.length);
        o.s(g[0].length);
        for (byte[] column : g) {
            o.bytes(column);
        }
    }

    // u16 count - 1, the blob offsets, then the blobs
    static void archive(String name, byte[]... blobs) throws IOException {
        Out o = new Out();
        o.s(blobs.length - 1);
        int at = 0;
        for (byte[] b : blobs) {
            // 32-bit offsets counted from the first blob, not from the file start.
            o.i(at);
            at += b.length;
        }
        for (byte[] b : blobs) {
            o.bytes(b);
        }
        o.write(name);
    }

    static byte[] digits(int k) {
        String s = Integer.toString(k);
        byte[] d = new byte[s.length()];
        for (int i = 0; i < d.length; i++) {
            // Glyph codes 0..9 are the digits: 42 becomes {4, 2}. A negative k would give code -3
            // for '-'.
            d[i] = (byte) (s.charAt(i) - '0');
        }
        return d;
    }

    // n lines, each the digits of k and the line number, split by forced breaks
    static byte[] lines(int k, int n) {
        // n lines and n - 1 breaks: lines(5, 2) is {5, -1, 1, -2, 5, -1, 2}.
        byte[][] parts = new byte[2 * n - 1][];
        for (int i = 0; i < n; i++) {
            parts[2 * i] = join(digits(k), new byte[]{-1}, digits(i + 1));
            if (i > 0) {
                parts[2 * i - 1] = new byte[]{-2};
            }
        }
        return join(parts);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        void b(int v) throws IOException {
            // Keeps the low 8 bits: 200 and -56 both write C8.
            writeByte(v);
        }

        void s(int v) throws IOException {
            // Big-endian, low 16 bits: -1 writes FF FF.
            writeShort(v);
        }

        void i(int v) throws IOException {
            writeInt(v);
        }

        void bytes(byte[] b) throws IOException {
            write(b);
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void write(String name) throws IOException {
            // Writes the whole buffer to dir/name, replacing any file there.
            try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
                f.write(toByteArray());
            }
        }
    }
}
