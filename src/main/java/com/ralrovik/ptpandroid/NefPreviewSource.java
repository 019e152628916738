/*
 * Decodes live-view buffers in which a fixed-layout header comes before a JPEG whose offset
 * varies. decode searches for the JPEG start and remembers the offset it finds, so later buffers
 * check that offset first. It then reads the focus point, sizes, dot colour and crop bytes from
 * the header before decoding the image. Capability answers come from operation support checks, and
 * only one object type with a NEF name suffix is accepted.
 */
package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import app.exif.tiff.PtpPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

class NefPreviewSource implements PreviewSource {
    private Bitmap bitmap;
    /**
     * Known JPEG offsets, tried after the remembered one.
     */
    private int[] sizeOptions = new int[]{0x40, 0x80, 0x180};
    /**
     * Offset of the last JPEG found; it stays -1 until the first success, and hasJpegMarker
     * rejects -1.
     */
    private int jpegOffset = -1;
    protected PtpManager camera;
    /**
     * Single box reused for every frame and placed in focusBoxes only when both coordinates are
     * positive.
     */
    private LiveViewFrame.FocusBox focusBox = new LiveViewFrame.FocusBox();
    private ArrayList<LiveViewFrame.FocusBox> focusBoxes = new ArrayList<>();

    NefPreviewSource(PtpManager managerParam) {
        camera = managerParam;
    }

    private boolean hasJpegMarker(byte[] liveViewData, int pos) {
        if (pos < 0) return false;
        if (pos + 4 > liveViewData.length) return false;

        return (liveViewData[pos + 0] == (byte) 0xFF && liveViewData[pos + 1] == (byte) 0xD8
                && liveViewData[pos + 2] == (byte) 0xFF && liveViewData[pos + 3] == (byte) 0xDB);
    }



    @Override
    public LiveViewFrame decode(byte[] liveViewData, boolean retainTables, boolean useMutableImage) {
        if (liveViewData == null) return null;
        // Buffers of 520 bytes or less return null.
        if (liveViewData.length > 520) {
            boolean foundJpegStart = false;

            int startPos = -1;
            // Search order is the remembered offset, then 0x40, 0x80 and 0x180, then every offset
            // below 512, e.g. a first JPEG at 0x180 is found in step two and later buffers match
            // on the first check.
            if (hasJpegMarker(liveViewData, jpegOffset)) {
                foundJpegStart = true;
                startPos = jpegOffset;
            }
            for (int i = 0; !foundJpegStart && i < sizeOptions.length; i++) {
                if (hasJpegMarker(liveViewData, sizeOptions[i])) {
                    foundJpegStart = true;
                    startPos = sizeOptions[i];
                }
            }
            if (!foundJpegStart) {
                for (int i = 0; !foundJpegStart && i < 512; i++) {
                    if (hasJpegMarker(liveViewData, i)) {
                        foundJpegStart = true;
                        startPos = i;
                    }
                }
            }
            if (foundJpegStart) {
                jpegOffset = startPos;
                // Focus point comes from 28 and 30, and the designated and physical sizes from 16
                // and 18, each read with getShortBigEndian.
                PtpPacket packet = new PtpPacket(liveViewData, false);
                focusBoxes.clear();
                focusBox.x = packet.getShortBigEndian(28);
                focusBox.y = packet.getShortBigEndian(30);
                focusBox.weight = focusBox.score = 5;
                // A zero or negative coordinate leaves the list empty, so the frame shows no focus
                // box.
                if (focusBox.x > 0 && focusBox.y > 0)
                    focusBoxes.add(focusBox);
                int sizeDesignated = packet.getShortBigEndian(16);
                int sizePhysical = packet.getShortBigEndian(18);
                LiveViewFrame.DotColor dotColor = LiveViewFrame.DotColor.White;
                // Byte 48 sets the dot colour only when the header reaches past it: 1 red, 2
                // green, other values white.
                if (startPos > 48) {
                    switch (liveViewData[48]) {
                        case 1:
                            dotColor = LiveViewFrame.DotColor.Red;
                            break;
                        case 2:
                            dotColor = LiveViewFrame.DotColor.Green;
                            break;
                    }
                }
                int heightOffset = -1;
                int heightStart = -1;
                int widthOffset = -1;
                int widthStart = -1;
                // Crop bytes at 352 to 355 are read only when the header is longer than 355 bytes;
                // otherwise -1 is passed.
                if (startPos > 355) {
                    widthOffset = packet.getIntOfLength(352, 1);
                    widthStart = packet.getIntOfLength(353, 1);
                    heightOffset = packet.getIntOfLength(354, 1);
                    heightStart = packet.getIntOfLength(355, 1);
                }
                try {


                    if (Build.VERSION.SDK_INT < 29) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        if (bitmap != null && !bitmap.isRecycled()) options.inBitmap = bitmap;
                        // The JPEG runs from startPos to the end of the buffer, with any trailing
                        // bytes included.
                        bitmap = BitmapFactory.decodeByteArray(liveViewData, startPos, liveViewData.length - startPos, options);
                    } else {
                        bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(liveViewData, startPos,
                                        liveViewData.length - startPos)),
                                (decoder, info, source) -> {
                                    if (!useMutableImage || retainTables)
                                        decoder.setMutableRequired(true);
                                });
                    }


                    // Crop values fill the argument slots that DefaultPreviewSource uses for
                    // halved face coordinates, in height-offset, height-start, width-offset,
                    // width-start order.
                    return new LiveViewFrame(bitmap, true, focusBoxes, sizeDesignated, sizePhysical, heightOffset, heightStart, widthOffset, widthStart, 0, 0, null, null, null, null, dotColor);
                } catch (Exception e) {
                    // Decode failure drops the bitmap and returns null; jpegOffset keeps the
                    // offset found.
                    if (bitmap != null)
                        bitmap.recycle();
                    bitmap = null;
                    return null;
                }
            } else {
                return null;
            }
        } else return null;
    }


    @Override
    public void release() {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }


    /**
     * Sends the two-parameter operation with -1 and 0 when supported, otherwise 4110.
     */
    @Override
    public void startCapture(DevicePropListener con) {
        if (camera.isOperationSupported((short) -28153))
            camera.sendTwoParamOperation((short) -28153, -1, 0, con, false);
        else
            camera.sendOperation((short) 4110, con, false);
    }


    /**
     * Accepts only type 12288 with a name ending in NEF in any letter case; a null name makes
     * toUpperCase throw.
     */
    @Override
    public boolean acceptsFile(short type, String name) {
        return (type == 12288)
                && (name.toUpperCase(Locale.ENGLISH).endsWith("NEF"));
    }

    /**
     * Five 0/1 flags, and the first three also decide hasFullControl.
     */
    @Override
    public String getCapabilityBits() {
        return (camera.isOperationSupported((short) -28159) ? "1" : "0")
                + (camera.isOperationSupported((short) -28157) ? "1" : "0")
                + (camera.isOperationSupported((short) -28479) ? "1" : "0")
                + (camera.isOperationSupported((short) -28156) ? "1" : "0")
                + (camera.isOperationSupported((short) -28155) ? "1" : "0");
    }

    @Override
    public double getScale() {
        return 1;
    }

    @Override
    public boolean hasFullControl() {
        return camera.isOperationSupported((short) -28159) && camera.isOperationSupported((short) -28157) && camera.isOperationSupported((short) -28479);
    }

    @Override
    public boolean isPreviewOnly() {
        return CameraDefaults.canRotate(this);
    }

    @Override
    public boolean isBulbCapable() {
        return camera.isOperationSupported((short) -28473);
    }

    @Override
    public boolean hasRawOutput() {
        return true;
    }

    @Override
    public boolean isCameraReady() {
        return camera.isOperationSupported((short) 4110);
    }

    @Override
    public boolean supportsDownscale() {
        return true;
    }

    @Override
    public void prepare() {
        CameraDefaults.resetState(this);
    }

    @Override
    public boolean needsReconnect() {
        return false;
    }

}
