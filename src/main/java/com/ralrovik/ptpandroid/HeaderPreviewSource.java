/*
 * Decodes live-view buffers that start with a 0x88-byte header of big-endian fields. When byte 1
 * is 1, the buffer carries a JPEG at 0x88 and the frame holds the decoded image. Otherwise it
 * carries focus rectangles, which replace focusBoxes and are returned with the last decoded bitmap
 * and the flag false. Both kinds pass 10000 for the two size fields, and the bitmap persists
 * between calls until release.
 */
package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class HeaderPreviewSource implements PreviewSource {
    private Bitmap bitmap;
    protected PtpManager camera;

    /**
     * Shared with returned frames; cleared and refilled by each rectangle buffer and left alone by
     * image buffers.
     */
    ArrayList<LiveViewFrame.FocusBox> focusBoxes = new ArrayList<>();

    HeaderPreviewSource(PtpManager cameraParam) {
        camera = cameraParam;
    }

    /**
     * Reads up to length bytes as an unsigned big-endian number and stops at the array end, e.g.
     * bytes 01 02 03 give 66051; a truncated read keeps only the bytes present.
     */
    int readBigEndian(byte[] array, int position, int length) {
        int rVal = 0;
        for (int i = 0; i < length; i++) {
            if (i + position < array.length) {
                rVal = rVal << 8 | (array[i + position] & 0xFF);
            } else
                break;
        }
        return rVal;
    }

    @Override
    public LiveViewFrame decode(byte[] liveViewData, boolean retainTables, boolean useMutableImage) {

        if (liveViewData != null && liveViewData.length >= 0x88) {
            if (liveViewData[1] == 1) {
                // Image length is a 3-byte field at offset 12, and the JPEG starts right after the
                // header.
                int bytesImage = readBigEndian(liveViewData, 12, 3);
                try {

                    if (Build.VERSION.SDK_INT < 29) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        if (bitmap != null && !bitmap.isRecycled()) options.inBitmap = bitmap;
                        bitmap = BitmapFactory.decodeByteArray(liveViewData, 0x88, bytesImage, options);
                    } else {
                        bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(liveViewData, 0x88, bytesImage)),
                                (decoder, info, source) -> {
                                    if (!useMutableImage || retainTables)
                                        decoder.setMutableRequired(true);
                                });
                    }
                } catch (Exception e) {
                    // On failure the bitmap is dropped, yet a frame is still returned, carrying a
                    // null bitmap.
                    if (bitmap != null) bitmap.recycle();
                    bitmap = null;
                }
                return new LiveViewFrame(bitmap, true, focusBoxes, 10000, 10000, -1, -1, -1, -1, 0, 0, null, null, null, null, LiveViewFrame.DotColor.White);

            } else {
                int numTouches = readBigEndian(liveViewData, 12, 3);
                int stuckY = readBigEndian(liveViewData, 16, 1);
                int stuckX = readBigEndian(liveViewData, 17, 1);
                // Record count at 18 and per-record stride at 20; a zero stride yields no boxes.
                int frameCount = readBigEndian(liveViewData, 18, 2);
                int frameBytes = readBigEndian(liveViewData, 20, 2);
                int pointer = 0x88;
                focusBoxes.clear();
                // Stops after frameCount records or once the pointer passes the buffer end;
                // readBigEndian tolerates a record that is cut short.
                for (int i = 0; frameBytes > 0 && i < frameCount && pointer < liveViewData.length; i++) {

                    int fx = readBigEndian(liveViewData, pointer, 2);
                    int fy = readBigEndian(liveViewData, pointer + 2, 2);
                    int dx = readBigEndian(liveViewData, pointer + 4, 2);
                    int dy = readBigEndian(liveViewData, pointer + 6, 2);
                    int type = readBigEndian(liveViewData, pointer + 8, 1);
                    int invalid = readBigEndian(liveViewData, pointer + 9, 1);
                    int faceNum = readBigEndian(liveViewData, pointer + 10, 1);
                    pointer += frameBytes;
                    // Keeps only records of type 1 or 2 whose byte at offset 9 is non-zero.
                    if ((type == 1 || type == 2) && invalid != 0) {
                        LiveViewFrame.FocusBox box = new LiveViewFrame.FocusBox();
                        box.x = fx;
                        box.y = fy;
                        // weight and score hold 10000 divided by box width and height, e.g. fx
                        // 4000 and dx 5000 give 10; equal edges give Infinity, because the
                        // division is in float.
                        box.weight = 10000f / (dx - fx);
                        box.score = 10000f / (dy - fy);
                        focusBoxes.add(box);
                    }

                }
                // Rectangle frames reuse the last image bitmap, which is null before the first
                // successful image decode.
                return new LiveViewFrame(bitmap, false, focusBoxes, 10000, 10000, -1, -1, -1, -1, 0, 0, null, null, null, null, LiveViewFrame.DotColor.White);
            }
        } else {
            return null;
        }
    }


    @Override
    public void release() {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }


    /**
     * Always sends 4110 with false, with no support check.
     */
    @Override
    public void startCapture(DevicePropListener con) {

        camera.sendOperation((short) 4110, con, false);
    }


    @Override
    public boolean acceptsFile(short type, String name) {
        return (type == -20223);
    }

    @Override
    public String getCapabilityBits() {
        return CameraDefaults.emptyCapabilityBits(this);
    }

    @Override
    public double getScale() {
        // Fixed scale, independent of the camera.
        return 0.34;
    }

    @Override
    public boolean hasFullControl() {
        return camera.isOperationSupported((short) 2);
    }

    @Override
    public boolean isPreviewOnly() {
        return CameraDefaults.canRotate(this);
    }

    @Override
    public boolean isBulbCapable() {
        return camera.isOperationSupported((short) 1);
    }

    @Override
    public boolean hasRawOutput() {
        return CameraDefaults.canHdr(this);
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
        return CameraDefaults.hasBulbFlag(this);
    }

}
