package com.ralrovik.ptpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.exif.ExifInfo;
import app.exif.ParseListener;
import app.exif.StreamParser;
import app.exif.tiff.TiffReader;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;
import ptp.stream.StreamDataWriter;

/**
 * The program's hub: owns the session with the camera (UsbConnection for USB and PTP/IP,
 * NetConnection for the HTTP JSON-RPC camera), the property store, the object list and the
 * main-thread dispatch.
 *
 * SKELETON: the members that the files call, with their signatures; bodies are filled in by
 * the PTP work (issue 3) and the picture work (issue 7).
 */
public class PtpManager {

    // ---- queries (presenters, preview sources) ----
    public boolean isConnected() { return false; }
    public boolean isSessionOpen() { return isConnected(); }
    public boolean isOperationSupported(short op) { return false; }
    public boolean hasProp(short op) { return isOperationSupported(op); }
    public boolean isReadOnlySession() { return false; }
    public boolean isDofPreviewSupported() { return false; }
    public boolean supportsCapture() { return false; }
    public int getPropertyValue(short prop) { return -1; }
    public int getPropChoiceIndex(short prop) { return getPropertyValue(prop); }
    public int getPropertyElement(short prop, int index) { return 0; }
    public ArrayList<Integer> getAllowedValues(short prop) { return null; }
    public ArrayList<Integer> getPropList(short prop) { return getAllowedValues(prop); }
    public ArrayList<String> getPropOptions(short prop) { return null; }
    public String getPropString(short prop) { return null; }
    public TiffReader getPropDescriptor(short prop) { return null; }

    // ---- commands (async; the listener hears the PTP response code; null allowed) ----
    public void requestPropDescriptor(short prop, DevicePropListener listener) { }
    public void setDeviceProperty(short prop, int value, DevicePropListener listener) { }
    public void widgetSetChoice(short prop, int value, DevicePropListener listener) { setDeviceProperty(prop, value, listener); }
    public void setPropChoiceCallback(short prop, int value, DevicePropListener listener) { setDeviceProperty(prop, value, listener); }
    public void setDevicePropertyArray(short prop, int[] values, DevicePropListener listener) { }
    public void setPropNoArg(short op, DevicePropListener listener, boolean pollAfter) { }
    public void sendOperation(short op, int param, DevicePropListener listener, boolean pollAfter) { }
    public void setPropSingle(short op, int param, DevicePropListener listener, boolean pollAfter) { sendOperation(op, param, listener, pollAfter); }
    public void sendTwoParamOperation(short op, int param1, int param2, DevicePropListener listener, boolean pollAfter) { }
    public void setPropPair(short op, int param1, int param2, DevicePropListener listener, boolean pollAfter) { sendTwoParamOperation(op, param1, param2, listener, pollAfter); }
    public void capture(DevicePropListener listener) { }
    public void requestDeviceReset(DevicePropListener listener) { capture(listener); }
    public void requestDeviceCallback(SessionStateListener listener) { }
    public void requestCapture(DevicePropListener listener) { }
    public void requestRefresh(boolean liveViewOn) { }
    public void onPropEvent(short prop) { }
    public void awaitEvent(DevicePropListener listener) { }

    // ---- called by the sessions (UsbConnection, NetConnection) ----
    public void postToMain(Runnable task) { }
    public void postDelayed(int delayMillis, Runnable task) { }
    public void openSession(ConnectCallback callback, String endpoint, boolean usb) { }
    public void onDeviceConnected(PtpDeviceInfo info, ConnectCallback callback) { }
    public void getObjectName(short responseCode) { }
    public void notifyStringEventMain(String title, String message) { }
    public void disconnect() { }
    public void onPropValueSet(short prop, int value) { }
    public void onPropIntArray(short prop, int[] allowed) { }
    public void onPropListReceived(short prop, List<Integer> allowed) { }
    public void onPropArrayReceived(short prop, int[] values) { }
    public void setPropOptions(short prop, String current, List<String> options) { }

    // ---- objects (issue 7) ----
    private static final int THUMB_WIDTH = 160;
    private static final int THUMB_HEIGHT = 120;

    private PtpSession session;
    private SessionListener objectEvents;
    private ObjectCache objectCache;
    private final Handler objectHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService objectWorker = Executors.newSingleThreadExecutor();
    private final ArrayList<Integer> objectHandles = new ArrayList<>();
    private final SparseArray<PtpObjectInfo> objectInfos = new SparseArray<>();
    private final SparseArray<Bitmap> thumbnails = new SparseArray<>();
    private final Set<Integer> thumbQueue = Collections.synchronizedSet(new LinkedHashSet<>());

    public PtpManager(Context context, SessionListener events, PreviewController preview) {
        initObjects(context, events);
    }

    private void initObjects(Context context, SessionListener events) {
        objectEvents = events;
        objectCache = new ObjectCache(context.getApplicationContext());
        objectCache.setDeviceId("");
    }

    /** The session the object members talk to. */
    private PtpSession objectSession() {
        return session;
    }

    /**
     * Lists the camera's objects for this device: infos come from the cache or else the camera,
     * rows of objects no longer listed are pruned, and the thumbnails are queued.
     */
    public void loadObjects(String deviceId) {
        objectWorker.execute(() -> {
            PtpSession s = objectSession();
            if (s == null) {
                return;
            }
            try {
                List<Integer> handles = s.getObjectHandles();
                objectCache.setDeviceId(deviceId);
                SparseArray<PtpObjectInfo> infos = new SparseArray<>();
                objectCache.loadObjectInfos(handles, infos, s);
                for (int handle : handles) {
                    if (infos.get(handle) == null) {
                        PtpObjectInfo info = s.getObjectInfo(handle);
                        infos.put(handle, info);
                        objectCache.saveObjectInfo(handle, info);
                    }
                }
                objectCache.refreshAndPrune(new ArrayList<>(handles));
                synchronized (objectInfos) {
                    for (int handle : handles) {
                        objectInfos.put(handle, infos.get(handle));
                    }
                }
                objectHandler.post(() -> {
                    objectHandles.clear();
                    objectHandles.addAll(handles);
                });
                for (int i = handles.size() - 1; i >= 0; i--) {
                    queueThumbnail(handles.get(i), true);
                }
            } catch (DataException | ResultCodeException | CommandException e) {
                Log.w("PtpManager", "object list: " + e.getMessage());
            }
        });
    }

    public void requestObjectInfoThenAdd(int handle) {
        objectWorker.execute(() -> {
            PtpSession s = objectSession();
            if (s == null) {
                return;
            }
            try {
                PtpObjectInfo info = s.getObjectInfo(handle);
                objectCache.saveObjectInfo(handle, info);
                synchronized (objectInfos) {
                    objectInfos.put(handle, info);
                }
                fetchThumbnail(s, handle, true);
                objectHandler.post(() -> {
                    if (!objectHandles.contains(handle)) {
                        objectHandles.add(handle);
                    }
                    if (objectEvents != null) {
                        objectEvents.onObjectAdded(handle);
                    }
                });
            } catch (DataException | ResultCodeException | CommandException e) {
                Log.w("PtpManager", "object " + handle + ": " + e.getMessage());
            }
        });
    }

    public void onObjectRemoved(int handle) {
        objectHandles.remove((Integer) handle);
        synchronized (objectInfos) {
            objectInfos.remove(handle);
        }
        synchronized (thumbnails) {
            thumbnails.remove(handle);
        }
        thumbQueue.remove(handle);
        objectWorker.execute(() -> objectCache.deleteHandle(handle));
        if (objectEvents != null) {
            objectEvents.onObjectRemoved(handle);
        }
    }

    public void removeHandle(int handle) { onObjectRemoved(handle); }

    public void onObjectInfoFetched(int handle, PtpObjectInfo info) {
        synchronized (objectInfos) {
            objectInfos.put(handle, info);
        }
        if (!objectHandles.contains(handle)) {
            objectHandles.add(handle);
        }
        objectWorker.execute(() -> objectCache.saveObjectInfo(handle, info));
    }

    public void onObjectContentChanged(int handle) {
        synchronized (thumbnails) {
            thumbnails.remove(handle);
        }
        queueThumbnail(handle, false);
    }

    public void clearThumbQueue() {
        thumbQueue.clear();
    }

    /** Fetches the thumbnail on the worker unless the queue is cleared first. */
    private void queueThumbnail(int handle, boolean useCache) {
        thumbQueue.add(handle);
        objectWorker.execute(() -> {
            PtpSession s = objectSession();
            if (!thumbQueue.remove(handle) || s == null) {
                return;
            }
            try {
                fetchThumbnail(s, handle, useCache);
            } catch (DataException | ResultCodeException | CommandException e) {
                Log.w("PtpManager", "thumbnail " + handle + ": " + e.getMessage());
            }
        });
    }

    /** The cached thumbnail, or else the camera's, stored with the orientation of the known EXIF. */
    private Bitmap fetchThumbnail(PtpSession s, int handle, boolean useCache) throws DataException, ResultCodeException, CommandException {
        Bitmap thumb = useCache ? objectCache.getThumbnail(handle, THUMB_WIDTH, THUMB_HEIGHT) : null;
        if (thumb == null) {
            byte[] jpeg = s.readBytes(handle, 0);
            if (jpeg != null && jpeg.length > 0) {
                ExifInfo exif = objectCache.getExifData(handle);
                int orientation = exif != null ? exif.orientation : 1;
                objectCache.saveThumbnail(handle, jpeg, orientation);
                thumb = decodeThumbnail(jpeg, THUMB_WIDTH, THUMB_HEIGHT, orientation);
            }
        }
        if (thumb != null) {
            synchronized (thumbnails) {
                thumbnails.put(handle, thumb);
            }
        }
        return thumb;
    }

    /**
     * Downloads the object into file on the worker; the session's parser reads the EXIF from the
     * stream, which is cached and handed to exifListener. done hears on the main thread whether
     * the download went through.
     */
    public void requestDownload(int handle, File file, ParseListener exifListener, DownloadDone done) {
        objectWorker.execute(() -> {
            PtpSession s = objectSession();
            PtpObjectInfo info = getObjectInfo(handle);
            boolean ok = false;
            if (s != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ParseListener parsed = exif -> {
                        objectCache.saveExifData(handle, exif);
                        if (exifListener != null) {
                            objectHandler.post(() -> exifListener.onParsed(exif));
                        }
                    };
                    StreamParser parser = s.createObjectWriter(new ByteArrayOutputStream(), parsed, info != null ? info.getFormatCode() : 0);
                    DataWriter fileWriter = new StreamDataWriter(out);
                    DataWriter writer = parser == null ? fileWriter : (type, total, offset, source, sourceOffset, length) -> {
                        fileWriter.write(type, total, offset, source, sourceOffset, length);
                        parser.write(type, total, offset, source, sourceOffset, length);
                    };
                    s.downloadObject(handle, file, writer, parsed);
                    objectCache.saveFilename(handle, file.getName());
                    ok = true;
                } catch (IOException | DataException | ResultCodeException | CommandException e) {
                    Log.w("PtpManager", "download " + handle + ": " + e.getMessage());
                }
            }
            final boolean result = ok;
            objectHandler.post(() -> done.onDownloaded(handle, result));
        });
    }

    public interface DownloadDone {
        void onDownloaded(int handle, boolean ok);
    }

    /** The object's URL on the image server (or the camera's own), for another app to view. */
    public String getObjectUrl(Context context, int handle) {
        PtpSession s = objectSession();
        return s != null ? s.getDisplayName(context, handle) : null;
    }

    public PtpObjectInfo getObjectInfo(int handle) {
        synchronized (objectInfos) {
            return objectInfos.get(handle);
        }
    }

    public boolean isObjectValid(int handle) {
        PtpSession s = objectSession();
        return s != null && s.isConnected() && getObjectInfo(handle) != null;
    }

    public Bitmap getBitmapFromCache(int handle) {
        synchronized (thumbnails) {
            Bitmap thumb = thumbnails.get(handle);
            if (thumb != null) {
                return thumb;
            }
        }
        return objectCache.getThumbnail(handle, THUMB_WIDTH, THUMB_HEIGHT);
    }

    /** Reads the range on the worker; the listener gets the bytes, or null if reading failed. */
    public void requestPartialBytes(int handle, int offset, int length, DataListener listener) {
        objectWorker.execute(() -> {
            PtpSession s = objectSession();
            byte[] bytes = null;
            if (s != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    s.getPartialObject(handle, offset, length, new StreamDataWriter(out));
                    bytes = out.toByteArray();
                } catch (DataException | ResultCodeException | CommandException e) {
                    Log.w("PtpManager", "partial " + handle + ": " + e.getMessage());
                }
            }
            listener.onDataReceived(bytes);
        });
    }

    /** Decodes at the smallest power-of-two scale that still covers width x height, turned upright. */
    public static Bitmap decodeThumbnail(byte[] jpeg, int width, int height, int orientation) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        int degrees = orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0;
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** "a/b" or a decimal; 0 when absent or unreadable. */
    public static double parseRational(String text) {
        if (text == null) {
            return 0;
        }
        try {
            int slash = text.indexOf('/');
            if (slash < 0) {
                return Double.parseDouble(text);
            }
            return Double.parseDouble(text.substring(0, slash)) / Double.parseDouble(text.substring(slash + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double roundTo(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }
}
