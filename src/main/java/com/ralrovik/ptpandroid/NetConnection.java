/*
 * Adapts a camera's HTTP remote API to the PtpSession interface that PtpManager drives.
 * connectCamera builds a CameraApi, checks the app version and method lists, enters record mode
 * and stores the first event in status; initSession then reports a device description to handler.
 * pollEvents fetches each new event, compares it field by field with status, posts changed values
 * and option lists to the main thread, and only then replaces status. getObjectHandles switches
 * the camera to contents transfer and refills objects, which the download, thumbnail and delete
 * methods look up by the low 16 bits of a handle. sendDataArray and startLiveView switch back to
 * remote shooting and trigger shots, whose image URLs are held in previews under negative handles.
 */
package com.ralrovik.ptpandroid;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Parcel;
import android.util.SparseArray;

import app.exif.ExifInfo;
import app.exif.ExifStreamParser;
import app.exif.ParseListener;
import app.exif.StreamParser;
import app.resources.ObjectChecks;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;
import app.camera.model.CameraApi;
import app.camera.model.CameraCapabilities;
import app.camera.model.CameraStates;
import app.camera.model.ChoiceGroup;
import app.camera.model.KeyValue;
import app.camera.model.LabeledList;
import app.camera.model.ObjectInfo;
import app.camera.model.ParameterInfo;
import app.camera.model.ServiceRegistry;
import app.net.http.HttpFetcher;
import app.camera.remote.model.http.LiveviewBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements PtpSession over the camera's HTTP remote API. The low 16 bits of an object handle
 * are the key into objects, and any set bit above them selects the second variant of that object
 * (its raw file). Handles -256..-1 are kept for shot previews held in previews.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class NetConnection implements PtpSession {

    // Uses a numeric zone offset such as +0100. getContentList receives it to read capture dates,
    // and createFromParcel reads descriptions with it.
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    // Static, so every instance shares one 128 KiB chunk buffer; each read in getPartialObject and
    // downloadObject fills at most 131072 bytes of it.
    private static byte[] copyBuffer = new byte[128 * 1024];
    // Receives every result and notification; calls that change UI state go through postToMain, so
    // they run later on the main thread, not inside the caller.
    private PtpManager handler;
    // Null until connectCamera and again after disconnect; isConnected needs it non-null.
    private CameraApi remote;
    // Keyed by each item's fileNumber; getObjectHandles clears and refills it, and every other
    // object lookup masks the handle down to this key.
    private SparseArray<ObjectInfo> objects;
    // Filled from the URL that startLiveview returns; cleared before liveview is stopped;
    // getRawData reads its bytes.
    private LiveviewBuffer liveviewBuffer = new LiveviewBuffer();
    // Both maps come from getMethodTypes in connectCamera; cameraApis decides the getEvent version
    // and which optional operations initSession reports.
    private HashMap<String, KeyValue> avContentApis;
    private HashMap<String, KeyValue> cameraApis;
    // These four lists are fetched once by pollEvents when the camera offers the matching API, and
    // disconnect sets them back to null so the next session fetches them again.
    private ParameterInfo whiteBalance;
    private LabeledList colorSetting;
    private LabeledList stillQuality;
    private ChoiceGroup stillSize;
    private boolean connected;
    // Set by bulb-start code 15 when liveview had to be stopped; recordingPending is set by code
    // 16 from it and makes pollEvents restart liveview.
    private boolean recordingStarted;
    private boolean recordingPending;
    // The last event seen. pollEvents dereferences it without a null check, so connectCamera (or
    // disconnect) must have set it first.
    private CameraCapabilities status;
    // Maps a negative preview handle to the image URL the camera returned for it.
    private HashMap<Integer, String> previews;
    private int nextPreviewId = -1;
    // Tracks whether "Remote Shooting" is among the camera-function candidates, so property 2 is
    // posted only when that changes.
    private boolean remoteShooting;
    // Set by cancelTransfer; only the read loop of getPartialObject checks it.
    private boolean cancelled;

    // remote stays null here, so isConnected reports false until connectCamera succeeds.
    NetConnection(PtpManager handler) {
        this.handler = handler;
        objects = new SparseArray<ObjectInfo>();
        previews = new HashMap<Integer, String>();
    }

    // Preview handles count down from -1; once -256 is reached the range starts over
    // and the previously announced previews are removed.
    private void addPreview(final String imageUrl) {
        // The handle is captured before the counter moves, so the posted task asks for the very
        // handle just stored. For example, the first call stores and posts -1 and leaves the
        // counter at -2.
        final int handle = nextPreviewId;
        previews.put(nextPreviewId, imageUrl);
        handler.postToMain(() -> handler.requestObjectInfoThenAdd(handle));
        nextPreviewId--;
        // The 255th call stores -255 and moves the counter to -256, so handles -1 to -255 are used
        // and the next call reuses -1, overwriting its URL.
        if (nextPreviewId <= -256) {
            nextPreviewId = -1;
            // The removal task reads previews when it runs on the main thread, so it walks every
            // key stored by then, including ones added after this call.
            handler.postToMain(() -> {
                for (int old : previews.keySet()) {
                    handler.removeHandle(old);
                }
            });
        }
    }

    // False when no event has been read yet or the event carries no API list, so callers treat a
    // missing status as lacking the capability.
    private boolean hasCapability(String capability) {
        return status != null && status.availableApiList != null && status.availableApiList.contains(capability);
    }

    // Cameras without setCameraFunction stay as they are and this returns at once.
    private void switchToContentsTransfer() throws DataException, ResultCodeException, CommandException {
        if (!hasCapability("setCameraFunction")) {
            return;
        }
        // All preview handles are withdrawn from handler before the camera leaves shooting mode.
        handler.postToMain(() -> {
            for (int old : previews.keySet()) {
                handler.removeHandle(old);
            }
        });
        // The request is sent only while the camera offers the function; each round waits for a
        // new event and the loop ends only when that event reports "Contents Transfer", with no
        // retry limit.
        while (!"Contents Transfer".equals(status.cameraFunction)) {
            if (status.cameraFunctionCandidates.contains("Contents Transfer")) {
                remote.setCameraFunction("Contents Transfer");
            }
            status = remote.getEvent(true);
        }
    }

    // Mirrors switchToContentsTransfer, but first empties the thumbnail queue in handler.
    private void switchToRemoteShooting() throws DataException, ResultCodeException, CommandException {
        if (!hasCapability("setCameraFunction")) {
            return;
        }
        handler.clearThumbQueue();
        ObjectChecks.requireValid("cf: " + status.cameraFunction);
        while (!"Remote Shooting".equals(status.cameraFunction)) {
            if (status.cameraFunctionCandidates.contains("Remote Shooting")) {
                remote.setCameraFunction("Remote Shooting");
            }
            status = remote.getEvent(true);
        }
        // After the switch the current shoot mode and its candidates are posted as property 19,
        // the same property pollEvents updates.
        handler.postToMain(() -> handler.setPropOptions((short) 19, status.shootMode, status.shootModeCandidates));
    }

    // takePicture returns the captured image URLs; only the first becomes a preview, and an empty
    // list adds none.
    private void addFirstPreview() throws DataException, ResultCodeException, CommandException {
        ArrayList<String> urls = remote.takePicture();
        if (urls.size() > 0) {
            addPreview(urls.get(0));
        }
    }

    // Device properties are not read from the camera here; pollEvents pushes their values to
    // handler instead.
    @Override
    public int getDevicePropValue(short property) {
        return 0;
    }

    // format is not consulted: the returned parser always writes to os and reports parsed EXIF to
    // readListener.
    @Override
    public StreamParser createObjectWriter(OutputStream os, ParseListener readListener, short format) {
        return new ExifStreamParser(os, readListener);
    }

    // Handles in -256..-1 are previews; a set high word selects the large variant of an object.
    @Override
    public PtpObjectInfo getObjectInfo(int handle) {
        // The mask keeps all bits above the lowest 8, so only -256 (0xffffff00) through -1
        // (0xffffffff) match. Handle -3, for example, yields a protected image named "preview_-3"
        // with size 0, the current time as capture date, and no parcel data.
        if (((handle & ~0x000000ff) == 0xffffff00)) {
            return new PtpObjectInfo() {
                @Override
                public String getFileName() {
                    return "preview_" + handle;
                }

                @Override
                public boolean isImage() {
                    return true;
                }

                @Override
                public boolean isProtected() {
                    return true;
                }

                @Override
                public int getParentHandle() {
                    return 0;
                }

                @Override
                public short getFormatCode() {
                    return 14344;
                }

                @Override
                public Date getCaptureDate() {
                    return new Date();
                }

                @Override
                public String getDescription() {
                    return "";
                }

                @Override
                public int getStorageId() {
                    return 0;
                }

                @Override
                public long getSize() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel parcel) {
                }
            };
        }
        // For 0xffff002a the key is 42 and large is true; for plain 42 large is false.
        int key = handle & 0x0000ffff;
        boolean large = (handle & ~0x0000ffff) != 0;
        // Unknown keys give null rather than an exception.
        if (objects.get(key) == null) {
            return null;
        }
        // A movie always reports its movie file, whichever variant the handle asks for.
        if (objects.get(key).hasMovie) {
            return objects.get(key).createMovieInfo();
        }
        // For a non-movie object the high word picks the raw description over the regular file
        // description.
        ObjectInfo objectInfo = objects.get(key);
        return large ? objectInfo.createRawInfo() : objectInfo.createFileInfo();
    }

    @Override
    public String getObjectUrl(Context context, int handle) {
        // Same split as in getObjectInfo; an unknown key yields an empty string rather than null.
        int index = handle & 0x0000ffff;
        boolean large = (handle & ~0x0000ffff) != 0;
        if (objects.get(index) == null) {
            return "";
        }
        // As in getObjectInfo, a movie is named by its movie URL and any other object by
        // largeUrl. The high word does not change the name.
        if (objects.get(index).hasMovie) {
            return objects.get(index).movieUrl;
        }
        return objects.get(index).largeUrl;
    }

    @Override
    public void getPartialObject(int handle, int offset, int maxSize, DataWriter dataWriter) throws DataException {
        // Unknown keys return without writing anything to dataWriter.
        int key = handle & 0x0000ffff;
        ObjectInfo info = objects.get(key);
        if (info == null) {
            return;
        }
        // Because key holds only the low 16 bits, the two differ exactly when some high bit is
        // set; 0x10005 gives key 5 and large true.
        boolean large = key != handle;
        boolean thumb = info.hasMovie;
        // Reset here so a cancel from an earlier transfer does not stop this one.
        cancelled = false;
        // The source is the movie file if hasMovie, else the raw file if large, else the regular file.
        // offset and maxSize are not used; the whole resource is streamed from its start.
        String path = thumb ? info.movieUrl : large ? info.rawUrl : info.fileUrl;
        // try-with-resources closes the HTTP stream on every exit, including cancel and
        // exceptions.
        try (InputStream inputStream = HttpFetcher.openStream(path)) {
            if (inputStream == null) {
                throw new DataException("stream is null");
            }
            int bytesRead;
            // cancelled is checked before each read, so cancelTransfer stops the copy after the
            // chunk in progress; the bytes already written stay with dataWriter.
            while (!cancelled && (bytesRead = inputStream.read(copyBuffer)) != -1) {
                // Each chunk is passed with zeros for the first three arguments and only the first
                // bytesRead bytes of copyBuffer count.
                dataWriter.write(0, 0, 0, copyBuffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from opening, reading or writing surfaces to the caller as
            // DataException carrying the message.
            throw new DataException("IOException getObject" + e.getMessage());
        }
    }

    @Override
    public void downloadObject(
            int handle,
            File file,
            DataWriter dataWriter,
            ParseListener dataReader) throws DataException, ResultCodeException {
        // Preview handles are fetched whole into memory and written to file in one call.
        if ((handle & ~0x000000ff) == 0xffffff00) {
            try {
                String imagePath = previews.get(handle);
                byte[] bytes = HttpFetcher.fetchBytes(imagePath);
                FileOutputStream os = new FileOutputStream(file);
                os.write(bytes);
                os.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                throw new ResultCodeException((short) 1);
            }
            return;
        }
        // Unknown keys return silently, leaving file untouched.
        int key = handle & 0x0000ffff;
        ObjectInfo info = objects.get(key);
        if (info == null) {
            return;
        }
        boolean large = key != handle;
        // The raw branch writes only to dataWriter and never to file; a raw handle with a null
        // dataWriter falls through to the regular branch below and saves largeUrl instead.
        if (large && dataWriter != null) {
            StreamParser parser = null;
            // When the writer is also a StreamParser, copying stops as soon as it reports isDone,
            // leaving the rest of the raw file unread.
            if (dataWriter instanceof StreamParser) {
                parser = (StreamParser) dataWriter;
            }
            try (InputStream inputStream = HttpFetcher.openStream(info.rawUrl)) {
                if (inputStream == null) {
                    throw new DataException("stream is null");
                }
                int bytesRead;
                while ((bytesRead = inputStream.read(copyBuffer)) != -1) {
                    dataWriter.write(0, 0, 0, copyBuffer, 0, bytesRead);
                    if (parser != null && parser.isDone()) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new DataException("IOException getObject" + e.getMessage());
            }
            return;
        }
        // The regular variant copies largeUrl into file, then reads EXIF back from the saved file.
        try {
            // The output file is opened before the HTTP stream, so it is created (and truncated)
            // even when the stream turns out to be null.
            final FileOutputStream os = new FileOutputStream(file);
            final InputStream is = HttpFetcher.openStream(info.largeUrl);
            if (is == null) {
                os.close();
                throw new DataException("stream is null");
            }
            int bytesRead;
            // A failed read or write fails the download below; the streams are closed either way.
            try {
                while ((bytesRead = is.read(copyBuffer)) != -1) {
                    os.write(copyBuffer, 0, bytesRead);
                }
            } finally {
                os.close();
                is.close();
            }
            // EXIF is read back only when a listener is given, and onParsed runs even if
            // ExifInterface fails with IOException, in which case meta keeps whatever fields were
            // set.
            if (dataReader != null) {
                ExifInfo meta = new ExifInfo();
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    meta.orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // A missing tag gives the default passed here: width 0, height 1, ISO 1, focal
                    // length 0.0.
                    meta.width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    meta.height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
                    meta.isoSpeed = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 1);
                    meta.focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0);
                    // Each rational string is parsed by PtpManager.parseRational and then passed
                    // through PtpManager.roundTo with 3.
                    double exposureTime = PtpManager.parseRational(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                    meta.exposureTime = PtpManager.roundTo(exposureTime, 3);
                    double exposureBias = PtpManager.parseRational(exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE));
                    meta.exposureBias = PtpManager.roundTo(exposureBias, 3);
                    double fNumber = PtpManager.parseRational(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
                    meta.fNumber = PtpManager.roundTo(fNumber, 3);
                    float[] latLong = new float[2];
                    // getLatLong returns false when the file has no GPS tags, and the GPS fields
                    // of meta are then left unset.
                    if (exif.getLatLong(latLong)) {
                        meta.gpsLatitude = latLong[0];
                        meta.gpsLongitude = latLong[1];
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                dataReader.onParsed(meta);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new DataException("IOException getObject" + e.getMessage());
        }
    }

    // Byte, short and array properties are not sent to the camera.
    @Override
    public void setDevicePropByte(short property, byte value) {
    }

    // Property 7 goes to exposure compensation and 10 to color temperature; other codes are
    // ignored. The checks are independent ifs, not a chain.
    @Override
    public void setDevicePropInt(short property, int value) throws DataException, ResultCodeException, CommandException {
        if (property == 7) {
            remote.setExposureCompensation(value);
        }
        if (property == 10) {
            remote.setColorTemperature(value);
        }
    }

    @Override
    public void setDevicePropString(short property, String value) throws DataException, ResultCodeException, CommandException {
        // String properties map as follows: 3 shutter speed, 5 ISO, 6 aperture, 14 focus mode, 9
        // white balance, 13 drive and self-timer; any other code does nothing.
        if (property == 3) {
            remote.setShutterSpeed(value);
        }
        if (property == 5) {
            remote.setIsoSpeedRate(value);
        }
        if (property == 6) {
            remote.setFNumber(value);
        }
        if (property == 14) {
            // A touch AF point is cancelled before the focus mode changes, when the camera offers
            // that call.
            if (hasCapability("cancelTouchAFPosition")) {
                remote.cancelTouchAFPosition();
            }
            remote.setFocusMode(value);
        }
        if (property == 9) {
            // Picks the middle entry of codes; with 5 entries, for example, index 2 is used.
            // whiteBalance must already have been loaded by pollEvents.
            if (value.equals("Color Temperature")) {
                // start in the middle of the available temperatures
                remote.setColorTemperature(whiteBalance.colorTemperatures.get(whiteBalance.colorTemperatures.size() / 2));
            } else {
                remote.setWhiteBalanceMode(value);
            }
        }
        if (property == 13) {
            // "Selftimer " is 10 characters, so substring(10) is the delay: "Selftimer 2" sends 2.
            // Text after it that is not an integer makes parseInt throw NumberFormatException.
            if (value.startsWith("Selftimer")) {
                int delay = Integer.parseInt(value.substring(10));
                remote.setSelfTimer(delay);
            } else {
                // A running self-timer is cleared first, because timer and drive mode are offered
                // in one list (see pollEvents).
                if (status.selfTimer != 0) {
                    remote.setSelfTimer(0);
                }
                // For "Continuous Hi" the mode is switched only if the camera is not already
                // continuous, with a 100 ms pause before the speed "Hi" is sent.
                if (value.startsWith("Continuous")) {
                    if (!status.contShootingMode.equals("Continuous")) {
                        remote.setContShootingMode("Continuous");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // "Continuous " is 11 characters long, so the remainder is the speed name that
                    // pollEvents appended.
                    remote.setContShootingSpeed(value.substring(11));
                } else {
                    // Any other entry, such as "Single", is sent unchanged as the shooting mode.
                    remote.setContShootingMode(value);
                }
            }
        }
    }

    @Override
    public void setDevicePropShort(short property, short value) {
    }

    @Override
    public void setDevicePropArray(short property, int[] values) {
    }

    @Override
    public boolean isConnected() {
        // Both flags are needed: connected stays false during connectCamera even though remote is
        // already set.
        return connected && remote != null;
    }

    @Override
    public byte[] readThumbnail(int handle, int size) throws ResultCodeException {
        // Preview handles return the full image bytes, not a smaller thumbnail.
        if ((handle & ~0x000000ff) == 0xffffff00) {
            try {
                String imagePath = previews.get(handle);
                return HttpFetcher.fetchBytes(imagePath);
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                throw new ResultCodeException((short) 1);
            }
        }
        // Other handles always fetch thumbnailUrl, whatever the high word says. Any failure,
        // including an unknown key, yields an empty array instead of an exception.
        ObjectInfo objectInfo = objects.get(handle & 0x0000ffff);

        try {
            return HttpFetcher.fetchBytes(objectInfo.thumbnailUrl);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public void deleteObject(int handle) throws DataException, ResultCodeException, CommandException {
        // 0xffff002a masks to 42 with large true. If object 42 has both a file and a raw, handle
        // 42 is rejected and 0xffff002a deletes the content and removes both 42 and 0xffff002a
        // from handler.
        int handleToDelete = handle & 0x0000ffff;
        final ObjectInfo info = objects.get(handleToDelete);
        boolean large = handleToDelete != handle;
        // An object with a raw file can be deleted only through its high-word handle.
        if (info == null || (!large && info.hasRaw)) {
            // Unknown keys are rejected with the same result code as a plain handle for a raw
            // object.
            throw new ResultCodeException((short) -24533);
        }
        // Handles are removed only after deleteContent returns; if it throws, handler keeps them.
        remote.deleteContent(info.uri);
        // Removes each handle that getObjectHandles issued for this object: the plain one if
        // hasFile, the high-word one if hasRaw.
        handler.postToMain(() -> {
            if (info.hasFile) {
                handler.removeHandle(handleToDelete);
            }
            if (info.hasRaw) {
                handler.removeHandle(0xffff0000 | handleToDelete);
            }
        });
    }

    @Override
    public void sendDataArray(short code, int[] params) throws DataException, ResultCodeException, CommandException {
        // Each code is tested by its own if, so exactly the branch for code runs. 4110 takes one
        // picture, or in continuous mode shoots a burst of about 500 ms between start and stop.
        if (code == 4110) {
            if (!status.contShootingMode.equals("Continuous")) {
                addFirstPreview();
            } else {
                remote.startContShooting();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                remote.stopContShooting();
            }
        }
        // Codes 3 and 4 form a press and release pair: continuous mode shoots between them, while
        // other modes take one picture on 3 and ignore 4.
        if (code == 3) {
            if (status.contShootingMode.equals("Continuous")) {
                remote.startContShooting();
            } else {
                addFirstPreview();
            }
        }
        if (code == 4) {
            if (status.contShootingMode.equals("Continuous")) {
                remote.stopContShooting();
            }
        }
        // status must hold an event here, as liveviewOn and contShootingMode are read from it.
        if (code == 15) {
            // While liveview is on, it is stopped before bulb shooting and recordingStarted records
            // that. Code 16 then marks liveview for restart in pollEvents.
            if (status.liveviewOn) {
                liveviewBuffer.clear();
                remote.stopLiveview();
                recordingStarted = true;
            } else {
                recordingStarted = false;
            }
            remote.startBulbShooting();
        }
        if (code == 16) {
            remote.stopBulbShooting();
            if (recordingStarted) {
                recordingPending = true;
            }
        }
        if (code == 5) {
            switchToRemoteShooting();
        }
        if (code == 6) {
            if (hasCapability("cancelTouchAFPosition")) {
                remote.cancelTouchAFPosition();
            }
            remote.halfPressShutter();
        }
        if (code == 7) {
            remote.cancelHalfPressShutter();
        }
        if (code == 8) {
            // params holds two percentages, so it needs at least two entries: 50 and 25 become 0.5
            // and 0.25.
            if (remote.setTouchAFPosition(params[0] / 100.0, params[1] / 100.0)) {
                // A point that was set is cancelled 1000 ms later, and any error from that delayed
                // call is swallowed since no caller is left to receive it.
                handler.postDelayed(1000, () -> {
                    if (hasCapability("cancelTouchAFPosition")) {
                        try {
                            remote.cancelTouchAFPosition();
                        } catch (Exception ignore) {
                        }
                    }
                });
            } else {
                // When setting the point fails, any earlier point is cancelled at once.
                if (hasCapability("cancelTouchAFPosition")) {
                    remote.cancelTouchAFPosition();
                }
            }
        }
        if (code == 19) {
            ObjectChecks.requireValid("startTouchaf");
        }
        if (code == 20 && hasCapability("cancelTouchAFPosition")) {
            remote.cancelTouchAFPosition();
        }
        // Codes 9, 11 and 12 zoom in (one step, start, stop) and 10, 13 and 14 zoom out the same
        // way.
        if (code == 9) {
            remote.actZoom("in", "1shot");
        }
        if (code == 11) {
            remote.actZoom("in", "start");
        }
        if (code == 12) {
            remote.actZoom("in", "stop");
        }
        if (code == 10) {
            remote.actZoom("out", "1shot");
        }
        if (code == 13) {
            remote.actZoom("out", "start");
        }
        if (code == 14) {
            remote.actZoom("out", "stop");
        }
        if (code == 17) {
            remote.startMovieRec();
        }
        if (code == 18) {
            remote.stopMovieRec();
        }
    }

    @Override
    public boolean pollEvents() throws DataException, ResultCodeException, CommandException {
        // When not connected nothing is fetched, status stays as it was and false is returned.
        if (isConnected()) {
            CameraCapabilities next = remote.getEvent(false);

            // hasCapability reads the previous event, so a capability appearing in next takes
            // effect one poll later.
            if (hasCapability("setCameraFunction")) {
                // Property 2 goes to 1 when "Remote Shooting" first appears among the candidates
                // and back to 0 when it disappears; posts happen only on those changes.
                if (!remoteShooting && hasCapability("setCameraFunction") && next.cameraFunctionCandidates.contains("Remote Shooting")) {
                    remoteShooting = true;
                    handler.postToMain(() -> handler.onPropValueSet((short) 2, 1));
                } else if (remoteShooting
                        && (!hasCapability("setCameraFunction") || !next.cameraFunctionCandidates.contains("Remote Shooting"))) {
                    remoteShooting = false;
                    handler.postToMain(() -> handler.onPropValueSet((short) 2, 0));
                }
            }

            // Booleans here are posted as 1 or 0 only when they differ from the previous event.
            if (status.liveviewOn != next.liveviewOn) {
                final boolean enabled = next.liveviewOn;
                handler.postToMain(() -> handler.onPropValueSet((short) 1, enabled ? 1 : 0));
            }
            if (status.zoomAvailable != next.zoomAvailable) {
                final boolean enabled = next.zoomAvailable;
                handler.postToMain(() -> handler.onPropValueSet((short) 20, enabled ? 1 : 0));
            }

            // Restarts liveview after bulb shooting, once the previous event had liveview off and this
            // one reports IDLE. Both flags are cleared so this happens once.
            if (!status.liveviewOn && recordingPending && next.cameraStatus.equals("IDLE")) {
                recordingPending = false;
                recordingStarted = false;
                String liveviewUrl = remote.startLiveview();
                try {
                    liveviewBuffer.load(liveviewUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The camera state is posted as property 18 together with the full state name list.
            if (!status.cameraStatus.equals(next.cameraStatus)) {
                handler.postToMain(() -> handler.setPropOptions(
                        (short) 18, next.cameraStatus, CameraStates.stateNames));
            }
            // A change in value or in candidate count triggers a post. With no candidates the
            // value goes out under -253 with a one-entry list holding it; otherwise under 3 with
            // the candidates. Aperture (-252 or 6) and ISO (-251 or 5) below follow the same rule.
            if (!next.shutterSpeed.equals(status.shutterSpeed) || next.shutterSpeedCandidates.size() != status.shutterSpeedCandidates.size()) {
                if (next.shutterSpeedCandidates.size() == 0) {
                    final List<String> labels = new ArrayList<String>();
                    labels.add(next.shutterSpeed);
                    handler.postToMain(() -> handler.setPropOptions((short) -253, next.shutterSpeed, labels));
                } else {
                    handler.postToMain(() -> handler.setPropOptions((short) 3, next.shutterSpeed, next.shutterSpeedCandidates));
                }
            }
            if (!next.fNumber.equals(status.fNumber) || next.fNumberCandidates.size() != status.fNumberCandidates.size()) {
                if (next.fNumberCandidates.size() == 0) {
                    final List<String> sizes = new ArrayList<String>();
                    sizes.add(next.fNumber);
                    handler.postToMain(() -> handler.setPropOptions((short) -252, next.fNumber, sizes));
                } else {
                    handler.postToMain(() -> handler.setPropOptions((short) 6, next.fNumber, next.fNumberCandidates));
                }
            }
            if (!next.focusMode.equals(status.focusMode) || next.focusModeCandidates.size() != status.focusModeCandidates.size()) {
                handler.postToMain(() -> handler.setPropOptions((short) 14, next.focusMode, next.focusModeCandidates));
            }
            if (!next.stillQuality.equals(status.stillQuality) || next.stillQualityCandidates.size() != status.stillQualityCandidates.size()) {
                handler.postToMain(() -> handler.setPropOptions((short) 15, next.stillQuality, next.stillQualityCandidates));
            }
            if (!next.isoSpeedRate.equals(status.isoSpeedRate) || next.isoSpeedRateCandidates.size() != status.isoSpeedRateCandidates.size()) {
                if (next.isoSpeedRateCandidates.size() == 0) {
                    final List<String> shutterBottom = new ArrayList<String>();
                    shutterBottom.add(next.isoSpeedRate);
                    handler.postToMain(() -> handler.setPropOptions((short) -251, next.isoSpeedRate, shutterBottom));
                } else {
                    handler.postToMain(() -> handler.setPropOptions((short) 5, next.isoSpeedRate, next.isoSpeedRateCandidates));
                }
            }
            // Only a change of value is checked here; when the camera sends no candidates a fixed
            // five-entry list is posted instead.
            if (!next.exposureMode.equals(status.exposureMode)) {
                if (next.exposureModeCandidates.size() > 0) {
                    handler.postToMain(() -> handler.setPropOptions((short) 4, next.exposureMode, next.exposureModeCandidates));
                } else {
                    final List<String> labels = new ArrayList<String>();
                    labels.add("Manual");
                    labels.add("Shutter");
                    labels.add("Aperture");
                    labels.add("Program Auto");
                    labels.add("Intelligent Auto");
                    handler.postToMain(() -> handler.setPropOptions((short) 4, next.exposureMode, labels));
                }
            }
            // Posted only when a range exists and exposureCompensationStepIndex is set. The list holds every
            // integer from minExposureCompensation to maxExposureCompensation inclusive; 2 and 5, for example, give [2, 3,
            // 4, 5].
            if ((next.minExposureCompensation != 0 || next.maxExposureCompensation != 0) && next.exposureCompensationStepIndex != 0) {
                // The range list is rebuilt only when a bound changes; the step index goes out as
                // property 8 before the list for property 7.
                if (next.minExposureCompensation != status.minExposureCompensation || next.maxExposureCompensation != status.maxExposureCompensation) {
                    final List<Integer> format = new ArrayList<Integer>();
                    for (int i = next.minExposureCompensation; i <= next.maxExposureCompensation; i++) {
                        format.add(i);
                    }
                    handler.postToMain(() -> {
                        handler.onPropValueSet((short) 8, next.exposureCompensationStepIndex);
                        handler.onPropListReceived((short) 7, format);
                    });
                }
            }
            if (next.exposureCompensation != status.exposureCompensation) {
                final int dimensions = next.exposureCompensation;
                handler.postToMain(() -> handler.onPropValueSet((short) 7, dimensions));
            }
            // Only the current mode changes; the option list already held for property 9 is posted
            // back unchanged.
            if (!next.whiteBalanceMode.equals(status.whiteBalanceMode)) {
                handler.postToMain(() -> handler.setPropOptions(
                        (short) 9, next.whiteBalanceMode, handler.getPropOptions((short) 9)));
            }
            if (next.colorTemperature != status.colorTemperature) {
                handler.postToMain(() -> handler.onPropValueSet((short) 10, next.colorTemperature));
            }
            if (next.recordableImages != status.recordableImages) {
                handler.postToMain(() -> handler.onPropValueSet((short) 12, next.recordableImages));
            }
            if (next.batteryLevel != status.batteryLevel) {
                handler.postToMain(() -> handler.onPropValueSet((short) 11, next.batteryLevel));
            }

            // Shoot mode uses property 19, the same one switchToRemoteShooting posts after a
            // function change.
            if (!next.shootMode.equals(status.shootMode) || next.shootModeCandidates.size() != status.shootModeCandidates.size()) {
                ObjectChecks.requireValid(next.shootMode);
                handler.postToMain(() -> handler.setPropOptions((short) 19, next.shootMode, next.shootModeCandidates));
            }

            // Builds one list for property 13 that setDevicePropString parses back. Modes
            // ["Single","Continuous"], speeds ["Hi","Low"] and timers [0,2,10] give
            // ["Single","Continuous Hi","Continuous Low","Selftimer 2","Selftimer 10"]; delay 0 is
            // skipped.
            if (!next.contShootingMode.equals(status.contShootingMode)
                    || !next.contShootingSpeed.equals(status.contShootingSpeed)
                    || next.selfTimer != status.selfTimer) {
                String label = next.contShootingMode;
                if (next.contShootingMode.equals("Continuous")) {
                    label += " " + next.contShootingSpeed;
                }
                List<String> values = new ArrayList<String>();
                for (String source : next.contShootingModeCandidates) {
                    if (source.equals("Continuous")) {
                        for (String target : next.contShootingSpeedCandidates) {
                            values.add(source + " " + target);
                        }
                    } else {
                        values.add(source);
                    }
                }
                // A running self-timer overrides the drive label, so timer 2 shows "Selftimer 2"
                // even in continuous mode.
                if (next.selfTimer != 0) {
                    label = "Selftimer " + next.selfTimer;
                }
                for (int delay : next.selfTimerCandidates) {
                    if (delay == 0) {
                        continue;
                    }
                    values.add("Selftimer " + delay);
                }

                final String finalValue = label;
                final List<String> finalList = values;
                handler.postToMain(() -> handler.setPropOptions((short) 13, finalValue, finalList));
            }

            // These lists are fetched once and kept until disconnect. The posted tasks check for
            // null again because disconnect may reset the fields before they run.
            if (whiteBalance == null && hasCapability("getAvailableWhiteBalance")) {
                whiteBalance = remote.getAvailableWhiteBalance();
                handler.postToMain(() -> {
                    if (whiteBalance != null) {
                        handler.setPropOptions((short) 9, whiteBalance.mode, whiteBalance.modes);
                        handler.onPropListReceived((short) 10, whiteBalance.colorTemperatures);
                        handler.onPropValueSet((short) 10, whiteBalance.colorTemperature);
                    }
                });
            }
            if (colorSetting == null && hasCapability("getAvailableColorSetting")) {
                colorSetting = remote.getAvailableColorSetting();
            }
            if (stillQuality == null && hasCapability("getAvailableStillQuality")) {
                stillQuality = remote.getAvailableStillQuality();
                handler.postToMain(() -> {
                    if (stillQuality != null) {
                        handler.setPropOptions((short) 15, stillQuality.current, stillQuality.candidates);
                    }
                });
            }
            if (stillSize == null && hasCapability("getAvailableStillSize")) {
                stillSize = remote.getAvailableStillSize();
                // labels and values are filled in choice order, so the same index in property 16
                // and property 17 refers to one choice.
                final List<String> labels = new ArrayList<String>();
                final List<String> values = new ArrayList<String>();
                for (ChoiceGroup.Choice choice : stillSize.choices) {
                    labels.add(choice.label);
                    values.add(choice.value);
                }
                handler.postToMain(() -> {
                    if (stillSize != null) {
                        handler.setPropOptions((short) 16, stillSize.current.label, labels);
                        handler.setPropOptions((short) 17, stillSize.current.value, values);
                    }
                });
            }

            // Postview and capture URLs from the event each get a new preview handle through
            // addPreview, in list order.
            if (next.postviewUrls.size() > 0) {
                for (String imageUrl : next.postviewUrls) {
                    addPreview(imageUrl);
                }
            }
            if (next.takePictureUrls.size() > 0) {
                for (String imageUrl : next.takePictureUrls) {
                    addPreview(imageUrl);
                }
            }
            // Replaced last so every comparison above works against the previous event.
            status = next;
            return true;
        }
        return false;
    }

    @Override
    public void startLiveView() throws DataException, ResultCodeException, CommandException {
        // The camera must be in remote shooting before liveview starts; this call blocks until it
        // is.
        switchToRemoteShooting();
        if (hasCapability("setLiveviewFrameInfo")) {
            // Frame info is requested only when the camera lists setLiveviewFrameInfo.
            remote.setLiveviewFrameInfo(true);
        }
        if (remote == null) {
            return;
        }
        // The stream URL is validated, then loaded into liveviewBuffer; a load failure is only
        // logged and liveview is still treated as started.
        String liveviewUrl = remote.startLiveview();
        ObjectChecks.requireValid(liveviewUrl);
        try {
            liveviewBuffer.load(liveviewUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The next pollEvents compares against a new CameraCapabilities rather than the last
        // event.
        status = new CameraCapabilities();
    }

    @Override
    public PtpObjectInfo createFromParcel(Parcel parcel) {
        // Fields are read in the order writeToParcel below writes them: name, protected flag,
        // format, description, size.
        String fileName = parcel.readString();
        boolean isProtected = parcel.readInt() != 0;
        short objectFormat = (short) parcel.readInt();
        String description = parcel.readString();
        Date captureDate;
        // The capture date is parsed out of description with dateFormat; text it cannot parse
        // gives the current time instead.
        try {
            captureDate = dateFormat.parse(description);
        } catch (ParseException e) {
            captureDate = new Date();
        }
        final Date finalCaptureDate = captureDate;
        long objectSize = parcel.readLong();
        return new PtpObjectInfo() {
            @Override
            public String getFileName() {
                return fileName;
            }

            @Override
            public boolean isImage() {
                return true;
            }

            @Override
            public boolean isProtected() {
                return isProtected;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public short getFormatCode() {
                return objectFormat;
            }

            @Override
            public Date getCaptureDate() {
                return finalCaptureDate;
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public int getStorageId() {
                return 0;
            }

            @Override
            public long getSize() {
                return objectSize;
            }

            @Override
            public void writeToParcel(Parcel parcel) {
                parcel.writeString(getFileName());
                parcel.writeInt(isProtected() ? 1 : 0);
                parcel.writeInt(getFormatCode());
                parcel.writeString(getDescription());
                parcel.writeLong(getSize());
            }
        };
    }

    @Override
    public void cancelTransfer() {
        // Affects only the read loop of getPartialObject; downloadObject and readThumbnail do not
        // check it.
        cancelled = true;
    }

    @Override
    public byte[] getRawData() {
        // An empty array stands for no frame, both when the buffer holds nothing and when reading
        // it fails.
        byte[] rawData = new byte[0];
        if (liveviewBuffer.hasData()) {
            try {
                rawData = liveviewBuffer.getBytes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rawData;
    }

    @Override
    public List<Integer> getObjectHandles() throws DataException, CommandException {
        // null marks the not-connected case, distinct from an empty list.
        if (!isConnected()) {
            return null;
        }
        // Cleared first, so objects from a previous listing are gone even when the camera has no
        // avContent service.
        objects.clear();
        List<Integer> responseList = new ArrayList<Integer>();
        // Without the avContent service no listing is attempted and the camera function is left
        // unchanged.
        if (remote.getServiceUrl("avContent") == null) {
            return responseList;
        }
        try {
            // Switching to contents transfer blocks until the camera reports it, which stops
            // shooting until a later switch back.
            switchToContentsTransfer();
            for (String scheme : remote.getSchemeList()) {
                for (String source : remote.getSourceList(scheme)) {
                    int total = remote.getContentCount(source);
                    // Contents are read in pages of 100: a total of 250 gives pages starting at 0,
                    // 100 and 200.
                    for (int index = 0; index < total; index += 100) {
                        List<ObjectInfo> objectInfos = remote.getContentList(source, index, 100, dateFormat);
                        ObjectChecks.requireValid(objectInfos.size() + " items read");
                        for (ObjectInfo info : objectInfos) {
                            // fileNumber serves as the key. An item with hasFile gets it as its
                            // handle, one with hasRaw gets it with the high word set, and one item
                            // may yield both.
                            if (info.hasFile)
                                responseList.add(info.fileNumber);
                            if (info.hasRaw)
                                responseList.add(0xffff0000 | info.fileNumber);
                            // SparseArray.append replaces the entry when the key already exists,
                            // so a fileNumber seen twice keeps only the later item while both
                            // handles stay in the list.
                            objects.append(info.fileNumber, info);
                        }
                    }
                }
            }
        } catch (ResultCodeException e) {
            // A result-code failure part way through returns the handles gathered so far; objects
            // keeps the matching entries.
            return responseList;
        }
        return responseList;
    }

    @Override
    public void disconnect() {
        // Caches and status are reset even when no connection is open, so a later connect starts
        // from a fresh state.
        whiteBalance = null;
        colorSetting = null;
        stillQuality = null;
        stillSize = null;
        status = new CameraCapabilities();
        if (remote == null || !connected) {
            return;
        }
        // A failed stopRecMode is only logged; the connection is still marked closed.
        try {
            remote.stopRecMode();
        } catch (CommandException | DataException | ResultCodeException e) {
            e.printStackTrace();
        }
        connected = false;
        remote = null;
    }

    @Override
    public void stopLiveView() throws DataException, ResultCodeException, CommandException {
        // The buffer is cleared before the stop request, so getRawData returns an empty array from
        // this point.
        liveviewBuffer.clear();
        remote.stopLiveview();
        // Polls every 100 ms through pollEvents, which refreshes status, until liveview is no
        // longer on.
        while (status.liveviewOn) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pollEvents();
        }
    }

    public void initSession(final ServiceRegistry reg, ConnectCallback callback) {
        // Manufacturer and model are read from reg each time they are asked for.
        final PtpDeviceInfo deviceInfo = new PtpDeviceInfo() {
            @Override
            public String getManufacturer() {
                return reg.getVendorName();
            }

            @Override
            public String getModel() {
                return reg.getModelName();
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            // Six codes are always listed, plus 1 when getEvent exists and 2 when startLiveview
            // exists, so at most eight. cameraApis is read at call time and must already be set by
            // connectCamera.
            @Override
            public short[] getSupportedOperations() {
                List<Short> supportedCodes = new ArrayList<Short>();
                supportedCodes.add((short) 4110);
                supportedCodes.add((short) 5);
                supportedCodes.add((short) 6);
                supportedCodes.add((short) 7);
                supportedCodes.add((short) 19);
                supportedCodes.add((short) 20);
                if (cameraApis.containsKey("getEvent")) {
                    supportedCodes.add((short) 1);
                }
                if (cameraApis.containsKey("startLiveview")) {
                    supportedCodes.add((short) 2);
                }
                short[] supportedArray = new short[supportedCodes.size()];
                for (int index = 0; index < supportedArray.length; index++) {
                    supportedArray[index] = supportedCodes.get(index);
                }
                return supportedArray;
            }
        };
        // The device is reported on the main thread, where handler connects it to callback.
        handler.postToMain(() -> handler.onDeviceConnected(deviceInfo, callback));
    }

    boolean connectCamera(ServiceRegistry reg, ConnectCallback callback, Context context) {
        // A second call while connected returns false without touching the existing session.
        if (remote != null && connected) {
            return false;
        }
        // connected stays false until all checks pass, so isConnected reports false during setup.
        connected = false;
        remote = new CameraApi(reg);
        try {
            if (!reg.hasService("avContent")) {
                // A missing avContent service only warns; connecting continues, and
                // getObjectHandles later returns an empty list.
                handler.postToMain(() -> callback.onWarning("API 'avContent' not found. Please update 'Smart Remote Control'."));
            }
            List<String> versions = remote.getApplicationInfo();
            for (String version : versions) {
                ObjectChecks.requireValid(version);
            }
            // The second entry of getApplicationInfo is the version checked; one starting with
            // "0." or "1." ends the connect with a message and false.
            if (versions.size() > 1) {
                final String version = versions.get(1);
                if (version.startsWith("1.") || version.startsWith("0.")) {
                    handler.postToMain(() -> callback.onMessage("Please update 'Smart Remote Control'. Current: " + version));
                    return false;
                }
            }
            cameraApis = remote.getMethodTypes("camera");
            for (KeyValue apiDef : cameraApis.values()) {
                ObjectChecks.requireValid(apiDef.key + " " + apiDef.value);
            }
            avContentApis = remote.getMethodTypes("avContent");
            for (KeyValue apiDef : avContentApis.values()) {
                ObjectChecks.requireValid(apiDef.key + " " + apiDef.value);
            }
            // The getEvent version named in the method list is handed to CameraApi before the
            // first event is requested.
            if (cameraApis.containsKey("getEvent")) {
                remote.setVersion(cameraApis.get("getEvent").value);
            }

            status = remote.getEvent(false);
            ObjectChecks.requireValid("status: " + status.cameraStatus);
            // After startRecMode a 1000 ms pause precedes the next event, which replaces status.
            if (hasCapability("startRecMode")) {
                remote.startRecMode();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                status = remote.getEvent(true);
                ObjectChecks.requireValid("status: " + status.cameraStatus);
            }

            int index = 0;
            // Waits up to three more events, 1000 ms apart, for setCameraFunction to appear; if it
            // never does, connecting goes on without it.
            while (index < 3 && !hasCapability("setCameraFunction")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                status = remote.getEvent(false);
                index++;
            }

            connected = true;
            // Without setCameraFunction the camera cannot change function, so it counts as already
            // in remote shooting and property 2 starts at 1.
            remoteShooting = !hasCapability("setCameraFunction");
            handler.postToMain(() -> handler.onPropValueSet((short) 2, remoteShooting ? 1 : 0));
            handler.postToMain(() -> handler.onPropValueSet((short) 20, 0));

            if (connected) {
                handler.postToMain(() -> handler.openSession(callback, reg.getEndpoint(), false));
                return true;
            } else {
                handler.postToMain(() -> callback.onMessage("Cannot set camera function"));
                return false;
            }
        } catch (DataException | CommandException | ResultCodeException e) {
            // Any protocol failure during setup reports an empty message and returns false; the
            // camera may have been left in record mode.
            handler.postToMain(() -> callback.onMessage(""));
            return false;
        }
    }
}
