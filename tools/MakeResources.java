/*
 * Builds the game's resource files from scratch: three banks of binary tables and pictures, a text
 * file and a title PNG. Each bank is a Bank whose array covers a span of global offsets. main
 * writes the global bank, then the part-one bank, then the bank shared by parts two and three.
 * Each bank puts some pictures at fixed offsets, allocates the rest from free ranges, and stores
 * their offsets and lengths in big-endian int tables. Pictures go through encode, which falls back
 * to PNG when the compact format is over its limit. Texts are written in index order, and the
 * tables refer to them by index.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources: /d_glb, /d_shg, /d_scbvlm, /en and
 * /title-screen.png, laid out at the offsets, lengths and counts that the game's code reads. Every
 * picture is a blank placeholder of one flat colour, every sound blank bytes. Run from the project
 * folder: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * The path is relative to the working folder, so main must run from the project folder.
     */
    static final String OUT = "src/main/resources/";

    /** One bank file, addressed by the game's global offsets. */
    static class Bank {
        /**
         * Index 0 of data is global offset base, so every writer subtracts base; an offset outside
         * base up to end throws ArrayIndexOutOfBoundsException.
         */
        final byte[] data;
        final int base;
        /**
         * Start/end pairs of global offsets open to allocated pictures. Each allocation moves the
         * start of its range forward, so space is never reclaimed.
         */
        int[] free;

        Bank(int base, int end, int... free) {
            this.base = base;
            this.data = new byte[end - base];
            this.free = free;
        }

        void put(int offset, byte[] bytes) {
            System.arraycopy(bytes, 0, data, offset - base, bytes.length);
        }

        void ints(int offset, int... values) {
            for (int i = 0; i < values.length; i++) {
                // Big-endian, as in DataOutputStream.writeInt: 74 becomes the bytes 00 00 00 4A.
                int p = offset - base + i * 4;
                data[p] = (byte) (values[i] >> 24);
                data[p + 1] = (byte) (values[i] >> 16);
                data[p + 2] = (byte) (values[i] >> 8);
                data[p + 3] = (byte) values[i];
            }
        }

        void bytes(int offset, int... values) {
            // Only the low 8 bits are kept: -1 is stored as 0xFF, 300 as 0x2C.
            for (int i = 0; i < values.length; i++) data[offset - base + i] = (byte) values[i];
        }

        /** A picture at a fixed place that may take at most length bytes. */
        void picture(int offset, int length, int w, int h, int color) {
            // Using length as the compact-format limit picks the compact format whenever it fits.
            // For example, 26x15 needs 11 + 195 = 206 bytes, exactly the 206 given at 840.
            // Otherwise a PNG is used, and it must still fit.
            byte[] p = encode(w, h, color, length);
            if (p.length > length) throw new IllegalStateException("picture at " + offset + " too big");
            put(offset, p);
        }

        /** A picture in the first free space that holds it; returns {offset, length}. */
        int[] picture(int w, int h, int color) {
            // The 320-byte limit sends larger pictures to PNG: 14x20 takes 11 + 140 = 151 bytes in
            // the compact format, while 74x27 would take 1010 and becomes a PNG.
            byte[] p = encode(w, h, color, 320);
            for (int i = 0; i < free.length; i += 2) {
                // First fit, in the order of the pairs. A range that is too small is skipped, not
                // split, and stays open for a later, smaller picture.
                if (free[i] + p.length <= free[i + 1]) {
                    int offset = free[i];
                    put(offset, p);
                    free[i] += p.length;
                    return new int[] {offset, p.length};
                }
            }
            throw new IllegalStateException("no room for a picture");
        }

    }

    /**
     * Overwrites any earlier file of the same name.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    /**
     * Own format (sizes, palette of one 4444 ARGB colour, two pixels a byte) while it takes at
     * most ownLimit bytes, else PNG.
     */
    static byte[] encode(int w, int h, int color, int ownLimit) {
        // 8 size bytes, one palette-count byte, one 2-byte colour, then half a byte per pixel
        // rounded up: 40x19 gives 9 + 2 + 380 = 391.
        int own = 9 + 2 + (w * h + 1) / 2;
        if (own > ownLimit) return png(w, h, color);
        // The pixel bytes stay zero, so every pixel uses palette entry 0, the only colour.
        byte[] b = new byte[own];
        int[] sizes = {w, h};
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 4; j++) b[i * 4 + j] = (byte) (sizes[i] >> (24 - j * 8));
        b[8] = 1;
        // Keeps the top four bits of each 8-bit channel and sets alpha to F: 0x4080c0 becomes
        // 0xF48C.
        int argb4444 = 0xF000 | ((color >> 12) & 0xF00) | ((color >> 8) & 0xF0) | ((color >> 4) & 0xF);
        b[9] = (byte) (argb4444 >> 8);
        b[10] = (byte) argb4444;
        return b;
    }

    static byte[] png(int w, int h, int color) {
        try {
            // TYPE_INT_RGB has no alpha channel, so the PNG is fully opaque.
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) image.setRGB(x, y, color);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        // Creates any missing folders on the path, so the writers below only have to open files.
        new File(OUT).mkdirs();
        writeGlobal();
        writePartOne();
        writePartsTwoThree();
        writeTexts();
        write("title-screen.png", png(128, 65, 0x3060a0));
    }

    /**
     * The {offset, length} pairs of the four dialog pictures, set by writeGlobal and reused in its
     * records.
     */
    static int[] p1, p2, p3, p4;

    static void writeGlobal() throws IOException {
        // Covers offsets 0 to 6162. Each free range starts where a fixed picture ends, for example
        // 840 + 206 = 1046 and 5233 + 308 = 5541.
        Bank b = new Bank(0, 6163, 1046, 2564, 3212, 5233, 5541, 5705);
        b.picture(0, 403, 40, 19, 0x4080c0);
        b.picture(403, 437, 40, 21, 0x804020);
        b.picture(840, 206, 26, 15, 0x408040);
        b.picture(2564, 322, 24, 25, 0xc04040);
        b.picture(2886, 326, 24, 26, 0x6060c0);
        b.picture(5233, 308, 24, 24, 0xc0c040);
        // dialog pictures, each for a 74x27 band
        p1 = b.picture(74, 27, 0x305080);
        p2 = b.picture(74, 27, 0x508030);
        p3 = b.picture(74, 27, 0x803050);
        p4 = b.picture(74, 27, 0x606060);
        // A -1 offset and length in a record means a line with no picture.
        final int text = -1;
        // before part 1, night and day: part number, theme line, goal line, wait for a key
        b.ints(5705, text, text, 20, p1[0], p1[1], 55, p2[0], p2[1], 57, text, text, 24, 8);
        b.ints(5757, text, text, 20, p1[0], p1[1], 56, p2[0], p2[1], 57, text, text, 24, 8);
        // after part 1: result (63..67), night/day line (68/69), part number, card line
        b.ints(5809, p3[0], p3[1], 63, p1[0], p1[1], 68, text, text, 20, p2[0], p2[1], 70, 9);
        // game over
        b.ints(5861, p4[0], p4[1], 76, text, text, 121, 14);
        // stage complete: night/day line (78/79), closing line
        b.ints(5889, p3[0], p3[1], 78, p2[0], p2[1], 77, 12);
        // after part 2: cards away, part number, night/day (71/72), run line, round (74/75), hint
        b.ints(5917, p2[0], p2[1], 73, text, text, 20, p1[0], p1[1], 71, p3[0], p3[1], 80,
                p4[0], p4[1], 74, p1[0], p1[1], 142, 10);
        // after the symbol picture: symbol line (105/106), kind line (107+kind), next case, a word
        b.ints(5993, p2[0], p2[1], 105, p3[0], p3[1], 107, p1[0], p1[1], 143, text, text, 27, 15);
        // high-score pictures
        int[] scores = new int[10];
        // Each 42x26 picture needs 557 bytes in compact form, so all five are PNGs allocated from
        // the free ranges.
        int[] colors = {0x2050a0, 0xa05020, 0x20a050, 0xa02050, 0x5020a0};
        for (int i = 0; i < 5; i++) {
            int[] p = b.picture(42, 26, colors[i]);
            scores[i * 2] = p[0];
            scores[i * 2 + 1] = p[1];
        }
        // These ten ints end at 6085, where the ten raise bytes begin; the blank sounds then run
        // from 6095 up to 6163.
        b.ints(6045, scores);
        // raise of each symbol picture in scene 12
        b.bytes(6085, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30);
        // sounds at 6095 and 6144 stay blank

        ByteArrayOutputStream menus = new ByteArrayOutputStream();
        // d_glb is the whole bank followed by the menu tables, so the menus start at byte 6163.
        menus.write(b.data);
        // Flag bits are OR-ed into the last byte of an item together with a small number, so New
        // game becomes 128 | 64 | 1 = 193.
        final int shown = 128, selectable = 64;
        int[][][] items = {
            // main menu: Continue (shown by the code), New game, Settings, High scores, Help
            {{0, 10}, {1, shown | selectable | 1}, {2, shown | selectable | 2},
                {3, shown | selectable | 12}, {4, shown | selectable | 3}},
            // new game over a saved one: question, Yes, No
            {{6, shown}, {7, shown | selectable | 16}, {8, shown | selectable}},
            // settings: sound, hints, Back
            {{9, shown | selectable | 14}, {10, shown | selectable | 15}, {17, shown | selectable}},
            // help: Instructions, About, Back
            {{14, shown | selectable | 11}, {15, shown | selectable | 17}, {17, shown | selectable}},
        };
        for (int[][] menu : items) {
            // Each menu is a count byte, then four bytes per item: two zeros, a TEXTS index and
            // the flag byte. write(int) keeps the low 8 bits.
            menus.write(menu.length);
            for (int[] item : menu) menus.write(new byte[] {0, 0, (byte) item[0], (byte) item[1]});
        }
        write("d_glb", menus.toByteArray());
    }

    static void writePartOne() throws IOException {
        // Covers offsets 6227 up to 23080; both free ranges lie before the fixed pictures at
        // 18684.
        Bank b = new Bank(6227, 23080, 6227, 14233, 14233, 18684);
        // An 80x50 picture would take 2011 bytes in the compact format, over 1719, so it must be a
        // PNG of at most 1719 bytes or the build stops.
        b.picture(18684, 1719, 80, 50, 0xe0c080);
        b.picture(20403, 1700, 80, 50, 0x202060);
        // tileKinds, ids 5..27: 0 decoration, 1 usable item, 2 special item
        int[] kinds = new int[23];
        // The index is id - 5 because the table starts at tile id 5; any id not listed stays 0.
        for (int id : new int[] {11, 12, 13, 19}) kinds[id - 5] = 1;
        for (int id : new int[] {15, 16, 17, 21}) kinds[id - 5] = 2;
        b.bytes(22103, kinds);
        // The tables are packed back to back. The 23 kind bytes from 22103 end at 22126 and these
        // five bytes at 22131. The 28 item records of 12 bytes end at 22467, the 33 tile records
        // at 22863, and the header records at 22963.
        b.bytes(22126, 10, 10, 6, 6, 6);
        // itemSprites: theme 0 day, 1 night, 2 both
        final int day = 0, night = 1, both = 2;
        int[] items = new int[28 * 3];
        for (int i = 0; i < 28; i++) {
            int theme = both;
            if (i == 9 || i == 10 || (i >= 18 && i <= 20)) theme = night;
            // The day test runs second, so an index in both lists would end up day; none is in
            // both.
            if (i == 26 || i == 27 || (i >= 5 && i <= 7)) theme = day;
            // Indices 0..4 get 10x10 pictures of 61 bytes, with colours stepping down by 0x300000,
            // so i = 4 gives 0x30f000; the rest are 14x20 at 151 bytes.
            int[] p = i < 5 ? b.picture(10, 10, 0xf0f000 - i * 0x300000)
                    : b.picture(14, 20, 0x806040 + i * 0x040404);
            items[i * 3] = p[0];
            items[i * 3 + 1] = p[1];
            items[i * 3 + 2] = theme;
        }
        b.ints(22131, items);
        // tileSprites: HUD pictures
        int[][] hud = {
            {28, 30}, {28, 30}, {30, 10}, {30, 12}, {25, 5}, {56, 24}, {66, 8},
            {80, 26}, {80, 26}, {80, 26}, {80, 26}, {80, 3}, {80, 3}, {80, 3}, {80, 3}};
        int[] tiles = new int[33 * 3];
        for (int i = 0; i < 33; i++) {
            // The first 15 tiles take the listed sizes; the other 18 are 10x28.
            int[] size = i < hud.length ? hud[i] : new int[] {10, 28};
            int[] p = b.picture(size[0], size[1], i == 1 ? 0xc03030 : 0x40a0a0 + i * 0x020000);
            tiles[i * 3] = p[0];
            tiles[i * 3 + 1] = p[1];
            // Theme by index: 0..14 both, 15..24 night, 25..32 day.
            tiles[i * 3 + 2] = i < 15 ? both : i < 25 ? night : day;
        }
        b.ints(22467, tiles);
        // headerSprites: player sheet and its reverse, day piece and its reverse, night piece
        int[] player = b.picture(80, 56, 0xf08040);
        int[] dayPiece = b.picture(48, 56, 0x604020);
        int[] nightPiece = b.picture(48, 56, 0x8080ff);
        // Five records of offset, length, two zeros and a theme; the -1 pairs give the reverse
        // entries no picture of their own.
        b.ints(22863, player[0], player[1], 0, 0, both, -1, -1, 0, 0, both,
                dayPiece[0], dayPiece[1], 0, 0, day, -1, -1, 0, 0, day,
                nightPiece[0], nightPiece[1], 0, 0, night);
        // sounds at 22963, 23002, 23028 and 23056 stay blank
        write("d_shg", b.data);
    }

    static void writePartsTwoThree() throws IOException {
        // Covers offsets 23080 up to 49682, with the free ranges ending at the fixed picture at
        // 41750.
        Bank b = new Bank(23080, 49682, 23080, 32683, 32683, 41750);
        // A 100x50 picture takes 2511 bytes in the compact format, under 6323, and 46x20 takes 471
        // of 557, so neither becomes a PNG.
        b.picture(41750, 6323, 100, 50, 0x400000);
        b.picture(48073, 557, 46, 20, 0x80a0c0);
        // cardSymbols: 7 rows (card flags 2..8) x 10 symbols
        int[] symbolFlags = new int[70];
        for (int row = 0; row < 7; row++)
            for (int s = 0; s < 10; s++) symbolFlags[row * 10 + s] = (s >> (row % 4)) & 1;
        b.bytes(48630, symbolFlags);
        b.bytes(48700, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30);
        int[] chances = new int[28];
        for (int i = 0; i < 28; i++) chances[i] = 50;
        b.bytes(48710, chances);
        // validPairs: each kind allows seven of the ten symbols
        int[] pairs = new int[140];
        for (int kind = 0; kind < 14; kind++)
            for (int s = 0; s < 10; s++) pairs[kind * 10 + s] = (s + kind) % 10 < 7 ? 1 : 0;
        b.bytes(48738, pairs);
        int[] symbols = new int[20];
        for (int i = 0; i < 10; i++) {
            // A 33x50 picture needs 836 bytes in compact form, so all ten are PNGs.
            int[] p = b.picture(33, 50, 0x202020 + i * 0x141008);
            symbols[i * 2] = p[0];
            symbols[i * 2 + 1] = p[1];
        }
        b.ints(48878, symbols);
        // tileFlags: (0 hits even mid-jump, theme 0 day / 1 night / 2 both)
        b.bytes(48958, 1, 2, 1, 2, 1, 0, 1, 2, 0, 2, 0, 2, 1, 1, 1, 2, 0, 2, 0, 2);
        b.bytes(48978, 0, 0, 0, 0, 0, 0, 0, 0);
        b.bytes(48986, 2, 2, 2, 2, 2, 2, 2, 2);
        // animGrid: 12 sheets, 43 frames; 0..5 by day, 6..11 by night
        int[] grid = {4, 1, 3, 1, 3, 1, 2, 1, 3, 2, 3, 2, 4, 1, 4, 1, 3, 1, 2, 1, 3, 1, 3, 1};
        // Pairs of columns and rows, one per sheet, whose products add up to the 43 frames. Each
        // sheet picture below is columns*16 by rows*20, so sheet 0 is 64x20.
        b.bytes(48994, grid);
        final int day = 0, night = 1, both = 2;
        int[] hud = new int[15];
        int[][] hudSizes = {{14, 7}, {7, 7}, {16, 10}, {80, 48}, {80, 40}};
        int[] hudModes = {both, both, both, day, night};
        for (int i = 0; i < 5; i++) {
            // The 14x7 picture takes 60 bytes in compact form, while the 80x48 and 80x40 ones
            // become PNGs.
            int[] p = b.picture(hudSizes[i][0], hudSizes[i][1], 0x506070 + i * 0x202000);
            hud[i * 3] = p[0];
            hud[i * 3 + 1] = p[1];
            hud[i * 3 + 2] = hudModes[i];
        }
        b.ints(49018, hud);
        int[][] tileSizes = {{20, 30}, {16, 12}, {16, 12}, {16, 10}, {16, 10}, {16, 14}, {16, 12}, {16, 12}};
        // Five ints per tile: offset, length, -1, a zero left as is, and the theme; the 40 ints
        // end at 49238.
        int[] tiles = new int[40];
        for (int i = 0; i < 8; i++) {
            int[] p = b.picture(tileSizes[i][0], tileSizes[i][1], 0x704010 + i * 0x081008);
            tiles[i * 5] = p[0];
            tiles[i * 5 + 1] = p[1];
            tiles[i * 5 + 2] = -1;
            tiles[i * 5 + 4] = both;
        }
        b.ints(49078, tiles);
        int[] sheets = new int[60];
        for (int i = 0; i < 12; i++) {
            // Sheet 5 keeps this -1 pair, so it gets no picture of its own.
            int[] p = {-1, -1};
            // sheet 5 reuses sheet 4: the pursuer's second set of frames
            if (i != 5) p = b.picture(grid[i * 2] * 16, grid[i * 2 + 1] * 20, i < 6 ? 0xd07030 : 0x3070d0);
            sheets[i * 5] = p[0];
            sheets[i * 5 + 1] = p[1];
            sheets[i * 5 + 4] = i < 6 ? day : night;
        }
        // These 60 ints end at 49478, where the sounds begin.
        b.ints(49238, sheets);
        // sounds from 49478 on stay blank
        write("d_scbvlm", b.data);
    }

    /**
     * Order matters: the bank records and the menus refer to texts by index, for example 20 is
     * "Part %N" and 55 the night-falls line.
     */
    static final String[] TEXTS = {
        // 0..29, always loaded
        "Continue", "New game", "Settings", "High scores", "Help",
        "Back", "Start again?", "Yes", "No", "Sound: %N",
        "Hints: %N", "always", "once", "off", "Instructions",
        "About", "on", "Back", "A mystery to solve in three parts.", "Press a key to skip.",
        "Part %N",
        "Part 1: walk with 4 and 6, take doors with 2 and 8, search with 2. Find every goal item"
            + " before the time runs out, and keep the tilt low.",
        "Part 2: look at the cards with 4 and 6, read the clue, pick a card with 5. Part 3: change"
            + " lane with 2 and 8, jump with 5, reach the finish.",
        "Loading...", "Press a key.", "A new case begins.", "Well done!", "Keep going.",
        "Version %N", "OK",
        // 30..43: one-time popups of part 1, kinds 0..13
        "A door: press 2 to go through.", "A door: press 8 to go through.",
        "Something is here: press 2 to search it.", "A hiding place is next to you: press 2.",
        "A goal item! Find them all.", "A key: it opens one locked way.", "An extra life.",
        "That calms things down: the tilt falls.", "A shield: broken floors hold you now.",
        "Locked. You need a key.", "You used a key.", "Walk with 4 and 6.",
        "The floor gave way!", "Caught! The tilt rises.",
        // 44..54: passive popups of part 1, kinds 0..10
        "Door: 2", "Door: 8", "Searching", "Hide: 2", "Goal item", "Key", "Extra life", "Calmer",
        "Shield", "Locked", "Unlocked",
        // 55..62
        "Night falls over the old house.", "Day breaks over the old house.",
        "Find the goal items and keep out of sight.", "Each floor is linked at its ends.",
        "Time is short.", "Look closely.", "Still to find:", "The tilt hit the top!",
        // 63..80
        "You found nothing.", "You found less than half.", "You found more than half.",
        "You found everything.", "You found everything with time to spare.",
        "The night is still young.", "The day goes on.",
        "Four cards. One of them holds the answer.", "The cards glow in the dark.",
        "The cards lie in the sun.", "The cards are put away.", "Run, and do not look back.",
        "Round %N of the chase.", "The trail went cold.", "The case is closed.",
        "Solved by night.", "Solved by day.", "Run to the finish!",
        // 81..90: symbol names
        "circle", "square", "triangle", "star", "moon", "sun", "key", "bell", "leaf", "drop",
        // 91..104: kind names
        "Owl", "Bat", "Cat", "Wolf", "Moth", "Fox", "Toad", "Hen", "Dog", "Cow", "Goat", "Duck",
        "Pig", "Horse",
        // 105..120
        "The sign was the %N.", "Right! The sign was the %N.",
        "The owl saw it all.", "The bat knew the way.", "The cat kept quiet.",
        "The wolf ran off.", "The moth found the light.", "The fox hid the trail.",
        "The toad sat still.", "The hen woke everyone.", "The dog followed the scent.",
        "The cow saw nothing.", "The goat ate the note.", "The duck swam away.",
        "The pig found the mud.", "The horse carried you home.",
        // 121..141: game over line, clue texts, pick hint
        "The end.", "No clue this time.", "Clue:",
        "it has a band,", "it has no band,", "it sits low,", "it sits high,",
        "it is not round,", "it is round,", "it has no corners,", "it has corners,",
        "it is not from the sky,", "it is from the sky,", "it is not small,", "it is small,",
        "it can fly,", "it shines,", "it is heavy,", "its owner was near,", "it was seen at noon,",
        "Pick the card with 5.",
        // 142..150
        "Jump over what blocks the way.", "The next case waits.", "Get ready.", "Final score",
        "Stage bonus", "Total", "Well played.", "Look at the cards with 4 and 6.",
        "2 and 8 change lane, 5 jumps.",
    };

    static void writeTexts() throws IOException {
        // The count of 151 guards the numbering the tables rely on; adding or removing a text
        // anywhere would shift every later index.
        if (TEXTS.length != 151) throw new IllegalStateException(TEXTS.length + " texts");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "en"))) {
            // Each string is written as a 2-byte length followed by modified UTF-8, in index
            // order, with no count or index stored.
            for (String s : TEXTS) out.writeUTF(s);
        }
    }
}
