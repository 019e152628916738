/*
 * Runs one camera session over either a USB device or a network link, behind the PtpSession
 * interface. connectUsb or connectNetwork stores a TransferApi and wraps it in a TransferClient.
 * refreshDeviceInfo must then run: it reads the device info and chooses a PtpConnection strategy
 * from the manufacturer and model strings. Property, live-view, listing and event calls go through
 * that strategy, while object transfers mostly call the client directly. Results and events reach
 * PtpManager as tasks passed to its postToMain, so the listeners do not run on the calling thread.
 * getObjectUrl starts an HTTP server over the session the first time it is needed.
 */
package com.ralrovik.ptpandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcel;
import android.util.Log;

import app.resources.ObjectChecks;
import app.transfer.api.TransferApi;
import web.http.server.HttpServer;
import camera.ptp.protocol.transport.TransferClient;
import camera.ptp.protocol.transport.ip.NetworkLink;
import camera.ptp.protocol.transport.ip.NetworkTransferApi;
import camera.ptp.protocol.transport.usb.UsbDataLink;
import camera.ptp.protocol.transport.usb.UsbTransferApi;
import ptp.stream.DataWriter;
import ptp.stream.StreamDataWriter;
import ptp.error.CommandException;
import ptp.error.ConnectionException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import app.exif.tiff.DeviceInfoPacket;
import app.exif.tiff.ObjectInfoPacket;
import app.exif.tiff.PtpPacket;
import app.exif.ParseListener;
import app.exif.StreamParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import app.camera.util.WifiApChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-session state shared by every method: the link (transfer), its client wrapper, the
 * chosen strategy (connection), the parsed device info and the lazily started image server.
 */
class UsbConnection implements PtpSession {

    /**
     * Null until a connect call returns a link; every later connect attempt overwrites it,
     * including with null.
     */
    private TransferApi transfer;

    /**
     * Replaced on each successful refreshDeviceInfo and captured by the DeviceInfoAdapter posted
     * to the manager.
     */
    private DeviceInfoPacket deviceInfo;

    /**
     * Created by startServer on the first getObjectUrl call; disconnect stops it and sets it back
     * to null.
     */
    private HttpServer server;
    /**
     * Assigned only in refreshDeviceInfo, so it stays null after connecting until device info has
     * been read.
     */
    private PtpConnection connection;
    /**
     * Rebuilt by a connect call whenever that call yields a non-null transfer, even one that is
     * not active.
     */
    private TransferClient client;

    /**
     * Set only when a connect leaves an active link; pickConnection hands it to the strategy
     * constructors that take it.
     */
    private boolean usb;
    /**
     * Set by startServer and reused by getObjectUrl to build every object URL.
     */
    private String host;
    private PtpManager ptp;

    UsbConnection(PtpManager ptp) {
        this.ptp = ptp;
    }

    /**
     * Missing or short device info (under 10 bytes) gets the no-op strategy. Otherwise the first
     * manufacturer prefix that matches picks a branch, and the model string picks within it. Each
     * branch ends in a default, and an unknown manufacturer also falls back to the no-op strategy.
     */
    private PtpConnection pickConnection(DeviceInfoPacket deviceInfo, boolean usb) {
        if (deviceInfo == null || deviceInfo.getLength() < 10) {
            return new NoOpPtpOperations();
        }
        // Upper-casing with Locale.ENGLISH keeps the prefix match independent of the device's
        // locale; a default-locale upper-case could turn a lowercase i into a different letter.
        String manufacturer = deviceInfo.getManufacturer().toUpperCase(Locale.ENGLISH);
        String model = deviceInfo.getModel();
        // Exact model names are tested before the prefix tests, so those models never reach the
        // prefix branches. A model matching none of the tests gets the branch default below.
        if (manufacturer.startsWith("CANON")) {
            if (model.equals("Canon EOS 1300D") ||
                    model.equals("Canon EOS Rebel T6") ||
                    model.equals("Canon EOS Kiss X80") ||
                    model.equals("Canon EOS 1500D") ||
                    model.equals("Canon EOS 2000D") ||
                    model.equals("Canon EOS Kiss X90") ||
                    model.equals("Canon EOS Rebel T7") ||
                    model.equals("Canon EOS 3000D") ||
                    model.equals("Canon EOS 4000D")) {
                return new DelayedPtpSession(usb);
            } else if (model.startsWith("Canon EOS M")) {
                return new LowResEvfSession(usb);
            } else if (model.startsWith("Canon EOS-1D")) {
                return new HighResEvfSession(usb);
            } else if (model.equals("Canon EOS 5D") ||
                    model.equals("Canon EOS 5D Mark II") ||
                    model.equals("Canon EOS 5D Mark III")) {
                return new HighResEvfSession(usb);
            } else if (model.equals("Canon EOS R") ||
                    model.equals("Canon EOS RP")) {
                return new LargeChunkSession(usb);
            }


            return new CanonDefaultSession(usb);
        } else if (manufacturer.startsWith("NIKON")) {
            // Only a model string beginning with "Z" gets PtpDefaultHandler; every other model of
            // this manufacturer gets StandardPtpOperations.
            if (model.startsWith("Z")) {
                return new PtpDefaultHandler();
            } else {
                return new StandardPtpOperations();
            }
        } else if (manufacturer.startsWith("SONY")) {
            return new StreamingPtpOperations();
        }
        return new NoOpPtpOperations();
    }

    /**
     * Resolves the local address and starts the image server on port 8764, which getObjectUrl
     * hard-codes as well. An IOException is only printed, so callers get no signal that the server
     * is down.
     */
    private void startServer(Context context) {
        this.host = resolveHost(context);
        // For this literal address no server is started, but host keeps the value, so getObjectUrl
        // still builds URLs from it.
        if ("0.0.0.0.".equals(host)) {
            return;
        }
        try {
            server = new PtpImageServer(context, ptp, host, 8764);
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the attached devices for the requested id and skips any device without permission. It
     * opens interface 0 of the first match, wraps it in a USB transfer and runs its connect
     * handshake. Each failure posts a message to the sink and returns null. If no device matches,
     * null comes back with no message at all.
     */
    @SuppressLint("NewApi")
    private TransferApi openUsbDevice(UsbManager manager, int deviceId, ConnectCallback sink) {
        TransferApi transfer = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (deviceId != device.getDeviceId()) {
                continue;
            }
            if (!manager.hasPermission(device)) {
                continue;
            }
            // The product name is only read on API 21 and later; older systems pass an empty
            // string to connect.
            String productName = "";
            if (Build.VERSION.SDK_INT >= 21) {
                productName = device.getProductName();
            }
            int interfaceCount = device.getInterfaceCount();
            if (interfaceCount == 0) {
                ptp.postToMain(() -> sink.onMessage("No usb interface found"));
                return null;
            }
            // Only the first interface is used, whatever the device's interface count.
            UsbInterface iface = device.getInterface(0);
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                ptp.postToMain(() -> sink.onMessage("Cannot open usb connection"));
                return null;
            }
            UsbDeviceLink link = new UsbDeviceLink(connection, iface);
            transfer = new UsbTransferApi(new UsbDataLink(link));
            try {
                transfer.connect(null, productName, null);
            } catch (ConnectionException e) {
                ptp.postToMain(() -> sink.onMessage("Initializing usb device failed"));
                return null;
            }
            // Stops after the first device that matches and opens, so at most one device is
            // connected.
            break;
        }
        if (transfer == null) {
            return null;
        }

        // The peer name is copied into a local variable so the posted lambda captures a value
        // rather than reading the link later.
        String hosts = transfer.getPeerName();
        ptp.postToMain(() -> ptp.openSession(sink, hosts, true));
        return transfer;
    }

    /**
     * Connects to port 15740 at the given address, sending the guid. The connect callback posts
     * sink.start to the main thread. On success it posts openSession with the non-USB flag and
     * returns the link; on failure it cancels the link and returns null.
     */
    private TransferApi openNetwork(InetAddress address, byte[] guid, ConnectCallback sink) {
        boolean connected;
        boolean failing;
        TransferApi transfer;
        NetworkLink networkLink = new NetworkLink(address, 15740);
        transfer = new NetworkTransferApi(networkLink);
        connected = true;
        failing = true;
        try {
            transfer.connect(guid, "PhotoBridge", () -> ptp.postToMain(() -> sink.start()));
        } catch (ConnectionException e) {
            ConnectionException.Reason reason = e.getReason();
            // Only the NotAcknowledged reason leaves failing true, which leads to sink.stop below.
            // Every other reason sends an empty message to sink.onMessage instead.
            failing = reason == ConnectionException.Reason.NotAcknowledged;
            connected = false;
        }

        if (connected) {
            String hosts = transfer.getPeerName();
            ptp.postToMain(() -> ptp.openSession(sink, hosts, false));
            return transfer;
        }
        // connection failed
        transfer.cancel();
        if (failing) {
            ptp.postToMain(() -> sink.stop());
            return null;
        }
        ptp.postToMain(() -> sink.onMessage(""));

        return null;
    }

    private String resolveHost(Context context) {
        return WifiApChecker.getHostAddress(context);
    }

    @Override
    public boolean isConnected() {
        return transfer != null && transfer.isActive();
    }

    /**
     * Refuses, returning false and changing nothing, while an active link exists. Otherwise it
     * replaces transfer with the result of openUsbDevice. The usb flag changes only for an active
     * link, and a client is built for any non-null link. The return value is whether the new link
     * is active.
     */
    boolean connectUsb(UsbManager manager, int deviceId, ConnectCallback sink) {
        if (transfer != null && transfer.isActive()) {
            return false;
        }
        transfer = openUsbDevice(manager, deviceId, sink);
        if (transfer != null && transfer.isActive()) {
            usb = true;
        }
        if (transfer != null) {
            client = new TransferClient(transfer);
        }
        return transfer != null && transfer.isActive();
    }

    /**
     * The network counterpart of connectUsb with the same guard and the same field updates; it
     * clears the usb flag instead of setting it.
     */
    boolean connectNetwork(InetAddress address, byte[] guid, ConnectCallback sink) {
        if (transfer != null && transfer.isActive()) {
            return false;
        }
        transfer = openNetwork(address, guid, sink);

        if (transfer != null && transfer.isActive()) {
            usb = false;
        }
        if (transfer != null) {
            client = new TransferClient(transfer);
        }
        return transfer != null && transfer.isActive();
    }

    /**
     * Reads the property through the strategy and returns the int at offset 0. A null packet
     * becomes a ResultCodeException with a fixed code, so callers see a single error path.
     */
    @Override
    public int getDevicePropValue(short propertyCode) throws DataException, ResultCodeException, CommandException {
        PtpPacket packet = connection.getProperty(client, propertyCode);
        if (packet == null) {
            throw new ResultCodeException((short) 8194);
        }

        return packet.getInt(0);
    }

    @Override
    public StreamParser createObjectWriter(OutputStream outputStream, ParseListener parseListener, short dataPacketCode) {
        return connection.createReceiver(outputStream, parseListener, dataPacketCode);
    }

    /**
     * Queries the client directly rather than the strategy and returns null when no packet comes
     * back.
     */
    @Override
    public PtpObjectInfo getObjectInfo(int objectHandle) throws DataException, ResultCodeException, CommandException {
        PtpPacket packet = client.getObjectInfo(objectHandle);
        if (packet == null) {
            return null;
        }

        ObjectInfoPacket info = new ObjectInfoPacket(packet);
        return new ObjectInfoAdapter(info);
    }

    @Override
    public String getObjectUrl(Context context, int objectHandle) {
        if (server == null || !server.isAlive()) {
            startServer(context);
        }
        PtpObjectInfo info = ptp.getObjectInfo(objectHandle);
        if (info == null) {
            return "http://" + host + ":8764/" + objectHandle;
        }
        return "http://" + host + ":8764/" + info.getFileName() + "?handle=" + objectHandle;
    }

    /**
     * Does nothing when not connected. Otherwise it caps the request at the strategy's chunk size:
     * asking for 5000 bytes with a 1000-byte chunk size reads only 1000 from offset.
     */
    @Override
    public void getPartialObject(int objectHandle, int offset, int maxCount, DataWriter dataWriter) throws DataException, ResultCodeException, CommandException {
        if (!isConnected()) {
            return;
        }
        int chunkSize = connection.getChunkSize();
        maxCount = Math.min(maxCount, chunkSize);
        client.readPartial(objectHandle, offset, maxCount, dataWriter);
    }

    /**
     * Goes through the strategy's readObject, unlike readObject below, which calls the client
     * directly; it returns silently before device info is read.
     */
    void writeObject(int objectHandle, DataWriter dataWriter) throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.readObject(client, objectHandle, dataWriter);
    }

    /**
     * Opening the stream creates or truncates targetFile. With no writer supplied, the data goes
     * into that file through a StreamDataWriter. A caller-supplied writer receives the data
     * instead, and the file is left empty. check() runs only when the writer is a
     * StreamDataWriter. Any IOException is rethrown as a DataException carrying its message.
     */
    @Override
    public void downloadObject(int objectHandle, File targetFile, DataWriter writer, ParseListener listener) throws DataException, ResultCodeException, CommandException {
        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            if (writer == null) {
                writer = new StreamDataWriter(outputStream);
            }
            client.downloadObject(objectHandle, writer);
            if (writer instanceof StreamDataWriter) {
                ((StreamDataWriter) writer).check();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new DataException("IOException downloadObject " + e.getMessage());
        }
    }

    /**
     * Each of the five setters silently does nothing until refreshDeviceInfo has chosen a
     * strategy; after that, the strategy encodes the value for this camera.
     */
    @Override
    public void setDevicePropByte(short propertyCode, byte propValue) throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.setPropertyByte(client, propertyCode, propValue);
    }

    @Override
    public void setDevicePropInt(short propertyCode, int propValue) throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.setPropertyInt(client, propertyCode, propValue);
    }

    @Override
    public void setDevicePropString(short propertyCode, String propValue) throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.setPropertyString(client, propertyCode, propValue);
    }

    @Override
    public void setDevicePropShort(short propertyCode, short propValue) throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.setPropertyShort(client, propertyCode, propValue);
    }

    @Override
    public void setDevicePropArray(short propertyCode, int[] propValue) throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.setPropertyArray(client, propertyCode, propValue);
    }

    /**
     * Requires an active link. It reads device info through the client, parses it, chooses the
     * strategy and posts onDeviceConnected. Data or command errors, and OutOfMemoryError, are
     * reported; with reack set, it retries once with controlTransfer flipped. For example, (true,
     * cb, true) failing leads to a 500 ms wait, then (false, cb, false), and a second failure
     * calls ptp.disconnect. ResultCodeException only reports its code and is never retried.
     */
    public void refreshDeviceInfo(boolean controlTransfer, final ConnectCallback callback, boolean reack) {
        if (transfer == null) {
            return;
        }
        if (!transfer.isActive()) {
            return;
        }
        try {
            PtpPacket packet = client.getDeviceInfo(controlTransfer);
            if (packet == null) {
                // A missing packet is reported as a fixed response code, and the existing strategy
                // and device info are kept.
                this.ptp.postToMain(() -> this.ptp.reportResponseCode((short) 8199));
                return;
            }
            // The only place the strategy is assigned, so every method that uses connection
            // depends on this call having succeeded at least once.
            deviceInfo = new DeviceInfoPacket(packet);
            connection = pickConnection(deviceInfo, usb);
            ptp.postToMain(() -> this.ptp.onDeviceConnected(new DeviceInfoAdapter(deviceInfo), callback));
        } catch (DataException | CommandException | OutOfMemoryError e) {
            this.ptp.notifyStringEventMain("Exception", "devinfo:" + e.getMessage());
            e.printStackTrace();
            // Avoid retry for two times
            if (reack) {
                try {
                    // The wait blocks whichever thread called this method; an interrupt is
                    // swallowed and the retry still runs.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                refreshDeviceInfo(!controlTransfer, callback, false);
            } else {
                this.ptp.disconnect();
            }
        } catch (ResultCodeException e) {
            short code = e.getCode();
            this.ptp.postToMain(() -> this.ptp.reportResponseCode(code));
        }
    }

    @Override
    public byte[] readThumbnail(int objectHandle, int objectSize) throws DataException, ResultCodeException, CommandException {
        PtpPacket packet = client.getThumb(objectHandle, objectSize);
        if (packet == null) {
            return null;
        }
        return packet.getBytes();
    }

    /**
     * Sends a fixed operation code with a one-element parameter array holding the handle.
     */
    @Override
    public void deleteObject(int objectHandle) throws DataException, ResultCodeException, CommandException {
        client.sendDataArray((short) 4107, new int[]{objectHandle});
    }

    void readObject(int objectHandle, DataWriter writer) throws DataException, ResultCodeException, CommandException {
        client.readObject(objectHandle, writer);
    }

    @Override
    public void sendDataArray(short code, int[] array) throws DataException, ResultCodeException, CommandException {
        client.sendDataArray(code, array);
    }

    /**
     * Fetches pending events through the strategy and dispatches on each code the strategy
     * extracts. It returns true if any recognised code was handled; unrecognised codes leave the
     * result unchanged. Notifications are posted to the main thread, but the object-info and
     * property cases make further blocking requests on the calling thread first. Without a
     * strategy it returns false.
     */
    @Override
    public boolean pollEvents() throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return false;
        }
        boolean retry = false;
        for (PtpPacket event : connection.listEvents(client)) {
            // Can't decode
            if (event.getLength() < 6) {
                continue;
            }
            short code = (short) connection.getCodeOf(event);

            switch (code) {
                case -15999:
                case -15961: {
                    // These two codes carry the handle at offset 8; the next pair reads it at
                    // offset 2, so the two groups use different layouts.
                    final int handle = event.getInt(8);
                    ObjectChecks.requireValid("added: " + handle);
                    ptp.postToMain(() -> ptp.requestObjectInfoThenAdd(handle));
                    retry = true;
                }
                break;
                case 16386:
                case -16127: {
                    final int handle = event.getInt(2);
                    ObjectChecks.requireValid("added: " + handle);
                    ptp.postToMain(() -> ptp.requestObjectInfoThenAdd(handle));
                    retry = true;
                }
                break;
                case -15998: {
                    final int handle = event.getInt(8);
                    ObjectChecks.requireValid("removed: " + handle);
                    ptp.postToMain(() -> ptp.onObjectRemoved(handle));
                    retry = true;
                }
                break;
                case 16387: {
                    final int handle = event.getInt(2);
                    ObjectChecks.requireValid("removed: " + handle);
                    ptp.postToMain(() -> ptp.onObjectRemoved(handle));
                    retry = true;
                }
                break;
                case -15993:
                case 16391:
                case -15960: {
                    final int handle = event.getInt(8);
                    ObjectChecks.requireValid("object info changed " + handle);
                    // The object info is fetched right away, before posting; a null packet skips
                    // the notification but the event still counts as handled.
                    PtpPacket packet = client.getObjectInfo(handle);
                    if (packet != null) {
                        ptp.postToMain(() -> ptp.onObjectInfoFetched(handle, new ObjectInfoAdapter(new ObjectInfoPacket(packet))));
                    }
                    retry = true;
                }

                break;
                case -15992: {
                    final int handle = event.getInt(8);
                    ptp.postToMain(() -> ptp.onObjectContentChanged(handle));
                    retry = true;
                }
                break;
                case -16126:
                    // Counted as handled without posting any notification.
                    retry = true;
                    break;
                case 16390: {
                    // The property code sits at offset 2. Its current value is read back at once,
                    // because this event carries no value.
                    final short propertyCode = event.getShort(2);
                    // Retry while the camera answers with response code 8217
                    boolean loop = false;
                    // Retries immediately, with no delay, for as long as the read fails with
                    // response code 8217. Success or any other exception ends the loop; a null
                    // packet fails at getInt, is caught by the generic handler, and also ends the
                    // loop with nothing posted.
                    while (!loop) {
                        try {
                            final PtpPacket packet = client.getPropPacket(propertyCode);
                            final int intValue = packet.getInt(0);
                            loop = true;
                            // a string property's value is its string, kept as its choice index
                            final ArrayList<String> labels = ptp.getPropOptions(propertyCode);
                            // When the manager holds option labels for this property, the string
                            // at index 1 is posted with those labels; otherwise the integer value
                            // is posted.
                            if (labels != null) {
                                ptp.postToMain(() -> ptp.setPropOptions(propertyCode, packet.getString(1), labels));
                            } else {
                                ptp.postToMain(() -> ptp.onPropValueSet(propertyCode, intValue));
                            }
                            // These three property codes are also copied onto the synthetic codes
                            // -253, -252 and -251. The bitmask event further down reports onto the
                            // same codes, so both paths update the same listeners.
                            if (propertyCode == -12032) {
                                ptp.postToMain(() -> ptp.onPropValueSet((short) -253, intValue));
                            }
                            if (propertyCode == 0x5007) {
                                ptp.postToMain(() -> ptp.onPropValueSet((short) -252, intValue));
                            }
                            if (propertyCode == 0x500f) {
                                ptp.postToMain(() -> ptp.onPropValueSet((short) -251, intValue));
                            }
                        } catch (ResultCodeException ex) {
                            if (ex.getCode() != 8217) {
                                loop = true;
                            }
                        } catch (Exception ex) {
                            loop = true;
                        }
                    }
                    retry = true;
                }
                break;
                case -15990: {
                    ObjectChecks.requireValid("list changed: " + event.toString());
                    // Acts only when the int at offset 12 equals 3, though the event is counted as
                    // handled either way. The property range -12000 to -11997 uses a packed entry
                    // format; every other property uses a plain counted int array at offset 20.
                    final short propertyCode = event.getShort(8);
                    if (event.getInt(12) == 3) {
                        final int[] set;
                        if (propertyCode >= -12000 && propertyCode <= -11997) {
                            int vc = event.getInt(16) / 5;
                            int startOffset = 20;
                            ArrayList<Integer> cands = new ArrayList<>();
                            // Walks entries from offset 20 up to the packet length stored at
                            // offset 0. Each entry starts with a count; a count above 1 skips 16
                            // bytes per item. Otherwise the next four ints are joined one byte
                            // each: count 1 followed by 0, 0, 1, 2 gives 0x0102, which is 258.
                            int length = event.getInt(0);
                            int i = startOffset;
                            while (i + 3 < length) {
                                int num = event.getInt(i);
                                i += 4;
                                if (num > 1) {
                                    i += 16 * num;
                                    continue;
                                }
                                int cand = 0;
                                for (int j = 0; j < 4 && i + 3 < length; j++) {
                                    cand = (cand << 8) | event.getInt(i);
                                    i += 4;
                                }
                                cands.add(cand);
                            }
                            set = new int[cands.size()];
                            for (int j = 0; j < set.length; j++) {
                                set[j] = cands.get(j);
                            }
                        } else {
                            int arrOffset = 20;
                            // The declared count at offset 16 is clamped to what fits after offset
                            // 20: a 40-byte packet declaring 10 values yields min(10, 5), which is
                            // 5, and a negative count yields 0.
                            int arrLen = Math.max(0, Math.min(event.getInt(16), (event.getLength() - arrOffset) / 4));
                            set = new int[arrLen];
                            for (int i = 0; i < arrLen; i++) {
                                set[i] = event.getInt(arrOffset + (i * 4));
                            }
                        }
                        ptp.postToMain(() -> ptp.onPropIntArray(propertyCode, set));
                    }
                    retry = true;
                }
                break;
                case -15991: {
                    // A 16-byte event is a plain pair: the property code at offset 8 and the int
                    // value at offset 12. Only this branch marks the event as handled; the longer
                    // layouts below post data but leave the return value unchanged.
                    if (event.getInt(0) == 16) {
                        final short propertyCode = event.getShort(8);
                        final int value = event.getInt(12);
                        ptp.postToMain(() -> ptp.onPropValueSet(propertyCode, value));
                        retry = true;
                    } else {
                        final short propertyCode = event.getShort(8);
                        if (propertyCode < -12000 || propertyCode > -11997) {
                            // This property carries two shorts at offsets 24 and 26. They are
                            // posted together, in one task, as the synthetic codes -255 and -254.
                            if (propertyCode == -11821) {
                                final short firstValue = event.getShort(24);
                                final short secondValue = event.getShort(26);
                                ptp.postToMain(() -> {
                                    ptp.onPropValueSet((short) -255, firstValue);
                                    ptp.onPropValueSet((short) -254, secondValue);
                                });
                            } else if (propertyCode == -11829 && event.getLength() >= 16) {
                                // The size field at offset 12 must exceed 7. The array length is
                                // then min(size/4 - 1, max(1, (length-16)/4)): a size of 12 in a
                                // 24-byte packet gives min(2, 2), which is 2 values read from
                                // offset 16.
                                final int typeSize = event.getInt(12);
                                if (typeSize > 0x07) {
                                    int[] set = new int[Math.min((typeSize / 4) - 1,
                                            Math.max(1, (event.getLength() - 16) / 4))];
                                    int offset = 16;
                                    for (int i = 0; i < set.length && offset + 3 < event.getLength(); i++, offset += 4) {
                                        set[i] = event.getInt(offset);
                                    }
                                    if (set[0] == 6) {
                                        // This break leaves only the switch, not the event loop,
                                        // so a first value of 6 just skips posting this array and
                                        // the next event is still processed.
                                        break;
                                    }
                                    ptp.postToMain(() -> ptp.onPropArrayReceived(propertyCode, set));
                                }
                            }
                        } else {
                            // Every value is built from four consecutive ints, one byte each
                            int offset = 16;
                            // Each value takes 16 bytes, so the declared count at offset 12 is
                            // clamped to the bytes left after offset 16: a 48-byte packet
                            // declaring 5 values yields min(5, 2), which is 2.
                            int count = Math.max(0, Math.min(event.getInt(12), (event.getLength() - offset) / 16));
                            final int[] set = new int[count];
                            for (int i = 0; i < count; i++) {
                                set[i] = 0;
                                for (int j = 0; j < 4; j++) {
                                    set[i] <<= 8;
                                    set[i] |= event.getInt(offset);
                                    offset += 4;
                                }
                            }
                            ptp.postToMain(() -> ptp.onPropArrayReceived(propertyCode, set));
                        }
                    }
                }
                break;
                case -15963: {
                    ObjectChecks.requireValid("olcinfo changed: " + event);
                    // The mask at offset 12 says which blocks follow from offset 16. They are read
                    // in a fixed order (jpeg, raw, movie, slide), and each block moves the offset
                    // for the next, so the order of these reads must not change.
                    int mask = event.getInt(12);
                    final boolean hasJpegChange = (mask & 0x2) != 0;
                    final boolean hasRawChange = (mask & 0x4) != 0;
                    final boolean hasMovieChange = (mask & 0x8) != 0;
                    final boolean hasSlideChange = (mask & 0x40) != 0;
                    // Each flag in the mask announces a block of variable length
                    int offset = 16;
                    final int jpegPic;
                    if (hasJpegChange) {
                        // The jpeg count is the single byte at offset+5. The block is 6 bytes,
                        // plus one more when the byte after it is zero. For example, a mask of 0x6
                        // reads the jpeg byte at 21 and leaves offset at 22, or 23 when byte 22 is
                        // zero.
                        jpegPic = event.getIntOfLength(offset + 5, 1);
                        offset += 6;
                        if (event.getLength() > offset && event.getByte(offset) == 0x0) {
                            offset += 1;
                        }
                    } else {
                        jpegPic = 0;
                    }
                    final int rawPic;
                    if (hasRawChange) {
                        // The raw block's first byte chooses its layout: zero means the value is
                        // at +5 and the block is 6 bytes long; otherwise the value is at +4 and
                        // the block is 5 bytes long.
                        byte sd = event.getByte(offset);
                        if (sd == 0x0) {
                            rawPic = event.getIntOfLength(offset + 5, 1);
                            offset += 6;
                        } else {
                            rawPic = event.getIntOfLength(offset + 4, 1);
                            offset += 5;
                        }
                    } else {
                        rawPic = 0;
                    }
                    final int movie;
                    if (hasMovieChange) {
                        final int sd = event.getInt(offset);
                        int dp = 4;
                        // For either of two marker values, and only if the packet extends past
                        // offset+4, the value is the byte at offset+4 and the block is 5 bytes
                        // long. Otherwise the value is the byte at offset+3 and the block is 4
                        // bytes long.
                        if (sd == 0x10100 || sd == 0x10200) {
                            if (event.getLength() > offset + dp) {
                                movie = event.getIntOfLength(offset + dp, 1);
                                offset += dp + 1;
                            } else {
                                movie = event.getIntOfLength(offset + dp - 1, 1);
                                offset += dp;
                            }
                        } else {
                            movie = event.getIntOfLength(offset + dp - 1, 1);
                            offset += dp;
                        }
                    } else {
                        movie = 0;
                    }
                    final int slideShow;
                    if (hasSlideChange) {
                        // A zero lead byte means 3 bytes come before the value, otherwise 2; the
                        // slide value is the last block, so the offset is not advanced past it.
                        final int sd = event.getByte(offset);
                        if (sd == 0x0) {
                            offset += 3;
                        } else {
                            offset += 2;
                        }
                        slideShow = event.getIntOfLength(offset, 1);
                    } else {
                        slideShow = 0;
                    }
                    // Values are posted only for blocks flagged in the mask, onto synthetic codes
                    // -252 (raw), -253 (jpeg), -251 (movie) and -250 (slide).
                    if (hasRawChange) {
                        ptp.postToMain(() -> ptp.onPropValueSet((short) -252, rawPic));
                    }
                    if (hasJpegChange) {
                        ptp.postToMain(() -> ptp.onPropValueSet((short) -253, jpegPic));
                    }
                    if (hasMovieChange) {
                        ptp.postToMain(() -> ptp.onPropValueSet((short) -251, movie));
                    }
                    if (hasSlideChange) {
                        ptp.postToMain(() -> ptp.onPropValueSet((short) -250, slideShow));
                    }
                }
                break;

            }
        }
        return retry;
    }

    @Override
    public void startLiveView() throws DataException, ResultCodeException, CommandException {
        // Live-view start and stop both do nothing until refreshDeviceInfo has chosen a strategy.
        if (connection == null) {
            return;
        }
        connection.startLiveView(client);
    }

    @Override
    public PtpObjectInfo createFromParcel(Parcel parcel) {
        // Expects the parcel to be positioned at a byte array holding a raw object-info packet,
        // which is wrapped in the same adapter that getObjectInfo returns.
        byte[] objectInfoBytes = parcel.createByteArray();
        return new ObjectInfoAdapter(new ObjectInfoPacket(objectInfoBytes));
    }

    @Override
    public void cancelTransfer() {

    }

    @Override
    public byte[] getRawData() throws DataException, ResultCodeException, CommandException {
        // Returns the live-view frame as raw bytes, or null when the strategy yields no frame.
        PtpPacket frame = connection.getLiveViewData(client);
        if (frame == null) {
            return null;
        }

        return frame.getBytes();
    }

    @Override
    public List<Integer> getObjectHandles() throws DataException, ResultCodeException, CommandException {
        return connection.listHandles(client);
    }

    /**
     * Closes the client and stops and clears the server. transfer, client and connection keep
     * their references, so isConnected afterwards depends only on transfer.isActive().
     */
    @Override
    public void disconnect() {
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void stopLiveView() throws DataException, ResultCodeException, CommandException {
        if (connection == null) {
            return;
        }
        connection.stopLiveView(client);
    }

    byte[] getPropBytes(final short propertyCode) throws DataException, ResultCodeException, CommandException {
        // Returns the property's raw packet bytes without decoding them, or null when no packet
        // comes back.
        PtpPacket packet = client.getRawProp(propertyCode);
        if (packet == null) {
            return null;
        }
        return packet.getBytes();
    }

    PtpObjectInfo fetchObjectInfo(int handle) throws DataException, ResultCodeException, CommandException {
        // Uses the client's getObjectInfoPacket request rather than the getObjectInfo request used
        // by getObjectInfo above, and wraps the result in the same adapter.
        PtpPacket objectInfoPacket = client.getObjectInfoPacket(handle);
        if (objectInfoPacket == null) {
            return null;
        }
        ObjectInfoPacket objectInfo = new ObjectInfoPacket(objectInfoPacket);
        return new ObjectInfoAdapter(objectInfo);
    }

    /**
     * Inner class that exposes a parsed device-info packet as PtpDeviceInfo. isOpen requires more
     * than 50 bytes, and only getManufacturer checks it, returning an empty string when it fails.
     * getModel and getSupportedOperations read the packet directly.
     */
    public class DeviceInfoAdapter implements PtpDeviceInfo {
        private DeviceInfoPacket deviceInfo;

        public DeviceInfoAdapter(DeviceInfoPacket deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public boolean isOpen() {
            return deviceInfo != null && deviceInfo.getLength() > 50;
        }

        @Override
        public String getManufacturer() {
            if (!isOpen()) {
                return "";
            }
            return deviceInfo.getManufacturer();
        }

        @Override
        public String getModel() {
            return deviceInfo.getModel();
        }

        @Override
        public short[] getSupportedOperations() {
            return deviceInfo.getOperationsSupported();
        }
    }
}
