/*
 * Reads a packed catalogue of animations, parts and sprite rectangles, then loads images, object
 * tables, short grids and string lists from bundled resources when asked, and draws animation
 * frames from the loaded images. load reads the index tables once. markUsed, requestObject and
 * requestText flag slots in a shared requested array whose ranges run images, then objects, then
 * grids, then texts. reloadSprites then reads each flagged slot that is missing. Drawing and
 * bounds methods walk from animation to frame start to part id to part records to sprite
 * rectangle. Calling startLoading before reloadSprites makes each waitFrame step count toward
 * loadTarget, repaint and pause.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static SpriteBank instance = null;

    /**
     * Per animation, the index into frameParts where each frame's part list starts. A frame ends
     * where the next frame, or the next non-empty animation, starts (see partEnd).
     */
    private short[][] animFrames;
    /**
     * Part ids listed frame by frame; each id indexes partStart.
     */
    private short[] frameParts;
    /**
     * First record in partData for each part. A part's records end at the next part's start, or at
     * the end of partData for the last part.
     */
    private short[] partStart;
    /**
     * Three shorts per record: sprite index into spriteData, then x and y offsets already shifted
     * down by 64 at load.
     */
    private short[] partData;
    /**
     * Five shorts per sprite: image id, source x, source y, width, height.
     */
    private short[] spriteData;
    /**
     * Two shorts per animation: a mirror mode (0 none, 1 horizontal, 2 vertical, 3 both, as
     * drawSprite applies them) and the animation whose frames are used instead.
     */
    private short[] animRemap;
    private Image[] images;
    /**
     * Per image, a pair of colour arrays (from, to) used to recolour the PNG palette before the
     * image is created; cleared once the image is built.
     */
    private int[][][] pendingImageData;
    /**
     * CRC-32 lookup table built by buildCrcTable, needed to rewrite the PLTE chunk checksum after
     * recolouring.
     */
    private long[] crcTable;
    /**
     * Lazily loaded 3-D tables of objects built through StateTable; null until reloadSprites reads
     * a requested slot.
     */
    private Object[][][][] objectCache;
    /**
     * Short arrays read right after each object table, kept and dropped together with objectCache.
     */
    private short[][][] objectParts;
    private byte[] blobA;
    private byte[] blobB;
    private short[][][] shortGrids;
    private String[][] texts;
    /**
     * Byte offset of each slot's record in the resource file, in slot order images, objects,
     * grids, texts. reloadSprites only skips forward, so offsets must rise in that order.
     */
    private int[] offsets;
    /**
     * Which slots should be present after the next reloadSprites; slots left false are dropped
     * there.
     */
    private boolean[] requested;
    /**
     * Per image: markUsed turns 0 into 1 and 2 into 3, releaseSprite resets it to 0, and
     * reloadSprites also loads a linked image itself when its state is above 2.
     */
    private byte[] loadState;
    /**
     * Progress counter: waitFrame increments it while loading, and loading ends when it equals
     * loadTarget, which reloadSprites computes.
     */
    public int loadedCount;
    public int loadTarget;
    private boolean loadPaused;
    public int sleepMillis;
    private boolean loading;
    private StateTable lookup;
    /**
     * Per image, -9999 means no link. Any other value names another image slot whose pending
     * recolour data is applied to this image's PNG.
     */
    private short[] imageIndex;

    /**
     * Defaults: a 10 ms pause per load step and a progress target of 1 until reloadSprites
     * recomputes it.
     */
    private SpriteBank() {
        lookup = new StateTable();
        sleepMillis = 10;
        loadTarget = 1;
        loadPaused = false;
    }

    public static SpriteBank getInstance() {
        if (instance == null) {
            instance = new SpriteBank();
        }
        return instance;
    }

    /**
     * Reads the catalogue in a fixed order: animations, frame part lists, part starts, part
     * records, sprites, two byte blobs, then the slot counts for images, objects, grids and texts,
     * and last one int offset per slot. Each section starts with its own count and carries no
     * marker, so the reads must match the file exactly. Every other method indexes these arrays,
     * so this must run first.
     */
    public final void load() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(GameCanvas.getWorld().getMidlet().getClass().getResourceAsStream("d.x"));
            // The leading int header is read and ignored.
            stream.readInt();

            int count = readShort(stream);
            animFrames = new short[count][];
            animRemap = new short[count * 2];
            for (int i = 0; i < count; i++) {
                // Each animation record is the remap mode, the remap target, a frame count, then
                // that many frame start indices.
                animRemap[i * 2 + 0] = readShort(stream);
                animRemap[i * 2 + 1] = readShort(stream);

                int len = readShort(stream);
                animFrames[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    animFrames[i][j] = readShort(stream);
                }
            }

            int count2 = readShort(stream);
            frameParts = new short[count2];
            for (int i = 0; i < count2; i++) {
                frameParts[i] = readShort(stream);
            }

            count2 = readShort(stream);
            partStart = new short[count2];
            // The first part always starts at record 0, so the file stores only count2 - 1 starts.
            partStart[0] = 0;
            for (int i = 1; i < count2; i++) {
                partStart[i] = readShort(stream);
            }

            count2 = readShort(stream);
            partData = new short[count2 * 3];
            for (int i = 0; i < count2; i++) {
                partData[i * 3 + 0] = readShort(stream);
                // Stored x and y carry a bias of 64, so offsets from -64 to 63 fit the one-byte
                // form of readShort; a stored 60 becomes -4.
                partData[i * 3 + 1] = (short)(readShort(stream) - 64);
                partData[i * 3 + 2] = (short)(readShort(stream) - 64);
            }

            count2 = readShort(stream);
            spriteData = new short[count2 * 5];
            for (int i = 0; i < count2; i++) {
                spriteData[i * 5 + 0] = readShort(stream);
                spriteData[i * 5 + 1] = readShort(stream);
                spriteData[i * 5 + 2] = readShort(stream);
                spriteData[i * 5 + 3] = readShort(stream);
                spriteData[i * 5 + 4] = readShort(stream);
            }

            count2 = readShort(stream);
            blobA = new byte[count2];
            for (int i = 0; i < count2; i++) {
                // Each byte is stored in readShort form and truncated to its low 8 bits.
                blobA[i] = (byte)readShort(stream);
            }

            count2 = readShort(stream);
            blobB = new byte[count2];
            for (int i = 0; i < count2; i++) {
                blobB[i] = (byte)readShort(stream);
            }

            count2 = readShort(stream);
            images = new Image[count2];
            pendingImageData = new int[count2][][];
            imageIndex = new short[count2];
            loadState = new byte[count2];
            for (int i = 0; i < count2; i++) {
                images[i] = null;
                pendingImageData[i] = null;
                // Every image starts unloaded, unlinked and in state 0.
                imageIndex[i] = -9999;
                loadState[i] = 0;
            }
            buildCrcTable();

            count2 = readShort(stream);
            objectCache = new Object[count2][][][];
            objectParts = new short[count2][][];
            for (int i = 0; i < count2; i++) {
                objectCache[i] = null;
            }

            count2 = readShort(stream);
            shortGrids = new short[count2][][];
            for (int i = 0; i < count2; i++) {
                shortGrids[i] = null;
            }

            count2 = readShort(stream);
            texts = new String[count2][];
            for (int i = 0; i < count2; i++) {
                texts[i] = null;
            }

            // One resource offset per image, object, grid and text slot
            int[] offs = new int[images.length + objectCache.length + shortGrids.length + count2];
            offsets = offs;
            requested = new boolean[offs.length];
            for (int i = 0; i < offs.length; i++) {
                // Offsets are plain 4-byte ints, not readShort values.
                offs[i] = stream.readInt();
                requested[i] = false;
            }
        } catch (IOException ex) {
            GameCanvas.getWorld();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    System.gc();
                }
            } catch (Exception e) {
                GameCanvas.getWorld();
            }
        }
    }

    /**
     * Returns the exclusive end in frameParts of a frame's part list: the next frame's start, else
     * the first frame start of the next animation that has frames, else the end of frameParts.
     * Example: animation 0 has frames {0, 3}, animation 1 is empty and animation 2 starts at 7, so
     * frame 0 ends at 3 and frame 1 at 7.
     */
    private int partEnd(int animIndex, int frameIndex) {
        if (frameIndex < animFrames[animIndex].length - 1) {
            return animFrames[animIndex][frameIndex + 1];
        }

        int index = animIndex + 1;
        while (index < animFrames.length) {
            if (animFrames[index].length > 0) {
                return animFrames[index][0];
            }
            index++;
        }
        return frameParts.length;
    }

    /**
     * Exclusive end of a part's records in partData; the last part runs to the end of partData.
     */
    private int partLimit(int part) {
        if (part == partStart.length - 1) {
            return partData.length / 3;
        }
        return partStart[part + 1];
    }

    /**
     * Flags every image drawn by any frame of an animation so that the next reloadSprites loads
     * it. A non-zero remap mode redirects to the target animation, whose frames hold the parts.
     */
    public final void markUsed(int index) {
        short remap = animRemap[index * 2 + 0];
        if (remap != 0) {
            index = animRemap[index * 2 + 1];
        }

        for (int i = 0; i < animFrames[index].length; i++) {
            for (int j = animFrames[index][i]; j < partEnd(index, i); j++) {
                short part = frameParts[j];

                for (int k = partStart[part]; k < partLimit(part); k++) {
                    // A sprite's first field is its image id, and image ids are also the first
                    // slots of requested.
                    short sprite = spriteData[partData[k * 3] * 5];

                    requested[sprite] = true;
                    if (loadState[sprite] == 2) {
                        loadState[sprite] = 3;
                    } else if (loadState[sprite] == 0) {
                        loadState[sprite] = 1;
                    }
                }
            }
        }
    }

    /**
     * Drops a loaded object table; reloadSprites reads it again only if its slot is still
     * requested.
     */
    public final void clearObject(int index) {
        objectCache[index] = null;
    }

    /**
     * Walks the same frames, parts and sprites as markUsed, but unflags, unloads and unlinks each
     * image at once, even one that another animation still draws.
     */
    public final void releaseSprite(int index) {
        short remap = animRemap[index * 2 + 0];
        if (remap != 0) {
            index = animRemap[index * 2 + 1];
        }

        for (int i = 0; i < animFrames[index].length; i++) {
            for (int j = animFrames[index][i]; j < partEnd(index, i); j++) {
                short part = frameParts[j];

                for (int k = partStart[part]; k < partLimit(part); k++) {
                    short sprite = spriteData[partData[k * 3] * 5];

                    requested[sprite] = false;
                    loadState[sprite] = 0;
                    images[sprite] = null;
                    pendingImageData[sprite] = null;
                    imageIndex[sprite] = -9999;
                }
            }
        }
    }

    /**
     * Object slots follow the image slots in requested; with 40 images, object 2 is slot 42.
     */
    public final void requestObject(int objectId) {
        int index = objectId + images.length;
        requested[index] = true;
    }

    public final void requestText(int id) {
        // Text slots follow the image, object and grid slots.
        int textIndex = id + images.length + objectCache.length + shortGrids.length;
        requested[textIndex] = true;
    }

    public final short[][] getFrameTable() {
        return animFrames;
    }

    public final Object[][][] getObject(int id) {
        return objectCache[id];
    }

    /**
     * List 70 is returned as a copy with one fixed extra entry appended; other lists are returned
     * as the stored array.
     */
    public final String[] getTexts(int id) {
        if (id == 70) {
            String[] result = new String[texts[id].length + 1];
            System.arraycopy(texts[id], 0, result, 0, texts[id].length);
            result[result.length - 1] = "MORE GAMES";
            return result;
        }
        return texts[id];
    }

    /**
     * Brings loaded data in line with requested. It drops unrequested objects, grids and texts,
     * reads missing requested ones from the resource file in slot order, then creates each
     * requested image. All images are cleared first, so each requested image is rebuilt on every
     * call. loadTarget is set to the number of waitFrame steps: with no pause, two requested
     * images and nothing else, 1 + 3 + 2 - 1 = 5, matching the three waits before reading plus one
     * per image.
     */
    public final void reloadSprites() {
        int index = 0;

        if (!loadPaused) {
            loadTarget = 1;
        }
        // Three steps for the waits before the first record is read.
        loadTarget += 3;

        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            imageIndex[i] = -9999;
            // requested and images share indexes, so index equals i in this loop.
            if (requested[index]) {
                loadTarget++;
            }
            index++;
        }
        for (int i = 0; i < objectCache.length; i++) {
            if (!requested[index]) {
                objectCache[i] = null;
                objectParts[i] = null;
            } else if (objectCache[i] == null) {
                loadTarget++;
            }
            index++;
        }
        for (int i = 0; i < shortGrids.length; i++) {
            if (!requested[index]) {
                shortGrids[i] = null;
            } else if (shortGrids[i] == null) {
                loadTarget++;
            }
            index++;
        }
        for (int i = 0; i < texts.length; i++) {
            if (!requested[index]) {
                texts[i] = null;
            } else if (texts[i] == null) {
                loadTarget++;
            }
            index++;
        }

        System.gc();

        // Removes the base 1, so the target equals the number of waitFrame calls when no pause
        // carried over.
        if (loadTarget > 1) {
            loadTarget--;
        }

        DataInputStream stream = null;
        waitFrame();

        try {
            stream = new DataInputStream(GameCanvas.getWorld().getMidlet().getClass().getResourceAsStream("r.x"));
            stream.readInt();
            waitFrame();

            // Offsets are absolute positions after the leading int; offset tracks where the stream
            // now stands.
            stream.skipBytes(offsets[0]);
            int offset = offsets[0];
            waitFrame();

            int slot = 0 + images.length;
            for (int i = 0; i < objectCache.length; i++) {
                if (objectCache[i] == null && requested[slot]) {
                    // Only forward skips work. This relies on each record ending exactly at the
                    // next slot's offset and on offsets rising.
                    if (offsets[slot] != offset) {
                        stream.skipBytes(offsets[slot] - offset);
                    }

                    short dim0 = readShort(stream);
                    short dim1 = readShort(stream);
                    short dim2 = readShort(stream);
                    objectCache[i] = new Object[dim0][dim1][dim2];

                    for (int p = 0; p < dim0; p++) {
                        for (int q = 0; q < dim1; q++) {
                            for (int r = 0; r < dim2; r++) {
                                // A stored 0 marks an empty cell; any other value minus one is the
                                // type code passed to StateTable.
                                int code = readShort(stream) - 1;
                                if (code < 0) {
                                    objectCache[i][p][q][r] = null;
                                } else {
                                    Object handler = StateTable.createObject(code);
                                    // A field count follows, then one value per field by position.
                                    short count = readShort(stream);
                                    for (int k = 0; k < count; k++) {
                                        short value = readShort(stream);
                                        // 127 marks a field left at its default
                                        if (value != 127) {
                                            lookup.setField(code, handler, k, value);
                                        }
                                    }
                                    objectCache[i][p][q][r] = handler;
                                }
                            }
                        }
                    }

                    short partCount2 = readShort(stream);
                    // Twice as many arrays as the stored count, each with its own length prefix.
                    objectParts[i] = new short[partCount2 * 2][];
                    for (int p = 0; p < objectParts[i].length; p++) {
                        short len = readShort(stream);
                        objectParts[i][p] = new short[len];
                        for (int q = 0; q < len; q++) {
                            objectParts[i][p][q] = readShort(stream);
                        }
                    }

                    // After a full record the stream sits at the next slot's offset, so offset
                    // comes from the table without counting bytes.
                    if (slot < offsets.length - 1) {
                        offset = offsets[slot + 1];
                    }
                    waitFrame();
                }
                slot++;
            }

            for (int i = 0; i < shortGrids.length; i++) {
                if (shortGrids[i] == null && requested[slot]) {
                    if (offsets[slot] != offset) {
                        stream.skipBytes(offsets[slot] - offset);
                    }

                    short rows = readShort(stream);
                    short cols = readShort(stream);
                    // Rows, then columns, then values row by row.
                    shortGrids[i] = new short[rows][cols];
                    for (int p = 0; p < rows; p++) {
                        for (int q = 0; q < cols; q++) {
                            shortGrids[i][p][q] = readShort(stream);
                        }
                    }

                    if (slot < offsets.length - 1) {
                        offset = offsets[slot + 1];
                    }
                    waitFrame();
                }
                slot++;
            }

            for (int i = 0; i < texts.length; i++) {
                if (texts[i] == null && requested[slot]) {
                    if (offsets[slot] != offset) {
                        stream.skipBytes(offsets[slot] - offset);
                    }

                    short count = readShort(stream);
                    // A string count, then that many readUTF strings.
                    texts[i] = new String[count];
                    for (int p = 0; p < count; p++) {
                        texts[i][p] = stream.readUTF();
                        // Replace bundled texts that contain wording errors
                        if (texts[i][p].startsWith("~[Story]^To protect their own countries from the invasion of Tyrannical Pete, Mickey and his friends stand up to travel across ancient China and defeat enemies to regain control of their homelands. ^^~[Game]^Control Mickey and his friends to complete lure enemies to traps, avoid hazards and direct collision with one another, and complete all the missions.")) {
                            texts[i][p] = "~[Story]^To protect their own countries from the invasion of Tyrannical Pete, Mickey and his friends stand up to travel across ancient China and defeat enemies to regain control of their homelands. ^^~[Game]^Control Mickey and his friends to lure enemies to traps, avoid hazards and direct collision with one another, and complete all the missions.";
                        }
                        if (texts[i][p].startsWith("120 BC, people in the ancient China were suffering from the civil chaos... Hungry and dread, looks that there is any hope in the world...")) {
                            texts[i][p] = "120 BC, people in the ancient China were suffering from the civil chaos... Hungry and feeling dread, seems like there is no longer any hope in the world...";
                        }
                        if (texts[i][p].startsWith("You can check your scrolls and Memory Jade here. When you select a scroll, you can either use it or studay it. If used, the scroll will disappear. If you have enough Memory Jades, you can learn the skill in the scroll and you can use the skill at any time later.  ")) {
                            texts[i][p] = "You can check your scrolls and Memory Jade here. When you select a scroll, you can either use it or study it. If used, the scroll will disappear. If you have enough Memory Jades, you can learn the skill in the scroll and you can use the skill at any time later.  ";
                        }
                    }

                    if (slot < offsets.length - 1) {
                        offset = offsets[slot + 1];
                    }
                    waitFrame();
                }
                slot++;
            }
        } catch (IOException ex) {
            GameCanvas.getWorld();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                GameCanvas.getWorld();
            }
        }

        // Images are created last, one per requested slot, from the PNG named by slot number plus
        // 10, so image 0 is /10.png.
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null && requested[i]) {
                try {
                    // Plain case: no link, or the linked slot has no pending data. Only unlinked
                    // images load a plain PNG here; a linked image whose partner has no pending
                    // data gets nothing.
                    if (imageIndex[i] <= -9999 || pendingImageData[imageIndex[i]] == null) {
                        if (pendingImageData[i] != null) {
                            byte[] buffer2 = null;
                            DataInputStream stream1 = new DataInputStream(
                                GameCanvas.getWorld().getMidlet().getClass().getResourceAsStream("/" + (10 + i) + ".png"));
                            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();

                            int b;
                            while ((b = stream1.read()) != -1) {
                                stream2.write(b);
                            }
                            stream1.close();

                            buffer2 = stream2.toByteArray();
                            // pendingImageData[i][0] holds the colours to replace and [1] their
                            // replacements, matched by position.
                            recolorImage(buffer2, pendingImageData[i][0], pendingImageData[i][1]);
                            images[i] = Image.createImage(buffer2, 0, buffer2.length);
                            pendingImageData[i] = null;
                        } else if (imageIndex[i] == -9999) {
                            images[i] = Image.createImage("/" + (10 + i) + ".png");
                        }
                    } else {
                        DataInputStream stream1 = null;
                        ByteArrayOutputStream stream2 = null;
                        try {
                            stream1 = new DataInputStream(
                                GameCanvas.getWorld().getMidlet().getClass().getResourceAsStream("/" + (10 + i) + ".png"));
                            stream2 = new ByteArrayOutputStream();

                            int b;
                            while ((b = stream1.read()) != -1) {
                                stream2.write(b);
                            }

                            byte[] buffer3 = stream2.toByteArray();
                            recolorImage(buffer3, pendingImageData[imageIndex[i]][0], pendingImageData[imageIndex[i]][1]);
                            // The recoloured result goes to the linked slot, not to i; slot i gets
                            // the plain PNG only when its loadState is above 2.
                            images[imageIndex[i]] = Image.createImage(buffer3, 0, buffer3.length);
                            pendingImageData[imageIndex[i]] = null;
                            if (loadState[i] > 2) {
                                images[i] = Image.createImage("/" + (10 + i) + ".png");
                            }
                        } catch (Exception e) {
                            GameCanvas.getWorld();
                        } finally {
                            try {
                                if (stream1 != null) {
                                    stream1.close();
                                }
                            } catch (Exception e) {
                                GameCanvas.getWorld();
                            }

                            try {
                                if (stream2 != null) {
                                    stream2.close();
                                }
                            } catch (Exception e) {
                                GameCanvas.getWorld();
                            }
                        }
                    }

                    long total = Runtime.getRuntime().totalMemory();
                    long free = Runtime.getRuntime().freeMemory();
                    // Collects garbage after an image whenever more than 512000 bytes are in use.
                    if (total - free > 512000L) {
                        System.gc();
                    }
                    waitFrame();
                } catch (IOException ex) {
                    GameCanvas.getWorld();
                }
            }
        }

        // Clears the pressed, released and held keys to -1 once loading finishes, discarding input
        // recorded during the load.
        GameCanvas.getWorld().pressedKey = -1;
        GameCanvas.getWorld().releasedKey = -1;
        GameCanvas.getWorld().heldKey = -1;
    }

    /**
     * Unflags every slot. The next reloadSprites then drops all objects, grids and texts and loads
     * no images.
     */
    public final void clearRequested() {
        for (int i = 0; i < requested.length; i++) {
            requested[i] = false;
        }
    }

    // Reads a one- or two-byte value; a set high bit in the first byte means a second byte follows
    private static short readShort(DataInputStream stream) throws IOException {
        // Values 0 to 127 take one byte. Bytes 0x81 0x2C take the first branch below and give
        // (0x01 << 8) | 0x2C = 300.
        short value = (short)stream.readByte();
        if (value < 0) {
            short low = (short)stream.readByte();
            // With bit 0x40 clear the result is positive, up to 0x3FFF. With it set, the
            // sign-extended first byte makes it negative, so 0xFF 0x38 gives -200.
            if ((value & 0x40) == 0) {
                value = (short)(((value & 0x7F) << 8) | (low & 0xFF));
            } else {
                value = (short)((value << 8) | (low & 0xFF));
            }
        }
        return value;
    }

    // Swaps palette colours in the PNG's PLTE chunk and rewrites the chunk CRC
    private void recolorImage(byte[] data, int[] fromColors, int[] toColors) {
        byte[] bytes = new byte[4];
        // Position 8 skips the PNG signature. Each chunk is 4 length bytes, 4 type bytes, its data
        // and a 4-byte CRC, hence the step of length + 12.
        int pos = 8;
        int chunkLen = 0;

        while (pos < data.length) {
            chunkLen = GameCanvas.readInt(data, pos);
            int tag = GameCanvas.readInt(data, pos + 4);
            // "PLTE"
            if (tag == 1347179589) {
                break;
            }
            pos += chunkLen + 12;
        }

        // Moves past the length and type to the first palette entry.
        pos += 8;

        for (int i = 0; i < chunkLen / 3; i++) {
            bytes[0] = 0;
            bytes[1] = data[pos];
            bytes[2] = data[pos + 1];
            bytes[3] = data[pos + 2];

            // Each RGB triple is read as 0x00RRGGBB to compare with fromColors, so bytes FF 80 00
            // give 0xFF8000. The first match wins.
            int color = GameCanvas.readInt(bytes, 0);
            for (int j = 0; j < fromColors.length; j++) {
                if (fromColors[j] != color) {
                    continue;
                }

                GameCanvas.writeInt(toColors[j], bytes, 0);
                data[pos] = bytes[1];
                data[pos + 1] = bytes[2];
                data[pos + 2] = bytes[3];
                break;
            }

            pos += 3;
        }

        // The loop leaves pos at the chunk's CRC field. The CRC covers the 4 type bytes plus the
        // palette data, as PNG requires.
        int crc = crc32(data, pos - chunkLen - 4, chunkLen + 4);
        GameCanvas.writeInt(crc, data, pos);
    }

    /**
     * Table-driven CRC-32 as PNG uses it: start at all ones, fold in one byte per step, invert at
     * the end.
     */
    private int crc32(byte[] data, int start, int length) {
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < length; i++) {
            // The & 0xFF drops the byte's sign extension, so only the low 8 bits select the table
            // entry.
            crc = crcTable[(int)((crc ^ data[start + i]) & 0xFF)] ^ (crc >> 8);
        }
        return (int)(crc ^ 0xFFFFFFFFL);
    }

    /**
     * Fills the 256-entry table for the reflected polynomial 0xEDB88320; each entry is eight
     * shift-and-xor steps on its index.
     */
    private void buildCrcTable() {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int j = 0; j < 8; j++) {
                if ((value & 1L) == 1L) {
                    value = 0xEDB88320L ^ (value >> 1);
                } else {
                    value >>= 1;
                }
                crcTable[i] = value;
            }
        }
    }

    /**
     * StateTable.resolve maps an id and object to an animation and frame in lookup.group and
     * lookup.variant. Both are reset to -1 first, so if resolve leaves them unset the count is 0.
     */
    public final int countParts(int id, Object obj) {
        lookup.group = -1;
        lookup.variant = -1;
        lookup.resolve(id, obj);
        return countPartsAt(lookup.group, lookup.variant);
    }

    /**
     * An animation with no frames of its own borrows its remap target's frames. The count is the
     * length of the frame's part list.
     */
    public final int countPartsAt(int animIndex, int frameIndex) {
        int result = 0;
        if (animIndex >= 0 && frameIndex >= 0) {
            if (animFrames[animIndex].length == 0) {
                animIndex = animRemap[animIndex * 2 + 1];
            }
            result = partEnd(animIndex, frameIndex) - animFrames[animIndex][frameIndex];
        }
        return result;
    }

    /**
     * Resolves the id and object as countParts does, then measures the part.
     */
    public final int boundsValue(int id, Object obj, int entryIndex, int field) {
        lookup.group = -1;
        lookup.variant = -1;
        lookup.resolve(id, obj);
        return boundsValueAt(lookup.group, lookup.variant, entryIndex, field);
    }

    /**
     * Bounding box of one part of a frame, across all its sprite rectangles. Fields 0 and 1 give
     * left and top, 2 and 3 give width and height, and any other field gives -999. Example:
     * sprites at (-4, 0) size 10x8 and (2, 3) size 6x6 give minX -4 and maxX 8, so width 12, and
     * minY 0 and maxY 9, so height 9.
     */
    public final int boundsValueAt(int animIndex, int frameIndex, int entryIndex, int field) {
        int result = -999;

        // Unlike countPartsAt, the redirect here follows a non-zero remap mode, and no mirroring
        // is applied to the box.
        short remap = animRemap[animIndex * 2 + 0];
        if (remap != 0) {
            animIndex = animRemap[animIndex * 2 + 1];
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        short part = frameParts[animFrames[animIndex][frameIndex] + entryIndex];
        for (int i = partStart[part]; i < partLimit(part); i++) {
            short sprite = partData[i * 3];
            short px = partData[i * 3 + 1];
            short py = partData[i * 3 + 2];

            if (px < minX) {
                minX = px;
            }
            if (py < minY) {
                minY = py;
            }
            if (px + spriteData[sprite * 5 + 3] > maxX) {
                maxX = px + spriteData[sprite * 5 + 3];
            }
            if (py + spriteData[sprite * 5 + 4] > maxY) {
                maxY = py + spriteData[sprite * 5 + 4];
            }
        }

        switch (field) {
            case 0:
                result = minX;
                break;
            case 1:
                result = minY;
                break;
            case 2:
                result = maxX - minX;
                break;
            case 3:
                result = maxY - minY;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Computes the same box as boundsValueAt and returns it as {x, y, width, height}. There is no
     * remap redirect, so animIndex must have frames.
     */
    public final int[] getBounds(int animIndex, int frameIndex, int entryIndex) {
        int[] result = new int[4];

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        short part = frameParts[animFrames[animIndex][frameIndex] + entryIndex];
        for (int i = partStart[part]; i < partLimit(part); i++) {
            short sprite = partData[i * 3];
            short px = partData[i * 3 + 1];
            short py = partData[i * 3 + 2];

            if (px < minX) {
                minX = px;
            }
            if (py < minY) {
                minY = py;
            }
            if (px + spriteData[sprite * 5 + 3] > maxX) {
                maxX = px + spriteData[sprite * 5 + 3];
            }
            if (py + spriteData[sprite * 5 + 4] > maxY) {
                maxY = py + spriteData[sprite * 5 + 4];
            }
        }

        result[0] = minX;
        result[1] = minY;
        result[2] = maxX - minX;
        result[3] = maxY - minY;
        return result;
    }

    /**
     * Resolves the id and object as countParts does; frame is passed on as the part entry.
     */
    public final void drawObject(Graphics g, int id, Object obj, int frame, int drawX, int drawY) {
        lookup.group = -1;
        lookup.variant = -1;
        lookup.resolve(id, obj);
        drawSprite(g, lookup.group, lookup.variant, frame, drawX, drawY);
    }

    /**
     * Draws one part of a frame at drawX, drawY; a negative animation or frame draws nothing.
     * entryIndex wraps by the frame's part count, so entry 5 of a 3-part frame draws part 2.
     */
    public final void drawSprite(Graphics g, int animIndex, int frameIndex, int entryIndex, int drawX, int drawY) {
        if (animIndex < 0 || frameIndex < 0) {
            return;
        }

        try {
            short remap = 0;
            // The mirror mode is taken only for animations with no frames of their own, which draw
            // their target's frames.
            if (animFrames[animIndex].length == 0) {
                remap = animRemap[animIndex * 2 + 0];
                animIndex = animRemap[animIndex * 2 + 1];
            }

            int partCount = countPartsAt(animIndex, frameIndex);
            short part = frameParts[animFrames[animIndex][frameIndex] + entryIndex % partCount];

            int limit = partData.length / 3;
            if (part < partStart.length - 1) {
                limit = partStart[part + 1];
            }

            for (int i = partStart[part]; i < limit; i++) {
                short sprite = partData[i * 3 + 0];
                int x = partData[i * 3 + 1] + drawX;
                int y = partData[i * 3 + 2] + drawY;

                short imageId = spriteData[sprite * 5 + 0];
                short sx = spriteData[sprite * 5 + 1];
                short sy = spriteData[sprite * 5 + 2];
                short sw = spriteData[sprite * 5 + 3];
                short sh = spriteData[sprite * 5 + 4];

                // Mirror the part position horizontally, vertically or both
                if (remap == 1) {
                    // With px 4, width 10 and drawX 100, horizontal mirroring puts the sprite at
                    // 86 to 96 instead of 104 to 114, reflected about drawX.
                    x = 0 - partData[i * 3 + 1] - sw + drawX;
                } else if (remap == 2) {
                    y = 0 - partData[i * 3 + 2] - sh + drawY;
                } else if (remap == 3) {
                    x = 0 - partData[i * 3 + 1] - sw + drawX;
                    y = 0 - partData[i * 3 + 2] - sh + drawY;
                }

                if (images[imageId] == null) {
                    System.out.println("Draw Sprite iamge id:" + imageId);
                }
                BitmapFont.drawClippedRegion(g, images[imageId], x, y, sx, sy, sw, sh, remap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs between load steps while loading. It counts one step, ends loading when the count
     * reaches loadTarget, repaints to show progress, sleeps sleepMillis, then spins while the
     * world is hidden. Outside startLoading it does nothing.
     */
    private void waitFrame() {
        if (loading) {
            loadedCount++;
            if (loadedCount == loadTarget) {
                loading = false;
                loadPaused = false;
            }

            GameCanvas.getWorld().repaint();
            try {
                Thread.sleep(sleepMillis);
            } catch (Throwable t) {
            }

            while (GameCanvas.getWorld().hidden) {
            }
        }
    }

    /**
     * Call before reloadSprites to have its steps counted and shown; resets the counter and any
     * pause.
     */
    public final void startLoading() {
        loadedCount = 0;
        loading = true;
        loadPaused = false;
    }
}
