/*
 * Loads sprite definitions from packed resources and draws their frames with optional mirroring.
 * The loaders read three streams in lockstep: frames and sequences from "/an.hy", region headers
 * from "/gf.hy" through the shared dataStream, then images through Game's archive. Each entry is
 * either parsed or skipped by its byte length, so every stream stays aligned with the entry
 * number. Loaded sprites live in the static sprites array, while images sit in a fixed table
 * shared by reference count; release and clearUnusedImages free them. paintFrame and paintSequence
 * walk a frame's four-short part records, look up each region, position and clip it, and draw it.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds a single entry's parsed frames, region table and sequences, while the static
 * fields hold the shared load state and image table.
 */
public final class Sprite
{
    /**
     * Indexed by entry number in the resource index and holds null for entries not loaded;
     * loadSpriteSet creates it sized to the entry count when it is still null.
     */
    public static Sprite[] sprites;
    public short index;

    /**
     * Slot in images and imageRefs, read as an unsigned byte in readHeader; both tables have 46
     * slots.
     */
    private short imageIndex;
    /** Set once acquireImage has read this sprite's image; a sprite kept by a later load keeps it */
    private boolean acquired;
    /** 0 when the parts are drawn as regions of the sprite's image */
    private byte kind;

    /**
     * Images shared by every kind 0 sprite with the same imageIndex; imageRefs counts how many
     * loaded sprites hold each slot, and clearUnusedImages drops slots whose count is zero.
     */
    private static Image[] images = new Image[46];
    private static byte[] imageRefs = new byte[46];

    /**
     * Region table from readHeader: kind 0 stores four values per region (source x, source y,
     * width, height), other kinds store two.
     */
    private short[] frameData;
    private boolean hasOffsets = false;
    /**
     * Two signed bytes per region, present only when hasOffsets; paintSequence shifts mapped parts
     * by them.
     */
    private byte[] offsets;
    /**
     * Masking a short with 0xffff reads it as unsigned, so a stored -1 becomes 65535.
     */
    private static int valueMask = 0xffff;
    /** When true, the region coordinates are read as shorts */
    private boolean wideCoords;
    /**
     * Per frame, four shorts per part (region, flip bits, dx, dy) followed by two trailing
     * four-short records, so the length is (partCount + 2) * 4.
     */
    private short[][] frames;
    /**
     * One byte per part; paintSequence uses it to choose whether the part comes from this sprite,
     * a mapped sprite or the variant table.
     */
    private byte[][] frameTypes;
    /**
     * Maps a part-type byte to a slot used for both sprites and images; loadSpriteSet fills it
     * from the head of "/an.hy".
     */
    private static byte[] spriteMap;
    private static int shortMask = 0xffff;
    /**
     * From bit 0x2 of an entry's first byte; when set, part offsets are read as words instead of
     * single bytes.
     */
    private boolean extendedFormat;
    /**
     * Each entry packs a span in its high byte and a value in its low byte; see getSequenceSpan
     * and getSequenceByte.
     */
    private short[][] sequences;

    /**
     * Open "/gf.hy" stream that is kept across calls; every read or skip must follow entry order,
     * or later entries are parsed from the wrong bytes.
     */
    private static DataInputStream dataStream;
    /**
     * chunkCount + 1 start offsets, so entry i spans chunkOffsets[i + 1] - chunkOffsets[i] bytes.
     */
    private static int[] chunkOffsets;
    private static int chunkCount;
    /**
     * Offset table for the image section of dataStream, read only after every header chunk has
     * been read or skipped.
     */
    private static int[] tableOffsets;
    /**
     * Shared by all sprites and calls: whether the current variant row has a third column, and a
     * counter that picks which column is drawn.
     */
    private static boolean multiFrame = false;
    private static int frameCounter = 0;
    /**
     * Last variant part drawn: region index, x, y and mirror bits (1 for x, 2 for y); resetPending
     * fills it with -1.
     */
    public static short[] pendingCoords = new short[4];
    /**
     * Return buffers reused by getFrameTail and getFrameLastValues; each call overwrites the
     * previous result.
     */
    private static short[] tailBuffer = new short[4];
    private static int frameLength = 0;
    private static short[] lastBuffer = new short[4];


    /**
     * Builds the DirectGraphics flip-horizontal (0x2000) and flip-vertical (0x4000) flags; both
     * set gives 0x6000, and neither gives 0, which the draw helpers treat as a plain draw.
     */
    public static int getFlipFlags(boolean horizontal, boolean vertical)
    {
        if ( horizontal )
            return vertical ? 0x6000 : 0x2000;
        else if ( vertical )
            return 0x4000;
        else
            return 0;
    }

    /**
     * Restores the full 240 by 320 clip that the drawing code bounds against.
     */
    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * setClip replaces the current clip, while clipRect intersects with it, so the false branch
     * can only narrow a clip a caller has already set.
     */
    private static void applyClip(boolean useSetClip, Graphics g, int x, int y, int w, int h)
    {
        if ( useSetClip )
            g.setClip(x, y, w, h);
        else
            g.clipRect(x, y, w, h);
    }

    public static void setClipRegion(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    /**
     * The plain Graphics call is used when no flip is requested, and DirectGraphics is used only
     * for a transform.
     */
    public static void drawImageTransformed(Graphics g, Image img, int flags, int x, int y, int anchor)
    {
        if ( flags == 0 )
        {
            g.drawImage(img, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, flags);
    }

    /**
     * Draws one region by clipping to the destination and offsetting the whole image so the region
     * lands at destX, destY. With a flip the image is mirrored about its drawn position, so the
     * region's source coordinates are mirrored too: for an image 100 wide with srcX 10 and w 20,
     * the mirrored srcX is 70 and the image is drawn at destX - 70.
     */
    public static void drawImageFrame(Graphics g, Image img, int srcX, int srcY, int w, int h, int flip, int destX, int destY)
    {
        setClipRegion(g, destX, destY, w, h);
        if ( flip == 0 )
        {
            g.drawImage(img, destX - srcX, destY - srcY, 0);
            return;
        }

        if ( ( flip & 0x2000 ) != 0 )
            srcX = img.getWidth() - srcX - w;
        if ( ( flip & 0x4000 ) != 0 )
            srcY = img.getHeight() - srcY - h;
        DirectUtils.getDirectGraphics(g).drawImage(img, destX - srcX, destY - srcY, 0, flip);
    }

    /**
     * Same as drawImageFrame, but the clip rectangle is first trimmed to the screen. For example,
     * destY -5 with h 20 gives clipY 0 and clipH 15.
     */
    private static void drawImageFrameClipped(boolean useSetClip, Graphics g, Image img, int srcX, int srcY, int w, int h, int flip, int destX, int destY)
    {
        int clipH = h;
        int clipW = w;
        int clipY = destY;
        int clipX = destX;

        if ( clipY < 0 )
        {
            clipH += clipY;
            clipY = 0;
        }
        if ( clipY + clipH > 320 )
            clipH = 320 - clipY;
        if ( clipX < 0 )
        {
            clipW += clipX;
            clipX = 0;
        }
        if ( clipX + clipW > 240 )
            clipW = 240 - clipX;

        applyClip(useSetClip, g, clipX, clipY, clipW, clipH);
        if ( flip == 0 )
        {
            g.drawImage(img, destX - srcX, destY - srcY, 0);
            return;
        }

        if ( ( flip & 0x2000 ) != 0 )
            srcX = img.getWidth() - srcX - w;
        if ( ( flip & 0x4000 ) != 0 )
            srcY = img.getHeight() - srcY - h;
        DirectUtils.getDirectGraphics(g).drawImage(img, destX - srcX, destY - srcY, 0, flip);
    }

    /**
     * Loads only the entries listed in indices that are not yet loaded, and steps over every other
     * entry in both streams. It expects sprites to be allocated already, and it skips the sprite
     * map bytes instead of storing them.
     */
    public static void loadSprites(int[] indices)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
            int mapLength = Game.readByte(dataInputStream);
            dataInputStream.skipBytes(mapLength);

            // The index table has one extra offset, so the last entry's byte length can also be
            // computed as a difference.
            short numEntries = Game.readShort(dataInputStream);
            int[] indexTable = new int[numEntries + 1];
            for ( int i = 0; i < indexTable.length; ++i )
                indexTable[i] = Game.readInt(dataInputStream);

            openIndexStream();
            for ( int i = 0; i < numEntries; ++i )
            {
                boolean toSkip = true;
                for ( int j = 0; j < indices.length; ++j )
                {
                    // An index is read only when it is requested and its slot is empty; otherwise
                    // the loop falls through to the skip below.
                    if ( i != indices[j] || sprites[i] != null )
                        continue;
                    Sprite sprite = new Sprite();
                    sprites[i] = sprite;
                    sprite.index = (short) i;
                    sprites[i].readFrames(dataInputStream);
                    sprites[i].readHeader();
                    registerSprite(sprites[i], i);
                    toSkip = false;
                    break;
                }

                if ( toSkip )
                {
                    // The byte length comes from neighbouring offsets; offsets 100 and 160 give a
                    // 60-byte skip. skipSprite advances the header stream by the matching chunk.
                    int bytesToSkip = indexTable[i + 1] - indexTable[i];
                    dataInputStream.skip(bytesToSkip);
                    skipSprite(i);
                }
            }
            dataInputStream.close();
            // The offset table sits after all header chunks in dataStream, so it can only be read
            // once the loop has consumed every chunk.
            readSizeTable();
            Game.openImageArchive("/ad.hy");

            for ( int k = 0; k < sprites.length; ++k )
            {
                boolean skipSprite = true;
                for ( int l = 0; l < indices.length; ++l )
                {
                    // Requested sprites whose image was already read are skipped like unrequested
                    // ones, which keeps the image stream in order.
                    if ( k == indices[l] && !sprites[k].acquired )
                    {
                        sprites[k].acquireImage();
                        skipSprite = false;
                        break;
                    }
                }

                if ( skipSprite )
                {
                    int bytesToSkip = tableOffsets[k + 1] - tableOffsets[k];
                    dataStream.skip(bytesToSkip);
                    Game.skipImage();
                }
            }

            Game.closeImageArchive();
            closeStream();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Releases one sprite's image reference, then frees every image slot no sprite still uses.
     */
    public static void unloadSprite(int index)
    {
        if ( sprites[index] != null )
        {
            sprites[index].release();
            sprites[index] = null;
        }

        clearUnusedImages();
    }

    /**
     * Bit i of mask selects entry i; only entries below count are checked, and System.gc is then
     * requested to reclaim the freed images.
     */
    private static void unloadMasked(int count, long mask)
    {
        for ( int index = 0; index < count; ++index )
        {
            if ( ( 1L << index & mask ) != 0 && sprites[index] != null )
            {
                sprites[index].release();
                sprites[index] = null;
            }
        }

        clearUnusedImages();
        System.gc();
    }

    /**
     * Makes the loaded set match spriteMask: bit i set means entry i is wanted. With mask 0b101,
     * entries 0 and 2 are kept or loaded, and all others are released. The sprite map is re-read
     * on every call.
     */
    public static void loadSpriteSet(long spriteMask)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
            int spriteCount = Game.readByte(dataInputStream);
            spriteMap = new byte[spriteCount];

            for ( int i = 0; i < spriteCount; ++i )
                spriteMap[i] = Game.readByte(dataInputStream);

            short numEntries = Game.readShort(dataInputStream);
            int[] indexTable = new int[numEntries + 1];
            for ( int i = 0; i < indexTable.length; ++i )
                indexTable[i] = Game.readInt(dataInputStream);

            if ( sprites == null )
                sprites = new Sprite[numEntries];

            // The complement selects every entry outside the set, so those entries are released
            // before any new data is parsed.
            unloadMasked(numEntries, ~spriteMask);
            openIndexStream();

            for ( int i = 0; i < numEntries; ++i )
            {
                if ( ( 1L << i & spriteMask ) == 0 )
                {
                    int bytesToSkip = indexTable[i + 1] - indexTable[i];
                    dataInputStream.skip(bytesToSkip);
                    skipSprite(i);
                    if ( sprites[i] != null )
                    {
                        sprites[i].release();
                        sprites[i] = null;
                    }
                    continue;
                }

                // Only missing sprites are parsed; sprites that are already loaded are skipped by
                // length so both streams stay aligned.
                if ( sprites[i] == null )
                {
                    Sprite sprite = new Sprite();
                    sprites[i] = sprite;
                    sprite.index = (short) i;
                    sprites[i].readFrames(dataInputStream);
                    sprites[i].readHeader();
                    registerSprite(sprites[i], i);
                    continue;
                }

                int bytesToSkip = indexTable[i + 1] - indexTable[i];
                dataInputStream.skip(bytesToSkip);
                skipSprite(i);
            }

            dataInputStream.close();
            // Runs after the releases in the loop so that images whose count fell to zero are
            // dropped before new images are loaded.
            clearUnusedImages();
            readSizeTable();
            Game.openImageArchive("/ad.hy");
            loadAllEntries();
            Game.closeImageArchive();
            closeStream();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Besides storing the sprite, binds entries 32, 44, 29 and 28 to fixed Game objects and starts
     * their animations; entry 32 serves three buttons, two of them with different starting
     * animations.
     */
    private static void registerSprite(Sprite sprite, int index)
    {
        if ( index == 32 )
        {
            Game.buttonSkip.appearance = sprite;
            Game.buttonSkip.setAnimation(0, true);
            Game.buttonHelp.appearance = sprite;
            Game.buttonHelp.setAnimation(9, true);
            Game.buttonNext.appearance = sprite;
        }
        else if ( index == 44 )
        {
            Game.animation44.appearance = sprite;
            Game.animation44.setAnimation(0, true);
        }
        else if ( index == 29 )
        {
            Game.animation29.appearance = sprite;
            Game.animation29Alt.appearance = sprite;
            Game.animation29.setAnimation(0, true);
        }
        else if ( index == 28 )
        {
            Game.animation28.appearance = sprite;
            Game.animation28.setAnimation(0, true);
        }

        sprites[index] = sprite;
    }

    /**
     * Parses one entry from "/an.hy": a flags byte, the frames with their per-part type bytes, and
     * then the sequences.
     */
    private void readFrames(DataInputStream dataInputStream)
    {
        this.extendedFormat = ( Game.readUnsignedByte(dataInputStream) & 0x2 ) != 0;
        int frameCount = Game.readShort(dataInputStream);
        frames = new short[frameCount][];
        frameTypes = new byte[frameCount][];

        for ( int frameIndex = 0; frameIndex < frameCount; ++frameIndex )
        {
            int partCount = Game.readUnsignedByte(dataInputStream);
            // + binds tighter than <<, so this is (partCount + 2) * 4; for example, 3 parts give
            // 20 shorts, including the two trailing records.
            frames[frameIndex] = new short[partCount + 2 << 2];
            frameTypes[frameIndex] = new byte[partCount];

            for ( int partIndex = 0; partIndex < partCount; ++partIndex )
            {
                // 0: index of the image region
                frames[frameIndex][partIndex << 2] = (short) Game.readUnsignedByte(dataInputStream);
                frameTypes[frameIndex][partIndex] = Game.readByte(dataInputStream);
                // 1: flip bits
                frames[frameIndex][( partIndex << 2 ) + 1] = (short) Game.readUnsignedByte(dataInputStream);
                if ( this.extendedFormat )
                {
                    // 2: X offset
                    frames[frameIndex][( partIndex << 2 ) + 2] = Game.readWord(dataInputStream);
                    // 3: Y offset
                    frames[frameIndex][( partIndex << 2 ) + 3] = Game.readWord(dataInputStream);
                }
                else
                {
                    frames[frameIndex][( partIndex << 2 ) + 2] = (short) Game.readByte(dataInputStream);
                    frames[frameIndex][( partIndex << 2 ) + 3] = (short) Game.readByte(dataInputStream);
                }
            }

            // Two trailing records of four values each
            for ( int recordIndex = partCount; recordIndex < partCount + 2; ++recordIndex )
            {
                frames[frameIndex][recordIndex << 2] = Game.readWord(dataInputStream);
                frames[frameIndex][( recordIndex << 2 ) + 1] = Game.readWord(dataInputStream);
                frames[frameIndex][( recordIndex << 2 ) + 2] = Game.readWord(dataInputStream);
                frames[frameIndex][( recordIndex << 2 ) + 3] = Game.readWord(dataInputStream);
            }
        }

        // Each sequence entry is read as an int and kept as its low 16 bits.
        short sequenceCount = Game.readShort(dataInputStream);
        sequences = new short[sequenceCount][];
        for ( int i = 0; i < sequenceCount; ++i )
        {
            int length = Game.readUnsignedByte(dataInputStream);
            sequences[i] = new short[length];
            for ( int j = 0; j < length; ++j )
                sequences[i][j] = (short) Game.readInt(dataInputStream);
        }
    }

    /**
     * Reopens "/gf.hy" from the start and reads its chunk offset table, which leaves the stream at
     * the first header chunk.
     */
    private static void openIndexStream()
    {
        if ( dataStream != null )
            closeStream();
        dataStream = new DataInputStream("/gf.hy".getClass().getResourceAsStream("/gf.hy"));

        try
        {
            chunkCount = Game.readShort(dataStream);
            chunkOffsets = new int[chunkCount + 1];
            for ( int i = 0; i < chunkOffsets.length; ++i )
                chunkOffsets[i] = Game.readInt(dataStream);
        }
        catch ( Exception e )
        {
        }
    }

    private static void closeStream()
    {
        try
        {
            dataStream.close();
            dataStream = null;
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Advances the header stream past entry index without parsing it, so the next readHeader
     * starts at the right chunk.
     */
    private static void skipSprite(int index)
    {
        try
        {
            dataStream.skip(chunkOffsets[index + 1] - chunkOffsets[index]);
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Reads the offset table that loadAllEntries and loadSprites use to skip image records.
     */
    private static void readSizeTable()
    {
        try
        {
            short tableSize = Game.readShort(dataStream);
            tableOffsets = new int[tableSize + 1];

            for ( int i = 0; i < tableOffsets.length; ++i )
                tableOffsets[i] = Game.readInt(dataStream);
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Visits every slot in order and either loads its image or skips that slot's bytes in
     * dataStream and in the image archive, so both stay aligned.
     */
    private static void loadAllEntries()
    {
        try
        {
            for ( int i = 0; i < sprites.length; ++i )
            {
                if ( sprites[i] != null && !sprites[i].acquired )
                {
                    sprites[i].acquireImage();
                }
                else
                {
                    int bytesToSkip = tableOffsets[i + 1] - tableOffsets[i];
                    dataStream.skip(bytesToSkip);
                    Game.skipImage();
                }
            }
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Only kind 0 sprites load an image into their shared slot and increase its count. One
     * trailing byte is skipped for every kind, and acquired is set so a later load does not count
     * the same sprite twice.
     */
    private void acquireImage()
    {
        try
        {
            if ( this.kind == 0 )
            {
                new StringBuffer().append("/a").append(dataStream.readUTF()).toString();
                images[imageIndex] = Game.loadImage();
                imageRefs[imageIndex]++;
                images[imageIndex].getWidth();
                images[imageIndex].getHeight();
            }

            dataStream.skip(1);
            this.acquired = true;
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Reads one header chunk: kind, one ignored byte, image slot, a coordinate-width flag (kind 0
     * only), an offsets flag, the region count, and then the regions.
     */
    private void readHeader()
    {
        try
        {
            DataInputStream inputStream = dataStream;
            this.kind = (byte) Game.readUnsignedByte(inputStream);
            inputStream.skip(1);
            this.imageIndex = (short) Game.readUnsignedByte(inputStream);
            if ( this.kind == 0 )
                this.wideCoords = ( Game.readUnsignedByte(inputStream) & 0x01 ) != 0;
            this.hasOffsets = (byte) Game.readUnsignedByte(inputStream) != 0;
            int entryCount = Game.readShort(inputStream);

            // Kind 0 regions keep x, y, width and height; other kinds keep two bytes each.
            if ( this.kind == 0 )
                frameData = new short[entryCount << 2];
            else
                frameData = new short[entryCount << 1];

            if ( this.hasOffsets )
                offsets = new byte[entryCount << 1];

            for ( int i = 0; i < entryCount; ++i )
            {
                if ( this.kind == 0 )
                {
                    // Only the source x and y may be wide; width and height are always single
                    // unsigned bytes.
                    if ( this.wideCoords )
                    {
                        frameData[i << 2] = Game.readShort(inputStream);
                        frameData[( i << 2 ) + 1] = Game.readShort(inputStream);
                    }
                    else
                    {
                        frameData[i << 2] = (short) Game.readUnsignedByte(inputStream);
                        frameData[( i << 2 ) + 1] = (short) Game.readUnsignedByte(inputStream);
                    }
                    frameData[( i << 2 ) + 2] = (short) Game.readUnsignedByte(inputStream);
                    frameData[( i << 2 ) + 3] = (short) Game.readUnsignedByte(inputStream);
                }
                else
                {
                    frameData[i << 1] = (short) Game.readUnsignedByte(inputStream);
                    frameData[( i << 1 ) + 1] = (short) Game.readUnsignedByte(inputStream);
                }

                if ( this.hasOffsets )
                {
                    offsets[i << 1] = (byte) Game.readUnsignedByte(inputStream);
                    offsets[( i << 1 ) + 1] = (byte) Game.readUnsignedByte(inputStream);
                }
            }
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Decreases the image count only for kind 0, since only kind 0 increased it in acquireImage;
     * the image itself stays until clearUnusedImages runs.
     */
    private void release()
    {
        if ( this.kind == 0 )
        {
            --imageRefs[imageIndex];
        }

        frameData = null;
        frames = null;
        sequences = null;
    }

    /**
     * Releases every sprite, drops the array and the unused images, and clears the stream and
     * offset tables so the next load starts from the beginning.
     */
    public static void clearAll()
    {
        if ( sprites != null )
        {
            for ( int i = 0; i < sprites.length; ++i )
            {
                if ( sprites[i] != null )
                {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }

        sprites = null;
        clearUnusedImages();
        dataStream = null;
        chunkOffsets = null;
        tableOffsets = null;
    }

    /**
     * Frees each image slot whose count is zero; a slot with a count above zero is kept.
     */
    private static void clearUnusedImages()
    {
        for ( int i = 0; i < 46; ++i )
        {
            if ( imageRefs[i] == 0 )
                images[i] = null;
        }
    }

    /**
     * Draws the parts of one frame from this sprite's own image only, ignoring the part types.
     * Regions are unpacked only for kind 0, so other kinds have zero size and draw nothing.
     */
    public final void paintFrame(Graphics graphics, int originX, int originY, boolean flipHorizontal, boolean flipVertical, int frameIndex, boolean debugClip)
    {
        short[] indices = frames[frameIndex];
        int sx = 0;
        int sy = 0;
        int w = 0;
        int h = 0;
        // Stops before the two trailing records, which are read by getFrameTail and
        // getFrameLastValues.
        int partEnd = indices.length - 8;

        for ( int i = 0; i < partEnd; i += 4 )
        {
            int regionIndex = indices[i] & shortMask;   // image region index
            int flipBits = indices[i + 1] & shortMask;   // flip bits
            int offX = indices[i + 2];    // dx
            int offY = indices[i + 3];    // dy

            if ( this.kind == 0 )
            {
                sx = frameData[regionIndex << 2] & valueMask;
                sy = frameData[( regionIndex << 2 ) + 1] & valueMask;
                w = frameData[( regionIndex << 2 ) + 2] & valueMask;
                h = frameData[( regionIndex << 2 ) + 3] & valueMask;
            }

            // A flip mirrors the offset about the origin, and each part's own flip bit toggles the
            // mirror. With originX 100, offX 10, flipHorizontal set and bit 0 clear, baseDX is 90,
            // mirrorX is true and tx is 60, so the region covers 60 to 90.
            int baseDX = flipHorizontal ? originX - offX : originX + offX;
            int baseDY = flipVertical ? originY - offY : originY + offY;
            boolean mirrorX = flipHorizontal ^ ( flipBits & 0x1 ) != 0;
            boolean mirrorY = flipVertical ^ ( flipBits & 0x2 ) != 0;
            int tx = baseDX, ty = baseDY;
            if ( mirrorX ) tx -= w;
            if ( mirrorY ) ty -= h;

            // Skip parts that are off screen
            if ( tx + w < 0 || tx >= 240 || ty + h < 0 || ty >= 320 )
            {
                continue;
            }

            if ( this.kind == 0 )
            {
                drawImageFrameClipped(true,
                        graphics,
                        images[imageIndex],
                        sx, sy, w, h,
                        getFlipFlags(mirrorX, mirrorY),
                        tx, ty);
            }
        }
    }

    /**
     * Marks pendingCoords as holding no variant part, using -1 in each field.
     */
    public static void resetPending()
    {
        pendingCoords[0] = -1;
        pendingCoords[1] = -1;
        pendingCoords[2] = -1;
        pendingCoords[3] = -1;
    }

    /**
     * Like paintFrame, but a part can take its region and image from another sprite through
     * spriteMap, either by its type byte or through a row of Game.variantTable. It records where a
     * variant part was drawn and adjusts mapped parts by their offsets.
     */
    public final void paintSequence(boolean clipIntersect, int variantRow, Graphics g, int x, int y, boolean flipH, boolean flipV, int frameIndex, boolean isUi)
    {
        short[] seq = frames[frameIndex];

        // Local copy of the mask
        final int I16 = shortMask;

        int sx = 0, sy = 0, w = 0, h = 0;

        // Set when a part took its image from the variant table
        boolean anyMulti = false;

        int end = seq.length - 8;
        for ( int i = 0; i < end; i += 4 )
        {
            // The clip is read before each part so it can be restored afterwards when parts clip
            // by intersection.
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int clipX = g.getClipX();
            int partIndex = seq[i] & I16;
            int opt = seq[i + 1] & I16;
            byte partType = frameTypes[frameIndex][i >> 2]; // -1: own image, >1: from variant table, else: mapped sprite
            Sprite sprite = this;                                  // default: use this for simple sprites
            short[] srcData;
            Image srcImage;

            if ( partType != -1 )
            {
                // Parts from other sprites are drawn only when the player reports a primary;
                // otherwise the part is skipped.
                if ( !Game.player.hasPrimary() ) continue;

                byte idx;

                if ( partType > 1 )
                {
                    if ( variantRow == -1 ) continue;

                    multiFrame = Game.variantTable[variantRow].length > 2;
                    if ( multiFrame )
                    {
                        // The counter is shared and checked before it is incremented. While it is
                        // 0 through 5, column 0 is used; when it reaches 6, column 2 is used and
                        // the counter resets, so one variant draw in seven shows column 2.
                        if ( frameCounter++ > 5 )
                        {
                            frameCounter = 0;
                            idx = Game.variantTable[variantRow][2];
                        }
                        else
                        {
                            idx = Game.variantTable[variantRow][0];
                        }
                    }
                    else
                    {
                        idx = Game.variantTable[variantRow][0];
                    }
                    anyMulti = true;
                }
                else
                {
                    idx = partType;
                }

                // The same spriteMap slot selects both the sprite and the image table slot, so the
                // image is not looked up through the mapped sprite's imageIndex.
                sprite = sprites[spriteMap[idx]];
                srcData = sprite.frameData;
                srcImage = images[spriteMap[idx]];
            }
            else
            {
                srcData = frameData;
                srcImage = images[imageIndex];
            }

            // unpack source region
            if ( sprite.kind == 0 )
            {
                // Only kind 0 sources unpack a region; for other kinds, sx to h keep their values
                // from the previous part.
                sx = srcData[partIndex << 2] & valueMask;
                sy = srcData[( partIndex << 2 ) + 1] & valueMask;
                w = srcData[( partIndex << 2 ) + 2] & valueMask;
                h = srcData[( partIndex << 2 ) + 3] & valueMask;
            }

            int offX = seq[i + 2];
            int offY = seq[i + 3];

            int dx = flipH ? ( x - offX ) : ( x + offX );
            int dy = flipV ? ( y - offY ) : ( y + offY );

            boolean mirrorX = flipH ^ ( ( opt & 0x1 ) != 0 );
            boolean mirrorY = flipV ^ ( ( opt & 0x2 ) != 0 );

            // Remember where the variant part is drawn
            if ( anyMulti )
            {
                anyMulti = false;
                pendingCoords[0] = (short) partIndex;
                pendingCoords[1] = (short) dx;
                pendingCoords[2] = (short) dy;
                pendingCoords[3] = (short) ( ( mirrorX ? 1 : 0 ) | ( ( mirrorY ? 1 : 0 ) << 1 ) );
            }

            int drawXBase = dx;
            int drawYBase = dy;

            // Offsets apply only to mapped parts, and their sign follows the mirror: subtracted
            // normally, added when mirrored.
            if ( partType != -1 && sprite.hasOffsets )
            {
                // offsets array indexed by (partIndex << 1)
                if ( mirrorX )
                    drawXBase += sprite.offsets[partIndex << 1];
                else
                    drawXBase -= sprite.offsets[partIndex << 1];

                if ( mirrorY )
                    drawYBase += sprite.offsets[( partIndex << 1 ) + 1];
                else
                    drawYBase -= sprite.offsets[( partIndex << 1 ) + 1];
            }

            if ( mirrorX )
                drawXBase -= w;

            if ( mirrorY )
                drawYBase -= h;

            if ( drawXBase + w < 0 || drawXBase >= 240 || drawYBase + h < 0 || drawYBase >= 320 )
                continue;

            // The isUi branch uses the shared helper; the other branch repeats the same screen
            // trim and flip source mirroring inline.
            if ( sprite.kind == 0 )
            {
                if ( isUi )
                {
                    drawImageFrameClipped(clipIntersect, g, srcImage, sx, sy, w, h, getFlipFlags(mirrorX, mirrorY), drawXBase, drawYBase);
                }
                else
                {
                    int flipTransform = getFlipFlags(mirrorX, mirrorY);
                    int cy = drawYBase, ch = h, cx = drawXBase, cw = w;

                    if ( cy < 0 )
                    {
                        ch += cy;
                        cy = 0;
                    }

                    if ( cy + ch > 320 )
                        ch = 320 - cy;

                    if ( cx < 0 )
                    {
                        cw += cx;
                        cx = 0;
                    }

                    if ( cx + cw > 240 )
                        cw = 240 - cx;
                    applyClip(clipIntersect, g, cx, cy, cw, ch);

                    if ( flipTransform == 0 )
                    {
                        g.drawImage(srcImage, drawXBase - sx, drawYBase - sy, 0);
                    }
                    else
                    {
                        if ( ( flipTransform & 0x2000 ) != 0 )
                            sx = srcImage.getWidth() - sx - w;

                        if ( ( flipTransform & 0x4000 ) != 0 )
                            sy = srcImage.getHeight() - sy - h;

                        DirectUtils.getDirectGraphics(g).drawImage(srcImage, drawXBase - sx, drawYBase - sy, 0, flipTransform);
                    }
                }
            }

            // restore the clip that was set before this part
            if ( !clipIntersect )
                g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * High byte times two; an entry of 0x0305 gives a span of 6.
     */
    public final int getSequenceSpan(int seqIndex, int entryIndex)
    {
        return ( ( sequences[seqIndex][entryIndex] & shortMask ) >> 8 ) << 1;
    }

    /**
     * Low byte; an entry of 0x0305 gives 5.
     */
    public final int getSequenceByte(int seqIndex, int entryIndex)
    {
        return sequences[seqIndex][entryIndex] & 0xff;
    }

    public final int getSequenceLength(int seqIndex)
    {
        return sequences[seqIndex].length;
    }

    /**
     * Sums the spans of every entry in the sequence, or returns 0 while Game reports being
     * suspended.
     */
    public final int getSequenceTotal(int seqIndex)
    {
        if ( Game.isSuspended() ) return 0;

        int total = 0;
        for ( int i = 0, length = getSequenceLength(seqIndex); i < length; i++ )
        {
            total += getSequenceSpan(seqIndex, i);
        }
        return total;
    }

    /**
     * Copies the first trailing record of a frame, the four values just after its parts, into the
     * shared buffer.
     */
    public final short[] getFrameTail(int frameIndex)
    {
        int start = frames[frameIndex].length - 8;
        int i = 0;

        for ( frameLength = frames[frameIndex].length; start < frameLength - 4; ++start )
        {
            tailBuffer[i] = frames[frameIndex][start];
            ++i;
        }

        return tailBuffer;
    }

    /**
     * Copies the frame's last four values, its second trailing record, into the shared buffer.
     */
    public final short[] getFrameLastValues(int frameIndex)
    {
        int start = frames[frameIndex].length - 4;
        int i = 0;

        for ( frameLength = frames[frameIndex].length; start < frameLength; ++start )
        {
            lastBuffer[i] = frames[frameIndex][start];
            ++i;
        }

        return lastBuffer;
    }
}
