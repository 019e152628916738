/*
 * Turns live-view buffers into LiveViewFrame objects and answers capability queries through a
 * PtpManager. decode looks for a JPEG block in three ways: at the offset in the first length
 * field, then at offset 8, then by a byte-by-byte scan. If none is found it reads the data as
 * packed YUV behind a 40-byte header. After a JPEG decode it walks the length-prefixed blocks that
 * follow to fill the shared focus box, face values, dot colour and the optional four tables. The
 * bitmap, pixel buffer and tables live in fields and are reused across calls until release frees
 * the bitmap.
 */
package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import app.exif.tiff.PtpPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class DefaultPreviewSource implements PreviewSource {
    /**
     * Camera connection used for operation support checks and for sending operations; subclasses
     * use it directly.
     */
    protected PtpManager camera;
    /**
     * Last decoded bitmap, put into every returned frame and reused as the decode target for the
     * next buffer; recycled on failure and in release.
     */
    private Bitmap bitmap;
    /**
     * Pixel buffer for the YUV path, sized width × designatedHeight and reallocated only when that
     * product changes.
     */
    private int[] pixels;
    /**
     * The four 256-entry tables are filled from a type-17 block when retainTables is set,
     * allocated on first use and then overwritten in place, so returned frames share these arrays.
     */
    private int[] tableTwo = null;
    private int[] tableThree = null;
    private int[] tableFour = null;
    private int[] tableOne = null;
    /**
     * This one box is the only entry in focusBoxes and is updated in place. Every returned frame
     * therefore refers to the same box.
     */
    private LiveViewFrame.FocusBox focusBox = new LiveViewFrame.FocusBox();
    /**
     * Holds only focusBox and is passed unchanged to every frame.
     */
    private ArrayList<LiveViewFrame.FocusBox> focusBoxes = new ArrayList<>();

    /**
     * Registers the single focus box once; decode never adds or removes entries.
     */
    DefaultPreviewSource(PtpManager managerParam) {
        camera = managerParam;
        focusBoxes.add(focusBox);
    }

    /**
     * Limits a colour component to 0..255, e.g. -7 gives 0 and 300 gives 255.
     */
    private int clamp(int value) {
        if (value < 0) return 0;
        return Math.min(value, 255);
    }

    /**
     * True when the four bytes at pos are FF D8 FF DB, a JPEG start-of-image followed by a
     * quantization-table marker; negative or too-late positions return false instead of throwing.
     */
    private boolean hasJpegMarker(byte[] liveViewData, int pos) {
        if (pos < 0) return false;
        if (pos + 4 > liveViewData.length) return false;

        return (liveViewData[pos + 0] == (byte) 0xFF && liveViewData[pos + 1] == (byte) 0xD8
                && liveViewData[pos + 2] == (byte) 0xFF && liveViewData[pos + 3] == (byte) 0xDB);
    }

    /**
     * Assembles four bytes at pos in little-endian order, e.g. bytes 0x10, 0, 0, 0 give 16; the
     * caller must keep pos+3 inside the array.
     */
    private int readLittleEndianInt(byte[] data, int pos) {
        return (data[pos + 0] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }

    /**
     * Returns null for a null buffer, one of 100 bytes or less, a rejected YUV header or any
     * failure; a frame holds the cached bitmap and shared focusBoxes, so the next decode can
     * change what an earlier frame shows.
     */
    @Override
    public LiveViewFrame decode(byte[] liveViewData, boolean retainTables, boolean useMutableImage) {
        if (liveViewData == null) return null;
        if (liveViewData.length > 100) {
            // The first int is the length of the first block including its 8-byte header; a
            // block's JPEG payload starts 8 bytes after the block start.
            int size = readLittleEndianInt(liveViewData, 0);
            int startPos = 0;
            // Case one: the first block is metadata and the JPEG block follows it, e.g. size 64
            // puts the marker at 72 and the JPEG block at 64.
            boolean foundJpegStart = (hasJpegMarker(liveViewData, size + 8));
            if (foundJpegStart) {
                startPos = size;
            } else {
                // Case two: the first block itself carries the JPEG, so startPos stays 0.
                foundJpegStart = (hasJpegMarker(liveViewData, 8));
                if (!foundJpegStart) {
                    //size field does not point to jpeg
                    startPos = 0;
                    // The full scan runs only when the buffer is more than 10000 bytes longer than
                    // the first block's stated length. Otherwise it goes straight to YUV. A marker
                    // found is a block's payload, so the block starts 8 bytes before it.
                    if (size + 10000 < liveViewData.length) {
                        for (int i = 8; !foundJpegStart && i < liveViewData.length; i++) {
                            if (hasJpegMarker(liveViewData, i)) {
                                startPos = i - 8;
                                foundJpegStart = true;
                            }
                        }
                    }
                    if (!foundJpegStart) {
                        //no jpeg found, decode as raw YUV data
                        PtpPacket packet = new PtpPacket(liveViewData, 40);
                        int width = packet.getInt(12);
                        int height = packet.getInt(16);
                        int designatedHeight = packet.getInt(32);
                        // Rejects zero, negative or 4000-and-above dimensions and a filled height
                        // taller than the bitmap, which keeps the pixel array bounded.
                        if (width <= 0 || height <= 0 || designatedHeight <= 0 || width >= 4000 || height >= 4000 || designatedHeight >= 4000
                                || designatedHeight > height) {
                            return null;
                        }
                        // Keeps the cached bitmap only if it has exactly this size; otherwise it
                        // is recycled and a new ARGB_8888 bitmap is made.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }
                        if (bitmap == null || bitmap.isRecycled())
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        int pixelCount = 0;
                        if (pixels == null || pixels.length != width * designatedHeight)
                            pixels = new int[width * designatedHeight];

                        // Each 4-byte group Y1 Cb Y2 Cr after the 40-byte header gives two pixels;
                        // the loop stops at size-40, at the buffer end or when pixels is full, and
                        // any entries not reached keep their earlier values.
                        for (int counter = 40; counter < size - 40 && counter + 4 <= liveViewData.length && pixelCount < pixels.length; counter += 4) {
                            // The first and third bytes are read as signed values, while Cb and Cr
                            // are widened to 0..255.
                            int y1 = liveViewData[counter + 0];
                            int cb = (liveViewData[counter + 1] >= 0 ? liveViewData[counter + 1] : (256 + liveViewData[counter + 1]));
                            int y2 = liveViewData[counter + 2];
                            int cr = (liveViewData[counter + 3] >= 0 ? liveViewData[counter + 3] : (256 + liveViewData[counter + 3]));

                            int t1 = cb - 16;
                            // Shift sums stand in for fixed-point products: t1 + t1/8 + t1/32 +
                            // t1/128 ≈ 1.164·t1, e.g. cb 116 gives t1 100, then 100+12+3+0 = 115.
                            t1 = t1 + (t1 >> 3) + (t1 >> 5) + (t1 >> 7);
                            // bu ≈ 2.016·y1, ruGu ≈ 0.406·y1, guGv ≈ 0.8125·y2 and bv ≈ 1.594·y2;
                            // these terms are computed once and reused for the second pixel.
                            int bu = y1 + y1 + (y1 >> 6);
                            int r = clamp(t1 + bu);
                            int ruGu = (y1 >> 2) + (y1 >> 3) + (y1 >> 5);
                            int guGv = y2 >> 1;
                            guGv += y2 >> 2;
                            guGv += y2 >> 4;
                            y1 = clamp(t1 - ruGu - guGv);
                            int bv = y2 + (y2 >> 1) + (y2 >> 4) + (y2 >> 5);
                            y2 = clamp(t1 + bv);
                            pixels[pixelCount++] = 0xff000000 | y2 << 16 | y1 << 8 | r;

                            // Second pixel of the pair reuses the same luma terms with Cr in place
                            // of Cb.
                            t1 = cr - 16;
                            t1 = t1 + (t1 >> 3) + (t1 >> 5) + (t1 >> 7);
                            r = clamp(t1 + bu);
                            y1 = clamp(t1 - ruGu - guGv);
                            y2 = clamp(t1 + bv);
                            pixels[pixelCount++] = 0xff000000 | y2 << 16 | y1 << 8 | r;
                        }
                        // Rows are centred vertically, e.g. height 480 with 424 filled rows starts
                        // at row 28; rows outside keep what the reused bitmap held.
                        bitmap.setPixels(pixels, 0, width, 0, (height - designatedHeight) / 2, width, designatedHeight);
                        // YUV frames carry no focus or face data, so every geometry argument is -1
                        // or 0.
                        return new LiveViewFrame(bitmap, true, focusBoxes, -1, -1, -1, -1, -1, -1, 0, 0, null, null, null, null, LiveViewFrame.DotColor.White);
                    }

                }
            }
            // Re-reads the JPEG block's own length; the payload is size-8 bytes after its 8-byte
            // header.
            size = readLittleEndianInt(liveViewData, startPos);
            try {
                // Below API 29 BitmapFactory decodes with the previous bitmap offered for reuse;
                // from API 29 ImageDecoder produces a new bitmap.
                if (Build.VERSION.SDK_INT < 29) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    if (bitmap != null && !bitmap.isRecycled()) options.inBitmap = bitmap;
                    bitmap = BitmapFactory.decodeByteArray(liveViewData, startPos + 8, size - 8, options);
                } else {
                    bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(liveViewData, startPos + 8, size - 8)),
                            (decoder, info, source) -> {
                                if (!useMutableImage) decoder.setMutableRequired(true);
                            });
                }
                // Resets the shared box to -1,-1 so a frame without a type-5 block reports no
                // focus point.
                focusBox.x = focusBox.y = -1;
                focusBox.weight = focusBox.score = 5;
                LiveViewFrame.DotColor dotColor = LiveViewFrame.DotColor.White;
                int faceX = -1, faceY = -1, faceWidth = -1, faceHeight = -1;
                int xSize = -1, ySize = -1;
                int faceAngle = 0;
                int faceOrientation = 0;
                int position = startPos;
                boolean hasEyeAf = false;
                // Walks the blocks after the JPEG: position advances by each block's length and
                // the byte at offset 4 selects its type; the walk stops at a zero or negative
                // length or one that reaches past the buffer end.
                while (size > 0 && size < liveViewData.length - position) {
                    position += size;
                    size = readLittleEndianInt(liveViewData, position);
                    if (liveViewData[4 + position] == 5) {
                        focusBox.x = readLittleEndianInt(liveViewData, 8 + position);
                        focusBox.y = readLittleEndianInt(liveViewData, 12 + position);
                    } else if (liveViewData[4 + position] == 14) {
                        xSize = readLittleEndianInt(liveViewData, 8 + position);
                        ySize = readLittleEndianInt(liveViewData, 12 + position);
                    } else if (liveViewData[4 + position] == 15) {
                        // Face values get 40 added here and are halved when the frame is built,
                        // e.g. a stored 100 becomes 140 and then 70.
                        faceX = 40 + readLittleEndianInt(liveViewData, 8 + position);
                        faceY = 40 + readLittleEndianInt(liveViewData, 12 + position);
                        faceWidth = 40 + readLittleEndianInt(liveViewData, 16 + position);
                        faceHeight = 40 + readLittleEndianInt(liveViewData, 20 + position);
                    } else if (liveViewData[4 + position] == 16) {
                        // Angles sit 8 bytes into the payload; values above 18000 wrap to
                        // negative, e.g. 35000 becomes -1000.
                        faceAngle = readLittleEndianInt(liveViewData, 8 + 8 + position);
                        faceOrientation = readLittleEndianInt(liveViewData, 8 + 12 + position);
                        if (faceAngle > 18000)
                            faceAngle -= 36000;
                        if (faceOrientation > 18000)
                            faceOrientation -= 36000;
                    } else if (liveViewData[4 + position] == 17 && retainTables) {
                        //the tables are only read when the block has exactly the size of four 256 entry tables
                        if (size == 8 + 256 * 16) {
                            // Four consecutive tables of 256 little-endian ints, 4096 bytes after
                            // the 8-byte header, read in order one to four.
                            int pointer = 8 + position;
                            if (tableOne == null) {
                                tableOne = new int[256];
                            }
                            for (int t = 0; t < tableOne.length; t++, pointer += 4) {
                                tableOne[t] = readLittleEndianInt(liveViewData, pointer);
                            }
                            if (tableTwo == null) {
                                tableTwo = new int[256];
                            }
                            for (int t = 0; t < tableTwo.length; t++, pointer += 4) {
                                tableTwo[t] = readLittleEndianInt(liveViewData, pointer);
                            }
                            if (tableThree == null) {
                                tableThree = new int[256];
                            }
                            for (int t = 0; t < tableThree.length; t++, pointer += 4) {
                                tableThree[t] = readLittleEndianInt(liveViewData, pointer);
                            }
                            if (tableFour == null) {
                                tableFour = new int[256];
                            }
                            for (int t = 0; t < tableFour.length; t++, pointer += 4) {
                                tableFour[t] = readLittleEndianInt(liveViewData, pointer);
                            }
                            // Only a complete read marks the tables as present for this frame;
                            // without it the fields keep old contents but are not returned.
                            hasEyeAf = true;
                        }
                    } else if (liveViewData[4 + position] == 8) {
                        // Type 8: the int 12 bytes into the block picks the dot colour, 17 green
                        // and 18 red; any other value keeps white.
                        int part = readLittleEndianInt(liveViewData, 12 + position);
                        if (part == 17) dotColor = LiveViewFrame.DotColor.Green;
                        if (part == 18) dotColor = LiveViewFrame.DotColor.Red;
                    }
                }
                // Tables are attached only when requested and read from this same buffer.
                if (!retainTables)
                    return new LiveViewFrame(bitmap, true, focusBoxes, xSize, ySize, faceX / 2, faceY / 2, faceWidth / 2, faceHeight / 2, faceAngle, faceOrientation, null, null, null, null, dotColor);
                else
                    return new LiveViewFrame(bitmap, true, focusBoxes, xSize, ySize, faceX / 2, faceY / 2, faceWidth / 2, faceHeight / 2, faceAngle, faceOrientation, hasEyeAf ? tableOne : null, hasEyeAf ? tableTwo : null, hasEyeAf ? tableThree : null, hasEyeAf ? tableFour : null, dotColor);
            } catch (Exception e) {
                // Any decode or parse failure, including a read past the array end, drops the
                // bitmap and yields no frame.
                if (bitmap != null) bitmap.recycle();
                bitmap = null;
                return null;
            }
        } else return null;
    }



    /**
     * Frees the cached bitmap so the next decode allocates a new one; pixel and table arrays are
     * kept.
     */
    @Override
    public void release() {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }


    /**
     * Sends the first operation code when the camera supports it, otherwise 4110.
     */
    @Override
    public void startCapture(DevicePropListener con) {
        camera.sendOperation(camera.isOperationSupported((short) -28401) ? (short) -28401 : (short) 4110, con, true);
    }

    /**
     * Two object types are accepted directly; any other type goes to CameraDefaults, which refuses
     * every one.
     */
    @Override
    public boolean acceptsFile(short type, String name) {
        if ((type == -20221)) return true;
        if ((type == -20216)) return true;
        return CameraDefaults.acceptsCommand(this, type, name);
    }

    /**
     * Builds a nine-character string of 0/1 flags, one per check in this fixed order with capture
     * support last, e.g. "110000001".
     */
    @Override
    public String getCapabilityBits() {
        return (camera.isOperationSupported((short) -28332) ? "1" : "0")
                + (camera.isOperationSupported((short) -28328) ? "1" : "0")
                + (camera.isOperationSupported((short) -28376) ? "1" : "0")
                + (camera.isOperationSupported((short) -28331) ? "1" : "0")
                + (camera.isOperationSupported((short) -28327) ? "1" : "0")
                + (camera.isOperationSupported((short) -28333) ? "1" : "0")
                + (camera.isOperationSupported((short) -28400) ? "1" : "0")
                + (camera.isOperationSupported((short) -28320) ? "1" : "0")
                + (camera.supportsCapture() ? "1" : "0");
    }

    @Override
    public double getScale() {
        return CameraDefaults.getDefaultScale(this);
    }

    /**
     * Requires all three operations, which also fill positions one, six and seven of the
     * capability string.
     */
    @Override
    public boolean hasFullControl() {
        return camera.isOperationSupported((short) -28332) && camera.isOperationSupported((short) -28333) && camera.isOperationSupported((short) -28400);
    }

    @Override
    public boolean isPreviewOnly() {
        return true;
    }

    @Override
    public boolean isBulbCapable() {
        return camera.isOperationSupported((short) -28394);
    }

    /**
     * Raw output is reported when the property has a choice index; -1 means none.
     */
    @Override
    public boolean hasRawOutput() {
        return camera.getPropChoiceIndex((short) -11844) != -1;
    }

    /**
     * Ready when either operation that startCapture may send is supported.
     */
    @Override
    public boolean isCameraReady() {
        return camera.isOperationSupported((short) -28401) || camera.isOperationSupported((short) 4110);
    }

    @Override
    public boolean supportsDownscale() {
        return true;
    }

    /**
     * Sends up to three setup operations in this order, each only if supported; the callback
     * discards the results, and only the last passes true as its final argument.
     */
    @Override
    public void prepare() {
        DevicePropListener callback = p0 -> {
            //ignore
        };
        if (camera.isOperationSupported((short) -28396))
            camera.sendOperation((short) -28396, 5, callback, false);
        if (camera.isOperationSupported((short) -28395))
            camera.sendOperation((short) -28395, 1, callback, false);
        if (camera.isOperationSupported((short) -28355))
            camera.sendOperation((short) -28355, 0x4e, callback, true);

    }

    @Override
    public boolean needsReconnect() {
        return true;
    }



}
