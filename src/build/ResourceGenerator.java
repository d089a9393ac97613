/*
 * Generates the game's resource files into the folder named by the first argument. main first
 * builds each animation's frame and part counts and a {image, width, height} rectangle per frame,
 * then gives each distinct rectangle one sprite index. It writes the d.x tables and the r.x levels
 * and texts, then the placeholder PNGs and MIDI files. writeShort and writeUTF go to whichever
 * stream the static out currently holds, and begin() swaps in a fresh one. The r.x offsets are
 * appended to d.x only after the r.x body is written.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources in their plainest working form: d.x (animation tables and slot
 * table), r.x (levels and texts), blank single-colour placeholder images and empty MIDI sounds.
 * Run by the build: java ResourceGenerator.java <output folder>.
 */
public class ResourceGenerator {

    /** Image of each animation: 0 menus, 1 bands, 2 route map, 3 terrain, 4 units, 5 objects. */
    static final Color[] IMAGE_COLOURS = {new Color(0xE8D8A0), new Color(0x604020), new Color(0xD0C090),
            new Color(0x50A050), new Color(0x3050D0), new Color(0xD04030)};
    /**
     * Animations 90 and 91 are font strips with five frames each; every other animation gets
     * FRAMES frames.
     */
    static final int ANIMATIONS = 92;
    /** Frames of every animation; StateTable reaches variant 21 at most. */
    static final int FRAMES = 22;
    /**
     * Part count of an ordinary frame; each part repeats the frame's sprite, so parts differ only
     * in count.
     */
    static final int PARTS = 2;
    /**
     * LEVELS and TEXTS size the slot counts written to d.x and the number of r.x entries that get
     * offsets.
     */
    static final int LEVELS = 61;
    /**
     * text() covers indexes 0 to 74 and its default branch indexes a three-entry array with t -
     * 72, so this must stay 75.
     */
    static final int TEXTS = 75;
    /**
     * writeLevel places units and objects up to column 10 and row 6, so the grid cannot shrink
     * below 11 by 7.
     */
    static final int COLS = 12;
    static final int ROWS = 8;

    /**
     * Current target of every writeShort; begin() replaces both fields, so a caller that still
     * needs the old stream must keep its own reference.
     */
    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        List<int[]> sprites = new ArrayList<>();
        short[][] partCounts = new short[ANIMATIONS][];
        int[][][] frameSprite = new int[ANIMATIONS][][];
        for (int a = 0; a < ANIMATIONS; a++) {
            boolean font = a == 90 || a == 91;
            int frames = font ? 5 : FRAMES;
            partCounts[a] = new short[frames];
            frameSprite[a] = new int[frames][];
            for (int f = 0; f < frames; f++) {
                // Font frames take 26, 26, 10, 16 and 8 parts in frame order; animation 23 has
                // three parts in frame 7 and two elsewhere.
                partCounts[a][f] = (short) (font ? new int[] {26, 26, 10, 16, 8}[f] : a == 23 && f == 7 ? 3 : PARTS);
                int w = font ? 8 : 16;
                // Fonts are 8 by 10, animation 1 is 16 by 21 in frame 1 and 16 by 23 otherwise,
                // and the rest are 16 by 16.
                int h = font ? 10 : a == 1 ? (f == 1 ? 21 : 23) : 16;
                frameSprite[a][f] = new int[] {imageOf(a), w, h};
            }
        }
        // One sprite, piece and part for each distinct image rectangle.
        List<String> keys = new ArrayList<>();
        int[][] partOf = new int[ANIMATIONS][];
        for (int a = 0; a < ANIMATIONS; a++) {
            partOf[a] = new int[frameSprite[a].length];
            for (int f = 0; f < frameSprite[a].length; f++) {
                int[] s = frameSprite[a][f];
                String key = s[0] + "," + s[1] + "," + s[2];
                if (!keys.contains(key)) {
                    keys.add(key);
                    sprites.add(s);
                }
                // keys and sprites grow together, so the key's index is also its sprite index;
                // animation 0 yields key "0,16,16" as sprite 0, and animation 1 adds "1,16,23" and
                // "1,16,21" as sprites 1 and 2.
                partOf[a][f] = keys.indexOf(key);
            }
        }

        begin();
        // Both d.x and r.x open with a four-byte zero written by writeInt.
        out.writeInt(0);
        writeShort(ANIMATIONS);
        int start = 0;
        List<Integer> frameParts = new ArrayList<>();
        for (int a = 0; a < ANIMATIONS; a++) {
            writeShort(0);
            writeShort(0);
            // Frame count, followed by each frame's start index into the flat part list.
            writeShort(partCounts[a].length);
            for (int f = 0; f < partCounts[a].length; f++) {
                // The start is a running total of part counts: animation 0's 22 frames of two
                // parts start at 0, 2, ... 42, and animation 1 starts at 44.
                writeShort(start);
                start += partCounts[a][f];
                for (int p = 0; p < partCounts[a][f]; p++) {
                    frameParts.add(partOf[a][f]);
                }
            }
        }
        // 90 ordinary animations at 22 by 2 parts, plus one extra part in animation 23 and 86
        // parts in each font, make 4133 entries, inside writeShort's 16383 limit.
        writeShort(frameParts.size());
        for (int part : frameParts) {
            writeShort(part);
        }
        writeShort(sprites.size());
        for (int p = 1; p < sprites.size(); p++) {
            writeShort(p);
        }
        // One piece per sprite: its sprite index and an offset that centres it on 64, so a 16 by
        // 16 sprite gets 56, 56 and a 16 by 21 one gets 56, 54 by integer division.
        writeShort(sprites.size());
        for (int p = 0; p < sprites.size(); p++) {
            writeShort(p);
            writeShort(64 - sprites.get(p)[1] / 2);
            writeShort(64 - sprites.get(p)[2] / 2);
        }
        writeShort(sprites.size());
        for (int[] s : sprites) {
            // Each rectangle starts at the top-left corner of its image; the images written below
            // are 32 by 32, which holds every size here, up to 16 by 23.
            writeShort(s[0]);
            writeShort(0);
            writeShort(0);
            writeShort(s[1]);
            writeShort(s[2]);
        }
        writeShort(0);
        writeShort(0);
        // These counts size the slot table: 6 image slots, 61 levels and 75 texts give 142
        // offsets, written below as ints.
        writeShort(IMAGE_COLOURS.length);
        writeShort(LEVELS);
        writeShort(0);
        writeShort(TEXTS);

        // r.x: the slots packed in order, each offset counted from the end of the header.
        ByteArrayOutputStream d = bytes;
        // begin() is about to replace the statics, so the d.x stream is kept here to receive the
        // offsets once the r.x body is complete.
        DataOutputStream dOut = out;
        begin();
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < IMAGE_COLOURS.length; i++) {
            // Image slots get offset 0 and no bytes in r.x.
            offsets.add(0);
        }
        for (int level = 0; level < LEVELS; level++) {
            // The offset is the body size before this slot's data. Each level takes 622 bytes, so
            // the 61 levels alone reach 37942, beyond writeShort's limit, which is why offsets go
            // out with writeInt.
            offsets.add(bytes.size());
            writeLevel();
        }
        for (int t = 0; t < TEXTS; t++) {
            offsets.add(bytes.size());
            String[] text = text(t);
            // Each string follows as writeUTF's two-byte length and modified UTF-8 bytes.
            writeShort(text.length);
            for (String s : text) {
                out.writeUTF(s);
            }
        }
        byte[] r = bytes.toByteArray();
        for (int offset : offsets) {
            dOut.writeInt(offset);
        }
        write(dir, "d.x", d.toByteArray());
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        // The header is prepended only after the body is complete, which keeps every recorded
        // offset relative to the end of the header.
        new DataOutputStream(rx).writeInt(0);
        rx.write(r);
        write(dir, "r.x", rx.toByteArray());

        for (int i = 0; i < IMAGE_COLOURS.length; i++) {
            // Image i is saved as file 10 + i, matching the image index that imageOf assigns and
            // the sprite table stores.
            image(dir, (10 + i) + ".png", 32, 32, IMAGE_COLOURS[i]);
        }
        for (int i = 0; i < 6; i++) {
            // The colour rises by 0x10 per channel, so i = 5 gives 0xD0B090; no channel passes
            // 0xFF, so there is no carry between channels.
            image(dir, "campaign" + i + ".png", 160, 60, new Color(0x806040 + i * 0x101010));
        }
        image(dir, "disney.png", 80, 40, Color.GRAY);
        image(dir, "logo.png", 80, 40, Color.DARK_GRAY);
        image(dir, "Splash.png", 120, 80, new Color(0x405080));
        image(dir, "loading.png", 40, 12, Color.YELLOW);
        image(dir, "loading2.png", 40, 40, Color.ORANGE);
        // A MIDI file with one empty track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // Files 0.mid to 6.mid are seven identical copies.
        for (int i = 0; i <= 6; i++) {
            write(dir, i + ".mid", midi);
        }
    }

    /**
     * Checks run in order and anything unmatched falls back to 0, for example animations 2, 17 to
     * 20, 22, 29, 32, 88, 89 and the fonts 90 and 91.
     */
    static int imageOf(int animation) {
        if (animation == 1) return 1;
        if (animation == 23) return 2;
        if (animation >= 3 && animation <= 10) return 3;
        if (animation == 26 || animation == 27 || animation == 28 || animation >= 33 && animation <= 86) return 4;
        if (animation >= 11 && animation <= 16 || animation == 21 || animation == 24 || animation == 25
                || animation == 30 || animation == 31 || animation == 87) return 5;
        return 0;
    }

    /**
     * The same level in every slot: player units (types 0, 4, 7) on the left, computer units
     * (types 6, 11, 1) on the right, traps, pickups and a wall between them.
     */
    static void writeLevel() throws IOException {
        // Layer 0 is terrain, filled everywhere with {0, 0}; layers 1 and 2 hold {kind, sub}
        // objects and {type, 1} units, and cells left null are written as empty.
        Object[][][] cells = new Object[3][COLS][ROWS];
        for (int x = 0; x < COLS; x++) {
            for (int y = 0; y < ROWS; y++) {
                cells[0][x][y] = new int[] {0, 0};
            }
        }
        // Per Decoration, kind 5 is a kill trap, 16 and 17 are pickups taken on trigger, and kind
        // 21 is tall scenery drawn after its row's unit.
        cells[1][3][1] = new int[] {5, 0};
        cells[1][3][3] = new int[] {3, 0};
        cells[1][2][5] = new int[] {16, 0};
        cells[1][2][6] = new int[] {17, 0};
        cells[1][6][1] = new int[] {21, 0};
        cells[1][6][2] = new int[] {21, 1};
        cells[1][6][5] = new int[] {21, 0};
        cells[1][6][6] = new int[] {21, 1};
        cells[2][1][1] = new int[] {0, 1};
        cells[2][1][3] = new int[] {4, 1};
        cells[2][1][5] = new int[] {7, 1};
        cells[2][10][2] = new int[] {6, 1};
        cells[2][10][4] = new int[] {11, 1};
        cells[2][10][6] = new int[] {1, 1};
        // The layer count, then the grid size; cells follow layer by layer, column by column, with
        // y changing fastest.
        writeShort(3);
        writeShort(COLS);
        writeShort(ROWS);
        for (int layer = 0; layer < 3; layer++) {
            for (int x = 0; x < COLS; x++) {
                for (int y = 0; y < ROWS; y++) {
                    int[] fields = (int[]) cells[layer][x][y];
                    if (fields == null) {
                        // An empty cell is a single zero byte.
                        writeShort(0);
                        continue;
                    }
                    // A filled cell is its layer number plus one, the field count and the fields;
                    // all values here are below 128, so a layer-0 cell takes 4 bytes.
                    writeShort(layer + 1);
                    writeShort(fields.length);
                    for (int v : fields) {
                        writeShort(v);
                    }
                }
            }
        }
        // A trailing zero closes the level after its 3 by 96 cells.
        writeShort(0);
    }

    static String[] text(int t) {
        // Texts 0 to 59 are the five lines of each numbered level; level 1 is index 0.
        if (t < 60) {
            return new String[] {"Level " + (t + 1) + " begins. Lead your units across the field.",
                    "Level " + (t + 1) + " is won.", "Defeat every enemy unit.", "[D(E)]", "[D(O)]"};
        }
        switch (t) {
            case 60:
                return new String[] {"The journey is over. Thank you for playing."};
            case 61:
            case 62:
            case 63:
                // t - 61 chooses the prefix, giving for example "About object 1" to "About object
                // 26" for t = 62.
                return numbered(26, new String[] {"Object ", "About object ", "Object note "}[t - 61]);
            case 64:
                return numbered(19, "Unit ");
            case 65:
                return numbered(19, "About unit ");
            case 66:
                return new String[] {"Items you carry are listed here.", "Skills you learned are listed here.",
                        "The grid shows the tiles of the map."};
            case 67:
            case 68:
            case 69:
                // t - 66 numbers the worlds 1 to 3.
                return new String[] {"World " + (t - 66) + " begins.", "World " + (t - 66) + " is won."};
            case 70:
                return new String[] {"PLAY", "LEVELS", "VERSION", "SOUND", "PRESS ANY KEY", "OPTIONS",
                        "CONTINUE", "NEW GAME", "Overwrite the saved game?", "No level reached yet.", "Saving...",
                        "RESUME", "RESTART", "OBJECTIVE", "Restart this level?", "QUIT", "Quit to the main menu?",
                        "VICTORY", "DEFEAT", "Your turn", "Enemy turn", "Jade", "Turn", "RETRY", "", "Level", "",
                        "Skill learned.", "Not enough jade.", "Already learned.", "", ": ", "", " scroll", " - ", "",
                        "Learn this skill?", "", "", "HELP", "ABOUT", "GUIDE",
                        "Move a unit with the arrow keys and press fire for its actions.", "ARRIVED", "EXIT",
                        "Exit the game?", "A turn-based tactics game.", "ITEMS", "SKILLS", "Version *"};
            case 71:
                return numbered(13, "Speaker ");
            default:
                // Texts 72 to 74 give 4, 6 and 5 stops; any t of 75 or more indexes past this
                // array and throws.
                return numbered(new int[] {4, 6, 5}[t - 72], "Stop ");
        }
    }

    static String[] numbered(int count, String prefix) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            // Numbering starts at 1: numbered(19, "Unit ") yields "Unit 1" to "Unit 19".
            result[i] = prefix + (i + 1);
        }
        return result;
    }

    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    /** SpriteBank.readShort's format: one byte for 0..127, two bytes for 128..16383. */
    static void writeShort(int value) throws IOException {
        // Negative values and values above 14 bits cannot be encoded and are rejected before
        // anything is written.
        if (value < 0 || value > 16383) {
            throw new IllegalArgumentException("value " + value);
        }
        if (value < 128) {
            out.writeByte(value);
        } else {
            // The high byte carries the top bit as a marker, so 300 becomes 0x81, 0x2C and 16383
            // becomes 0xBF, 0xFF.
            out.writeByte(0x80 | (value >> 8));
            out.writeByte(value & 0xFF);
        }
    }

    static void image(File dir, String name, int w, int h, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        // The graphics context is released before encoding; the image is fully filled with one
        // colour.
        g.dispose();
        ImageIO.write(image, "png", new File(dir, name));
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // try-with-resources closes the file even if the write fails.
        try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
            file.write(data);
        }
    }
}
