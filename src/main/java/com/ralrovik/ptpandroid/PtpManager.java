/*
 * Runs camera exchanges off the main thread and keeps the state the UI reads. Commands go through
 * operate: it posts them to the "ptp" HandlerThread, maps failures to a PTP response code and
 * posts that code to the listener on the main thread. The same thread runs the self-reposting
 * event-poll and live-view loops. The property store is a set of Hashtables filled by
 * onPropValueSet and its siblings. Object work runs on a single-thread executor against a snapshot
 * of the session, mirrored in an ObjectCache. onDeviceConnected picks the preview source and
 * starts polling, and disconnect stops the loops and clears the store.
 */
package com.ralrovik.ptpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.model.ServiceRegistry;
import app.exif.ExifInfo;
import app.exif.ParseListener;
import app.exif.StreamParser;
import app.exif.tiff.TiffReader;
import camera.settings.CameraProperty;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;
import ptp.stream.StreamDataWriter;

/**
 * The program's hub: owns the session with the camera (UsbConnection for USB and PTP/IP,
 * NetConnection for the HTTP JSON-RPC camera), the property store, the object list and the
 * main-thread dispatch. The session, property and live-view exchanges run on one worker thread,
 * the object work (infos, thumbnails, downloads) on another; the transports take one transaction
 * at a time. Results are posted to the main thread.
 */
public class PtpManager {

    /**
     * Treated as success by operate, and what a listener hears when the operation threw nothing.
     */
    private static final short RESPONSE_OK = 0x2001;
    /**
     * Reported for transport and data failures, which carry no response code of their own.
     */
    private static final short RESPONSE_GENERAL_ERROR = 0x2002;
    private static final short RESPONSE_DEVICE_BUSY = 0x2019;
    /**
     * Delay in milliseconds between event polls, passed to Handler.postDelayed.
     */
    private static final int POLL_INTERVAL = 300;
    private static final int LIVE_VIEW_INTERVAL = 50;

    /**
     * Lets operate run a lambda that throws the PTP exceptions and turn them into a response code.
     */
    private interface Operation {
        void run() throws DataException, ResultCodeException, CommandException;
    }

    private final Context context;
    private final SessionListener events;
    private final PreviewController preview;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every session, property and live-view exchange is posted here, so they run one after another
     * on the "ptp" thread.
     */
    private final Handler worker;
    private final UsbConnection usbConnection;
    /**
     * Volatile because the worker, the object executor and the main thread all read it.
     */
    private volatile PtpSession session;
    private volatile boolean sessionOpen;
    private volatile boolean liveViewOn;
    /**
     * Set by openSession, and read by pickPreviewSource to tell USB from network Canon bodies.
     */
    private boolean usb;
    private PtpDeviceInfo deviceInfo;
    private volatile PreviewSource previewSource;
    /**
     * Property store keyed by property code. values holds the current value, or the option index
     * for string properties, and the other tables hold allowed lists, arrays, option labels,
     * current strings and parsed descriptors.
     */
    private final Hashtable<Short, Integer> values = new Hashtable<>();
    private final Hashtable<Short, ArrayList<Integer>> allowedValues = new Hashtable<>();
    private final Hashtable<Short, int[]> arrays = new Hashtable<>();
    private final Hashtable<Short, ArrayList<String>> options = new Hashtable<>();
    private final Hashtable<Short, String> strings = new Hashtable<>();
    private final Hashtable<Short, TiffReader> descriptors = new Hashtable<>();
    /**
     * Kept as fields so removeCallbacks can cancel pending posts: it matches the same Runnable
     * instance, and a new lambda would not match.
     */
    private final Runnable pollTask = this::pollEvents;
    private final Runnable liveViewTask = this::fetchFrame;

    public PtpManager(Context context, SessionListener events, PreviewController preview) {
        this.context = context;
        this.events = events;
        this.preview = preview;
        HandlerThread thread = new HandlerThread("ptp");
        thread.start();
        worker = new Handler(thread.getLooper());
        usbConnection = new UsbConnection(this);
        objectCache = new ObjectCache(context.getApplicationContext());
        // The cache starts under an empty device id until loadObjects sets the real one.
        objectCache.setDeviceId("");
    }

    // ---- connecting ----
    public void connectUsb(UsbManager manager, int deviceId, ConnectCallback callback) {
        // The session is chosen on the caller's thread before the connect runs, so operations
        // queued meanwhile find it non-null.
        session = usbConnection;
        worker.post(() -> usbConnection.connectUsb(manager, deviceId, callback));
    }

    public void connectNetwork(InetAddress address, ConnectCallback callback) {
        session = usbConnection;
        // The id is read from the preferences before posting, so the worker only does network
        // work.
        byte[] guid = getGuid();
        worker.post(() -> usbConnection.connectNetwork(address, guid, callback));
    }

    /** The 16-byte PTP/IP initiator id, made once and kept in the preferences. */
    private byte[] getGuid() {
        // 32 hex digits from a random UUID: each 64-bit half is formatted with %016x, so negative
        // halves still give 16 digits. Each pair then becomes one byte, so "a3" parses to 163 and
        // is stored as the byte -93.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hex = prefs.getString("ptpip_guid", null);
        if (hex == null) {
            UUID uuid = UUID.randomUUID();
            hex = String.format(Locale.ENGLISH, "%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
            prefs.edit().putString("ptpip_guid", hex).apply();
        }
        byte[] guid = new byte[16];
        for (int i = 0; i < guid.length; i++) {
            guid[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return guid;
    }

    /**
     * The order of the checks matters: a Canon listing operation 0x9128 gets ExtendedPreviewSource
     * whatever its model or transport. Then an EOS M model name, matched case-sensitively, gets
     * the limited source, then a Canon not on USB gets the no-raw source, and only then the
     * default. isOperationSupported needs deviceInfo set first.
     */
    private PreviewSource pickPreviewSource(PtpDeviceInfo info) {
        String manufacturer = info.getManufacturer().toUpperCase(Locale.ENGLISH);
        if (manufacturer.startsWith("CANON")) {
            if (isOperationSupported((short) 0x9128)) {
                return new ExtendedPreviewSource(this);
            } else if (info.getModel().startsWith("Canon EOS M")) {
                return new LimitedPreviewSource(this);
            } else if (!usb) {
                return new NoRawPreviewSource(this);
            }
            return new DefaultPreviewSource(this);
        } else if (manufacturer.startsWith("NIKON")) {
            return new NefPreviewSource(this);
        } else if (manufacturer.startsWith("SONY")) {
            return new HeaderPreviewSource(this);
        }
        return new NullPreviewSource(this);
    }

    // ---- the worker thread ----
    private void operate(DevicePropListener listener, boolean pollAfter, Operation operation) {
        // A null session drops the operation silently, and the listener is not called. Result-code
        // failures keep their own code, and data and command failures become 0x2002.
        worker.post(() -> {
            if (session == null) {
                return;
            }
            short code = RESPONSE_OK;
            try {
                operation.run();
            } catch (ResultCodeException e) {
                code = e.getCode();
            } catch (DataException | CommandException e) {
                code = RESPONSE_GENERAL_ERROR;
            }
            // Removing first keeps a single poll chain. pollEvents reposts itself, so an extra
            // post without the removal would double the polling rate.
            if (pollAfter && sessionOpen) {
                worker.removeCallbacks(pollTask);
                worker.post(pollTask);
            }
            reply(listener, code);
        });
    }

    private void reply(DevicePropListener listener, short code) {
        if (listener != null) {
            mainHandler.post(() -> listener.onDevicePropChanged(code));
        }
    }

    /**
     * A failed response code is only logged and polling goes on. A data or command failure
     * disconnects and ends the chain.
     */
    private void pollEvents() {
        if (!sessionOpen) {
            return;
        }
        try {
            session.pollEvents();
        } catch (ResultCodeException e) {
            e.printStackTrace();
        } catch (DataException | CommandException e) {
            disconnect();
            return;
        }
        worker.postDelayed(pollTask, POLL_INTERVAL);
    }

    /**
     * Each pass fetches and decodes one frame, then reposts itself after LIVE_VIEW_INTERVAL. A
     * null frame from the decoder is dropped. A response-code failure still reschedules, while a
     * data or command failure turns live view off without disconnecting.
     */
    private void fetchFrame() {
        if (!liveViewOn || !sessionOpen) {
            return;
        }
        try {
            byte[] data = session.getRawData();
            LiveViewFrame frame = previewSource.decode(data, false, false);
            if (frame != null) {
                mainHandler.post(() -> preview.setPreviewFrame(frame));
            }
        } catch (ResultCodeException e) {
            // not ready yet: ask again
        } catch (DataException | CommandException e) {
            liveViewOn = false;
            return;
        }
        worker.postDelayed(liveViewTask, LIVE_VIEW_INTERVAL);
    }

    // ---- queries (presenters, preview sources) ----
    public boolean isConnected() { return sessionOpen && session != null && session.isConnected(); }
    public boolean isSessionOpen() { return isConnected(); }
    /**
     * Linear scan of the operations in the device info. It returns false until a device has
     * connected.
     */
    public boolean isOperationSupported(short op) {
        if (deviceInfo == null || deviceInfo.getSupportedOperations() == null) {
            return false;
        }
        for (short supported : deviceInfo.getSupportedOperations()) {
            if (supported == op) {
                return true;
            }
        }
        return false;
    }
    /** Live view is on: the camera locks some settings meanwhile. */
    public boolean isReadOnlySession() { return liveViewOn; }
    public boolean isDofPreviewSupported() { return values.containsKey((short) 0xD1D4); }
    public boolean supportsCapture() { return isOperationSupported((short) 0x100E) || isOperationSupported((short) 0x910F); }
    /**
     * Returns -1 for a property with no stored value.
     */
    public int getPropertyValue(short prop) {
        Integer value = values.get(prop);
        return value == null ? -1 : value;
    }
    public int getPropChoiceIndex(short prop) { return getPropertyValue(prop); }
    public int getPropertyElement(short prop, int index) {
        int[] array = arrays.get(prop);
        // Returns 0 when the property has no array or the index is past its end.
        return array == null || index >= array.length ? 0 : array[index];
    }
    public ArrayList<Integer> getAllowedValues(short prop) { return allowedValues.get(prop); }
    public ArrayList<Integer> getPropList(short prop) { return getAllowedValues(prop); }
    public ArrayList<String> getPropOptions(short prop) { return options.get(prop); }
    public String getPropString(short prop) { return strings.get(prop); }
    public TiffReader getPropDescriptor(short prop) { return descriptors.get(prop); }

    // ---- commands (async; the listener hears the PTP response code; null allowed) ----
    public void requestPropDescriptor(short prop, DevicePropListener listener) {
        // The descriptor is parsed on the worker and stored on the main thread. A null read stores
        // nothing, but the listener still hears 0x2001.
        operate(listener, false, () -> {
            byte[] bytes = usbConnection.getPropBytes(prop);
            if (bytes == null) {
                return;
            }
            TiffReader descriptor = new TiffReader(bytes);
            // A type size above 0 marks a numeric property. Form flag 2 is an enumeration and 1 a
            // range, per the PTP property descriptor.
            boolean numeric = descriptor.getTypeSize() > 0;
            ArrayList<Integer> list = null;
            if (numeric && descriptor.readFormFlag() == 2) {
                list = new ArrayList<>();
                for (int i = 0; i < descriptor.readEnumCount(); i++) {
                    list.add(descriptor.readEntryValue(i));
                }
            } else if (numeric && descriptor.readFormFlag() == 1) {
                // a range: its values from min to max by step
                list = new ArrayList<>();
                // Range from min 0 to max 10 by step 5 gives 0, 5, 10.
                for (int v = descriptor.readRangeMinimum(); v <= descriptor.readRangeMaximum(); v += descriptor.readRangeStep()) {
                    list.add(v);
                }
            }
            ArrayList<String> labels = new ArrayList<>();
            // For an enumerated string property the index list replaces any list built above, so
            // the allowed values are 0 … n-1 and the labels hold the texts.
            if (descriptor.isStringType() && descriptor.readFormFlag() == 2) {
                // a string property's allowed values are its options' indexes
                list = new ArrayList<>();
                for (int i = 0; i < descriptor.readEnumCount(); i++) {
                    labels.add(descriptor.readStringAt(i));
                    list.add(i);
                }
            }
            // Non-numeric properties get -1 here. Their value comes from setPropOptions as the
            // index of the current string.
            int value = numeric ? descriptor.readCurrentValue() : -1;
            ArrayList<Integer> allowed = list;
            // The store is written on the main thread, where the presenters read it.
            mainHandler.post(() -> {
                descriptors.put(prop, descriptor);
                if (numeric) {
                    onPropValueSet(prop, value);
                } else if (!labels.isEmpty()) {
                    setPropOptions(prop, descriptor.readCurrentString(), labels);
                }
                if (allowed != null) {
                    onPropListReceived(prop, allowed);
                }
            });
        });
    }
    public void setDeviceProperty(short prop, int value, DevicePropListener listener) {
        // When option labels are stored, value is an index into them and the label string is sent.
        // Otherwise the descriptor's type size picks the width, and 4 bytes are used when no
        // descriptor is stored. With size 2, a value of 70000 is cast to the short 4464.
        operate(listener, false, () -> {
            ArrayList<String> labels = options.get(prop);
            TiffReader descriptor = descriptors.get(prop);
            int size = descriptor == null ? 4 : descriptor.getTypeSize();
            if (labels != null) {
                session.setDevicePropString(prop, labels.get(value));
            } else if (size == 1) {
                session.setDevicePropByte(prop, (byte) value);
            } else if (size == 2) {
                session.setDevicePropShort(prop, (short) value);
            } else {
                session.setDevicePropInt(prop, value);
            }
        });
    }
    public void widgetSetChoice(short prop, int value, DevicePropListener listener) { setDeviceProperty(prop, value, listener); }
    public void setPropChoiceCallback(short prop, int value, DevicePropListener listener) { setDeviceProperty(prop, value, listener); }
    public void setPropertyValue(CameraProperty property, DevicePropListener listener) { setDeviceProperty(property.propertyCode, property.value, listener); }
    public void setDevicePropertyArray(short prop, int[] values, DevicePropListener listener) {
        operate(listener, false, () -> session.setDevicePropArray(prop, values));
    }
    public void sendOperation(short op, DevicePropListener listener, boolean pollAfter) {
        // Sends the operation with an empty parameter array.
        operate(listener, pollAfter, () -> session.sendDataArray(op, new int[0]));
    }
    public void sendOperation(short op, int param, DevicePropListener listener, boolean pollAfter) {
        operate(listener, pollAfter, () -> session.sendDataArray(op, new int[]{param}));
    }
    public void sendTwoParamOperation(short op, int param1, int param2, DevicePropListener listener, boolean pollAfter) {
        operate(listener, pollAfter, () -> session.sendDataArray(op, new int[]{param1, param2}));
    }
    public void capture(DevicePropListener listener) {
        // With no preview source, nothing is sent and the listener is never called.
        if (previewSource != null) {
            previewSource.startCapture(listener);
        }
    }
    /** Nikon DeviceReady: onStarted when ready, onStopped while busy. */
    public void requestDeviceCallback(SessionStateListener listener) {
        // Ready is assumed unless the camera answers with a device-busy code. Other failures, or a
        // camera without 0x90C8, count as ready.
        worker.post(() -> {
            boolean ready = true;
            if (session != null && isOperationSupported((short) 0x90C8)) {
                try {
                    session.sendDataArray((short) 0x90C8, new int[0]);
                } catch (ResultCodeException e) {
                    ready = e.getCode() != RESPONSE_DEVICE_BUSY;
                } catch (DataException | CommandException e) {
                    e.printStackTrace();
                }
            }
            boolean started = ready;
            mainHandler.post(() -> {
                if (started) {
                    listener.onStarted();
                } else {
                    listener.onStopped();
                }
            });
        });
    }
    /** Starts live view; frames are then fetched in a loop and handed to the preview. */
    public void startLiveView(DevicePropListener listener) {
        // liveViewOn is set only after startLiveView succeeds. The removal before the post keeps a
        // single frame loop.
        operate(listener, false, () -> {
            session.startLiveView();
            liveViewOn = true;
            worker.removeCallbacks(liveViewTask);
            worker.post(liveViewTask);
        });
    }
    public void setLiveView(boolean liveViewOn) {
        if (liveViewOn) {
            startLiveView(null);
            return;
        }
        // The flag and the pending frame are cleared before stopLiveView, so no frame is fetched
        // in between and the loop stays stopped even if the stop fails.
        operate(null, false, () -> {
            this.liveViewOn = false;
            worker.removeCallbacks(liveViewTask);
            session.stopLiveView();
        });
    }
    public void requestPropValue(short prop) {
        operate(null, false, () -> {
            // The value fetched on the worker is stored and announced on the main thread.
            int value = session.getDevicePropValue(prop);
            mainHandler.post(() -> onPropValueSet(prop, value));
        });
    }
    public void awaitEvent(DevicePropListener listener) {
        // One event poll on the worker, with its response code passed to the listener.
        operate(listener, false, () -> session.pollEvents());
    }

    // ---- called by the sessions (UsbConnection, NetConnection) ----
    public void postToMain(Runnable task) { mainHandler.post(task); }
    /**
     * Runs the task on the session worker thread.
     */
    public void postDelayed(int delayMillis, Runnable task) { worker.postDelayed(task, delayMillis); }
    public void openSession(ConnectCallback callback, String endpoint, boolean usb) {
        this.usb = usb;
        // Only the usbConnection session refreshes its device info here. Otherwise just the usb
        // flag is recorded.
        if (session == usbConnection) {
            worker.post(() -> usbConnection.refreshDeviceInfo(usb, callback, true));
        }
    }
    public void onDeviceConnected(PtpDeviceInfo info, ConnectCallback callback) {
        // deviceInfo is set before pickPreviewSource, which consults isOperationSupported.
        // sessionOpen is set before pollTask is posted, since pollEvents returns at once while it
        // is false.
        deviceInfo = info;
        previewSource = pickPreviewSource(info);
        sessionOpen = true;
        events.open();
        callback.onEvent(info);
        previewSource.prepare();
        worker.post(pollTask);
    }
    public void reportResponseCode(short responseCode) {
        // The & 0xffff prints a negative short as four digits: (short) 0xA001 shows as 0xA001, not
        // 0xFFFFA001.
        events.onNotice("Error", String.format(Locale.ENGLISH, "Response code 0x%04X", responseCode & 0xffff));
    }
    public void notifyStringEventMain(String title, String message) {
        mainHandler.post(() -> events.onNotice(title, message));
    }
    public void disconnect() {
        // The loops are cancelled and the session disconnected on the worker, after any queued
        // operations. The store is cleared afterwards on the main thread, where it is read.
        worker.post(() -> {
            liveViewOn = false;
            worker.removeCallbacks(pollTask);
            worker.removeCallbacks(liveViewTask);
            if (session != null) {
                session.disconnect();
            }
            mainHandler.post(() -> {
                sessionOpen = false;
                deviceInfo = null;
                if (previewSource != null) {
                    previewSource.release();
                }
                previewSource = null;
                values.clear();
                allowedValues.clear();
                arrays.clear();
                options.clear();
                strings.clear();
                descriptors.clear();
                events.close();
            });
        });
    }
    public void onPropValueSet(short prop, int value) {
        // Stores the value first, so a listener reading getPropertyValue sees the new one.
        values.put(prop, value);
        events.onPropValueChanged(prop, value);
    }
    public void onPropIntArray(short prop, int[] allowed) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int value : allowed) {
            list.add(value);
        }
        onPropListReceived(prop, list);
    }
    public void onPropListReceived(short prop, List<Integer> allowed) {
        // Stores its own copy, so later changes to the caller's list do not reach the store.
        ArrayList<Integer> list = new ArrayList<>(allowed);
        allowedValues.put(prop, list);
        events.onPropListChanged(prop, list);
    }
    public void onPropArrayReceived(short prop, int[] values) {
        arrays.put(prop, values);
        // The stored value of an array property is its length: [5, 7, 9] records 3, and the
        // elements are read through getPropertyElement.
        onPropValueSet(prop, values.length);
    }
    public void setPropOptions(short prop, String current, List<String> options) {
        // The current string is kept even with no options. The value becomes its index in the
        // options, or -1 when it is not among them.
        strings.put(prop, current);
        // NetConnection passes back the options held for the property: none before its first list
        if (options != null) {
            this.options.put(prop, new ArrayList<>(options));
            onPropValueSet(prop, options.indexOf(current));
        }
    }

    // ---- objects ----
    private static final int THUMB_WIDTH = 160;
    private static final int THUMB_HEIGHT = 120;

    private final ObjectCache objectCache;
    /**
     * One thread serialises every object task, apart from the session worker.
     */
    private final ExecutorService objectWorker = Executors.newSingleThreadExecutor();
    private final ArrayList<Integer> objectHandles = new ArrayList<>();
    /**
     * Read and written from both the object thread and other threads, so every access locks the
     * array itself.
     */
    private final SparseArray<PtpObjectInfo> objectInfos = new SparseArray<>();
    private final SparseArray<Bitmap> thumbnails = new SparseArray<>();
    /**
     * Membership marks a thumbnail fetch as pending. The set ignores duplicates, so two queueings
     * of a handle before it runs give a single fetch: the first task removes it, and the second
     * finds it absent.
     */
    private final Set<Integer> thumbQueue = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Lists the camera's objects for this device: infos come from the cache or else the camera,
     * rows of objects no longer listed are pruned, and the thumbnails are queued.
     */
    public void loadObjects(String deviceId) {
        objectWorker.execute(() -> {
            // The session is taken once, so the whole listing uses one session even if the field
            // changes meanwhile.
            PtpSession s = session;
            if (s == null) {
                return;
            }
            try {
                List<Integer> handles = s.getObjectHandles();
                // Set before the load so cached infos are looked up per device.
                objectCache.setDeviceId(deviceId);
                SparseArray<PtpObjectInfo> infos = new SparseArray<>();
                objectCache.loadObjectInfos(handles, infos, s);
                // Only handles the cache could not fill are fetched from the camera and then
                // saved. Any failure abandons the whole listing with a log line.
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
                // objectHandles is replaced on the main thread.
                mainHandler.post(() -> {
                    objectHandles.clear();
                    objectHandles.addAll(handles);
                });
                // Queued from the last handle to the first, so the last-listed objects get their
                // thumbnails first.
                for (int i = handles.size() - 1; i >= 0; i--) {
                    queueThumbnail(handles.get(i), true);
                }
            } catch (DataException | ResultCodeException | CommandException e) {
                Log.w("PtpManager", "object list: " + e.getMessage());
            }
        });
    }

    public void requestObjectInfoThenAdd(int handle) {
        // The thumbnail is fetched directly, not through the queue, before the handle is added and
        // announced on the main thread. A handle already listed is not added twice.
        objectWorker.execute(() -> {
            PtpSession s = session;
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
                mainHandler.post(() -> {
                    if (!objectHandles.contains(handle)) {
                        objectHandles.add(handle);
                    }
                    if (events != null) {
                        events.onObjectAdded(handle);
                    }
                });
            } catch (DataException | ResultCodeException | CommandException e) {
                Log.w("PtpManager", "object " + handle + ": " + e.getMessage());
            }
        });
    }

    public void onObjectRemoved(int handle) {
        // The cast makes this List.remove(Object), removing the handle value, not the element at
        // that index.
        objectHandles.remove((Integer) handle);
        synchronized (objectInfos) {
            objectInfos.remove(handle);
        }
        synchronized (thumbnails) {
            thumbnails.remove(handle);
        }
        // Dropping the queue entry makes a pending fetch for this handle return without reading.
        thumbQueue.remove(handle);
        // The cache delete runs on the object thread, after object tasks already queued.
        objectWorker.execute(() -> objectCache.deleteHandle(handle));
        if (events != null) {
            events.onObjectRemoved(handle);
        }
    }

    public void removeHandle(int handle) { onObjectRemoved(handle); }

    /**
     * Stores the info at once and saves it to the cache on the object thread.
     */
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
        // The memory thumbnail is dropped, and the refetch skips the disk cache so the changed
        // content is read from the camera.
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
            PtpSession s = session;
            // remove returns false when the queue was cleared or another task took this handle,
            // and the fetch is then skipped.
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
        // When the cache is skipped or misses, the camera's JPEG is read. It is saved with the
        // cached EXIF orientation, or 1 when no EXIF is cached, and decoded upright. An empty or
        // null reply leaves no thumbnail.
        Bitmap thumb = useCache ? objectCache.getThumbnail(handle, THUMB_WIDTH, THUMB_HEIGHT) : null;
        if (thumb == null) {
            byte[] jpeg = s.readThumbnail(handle, 0);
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
            PtpSession s = session;
            // A missing info gives format code 0 for choosing the parser.
            PtpObjectInfo info = getObjectInfo(handle);
            boolean ok = false;
            if (s != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ParseListener parsed = exif -> {
                        objectCache.saveExifData(handle, exif);
                        if (exifListener != null) {
                            mainHandler.post(() -> exifListener.onParsed(exif));
                        }
                    };
                    // The parser writes into a throwaway buffer: it only has to see the bytes to
                    // report the EXIF.
                    StreamParser parser = s.createObjectWriter(new ByteArrayOutputStream(), parsed, info != null ? info.getFormatCode() : 0);
                    StreamDataWriter fileWriter = new StreamDataWriter(out);
                    // Each chunk goes to the file first and then to the parser. Without a parser
                    // the file writer is used alone.
                    DataWriter writer = parser == null ? fileWriter : (type, total, offset, source, sourceOffset, length) -> {
                        fileWriter.write(type, total, offset, source, sourceOffset, length);
                        parser.write(type, total, offset, source, sourceOffset, length);
                    };
                    s.downloadObject(handle, file, writer, parsed);
                    // Runs before the filename is cached and success is reported. Any exception
                    // leaves ok false.
                    fileWriter.check();
                    objectCache.saveFilename(handle, file.getName());
                    ok = true;
                } catch (IOException | DataException | ResultCodeException | CommandException e) {
                    Log.w("PtpManager", "download " + handle + ": " + e.getMessage());
                }
            }
            final boolean result = ok;
            // done is always called on the main thread, even when no session exists.
            mainHandler.post(() -> done.onDownloaded(handle, result));
        });
    }

    public interface DownloadDone {
        void onDownloaded(int handle, boolean ok);
    }

    /** The object's URL on the image server (or the camera's own), for another app to view. */
    public String getObjectUrl(Context context, int handle) {
        PtpSession s = session;
        // Null when no session exists.
        return s != null ? s.getObjectUrl(context, handle) : null;
    }

    public PtpObjectInfo getObjectInfo(int handle) {
        synchronized (objectInfos) {
            return objectInfos.get(handle);
        }
    }

    public boolean isObjectValid(int handle) {
        PtpSession s = session;
        return s != null && s.isConnected() && getObjectInfo(handle) != null;
    }

    public Bitmap getBitmapFromCache(int handle) {
        synchronized (thumbnails) {
            Bitmap thumb = thumbnails.get(handle);
            if (thumb != null) {
                return thumb;
            }
        }
        // A disk-cache hit is returned but not added to the memory map.
        return objectCache.getThumbnail(handle, THUMB_WIDTH, THUMB_HEIGHT);
    }

    /** Reads the range on the worker; the listener gets the bytes, or null if reading failed. */
    public void requestPartialBytes(int handle, int offset, int length, DataListener listener) {
        objectWorker.execute(() -> {
            PtpSession s = session;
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
            // The listener is called on the object thread, not the main thread, with null when no
            // session exists or the read failed.
            listener.onDataReceived(bytes);
        });
    }

    /** Decodes at the smallest power-of-two scale that still covers width x height, turned upright. */
    public static Bitmap decodeThumbnail(byte[] jpeg, int width, int height, int orientation) {
        // A bounds-only decode gives the source size. The sample size then doubles while a further
        // halving still covers the target in both dimensions. For 640×480 to 160×120: 1 becomes 2,
        // then 4, and stops since 80 < 160, so the bitmap is 160×120.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees. Any other value leaves the
        // bitmap as decoded.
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
            // "1/250" gives 0.004. A zero denominator follows double division, giving Infinity, or
            // NaN for "0/0", not an exception.
            return Double.parseDouble(text.substring(0, slash)) / Double.parseDouble(text.substring(slash + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double roundTo(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        // roundTo(3.14159, 2): 314.159 rounds to 314, then 314 / 100 = 3.14.
        return Math.round(value * scale) / scale;
    }

    // ---- Wi-Fi: the HTTP JSON-RPC camera ----

    /** Connects the JSON-RPC camera on a worker thread; its NetConnection is the session. */
    public void connectRemoteApi(ServiceRegistry registry, ConnectCallback callback) {
        NetConnection net = new NetConnection(this);
        // The session is set before the thread starts. initSession runs only when connectCamera
        // reports success.
        session = net;
        new Thread(() -> {
            if (net.connectCamera(registry, callback, context)) {
                net.initSession(registry, callback);
            }
        }).start();
    }
}
