/*
 * Loads frame-based sprite animations from a binary resource and the part images they use from
 * either a palette-based ".bgs" resource or an ".aio" resource, then paints animation steps onto a
 * Graphics with screen culling. The constructor runs three steps in a fixed order: it parses the
 * animation file so it can mark which images are needed, loads images with that mask, and only
 * then computes per-frame bounding boxes from the image sizes. An animation is a list of steps,
 * each naming a frame plus an offset, and a frame is a list of parts, each naming an image plus an
 * offset. After construction, painting, culling and the width/height queries all read these shared
 * arrays, and every paint call overwrites the same private scratch fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class GameAnimation {

    /**
     * Play modes accepted by correctFrame: LOOP wraps an out-of-range step index with modulo, and
     * ONCE holds it on the last step.
     */
    public static final int PLAY_ANIMATION_LOOP = 0;
    public static final int PLAY_ANIMATION_ONCE = 1;
    /**
     * Part images, indexed by the image numbers stored in animationFrameFileNumber. An entry is
     * null when the image was not needed, had no data, or could not be built.
     */
    Image[] animationImage;
    /**
     * Per-frame part lists indexed [frame][part]: the image each part draws and its x/y offset
     * from the frame origin. The offsets are doubled at load time when Game.isDoublePixel is set.
     */
    public short[][] animationFrameFileNumber, animationFramePositionX, animationFramePositionY;
    /**
     * Per-frame bounding box filled by setFramesBoundingBox, relative to the frame origin. Left
     * and Down hold the smallest part x and y, and Right and Up hold the largest part x + image
     * width and y + image height. A frame with no parts keeps all four at 0.
     */
    public short[] animationFrameLeft, animationFrameRight, animationFrameUp, animationFrameDown;
    /**
     * Per-animation step lists indexed [animation][step]: the frame shown at that step and the
     * step's x/y offset. The offset is added to the drawing origin, and its change between steps
     * is what moveAnimationX/Y report.
     */
    public short[][] animationFrameNumber, animationPositionX, animationPositionY;
    /**
     * Screen size used by the paint methods to skip frames and parts that lie wholly off screen.
     */
    public short screenWidth;
    public short screenHeight;

    /**
     * Scratch values written by paintAnimation and paintAnimationQuick on every call; they carry
     * nothing from one call to the next.
     */
    private short AnimationFrame;
    private short AnimationPositionX;
    private short AnimationPositionY;
    private int AnimationFrameParts;
    private short AnimationFrameFileNumber;
    private short AnimationFramePositionX;
    private short AnimationFramePositionY;

    /**
     * A non-null isAnimation selects by index which animations keep their images, and null keeps
     * all of them. The image mask has 256 entries because image numbers are read as unsigned
     * bytes.
     */
    GameAnimation(MIDlet midlet, String animationFileName, String imagesFileName, boolean[] isAnimation, int width, int height) {
        
        screenWidth = (short) width;
        screenHeight = (short) height;

        boolean[] isImage = new boolean[256];
        loadAnimationFile(midlet, animationFileName, isAnimation, isImage);
        // BGS loading returns null on any exception, including a missing resource, and that null
        // is what triggers the AIO fallback; palette set 0 is requested.
        animationImage = loadImagesBGS(midlet, imagesFileName + ".bgs", 0, isImage);
        if (animationImage == null) {
            animationImage = loadImages(midlet, imagesFileName + ".aio", isImage);
        }


        // Must come after image loading, because the box edges include image widths and heights.
        setFramesBoundingBox();
    }

    public int getAnimationNum() {
        return animationFrameNumber.length;
    }

    /**
     * Returns the right edge of the step's frame box (largest part x plus image width), measured
     * from the frame origin rather than from the left edge. It equals the true width only when the
     * leftmost part starts at x 0.
     */
    public final int getWidth(int animation, int frame) {
        return animationFrameRight[animationFrameNumber[animation][frame]];
    }

    /**
     * Returns the frame's Up value (largest part y plus image height), measured from the origin in
     * the same way as getWidth.
     */
    public final int getHeight(int animation, int frame) {
        return animationFrameUp[animationFrameNumber[animation][frame]];
    }

    /**
     * Largest right edge over every step of one animation. The scan starts from 0, so an empty
     * animation, or one whose frames all lie left of the origin, gives 0.
     */
    public final int getWidth(int animation) {

        int width = 0;

        for (int i = 0; i < animationFrameNumber[animation].length; i++) {
            final int w = animationFrameRight[animationFrameNumber[animation][i]];
            if (w > width) {
                width = w;
            }
        }

        return width;
    }

    /**
     * Same scan as getWidth(int), over the Up values of the animation's frames.
     */
    public final int getHeight(int animation) {

        int height = 0;

        for (int i = 0; i < animationFrameNumber[animation].length; i++) {

            final int h = animationFrameUp[animationFrameNumber[animation][i]];

            if (h > height) {
                height = h;
            }
        }

        return height;
    }

    /**
     * Largest right edge over every frame in the file, including frames that no animation uses.
     */
    public final int getWidth() {

        int width = 0;

        for (int i = 0; i < animationFrameRight.length; i++) {
            if (animationFrameRight[i] > width) {
                width = animationFrameRight[i];
            }
        }

        return width;
    }

    /**
     * Largest Up value over every frame in the file, starting from 0.
     */
    public final int getHeight() {

        int height = 0;

        for (int i = 0; i < animationFrameUp.length; i++) {
            if (animationFrameUp[i] > height) {
                height = animationFrameUp[i];
            }
        }

        return height;
    }

    /**
     * Seeds each frame's box from its first part, then widens it with every further part. Example:
     * a part at (0,0) with a 10x10 image and one at (-4,6) with an 8x8 image give Left -4, Right
     * 10, Down 0, Up 14. A part whose image is null counts as a point at its offset, and the sums
     * are cast to short.
     */
    private void setFramesBoundingBox() {

        final int frameCount = animationFrameFileNumber.length;

        animationFrameLeft = new short[frameCount];
        animationFrameRight = new short[frameCount];
        animationFrameUp = new short[frameCount];
        animationFrameDown = new short[frameCount];

        for (int i = 0; i < frameCount; i++) {

            final int partCount = animationFrameFileNumber[i].length;

            if (partCount > 0) {
                animationFrameLeft[i] = animationFramePositionX[i][0];
                int w = 0;
                // Images dropped by the isImage mask are null here, so their size counts as 0.
                if (animationImage[animationFrameFileNumber[i][0]] != null) {
                    w = animationImage[animationFrameFileNumber[i][0]].getWidth();
                }
                animationFrameRight[i] = (short) (animationFramePositionX[i][0] + w);
                int h = 0;
                if (animationImage[animationFrameFileNumber[i][0]] != null) {
                    h = animationImage[animationFrameFileNumber[i][0]].getHeight();
                }
                animationFrameUp[i] = (short) (animationFramePositionY[i][0] + h);
                animationFrameDown[i] = animationFramePositionY[i][0];
            }

            // Starts at the second part because the first one seeded the box; a frame with zero
            // parts skips both blocks.
            for (int j = 1; j < partCount; j++) {

                if (animationFramePositionX[i][j] < animationFrameLeft[i]) {
                    animationFrameLeft[i] = animationFramePositionX[i][j];
                }
                int w = 0;
                if (animationImage[animationFrameFileNumber[i][j]] != null) {
                    w = animationImage[animationFrameFileNumber[i][j]].getWidth();
                }
                if (animationFramePositionX[i][j] + w > animationFrameRight[i]) {
                    animationFrameRight[i] = (short) (animationFramePositionX[i][j] + w);
                }
                int h = 0;
                if (animationImage[animationFrameFileNumber[i][j]] != null) {
                    h = animationImage[animationFrameFileNumber[i][j]].getHeight();
                }
                if (animationFramePositionY[i][j] + h > animationFrameUp[i]) {
                    animationFrameUp[i] = (short) (animationFramePositionY[i][j] + h);
                }
                if (animationFramePositionY[i][j] < animationFrameDown[i]) {
                    animationFrameDown[i] = animationFramePositionY[i][j];
                }
            }
        }
    }

    /**
     * Parses the animation resource: a header (frame count, animation count, position encoding
     * type), then every frame's part list, then every animation's step list, storing them in the
     * public arrays. Positions are encoded by type: 1 uses signed bytes, 2 uses shorts, 3 chooses
     * byte or short per field by setup flags, and 4 packs two 12-bit values in three bytes. Any
     * other type reads no position bytes and leaves positions at 0. While reading, the method
     * marks frames used by selected animations, and at the end it marks every image those frames
     * use in isImage.
     */
    private void loadAnimationFile(MIDlet midlet, String name, boolean[] isAnimation, boolean[] isImage) {

        short frameCount, animationCount, animLength, setupFlags, partCount;
        byte fileType;
        byte byte0;
        byte byte1;
        byte byte2;
        boolean framePosXIsShort = false;
        boolean framePosYIsShort = false;
        boolean posXIsShort = false;
        boolean posYIsShort = false;

        InputStream is = null;
        DataInputStream dis = null;

        boolean[] isFrame = null;

        try {

            is = midlet.getClass().getResourceAsStream(name);
            dis = new DataInputStream(is);

            frameCount = dis.readShort();
            animationCount = dis.readShort();
            fileType = dis.readByte();
            // One flag per frame, set when a selected animation references that frame.
            isFrame = new boolean[frameCount];

            if (fileType == 3) {
                // Only type 3 has this extra flag byte. Bits 0 and 1 choose short or byte for a
                // frame part's x and y, and bits 2 and 3 do the same for an animation step's x and
                // y.
                setupFlags = dis.readByte();

                framePosXIsShort = (setupFlags & 1) == 1;
                framePosYIsShort = ((setupFlags >> 1) & 1) == 1;
                posXIsShort = ((setupFlags >> 2) & 1) == 1;
                posYIsShort = ((setupFlags >> 3) & 1) == 1;
            }

            animationFrameFileNumber = new short[frameCount][];
            animationFramePositionX = new short[frameCount][];
            animationFramePositionY = new short[frameCount][];
            animationFrameNumber = new short[animationCount][];
            animationPositionX = new short[animationCount][];
            animationPositionY = new short[animationCount][];

            for (int i = 0; i < frameCount; i++) {

                // Part counts are unsigned bytes, so a frame has 0 to 255 parts.
                partCount = (short) dis.readUnsignedByte();

                animationFrameFileNumber[i] = new short[partCount];
                animationFramePositionX[i] = new short[partCount];
                animationFramePositionY[i] = new short[partCount];

                for (int j = 0; j < partCount; j++) {
                    // Image numbers are unsigned bytes (0 to 255), which fits the 256-entry
                    // isImage mask.
                    animationFrameFileNumber[i][j] = (short) dis.readUnsignedByte();

                    if (fileType == 1) {
                        animationFramePositionX[i][j] = dis.readByte();
                        animationFramePositionY[i][j] = dis.readByte();
                    } else if (fileType == 2) {
                        animationFramePositionX[i][j] = dis.readShort();
                        animationFramePositionY[i][j] = dis.readShort();
                    } else if (fileType == 3) {
                        animationFramePositionX[i][j] = framePosXIsShort ? dis.readShort() : (short) dis.readByte();
                        animationFramePositionY[i][j] = framePosYIsShort ? dis.readShort() : (short) dis.readByte();
                    } else if (fileType == 4) {

                        // two 12-bit positions packed into three bytes
                        byte0 = dis.readByte();
                        byte1 = dis.readByte();
                        byte2 = dis.readByte();

                        // Example: byte0 0xF3 and byte1 0xFE give x = 0xFFE = 4094, which is above
                        // 2048 and so becomes -2; the low nibble 3 becomes the top four bits of y.
                        // Values from 0 to 2048 stay positive.
                        animationFramePositionX[i][j] = (short) ((((byte0 >> 4) & 0xF) << 8) | (byte1 & 0xFF));
                        animationFramePositionX[i][j] = animationFramePositionX[i][j] > 2048 ? (short) (animationFramePositionX[i][j] - 4096) : animationFramePositionX[i][j];

                        animationFramePositionY[i][j] = (short) (((byte0 & 0xF) << 8) | (byte2 & 0xFF));
                        animationFramePositionY[i][j] = animationFramePositionY[i][j] > 2048 ? (short) (animationFramePositionY[i][j] - 4096) : animationFramePositionY[i][j];
                    }

                    // Only frame part offsets are doubled; animation step offsets read below are
                    // kept as stored.
                    if (Game.isDoublePixel) {
                        animationFramePositionX[i][j] *= 2;
                        animationFramePositionY[i][j] *= 2;
                    }
                }
            }

            for (int i = 0; i < animationCount; i++) {
                // Step counts are unsigned bytes, while the frame numbers inside them are full
                // shorts.
                animLength = (short) dis.readUnsignedByte();

                animationFrameNumber[i] = new short[animLength];
                animationPositionX[i] = new short[animLength];
                animationPositionY[i] = new short[animLength];

                for (int j = 0; j < animLength; j++) {
                    animationFrameNumber[i][j] = dis.readShort();

                    // A null isAnimation selects every animation; otherwise only animations
                    // flagged true mark their frames.
                    if (isAnimation == null || (isAnimation != null && isAnimation[i])) {
                        isFrame[animationFrameNumber[i][j]] = true;
                    }

                    if (fileType == 1) {
                        animationPositionX[i][j] = dis.readByte();
                        animationPositionY[i][j] = dis.readByte();
                    } else if (fileType == 2) {
                        animationPositionX[i][j] = dis.readShort();
                        animationPositionY[i][j] = dis.readShort();
                    } else if (fileType == 3) {
                        animationPositionX[i][j] = posXIsShort ? dis.readShort() : (short) dis.readByte();
                        animationPositionY[i][j] = posYIsShort ? dis.readShort() : (short) dis.readByte();
                    } else if (fileType == 4) {

                        // Same 12-bit packing and sign rule as for frame parts above.
                        byte0 = dis.readByte();
                        byte1 = dis.readByte();
                        byte2 = dis.readByte();

                        animationPositionX[i][j] = (short) ((((byte0 >> 4) & 0xF) << 8) | (byte1 & 0xFF));
                        animationPositionX[i][j] = animationPositionX[i][j] > 2048 ? (short) (animationPositionX[i][j] - 4096) : animationPositionX[i][j];

                        animationPositionY[i][j] = (short) (((byte0 & 0xF) << 8) | (byte2 & 0xFF));
                        animationPositionY[i][j] = animationPositionY[i][j] > 2048 ? (short) (animationPositionY[i][j] - 4096) : animationPositionY[i][j];
                    }
                }
            }

            dis.close();
            dis = null;
            is = null;

        } catch (Exception e) {
            // On failure, arrays already filled stay as they are. Both streams are closed, and
            // errors from closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ed) {
                }
                is = null;
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ed) {
                }
                dis = null;
            }
        }

        // Runs after the stream is done and turns the frame mask into an image mask. Every image
        // used by a marked frame is flagged, and images used only by unmarked frames stay false.
        for (int i = 0; i < animationFrameFileNumber.length; i++) {
            if (isFrame[i]) {
                for (int j = 0; j < animationFrameFileNumber[i].length; j++) {
                    isImage[animationFrameFileNumber[i][j]] = true;
                }
            }
        }
    }

    /**
     * Reads the ".aio" format: three skipped header bytes, an image count byte, then a flag byte
     * per image. With flag bit 7 set, a short length follows with that many bytes of encoded image
     * data for Image.createImage, and a length of 0 gives null. Otherwise the entry is built from
     * an earlier entry. Images not marked in isImage are nulled only after the whole list is
     * built, so a needed image can still be made from an unneeded parent. Any exception makes the
     * result null.
     */
    private static Image[] _loadImages(MIDlet midlet, String name, boolean[] isImage) {

        InputStream is = null;
        DataInputStream dis = null;
        Image[] images = null;

        try {
            is = midlet.getClass().getResourceAsStream(name);
            dis = new DataInputStream(is);

            dis.readByte();
            dis.readByte();
            dis.readByte();

            int count = 0;
            int transformation;
            int imagesNumber = 0;
            int parentIndex;
            int imageFlag = 0;

            imagesNumber = dis.readUnsignedByte();

            images = new Image[imagesNumber];

            for (int imageCount = 0; imageCount < imagesNumber; imageCount++) {
                imageFlag = dis.readByte();
                // Bit 7 of the flag separates embedded data from an image built out of an earlier
                // entry.
                if (((imageFlag >> 7) & 1) == 1) {
                    count = dis.readShort();

                    if (count > 0) {
                        byte[] temp = new byte[count];
                        for (int k = 0; k < count; k++) {
                            temp[k] = dis.readByte();
                        }
                        images[imageCount] = Image.createImage(temp, 0, temp.length);
                    } else {
                        images[imageCount] = null;
                    }
                } else {
                    // derived image: a transformed copy of an earlier one
                    parentIndex = dis.readUnsignedByte();
                    // The low three bits select the transform: 1 to 3 rotate by 90, 180 or 270
                    // degrees, 4 mirrors, and 5 to 7 apply the same rotations and then mirror the
                    // result. A value of 0 leaves the entry null. A parent that is still null
                    // makes createImage throw, and the whole call then returns null.
                    transformation = imageFlag & 7;

                    if (transformation == 1) {
                        transformation = Sprite.TRANS_ROT90;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                    } else if (transformation == 2) {
                        transformation = Sprite.TRANS_ROT180;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                    } else if (transformation == 3) {
                        transformation = Sprite.TRANS_ROT270;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                    } else if (transformation == 4) {
                        transformation = Sprite.TRANS_MIRROR;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                    } else if (transformation == 5) {
                        transformation = Sprite.TRANS_ROT90;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                        // Mirrors the image already rotated above, so the mirror is applied after
                        // the rotation.
                        transformation = Sprite.TRANS_MIRROR;

                        images[imageCount] = Image.createImage(images[imageCount], 0, 0, images[imageCount].getWidth(), images[imageCount].getHeight(), transformation);

                    } else if (transformation == 6) {
                        transformation = Sprite.TRANS_ROT180;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                        transformation = Sprite.TRANS_MIRROR;

                        images[imageCount] = Image.createImage(images[imageCount], 0, 0, images[imageCount].getWidth(), images[imageCount].getHeight(), transformation);

                    } else if (transformation == 7) {
                        transformation = Sprite.TRANS_ROT270;

                        images[imageCount] = Image.createImage(images[parentIndex], 0, 0, images[parentIndex].getWidth(), images[parentIndex].getHeight(), transformation);

                        transformation = Sprite.TRANS_MIRROR;

                        images[imageCount] = Image.createImage(images[imageCount], 0, 0, images[imageCount].getWidth(), images[imageCount].getHeight(), transformation);

                    }
                }
            }

            dis.close();
            dis = null;
            is = null;

        } catch (Exception e) {
            // Any partially built list is discarded, so the caller only ever sees a complete list
            // or null.
            images = null;

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ed) {
                }
                is = null;
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ed) {
                }
                dis = null;
            }
        }

        // The mask is applied by position in the file's image order; with no mask, every loaded
        // image is kept.
        if (isImage != null && images != null) {
            for (int imageCount = 0; imageCount < images.length; imageCount++) {
                if (!isImage[imageCount]) {
                    images[imageCount] = null;
                }
            }
        }

        return images;
    }

    /**
     * Public entry point that forwards to _loadImages unchanged.
     */
    public static Image[] loadImages(MIDlet midlet, String name, boolean[] isImage) {
        return _loadImages(midlet, name, isImage);
    }

    /**
     * Builds an ARGB image from one palette index byte per source pixel. The low two bits of
     * transform give a quarter-turn count, and bit 2 adds a mirror; each case walks the source row
     * by row and writes each pixel to its transformed output offset. Alpha comes from alphaEntries
     * when the index is in range (opaque otherwise), and RGB comes from rgbEntries. An index past
     * the colour table gives a fully transparent pixel whatever its alpha. Odd quarter turns swap
     * the output's width and height.
     */
    static Image createFromBGSCreateRGBImageVersion(int width, int height, byte imageFormat, byte transform, byte[] rawData, byte[][] rgbEntries, byte[] alphaEntries) {

        final int[] data = new int[width * height];

        int srcPtr = 0;

        switch (transform & 3) {
            case 0:
                for (int y = 0; y < height; y++) {
                    // Case 0 copies rows in order. With bit 2 set, each row is written from its
                    // last pixel leftward, mirroring it horizontally.
                    int offset = (transform & 4) == 0 ? (y * width) : (((y + 1) * width) - 1);
                    for (int x = 0; x < width; x++) {
                        int index = rawData[srcPtr] & 0xFF;
                        // Shifting the alpha byte by 24 keeps only its 8 bits in the top byte,
                        // because the sign-extension bits are shifted out.
                        data[offset] = index < alphaEntries.length ? (alphaEntries[index] << 24) : 0xff000000;

                        if (index < rgbEntries.length) {
                            // The masks strip the sign extension of the signed colour bytes before
                            // they are OR-ed in.
                            data[offset] |= (rgbEntries[index][0] << 16) & 0xff0000;
                            data[offset] |= (rgbEntries[index][1] << 8) & 0xff00;
                            data[offset] |= rgbEntries[index][2] & 0xff;
                        } else {
                            data[offset] = 0x00000000;
                        }
                        srcPtr++;
                        if ((transform & 4) == 0) {
                            offset ++;
                        } else {
                            offset --;
                        }
                    }
                }
                break;

            case 1:
                for (int y = 0; y < height; y++) {
                    // Case 1 turns each source row into one column of an output that is height
                    // pixels wide; adding height moves down that column. Example with a 3x2 source
                    // and bit 2 clear: row 0 lands at offsets 1, 3, 5 (the right column) and row 1
                    // at 0, 2, 4, which is a quarter turn clockwise.
                    int offset = (transform & 4) == 0 ? height - y - 1 : y;
                    for (int x = 0; x < width; x++) {
                        int index = rawData[srcPtr] & 0xFF;
                        data[offset] = index < alphaEntries.length ? (alphaEntries[index] << 24) : 0xff000000;

                        if (index < rgbEntries.length) {
                            data[offset] |= (rgbEntries[index][0] << 16) & 0xff0000;
                            data[offset] |= (rgbEntries[index][1] << 8) & 0xff00;
                            data[offset] |= rgbEntries[index][2] & 0xff;
                        } else {
                            data[offset] = 0x00000000;
                        }
                        srcPtr++;
                        offset += height;
                    }
                }
                break;

            case 2:
                for (int y = height; y > 0; y--) {
                    // Case 2 writes source rows from the last output row upward, each reversed,
                    // which is a half turn. With bit 2 set, each row keeps its order, giving a
                    // vertical flip. Example with a 3x2 source and bit 2 clear: row 0 goes to
                    // offsets 5, 4, 3.
                    int offset = (transform & 4) == 0 ? (y * width) - 1 : ((y - 1) * width);
                    for (int x = 0; x < width; x++) {
                        int index = rawData[srcPtr] & 0xFF;
                        data[offset] = index < alphaEntries.length ? (alphaEntries[index] << 24) : 0xff000000;

                        if (index < rgbEntries.length) {
                            data[offset] |= (rgbEntries[index][0] << 16) & 0xff0000;
                            data[offset] |= (rgbEntries[index][1] << 8) & 0xff00;
                            data[offset] |= rgbEntries[index][2] & 0xff;
                        } else {
                            data[offset] = 0x00000000;
                        }
                        srcPtr++;
                        if ((transform & 4) == 0) {
                            offset --;
                        } else {
                            offset ++;
                        }
                    }
                }
                break;

            case 3:
                for (int y = height; y > 0; y--) {
                    // Case 3 also turns rows into columns, but writes each one bottom to top by
                    // stepping back by height. Example with a 3x2 source and bit 2 clear: row 0
                    // goes to offsets 4, 2, 0 (the left column, upward), which is a quarter turn
                    // counter-clockwise.
                    int offset = (transform & 4) == 0 ? width * height - y : width * height - (height - y) - 1;
                    for (int x = 0; x < width; x++) {
                        int index = rawData[srcPtr] & 0xFF;
                        data[offset] = index < alphaEntries.length ? (alphaEntries[index] << 24) : 0xff000000;

                        if (index < rgbEntries.length) {
                            data[offset] |= (rgbEntries[index][0] << 16) & 0xff0000;
                            data[offset] |= (rgbEntries[index][1] << 8) & 0xff00;
                            data[offset] |= rgbEntries[index][2] & 0xff;
                        } else {
                            data[offset] = 0x00000000;
                        }
                        srcPtr++;
                        offset -= height;
                    }
                }
                break;
        }

        // An even quarter-turn count keeps the source size; an odd one builds a height-wide,
        // width-tall image.
        if ((transform & 1) == 0) {
            return Image.createRGBImage(data, width, height, true);
        } else {
            return Image.createRGBImage(data, height, width, true);
        }
    }

    /**
     * Reads the ".bgs" format: four skipped header bytes, a palette set count, a group-to-palette
     * table, the palettes, an image table, and raw pixel data sets. Only palettes named by some
     * group are kept; the rest are skipped. Each image names a transform, a group (and through it
     * a palette) and a data set. A data set is read only if at least one wanted image uses it, and
     * is then shared by all of them; otherwise its bytes are skipped. Any exception, including a
     * missing resource, returns null.
     */
    private static Image[] _loadImagesBGS(MIDlet midlet, String name, int palettesSetNumber, boolean[] isImage) {

        InputStream is = null;
        DataInputStream dis = null;
        Image[] images = null;
        int i, c, im;
        int tmp = 0;
        byte[][][] rgbEntries;
        byte[][] alphaEntries;
        short[] palettesIndices, imagesGroupIndices, imagesDataIndices, rawDataSetsWidths, rawDataSetsHeights;
        short palGroups, imagesNumber;
        int palettesInFile;
        byte[] imagesTransformations, rawDataSetsFormats;
        int rawSize;
        boolean isDataLoaded;
        byte[] rawData;

        try {
            is = midlet.getClass().getResourceAsStream(name);
            dis = new DataInputStream(is);

            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();

            // A count that is not greater than the requested set number throws, and the catch
            // turns that into a null result. palettesSetNumber is used only in this check.
            if (dis.readUnsignedByte() <= palettesSetNumber) {
                throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");
            }

            palGroups = (short) dis.readUnsignedByte();

            palettesIndices = new short[palGroups];

            for (i = 0; i < palGroups; i++) {
                palettesIndices[i] = (short) dis.readUnsignedByte();
                // tmp ends as the largest palette index plus one and sizes the palette tables, so
                // every stored palette index fits.
                if (palettesIndices[i] > tmp) {
                    tmp = palettesIndices[i];
                }
            }
            tmp++;

            rgbEntries = new byte[tmp][][];
            alphaEntries = new byte[tmp][];

            palettesInFile = dis.readUnsignedByte();

            for (i = 0; i < palettesInFile; i++) {
                // For each palette in the file, this loop looks for a group that uses it, and g
                // reaching palGroups means none does. Entry counts are stored as one less than the
                // real count: a colour byte of 15 means 16 entries, or 48 bytes.
                for (int g = 0; g <= palGroups; g++) {
                    if (g == palGroups) {
                        // a palette that no group uses: skip its colours and alphas
                        dis.skipBytes(3 * (dis.readUnsignedByte() + 1));
                        // The alpha table size is likewise stored as one less than its entry
                        // count.
                        dis.skipBytes(dis.readUnsignedByte() + 1);
                    } else if (palettesIndices[g] == i) {
                        tmp = dis.readUnsignedByte() + 1;

                        rgbEntries[i] = new byte[tmp][3];

                        for (c = 0; c < tmp; c++) {
                            rgbEntries[i][c][0] = dis.readByte();
                            rgbEntries[i][c][1] = dis.readByte();
                            rgbEntries[i][c][2] = dis.readByte();
                        }

                        tmp = dis.readUnsignedByte() + 1;

                        alphaEntries[i] = new byte[tmp];

                        for (c = 0; c < tmp; c++) {
                            alphaEntries[i][c] = dis.readByte();
                        }

                        // Stops at the first matching group, so a palette shared by several groups
                        // is read only once.
                        break;
                    }
                }
            }

            imagesNumber = (short) dis.readUnsignedByte();

            images = new Image[imagesNumber];

            imagesTransformations = new byte[imagesNumber];
            imagesDataIndices = new short[imagesNumber];
            imagesGroupIndices = new short[imagesNumber];

            for (i = 0; i < imagesNumber; i++) {
                // Three bytes per image: transform bits for createFromBGSCreateRGBImageVersion, a
                // group index and a raw data set index.
                imagesTransformations[i] = dis.readByte();
                imagesGroupIndices[i] = (short) dis.readUnsignedByte();
                imagesDataIndices[i] = (short) dis.readUnsignedByte();
            }

            tmp = dis.readUnsignedByte();

            rawDataSetsWidths = new short[tmp];
            rawDataSetsHeights = new short[tmp];
            rawDataSetsFormats = new byte[tmp];

            for (i = 0; i < tmp; i++) {
                rawDataSetsWidths[i] = (short) dis.readUnsignedShort();
                rawDataSetsHeights[i] = (short) dis.readUnsignedShort();
                rawDataSetsFormats[i] = dis.readByte();
                // The stored format is one less than the per-pixel byte multiplier used in
                // rawSize. For example, 0 becomes 1, so a 16x8 set takes 128 bytes.
                rawDataSetsFormats[i]++;
            }

            // Data sets follow each other in the stream, so each one must be either read or
            // skipped before the next can be reached.
            for (i = 0; i < tmp; i++) {

                rawSize = rawDataSetsWidths[i] * rawDataSetsHeights[i] * rawDataSetsFormats[i];

                isDataLoaded = false;
                rawData = null;

                for (im = 0; im < imagesNumber; im++) {
                    // A null isImage wants every image.
                    if ((isImage == null || (isImage != null && isImage[im])) && imagesDataIndices[im] == i) {
                        if (!isDataLoaded) {
                            rawData = new byte[rawSize];
                            dis.readFully(rawData);
                            isDataLoaded = true;
                        }

                        // The palette is found through the image's group, so images sharing one
                        // raw data set can differ in transform and palette.
                        images[im] = createFromBGSCreateRGBImageVersion(

                                rawDataSetsWidths[i],
                                rawDataSetsHeights[i],
                                rawDataSetsFormats[i],
                                imagesTransformations[im],
                                rawData,
                                rgbEntries[palettesIndices[imagesGroupIndices[im]]],
                                alphaEntries[palettesIndices[imagesGroupIndices[im]]]
                        );
                    }
                }

                // No wanted image uses this set, so its rawSize bytes are skipped to stay aligned
                // with the next set.
                if (!isDataLoaded) {
                    dis.skipBytes(rawSize);
                }
            }

            dis.close();
            dis = null;
            is = null;

        } catch (Exception e) {
            // Partly built results are discarded, so the caller gets either a complete array or
            // null.
            images = null;

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ed) {
                }
                is = null;
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ed) {
                }
                dis = null;
            }
        }

        return images;
    }

    /**
     * Public entry point that forwards to _loadImagesBGS unchanged.
     */
    public static Image[] loadImagesBGS(MIDlet midlet, String name, int palettesSetNumber, boolean[] isImage) {
        return _loadImagesBGS(midlet, name, palettesSetNumber, isImage);
    }

    /**
     * Maps a step index into range, and an animation number past the end becomes 0. LOOP wraps the
     * index (7 in a 5-step animation gives 2), and ONCE clamps it (7 gives 4). Any other playType,
     * and any index already below the length, including negatives, passes through unchanged.
     */
    public int correctFrame(int animationNumber, int frameNumber, int playType) {

        if (animationNumber >= animationFrameNumber.length) {
            animationNumber = 0;
        }
        if (playType == PLAY_ANIMATION_LOOP) {
            if (frameNumber >= animationFrameNumber[animationNumber].length) {
                frameNumber %= animationFrameNumber[animationNumber].length;
            }
        } else if (playType == PLAY_ANIMATION_ONCE) {
            if (frameNumber >= animationFrameNumber[animationNumber].length) {
                frameNumber = animationFrameNumber[animationNumber].length - 1;
            }
        }

        return frameNumber;
    }

    /**
     * Returns the difference between the step x offsets of frameNumber and previousFrameNumber;
     * offsets 10 and 4 give 6. A frameNumber past the end is clamped to the last step, and a
     * negative previous index is treated as 0. The result is cast to byte, so differences outside
     * -128..127 wrap.
     */
    public byte moveAnimationX(int animationNumber, int frameNumber, int previousFrameNumber) {

        if (animationNumber >= animationFrameNumber.length) {
            animationNumber = 0;
        }
        frameNumber = frameNumber >= animationPositionX[animationNumber].length ? animationPositionX[animationNumber].length - 1 : frameNumber;
        previousFrameNumber = previousFrameNumber < 0 ? 0 : previousFrameNumber;

        return (byte) (animationPositionX[animationNumber][frameNumber] - animationPositionX[animationNumber][previousFrameNumber]);
    }

    /**
     * Same as moveAnimationX, using the step y offsets.
     */
    public byte moveAnimationY(int animationNumber, int frameNumber, int previousFrameNumber) {

        if (animationNumber >= animationFrameNumber.length) {
            animationNumber = 0;
        }
        frameNumber = frameNumber >= animationPositionY[animationNumber].length ? animationPositionY[animationNumber].length - 1 : frameNumber;
        previousFrameNumber = previousFrameNumber < 0 ? 0 : previousFrameNumber;

        return (byte) (animationPositionY[animationNumber][frameNumber] - animationPositionY[animationNumber][previousFrameNumber]);
    }

    /**
     * Draws one step of an animation. The step index wraps as in LOOP mode, and each part is
     * placed at the origin plus the step offset plus its own offset. With clipping true, the whole
     * frame is skipped when its box lies outside the screen. Each part is also tested on its own,
     * so off-screen or null parts are not drawn either way. Drawing goes through
     * MainCanvas.drawImage with the Game.isDoublePixel flag.
     */
    public void paintAnimation(int animationNumber, int frameNumber, int originX, int originY, boolean clipping, Graphics g) {
        
        if (animationNumber >= animationFrameNumber.length) {
            animationNumber = 0;
        }

        if (frameNumber >= animationFrameNumber[animationNumber].length) {
            frameNumber %= animationFrameNumber[animationNumber].length;
        }

        AnimationFrame = animationFrameNumber[animationNumber][frameNumber];
        AnimationPositionX = animationPositionX[animationNumber][frameNumber];
        AnimationPositionY = animationPositionY[animationNumber][frameNumber];

        int positionX = originX + AnimationPositionX;
        int positionY = originY + AnimationPositionY;

        // Box edges are offsets from the frame origin, so adding positionX and positionY gives
        // screen coordinates. A box that only touches an edge, such as a right edge at x 0, counts
        // as off screen.
        if (clipping && (positionX + animationFrameLeft[AnimationFrame] >= screenWidth
                || positionX + animationFrameRight[AnimationFrame] <= 0
                || positionY + animationFrameDown[AnimationFrame] >= screenHeight
                || positionY + animationFrameUp[AnimationFrame] <= 0)) {
            return;
        }

        AnimationFrameParts = animationFrameFileNumber[AnimationFrame].length;

        for (int i = 0; i < AnimationFrameParts; i++) {
            AnimationFrameFileNumber = animationFrameFileNumber[AnimationFrame][i];
            AnimationFramePositionX = animationFramePositionX[AnimationFrame][i];
            AnimationFramePositionY = animationFramePositionY[AnimationFrame][i];

            int x = positionX + AnimationFramePositionX;
            int y = positionY + AnimationFramePositionY;

            // Tests each part by its own image size, and this test runs even when clipping is
            // false.
            if (animationImage[AnimationFrameFileNumber] != null && x < screenWidth && x + animationImage[AnimationFrameFileNumber].getWidth() > 0 && y < screenHeight && y + animationImage[AnimationFrameFileNumber].getHeight() > 0) {
                MainCanvas.drawImage(animationImage[AnimationFrameFileNumber], x, y, 0, g, Game.isDoublePixel);
            }
        }
    }

    /**
     * Draws only the first part of the first frame of an animation, at the origin itself, ignoring
     * both the step offset and the part's offset. The visibility test uses the frame's Right and
     * Up values as extents from the origin.
     */
    public void paintAnimationQuick(int animationNumber, int originX, int originY, Graphics g) {
        AnimationFrame = animationFrameNumber[animationNumber][0];

        if (originX < screenWidth && originX + animationFrameRight[AnimationFrame] > 0 && originY < screenHeight && originY + animationFrameUp[AnimationFrame] > 0) {
            AnimationFrameFileNumber = animationFrameFileNumber[AnimationFrame][0];
            if (animationImage[AnimationFrameFileNumber] != null)
                MainCanvas.drawImage(animationImage[AnimationFrameFileNumber], originX, originY, 0, g, Game.isDoublePixel);
        }
    }
}
