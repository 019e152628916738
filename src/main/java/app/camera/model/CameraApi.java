/*
 * Drives a camera over HTTP by sending JSON request objects and turning the JSON replies into
 * model objects. Each request method builds an object with method, params, id and version. It
 * finds the endpoint by looking up a service name, mostly "camera" or "avContent", in the
 * ServiceRegistry and appending "/" plus that name, then posts through HttpFetcher.postJson. It
 * parses the reply and passes it to throwOnError before reading anything from it. All calls share
 * the registry and one request-id counter, and getEvent alone also uses the version string set by
 * setVersion. A JSONException inside a call surfaces as DataException, except in
 * setTouchAFPosition, which returns false.
 */
package app.camera.model;

import android.util.Log;

import app.net.http.HttpFetcher;
import app.resources.ObjectChecks;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraApi {
    /**
     * Log tag for the warnings written by throwOnError; no other method in this class writes to
     * Log.
     */
    private static final String TAG = "g";

    /**
     * Consulted on every request through getServiceUrl; this class offers no way to replace it
     * after construction, so every lookup uses the registry passed to the constructor.
     */
    private ServiceRegistry registry;
    /**
     * Source of the id field in each request. It is shared by all methods, so ids rise across the
     * whole object, not per method.
     */
    private int requestId;
    /**
     * Sent as the version field only by getEvent, and replaced by setVersion. Every other request
     * puts its own literal version, and getMethodTypes uses a local of the same name instead of
     * this field.
     */
    private String version = "1.0";

    /**
     * Keeps the given registry for all later endpoint lookups and starts the id counter at 1, so
     * the first request of any kind carries id 1.
     */
    public CameraApi(ServiceRegistry registry) {
        this.registry = registry;
        this.requestId = 1;
    }

    /**
     * Post-increment returns the value before bumping it: the first three calls give 1, 2 and 3.
     * Past Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE by ordinary int arithmetic.
     */
    private int nextRequestId() {
        return requestId++;
    }

    /**
     * Hands the text to ObjectChecks.requireValid; nothing here writes it to Log, so request and
     * response bodies do not appear in this class's Log output.
     */
    private void log(String str) {
        ObjectChecks.requireValid(str);
    }

    /**
     * A null reply counts as no error. A reply counts as failed only by the presence of an "error"
     * key, whatever that key holds.
     */
    private static boolean hasError(JSONObject response) {
        return ((response != null) && response.has("error"));
    }

    // Logs the error code reported by the camera and throws it as a ResultCodeException.
    private void throwOnError(JSONObject response) throws ResultCodeException, JSONException {
        // Expects error to be an array holding at least a numeric code and a message. A shorter or
        // differently typed array throws JSONException, which the calling method's catch turns
        // into DataException instead of ResultCodeException.
        if (hasError(response)) {
            JSONArray errors = response.getJSONArray("error");
            // The cast keeps only the low 16 bits. Codes within the short range pass unchanged
            // (403 stays 403, -25135 stays -25135), while 40000 would become 40000 - 65536 =
            // -25536 in both the log line and the exception.
            short code = (short) errors.getInt(0);
            String errMsg = errors.getString(1);
            Log.w(TAG, "Error:" + code + " " + errMsg);
            // The switch only adds a readable label to the log. Codes not listed get just the
            // numeric line above, and every code, listed or not, reaches the throw below.
            switch (code) {
                case 1:
                    Log.w(TAG, "Any");
                    break;
                case 2:
                    Log.w(TAG, "Timeout");
                    break;
                case 3:
                    Log.w(TAG, "Illegal argument");
                    break;
                case 7:
                    Log.w(TAG, "Illegal state");
                    break;
                case 10:
                    Log.w(TAG, "No such element");
                    break;
                case 11:
                    Log.w(TAG, "No such field");
                    break;
                case 12:
                    Log.w(TAG, "No such method");
                    break;
                case 14:
                    Log.w(TAG, "Unsupported version");
                    break;
                case 15:
                    Log.w(TAG, "Unsupported operation");
                    break;
                case 403:
                    Log.w(TAG, "Forbidden");
                    break;
                case -25135:
                    Log.w(TAG, "Camera Not Ready");
                    break;
            }
            // Only the numeric code goes into the exception; the message string from the reply
            // appears in the log line but is not carried to the caller.
            throw new ResultCodeException(code);
        }
    }

    /**
     * Linear search over the registry entries. It returns the URL of the first entry whose name
     * equals type, so later entries with the same name are never reached. It returns null when
     * none matches, including for a null type, since equals(null) is false.
     */
    public String getServiceUrl(String type) {
        String result = null;
        for (ServiceRegistry.ServiceEntry entry : this.registry.getEntries()) {
            if (entry.getName().equals(type)) {
                result = entry.getUrl();
                break;
            }
        }
        return result;
    }

    /**
     * Asks the service named key which methods it supports and maps each method name to a
     * KeyValue. When the registry has no entry for key, nothing is sent and an empty map comes
     * back, so callers cannot tell a missing service from a service with no methods.
     */
    public HashMap<String, KeyValue> getMethodTypes(String key) throws DataException, ResultCodeException, CommandException {
        HashMap<String, KeyValue> result = new HashMap<>();
        String url = null;
        // This local shadows the version field, so setVersion does not change what this request
        // sends.
        String version = "1.0";
        try {
            url = getServiceUrl(key);
            if (url == null) {
                return result;
            }
            // params holds a single empty string rather than being an empty array as in most other
            // requests.
            JSONObject json = new JSONObject().put("method", "getMethodTypes")
                    .put("params", new JSONArray().put(""))
                    .put("id", nextRequestId())
                    .put("version", version);
            // The endpoint path repeats the service name: key "camera" with a registry URL U posts
            // to U/camera.
            url += "/" + key;
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            // A reply that is not a JSON object makes the constructor throw JSONException, which
            // ends the call in DataException.
            JSONObject jobj = new JSONObject(strResponse);
            // The error check runs before any field is read, so a camera error is reported as
            // ResultCodeException even when the rest of the reply would not parse as expected.
            throwOnError(jobj);
            // Reads the "results" key. If the reply lacks it, getJSONArray throws and the call
            // ends in DataException.
            JSONArray array = jobj.getJSONArray("results");

            // Each entry is itself an array. Element 0 becomes the key and element 3 the value,
            // and elements 1 and 2 are not read. An entry with fewer than four elements throws
            // JSONException. When two entries share element 0, the later one replaces the earlier
            // in the map.
            for (int i = 0; i < array.length(); i++) {
                JSONArray subArray = array.getJSONArray(i);
                KeyValue value = new KeyValue();
                value.key = subArray.getString(0);
                value.value = subArray.getString(3);
                result.put(value.key, value);
            }

            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Only element 0 of result is read: its stillQuality becomes current and its candidate list
     * becomes the candidates.
     */
    public LabeledList getAvailableStillQuality() throws DataException, ResultCodeException, CommandException {
        LabeledList result = new LabeledList();
        try {
            JSONObject json = new JSONObject().put("method", "getAvailableStillQuality")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            // An empty result array makes getJSONObject(0) throw, which ends in DataException. A
            // missing stillQuality or candidate key does the same.
            JSONArray array = jobj.getJSONArray("result");

            JSONObject current = array.getJSONObject(0);
            result.current = current.getString("stillQuality");
            JSONArray items = current.getJSONArray("candidate");
            for (int i = 0; i < items.length(); i++) {
                result.candidates.add(items.getString(i));
            }
            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }

    /**
     * Sends the mode string as the only parameter. The reply is checked for an error and otherwise
     * discarded, so a successful return only means the reply had no error key.
     */
    public void setFocusMode(String value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setFocusMode")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Returns the whole parsed reply rather than its result field, so the caller reads whatever
     * the camera sent back. Errors still surface as ResultCodeException before anything is
     * returned.
     */
    public JSONObject stopRecMode() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "stopRecMode")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            return jobj;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Returns element 0 of the result array as a string; nothing else in the reply is read. An
     * empty result array throws and ends in DataException.
     */
    public String startLiveview() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "startLiveview")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            return jobj.getJSONArray("result").getString(0);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Sends actHalfPressShutter with no parameters, and cancelHalfPressShutter sends the matching
     * release. This class keeps no state between the two, so pairing them is left to the caller.
     */
    public void halfPressShutter() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "actHalfPressShutter")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * No parameters and no result read; a return without an exception only means the reply carried
     * no error key.
     */
    public void startRecMode() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "startRecMode")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Counterpart of halfPressShutter. It sends its request whether or not a half press was sent
     * before, since no press state is kept here.
     */
    public void cancelHalfPressShutter() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "cancelHalfPressShutter")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Starts movie recording with no parameters, and stopMovieRec ends it. No recording flag is
     * kept in this class, so nothing stops a second start from being sent.
     */
    public void startMovieRec() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "startMovieRec")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Counterpart of setTouchAFPosition. It takes no coordinates and reads nothing from the reply
     * beyond the error check.
     */
    public void cancelTouchAFPosition() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "cancelTouchAFPosition")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Sends stopLiveview with no parameters. The URL returned earlier by startLiveview is neither
     * needed nor consulted here.
     */
    public void stopLiveview() throws CommandException, DataException, ResultCodeException {
        try {
            JSONObject json = new JSONObject().put("method", "stopLiveview")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * The int goes into params unchanged. No range check happens here; any check is left to the
     * camera, and an error reply is thrown as ResultCodeException.
     */
    public void setSelfTimer(int value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setSelfTimer")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Counterpart of startMovieRec, with the same request shape and no parameters.
     */
    public void stopMovieRec() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "stopMovieRec")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * The int is sent as given. It is not checked here against the minimum and maximum that
     * getEvent stores in minExposureCompensation and maxExposureCompensation.
     */
    public void setExposureCompensation(int value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setExposureCompensation")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Fetches the camera's status array and folds every recognised entry into one new
     * CameraCapabilities. longPolling is passed straight through as the only parameter. This is
     * the only request that sends the version field set by setVersion.
     */
    public CameraCapabilities getEvent(boolean longPolling)
            throws DataException, ResultCodeException, CommandException {

        CameraCapabilities result = new CameraCapabilities();

        try {
            JSONObject json = new JSONObject().put("method", "getEvent")
                    .put("params", new JSONArray().put(longPolling))
                    .put("id", nextRequestId())
                    .put("version", this.version);
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);

            // The result array mixes slot kinds: null slots, objects tagged by a type key, and
            // arrays of such objects. Slots 10 and 5 are handled by position; every other object
            // slot is dispatched by its type string.
            JSONArray array = jobj.getJSONArray("result");
            for (int i = 0; i < array.length(); i++) {
                // Null slots are skipped before any position check, so a null at slot 5 or 10 adds
                // nothing.
                if (array.isNull(i)) {
                    continue;
                }
                // index 10 holds the storage information entries
                if ((i == 10) && !array.isNull(i)) {
                    // Each entry in slot 10 must be an object with a type string, or the call
                    // fails with DataException. Entries of any other type are passed over.
                    JSONArray subArray = array.getJSONArray(i);
                    for (int j = 0; j < subArray.length(); j++) {
                        JSONObject subArrayItem = subArray.getJSONObject(j);
                        String type = subArrayItem.getString("type");
                        if ("storageInformation".equals(type)) {
                            // Counts from every storageInformation entry are added on top of
                            // recordableImages's starting value. For example, two entries with 120 and 30
                            // add 150.
                            result.recordableImages += subArrayItem.getInt("numberOfRecordableImages");
                        }
                    }
                    // Slot 10 ends its iteration here, so it never reaches the type dispatch
                    // below.
                    continue;
                }
                // index 5 holds the URLs of taken pictures
                if ((i == 5) && !array.isNull(i)) {
                    JSONArray subArray = array.getJSONArray(i);
                    for (int j = 0; j < subArray.length(); j++) {
                        JSONObject subArrayItem = subArray.getJSONObject(j);
                        String type = subArrayItem.getString("type");
                        // Only entries tagged takePicture contribute. Other entries in this slot
                        // are passed over, though each must still be an object with a type string.
                        if ("takePicture".equals(type)) {
                            JSONArray takePictureUrl = subArrayItem.getJSONArray("takePictureUrl");
                            for (int k = 0; k < takePictureUrl.length(); k++) {
                                // URLs are appended in response order after any already in
                                // takePictureUrls.
                                result.takePictureUrls.add(takePictureUrl.getString(k));
                            }
                        }
                    }
                }

                // Slot 5 has no continue above, so it also arrives here. Because it holds an
                // array, optJSONObject returns null and it takes the array branch at the end
                // rather than the type dispatch.
                JSONObject jaitem = array.optJSONObject(i);
                if (jaitem != null) {
                    log(jaitem.toString());
                    // Every object slot must carry a type string; a missing one throws and the
                    // whole call ends in DataException. When two slots share a type, scalar fields
                    // take the later value and candidate lists get both sets appended.
                    String type = jaitem.getString("type");
                    // Names are appended to availableApiList in reply order, and duplicates are
                    // kept.
                    if ("availableApiList".equals(type)) {
                        JSONArray names = jaitem.getJSONArray("names");
                        for (int j = 0; j < names.length(); j++) {
                            result.availableApiList.add(names.getString(j));
                        }

                    } else if ("cameraStatus".equals(type)) {
                        // Stored as the raw status string; no mapping to a fixed set of states
                        // happens here.
                        result.cameraStatus = jaitem.getString("cameraStatus");

                    } else if ("liveviewStatus".equals(type)) {
                        // getBoolean throws unless the value reads as a boolean, which ends the
                        // call in DataException.
                        result.liveviewOn = jaitem.getBoolean("liveviewStatus");

                    } else if ("cameraFunction".equals(type)) {
                        // The current function and its candidates come from two differently named
                        // keys. Both must be present, or the call fails with DataException.
                        result.cameraFunction = jaitem.getString("currentCameraFunction");
                        JSONArray candidates = jaitem.getJSONArray("cameraFunctionCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.cameraFunctionCandidates.add(item);
                        }
                    } else if ("shutterSpeed".equals(type)) {
                        // Shutter speeds are kept as the strings sent, with no numeric conversion.
                        // setShutterSpeed later sends such a string back.
                        result.shutterSpeed = jaitem.getString("currentShutterSpeed");
                        JSONArray candidates = jaitem.getJSONArray("shutterSpeedCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.shutterSpeedCandidates.add(item);
                        }
                    } else if ("exposureMode".equals(type)) {
                        result.exposureMode = jaitem.getString("currentExposureMode");
                        JSONArray candidates = jaitem.getJSONArray("exposureModeCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.exposureModeCandidates.add(item);
                        }
                    } else if ("fNumber".equals(type)) {
                        // F-numbers also stay strings, in the same form setFNumber sends.
                        result.fNumber = jaitem.getString("currentFNumber");
                        JSONArray candidates = jaitem.getJSONArray("fNumberCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.fNumberCandidates.add(item);
                        }
                    } else if ("isoSpeedRate".equals(type)) {
                        // ISO values stay strings, matching the string parameter that
                        // setIsoSpeedRate takes.
                        result.isoSpeedRate = jaitem.getString("currentIsoSpeedRate");
                        JSONArray candidates = jaitem.getJSONArray("isoSpeedRateCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.isoSpeedRateCandidates.add(item);
                        }
                    } else if ("exposureCompensation".equals(type)) {
                        // Current, max, min and step index are stored in exposureCompensation,
                        // maxExposureCompensation, minExposureCompensation and
                        // exposureCompensationStepIndex, in that order.
                        result.exposureCompensation = jaitem.getInt("currentExposureCompensation");
                        result.maxExposureCompensation = jaitem.getInt("maxExposureCompensation");
                        result.minExposureCompensation = jaitem.getInt("minExposureCompensation");
                        result.exposureCompensationStepIndex = jaitem.getInt("stepIndexOfExposureCompensation");
                    } else if ("whiteBalance".equals(type)) {
                        boolean checkAvailability = jaitem.getBoolean("checkAvailability");
                        // The temperature is read as an int in every whiteBalance entry, so
                        // currentColorTemperature must be present there or the call fails with
                        // DataException.
                        result.whiteBalanceMode = jaitem.getString("currentWhiteBalanceMode");
                        result.colorTemperature = jaitem.getInt("currentColorTemperature");
                    } else if ("numberOfShots".equals(type)) {
                    } else if ("recordingTime".equals(type)) {
                        Object recordingTime = "rec time: " + jaitem.getInt("recordingTime");
                        ObjectChecks.requireValid(recordingTime);

                    } else if ("batteryInfo".equals(type)) {
                        ObjectChecks.requireValid(jaitem);
                        JSONArray batteryInfo = jaitem.getJSONArray("batteryInfo");
                        for (int j = 0; j < batteryInfo.length(); j++) {
                            JSONObject item = batteryInfo.getJSONObject(j);
                            // levelNumer and levelDenom are both required for every pack; a
                            // missing one fails the whole call.
                            int numer = item.getInt("levelNumer");
                            int denom = item.getInt("levelDenom");
                            if ((numer > 0) && (denom > 0)) {
                                // Integer division truncates: numer 2 and denom 3 give 200 / 3 =
                                // 66. Packs with a zero or negative part never reach this line, so
                                // the division never divides by zero.
                                int percentage = numer * 100 / denom;
                                // batteryLevel ends as the lowest of its starting value and every
                                // pack's percentage. This step can only lower it, never raise it.
                                result.batteryLevel = Math.min(result.batteryLevel, percentage);
                            }
                        }
                    } else if ("shootMode".equals(type)) {
                        // Same current-plus-candidates pattern, under the keys currentShootMode
                        // and shootModeCandidates.
                        result.shootMode = jaitem.getString("currentShootMode");
                        JSONArray candidates = jaitem.getJSONArray("shootModeCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.shootModeCandidates.add(item);
                        }
                    } else if ("contShootingMode".equals(type)) {
                        // Unlike the entries above, the current value here sits under the type's
                        // own name and the list under candidate.
                        result.contShootingMode = jaitem.getString("contShootingMode");
                        JSONArray candidates = jaitem.getJSONArray("candidate");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.contShootingModeCandidates.add(item);
                        }
                    } else if ("contShootingSpeed".equals(type)) {
                        // Same layout as contShootingMode: contShootingSpeed holds the current
                        // value and candidate holds the list.
                        result.contShootingSpeed = jaitem.getString("contShootingSpeed");
                        JSONArray candidates = jaitem.getJSONArray("candidate");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.contShootingSpeedCandidates.add(item);
                        }
                    } else if ("selfTimer".equals(type)) {
                        // Self-timer values are ints, matching setSelfTimer, which sends an int.
                        result.selfTimer = jaitem.getInt("currentSelfTimer");
                        JSONArray candidates = jaitem.getJSONArray("selfTimerCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            // getInt throws for a candidate that is not numeric, ending the call
                            // in DataException.
                            int item = candidates.getInt(j);
                            result.selfTimerCandidates.add(item);
                        }
                    } else if ("contShooting".equals(type)) {
                        // Each item must be an object. Only its postviewUrl is kept, appended in
                        // reply order to postviewUrls.
                        JSONArray contShootingUrl = jaitem.getJSONArray("contShootingUrl");
                        for (int j = 0; j < contShootingUrl.length(); j++) {
                            JSONObject item = contShootingUrl.getJSONObject(j);
                            String postviewUrl = item.getString("postviewUrl");
                            result.postviewUrls.add(postviewUrl);
                        }
                    } else if ("colorSetting".equals(type)) {
                        ObjectChecks.requireValid(jaitem);
                    } else if ("sceneSelection".equals(type)) {
                        ObjectChecks.requireValid(jaitem);
                    } else if ("stillQuality".equals(type)) {
                        ObjectChecks.requireValid(jaitem);
                        // Same layout that getAvailableStillQuality reads: the current value under
                        // stillQuality and the list under candidate.
                        result.stillQuality = jaitem.getString("stillQuality");
                        JSONArray candidates = jaitem.getJSONArray("candidate");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.stillQualityCandidates.add(item);
                        }
                    } else if ("focusMode".equals(type)) {
                        // Same current-plus-candidates pattern under currentFocusMode and
                        // focusModeCandidates. setFocusMode sends one such string.
                        result.focusMode = jaitem.getString("currentFocusMode");
                        JSONArray candidates = jaitem.getJSONArray("focusModeCandidates");
                        for (int j = 0; j < candidates.length(); j++) {
                            String item = candidates.getString(j);
                            result.focusModeCandidates.add(item);
                        }
                    } else if ("zoomInformation".equals(type)) {
                        // Only zoomPosition is read from this entry, and a missing key fails the
                        // call.
                        int zoomPosition = jaitem.getInt("zoomPosition");
                        // A zoom position of 0 or more sets zoomAvailable to true; a negative position
                        // sets it to false.
                        result.zoomAvailable = (zoomPosition >= 0);
                    } else {
                        ObjectChecks.requireValid("type: " + type);
                        ObjectChecks.requireValid("json: " + jaitem);
                    }
                } else {
                    JSONArray ja = array.optJSONArray(i);
                    for (int j = 0; (ja != null) && (j < ja.length()); j++) {
                        JSONObject jo = ja.getJSONObject(j);
                        String type = jo.getString("type");
                    }
                }
            }

            // Fields whose entries were absent from the reply keep whatever CameraCapabilities
            // starts them at.
            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Counts the content under uri on the avContent service, asking for all targets in a flat
     * view, with version 1.2. It returns the count field of the first result object. A missing
     * count or an empty result ends in DataException.
     */
    public int getContentCount(String uri) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject()
                    .put("method", "getContentCount")
                    .put("params", new JSONArray().put(new JSONObject()
                            .put("uri", uri)
                            .put("target", "all")
                            .put("view", "flat")))
                    .put("version", "1.2")
                    .put("id", nextRequestId());
            String url = getServiceUrl("avContent") + "/avContent";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            return jobj.getJSONArray("result")
                    .getJSONObject(0)
                    .getInt("count");

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Deletes one item. The single uri is wrapped in an array inside one params object and sent to
     * the avContent service with version 1.1.
     */
    public void deleteContent(String value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "deleteContent")
                    .put("params", new JSONArray()
                            .put(new JSONObject().put("uri", new JSONArray().put(value))))
                    .put("version", "1.1")
                    .put("id", nextRequestId());
            String url = getServiceUrl("avContent") + "/avContent";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Starts bulb shooting, and stopBulbShooting sends the matching stop. This class keeps no
     * record that bulb shooting is running.
     */
    public void startBulbShooting() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "startBulbShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * The reply is not read beyond the error check. Postview URLs for continuous shots are
     * collected by getEvent under the contShooting type, not here.
     */
    public void startContShooting() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "startContShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Changes only the version that getEvent sends. Every other request keeps its fixed literal,
     * and getMethodTypes uses its own local.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sends setWhiteBalance with the mode "Color Temperature", the flag true and the given
     * temperature. setWhiteBalanceMode sends the same method with false and 0 instead.
     */
    public void setColorTemperature(int colorTemperatureValue) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setWhiteBalance")
                    .put("params", new JSONArray().put("Color Temperature").put(true).put(colorTemperatureValue))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }

    /**
     * Sends the coordinates as two numbers and returns the AFResult flag from element 1 of result.
     * A JSONException here, including a reply without element 1, returns false instead of throwing
     * DataException, so false can come from the flag itself or from an unreadable reply. A camera
     * error still throws ResultCodeException.
     */
    public boolean setTouchAFPosition(double x, double y) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setTouchAFPosition")
                    .put("params", new JSONArray().put(x).put(y))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            return jobj
                    .getJSONArray("result")
                    .getJSONObject(1)
                    .getBoolean("AFResult");
        } catch (JSONException je) {
            je.printStackTrace();
            return false;
        }

    }

    /**
     * direction and action are sent as given, in that order; no check of their values happens
     * here.
     */
    public void actZoom(String direction, String action) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "actZoom")
                    .put("params", new JSONArray().put(direction).put(action))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Counterpart of startContShooting, with the same empty params.
     */
    public void stopContShooting() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "stopContShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Counterpart of startBulbShooting. It is sent whether or not a start was sent before.
     */
    public void stopBulbShooting() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "stopBulbShooting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Collects every element of result as a string, in reply order. An empty result array gives an
     * empty list rather than an error.
     */
    public ArrayList<String> getApplicationInfo() throws DataException, ResultCodeException, CommandException {
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject().put("method", "getApplicationInfo")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            JSONArray array = jobj.getJSONArray("result");
            for (int i = 0; i < array.length(); i++) {
                String item = array.getString(i);
                result.add(item);
            }

            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Sends one string parameter. getEvent reports the current function and its candidates under
     * the cameraFunction type.
     */
    public void setCameraFunction(String value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setCameraFunction")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }

    /**
     * Reads result as two parts: element 0 is the current aspect and size, and element 1 is the
     * list of choices. In each object, aspect becomes the label and size the value.
     */
    public ChoiceGroup getAvailableStillSize() throws DataException, ResultCodeException, CommandException {
        ChoiceGroup result = new ChoiceGroup();

        try {
            JSONObject json = new JSONObject()
                    .put("method", "getAvailableStillSize")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            JSONArray array = jobj.getJSONArray("result");
            JSONObject currentJobj = array.getJSONObject(0);
            // These assignments write into result.current, which ChoiceGroup must already hold;
            // this method does not create it.
            result.current.label = currentJobj.getString("aspect");
            result.current.value = currentJobj.getString("size");
            JSONArray items = array.getJSONArray(1);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String label = item.getString("aspect");
                String value = item.getString("size");
                // Choices keep reply order, and duplicates are kept.
                result.choices.add(new ChoiceGroup.Choice(label, value));
            }
            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }

    /**
     * Only element 0 of result is read: its colorSetting becomes current and its candidate list
     * becomes the candidates.
     */
    public LabeledList getAvailableColorSetting() throws DataException, ResultCodeException, CommandException {
        LabeledList result = new LabeledList();
        try {
            JSONObject json = new JSONObject().put("method", "getAvailableColorSetting")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            // An empty result, or a missing colorSetting or candidate key, ends in DataException.
            JSONArray array = jobj.getJSONArray("result");
            JSONObject current = array.getJSONObject(0);
            result.current = current.getString("colorSetting");
            JSONArray items = current.getJSONArray("candidate");
            for (int i = 0; i < items.length(); i++) {
                result.candidates.add(items.getString(i));
            }

            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Reads element 0 of result as the current mode and temperature, and element 1 as the list of
     * supported modes with their temperature ranges.
     */
    public ParameterInfo getAvailableWhiteBalance() throws DataException, ResultCodeException, CommandException {
        ParameterInfo result = new ParameterInfo();
        try {
            JSONObject json = new JSONObject()
                    .put("method", "getAvailableWhiteBalance")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);

            throwOnError(jobj);
            JSONArray array = jobj.getJSONArray("result");
            //Current
            JSONObject currentJobj = array.getJSONObject(0);
            result.mode = currentJobj.getString("whiteBalanceMode");
            // colorTemperature must be present and numeric in the current entry, or the call fails
            // with DataException.
            result.colorTemperature = currentJobj.getInt("colorTemperature");

            //Values
            JSONArray items = array.getJSONArray(1);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String name = item.getString("whiteBalanceMode");
                // colorTemperatures collects the temperatures of every mode into one flat list. Values from
                // different modes sit next to each other, and repeated temperatures are kept.
                result.modes.add(name);

                JSONArray ctrObj = item.getJSONArray("colorTemperatureRange");
                // The range is used only when it holds exactly three numbers, read as max, min,
                // step. A range of any other length, including an empty one, adds no temperatures for
                // that mode.
                if (ctrObj.length() == 3) {
                    // For example, the range [9900, 2500, 100] reads max 9900, min 2500 and step
                    // 100, and adds 2500, 2600 up to 9900, which is (9900 - 2500) / 100 + 1 = 75
                    // values. If min exceeds max, nothing is added.
                    int maxValue = ctrObj.getInt(0);
                    int minValue = ctrObj.getInt(1);
                    int stepValue = ctrObj.getInt(2);
                    // A step of zero or less would never advance the loop, so such ranges add
                    // nothing.
                    if (stepValue > 0) {
                        // The counter is a long, so adding the step to a value near
                        // Integer.MAX_VALUE cannot wrap around and restart the loop. The cast back
                        // to int is exact because j never exceeds maxValue inside the loop.
                        for (long j = minValue; j <= maxValue; j += stepValue) {
                            result.colorTemperatures.add((int) j);
                        }
                    }
                }
            }
            return result;
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * The f-number travels as a string, in the same form getEvent stores in fNumber.
     */
    public void setFNumber(String value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setFNumber")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }

    /**
     * Returns the strings in element 0 of result, in reply order. An empty result array, or a
     * first element that is not an array, ends in DataException.
     */
    public ArrayList<String> takePicture() throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "actTakePicture")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);

            throwOnError(jobj);
            ArrayList<String> result = new ArrayList<String>();
            JSONArray array = jobj.getJSONArray("result")
                    .getJSONArray(0);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Sends the ISO value as a string, as getEvent stores it in isoSpeedRate.
     */
    public void setIsoSpeedRate(String value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setIsoSpeedRate")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Lists the scheme names from the objects in element 0 of result on the avContent service.
     * Each object must carry a scheme key, or the whole list fails with DataException.
     */
    public ArrayList<String> getSchemeList() throws DataException, ResultCodeException, CommandException {
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject().put("method", "getSchemeList")
                    .put("params", new JSONArray())
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("avContent") + "/avContent";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            JSONArray array = jobj.getJSONArray("result")
                    .getJSONArray(0);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                result.add(item.getString("scheme"));
            }

            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Lists source names for one scheme, such as a value from getSchemeList. The scheme goes
     * inside one params object put at index 0 of the empty array, which is the same as appending
     * it.
     */
    public ArrayList<String> getSourceList(String scheme) throws DataException, ResultCodeException, CommandException {
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject().put("method", "getSourceList")
                    .put("params", new JSONArray()
                            .put(0, new JSONObject()
                                    .put("scheme", scheme)))
                    .put("version", "1.0")
                    .put("id", nextRequestId());
            String url = getServiceUrl("avContent") + "/avContent";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
            JSONArray array = jobj.getJSONArray("result")
                    .getJSONArray(0);
            String source;
            JSONObject item;
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                source = item.getString("source");
                result.add(source);
            }

            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    public ArrayList<ObjectInfo> getContentList(String folder, int startingIndex, int objectCount, SimpleDateFormat srcFormat) throws DataException, ResultCodeException, CommandException {
        // Caps the page size at 100 before building the request: asking for 250 sends cnt 100, so
        // one call returns at most 100 items and further pages need a larger startingIndex.
        if (objectCount > 100) {
            objectCount = 100;
        }
        ArrayList<ObjectInfo> result = new ArrayList<ObjectInfo>();
        try {
            JSONArray params = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("uri", folder);
            obj.put("stIdx", startingIndex);
            obj.put("cnt", objectCount);
            // Sent with a flat view, an empty sort string and version 1.3.
            obj.put("view", "flat");
            obj.put("sort", "");
            params.put(obj);

            JSONObject json = new JSONObject().put("method", "getContentList")
                    .put("params", params)
                    .put("version", "1.3")
                    .put("id", nextRequestId());
            String url = getServiceUrl("avContent") + "/avContent";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);

            // Items come from element 0 of result and are returned in reply order, one ObjectInfo
            // each.
            JSONArray array = jobj.getJSONArray("result").getJSONArray(0);
            ObjectInfo current;
            JSONObject each, contentObj;
            JSONArray originalArray;
            for (int i = 0; i < array.length(); i++) {
                current = new ObjectInfo();

                each = array.getJSONObject(i);
                // content, contentKind and thumbnailUrl are required for every item; a missing one
                // fails the whole listing with DataException.
                contentObj = each.getJSONObject("content");

                current.contentKind = each.getString("contentKind");
                current.thumbnailUrl = contentObj.getString("thumbnailUrl");
                // Any kind whose text begins with movie counts as a movie. Only non-movie items
                // read largeUrl, so movies may lack that key.
                boolean movie = current.contentKind.startsWith("movie");

                if (!movie) {
                    current.largeUrl = contentObj.getString("largeUrl");
                    contentObj.getString("smallUrl");
                }
                try {
                    // The uri is URL-decoded as UTF-8, so "a%20b" becomes "a b" and each + also
                    // becomes a space. If decoding throws, the raw string is stored instead.
                    current.uri = URLDecoder.decode(each.getString("uri"), StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    current.uri = each.getString("uri");
                }
                each.getString("title");
                each.getString("folderNo");
                try {
                    // A fileNo such as "0042" parses to 42. One that is not a decimal integer
                    // falls back to the item's position i in this page, not in the whole folder.
                    current.fileNumber = Integer.parseInt(each.getString("fileNo"));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    current.fileNumber = i;
                }
                try {
                    each.getBoolean("isPlayable"); // not used
                } catch (JSONException e) {
                    // ignore
                }
                try {
                    each.getBoolean("isBrowsable"); // not used
                } catch (JSONException e) {
                    // ignore
                }
                try {
                    // A missing or non-boolean isProtected is treated as not protected.
                    current.isProtected = each.getBoolean("isProtected");
                } catch (JSONException je) {
                    current.isProtected = false;
                }

                // original is required for every item. An empty array leaves hasMovie, hasRaw and
                // hasFile at whatever ObjectInfo starts them at.
                originalArray = contentObj.getJSONArray("original");
                for (int j = 0; j < originalArray.length(); j++) {
                    JSONObject org = originalArray.getJSONObject(j);
                    String stillObject = org.getString("stillObject");
                    // For a movie, an original with an empty stillObject also fills the movie
                    // fields and sets hasMovie. It still goes through the else branch below, so it
                    // fills the file fields too.
                    if (stillObject.isEmpty() && movie) {
                        current.hasMovie = true;
                        current.movieName = org.getString("fileName");
                        current.movieUrl = org.getString("url");
                    }

                    // Originals with stillObject "raw" set hasRaw and fill the raw fields; all
                    // others set hasFile and fill the file fields. When several originals share a
                    // kind, the last one wins.
                    if ("raw".equals(stillObject)) {
                        current.hasRaw = true;
                        current.rawName = org.getString("fileName");
                        current.rawUrl = org.getString("url");
                    } else {
                        current.hasFile = true;
                        current.fileName = org.getString("fileName");
                        current.fileUrl = org.getString("url");
                    }
                }

                // createdTime is required; a missing key fails the listing before the parse is
                // tried.
                current.createdTime = each.getString("createdTime");
                try {
                    // An unparsable createdTime becomes the current time. createdTime keeps the
                    // original string either way.
                    current.createdDate = srcFormat.parse(current.createdTime);
                } catch (ParseException pe) {
                    current.createdDate = new Date();
                }
                result.add(current);
            }
            return result;

        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }

    /**
     * Unlike the plain setters, the mode goes inside a params object under contShootingMode, which
     * is the same key getEvent reads the current mode from.
     */
    public void setContShootingMode(String mode) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setContShootingMode")
                    .put("params", new JSONArray().put(new JSONObject()
                            .put("contShootingMode", mode)))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Same object wrapper as setContShootingMode, under contShootingSpeed.
     */
    public void setContShootingSpeed(String speed) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setContShootingSpeed")
                    .put("params", new JSONArray().put(new JSONObject()
                            .put("contShootingSpeed", speed)))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Sends the flag inside a params object under frameInfo rather than as a bare value.
     */
    public void setLiveviewFrameInfo(boolean value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setLiveviewFrameInfo")
                    .put("params", new JSONArray().put(new JSONObject().put("frameInfo", value)))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * The speed travels as a string, in the same form getEvent stores in shutterSpeed.
     */
    public void setShutterSpeed(String value) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setShutterSpeed")
                    .put("params", new JSONArray().put(value))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }
    }

    /**
     * Sends the mode followed by false and 0. setColorTemperature sends the same method with true
     * and the chosen temperature.
     */
    public void setWhiteBalanceMode(String mode) throws DataException, ResultCodeException, CommandException {
        try {
            JSONObject json = new JSONObject().put("method", "setWhiteBalance")
                    .put("params", new JSONArray().put(mode).put(false).put(0))
                    .put("id", nextRequestId())
                    .put("version", "1.0");
            String url = getServiceUrl("camera") + "/camera";
            log("Request:  " + json.toString());
            String strResponse = HttpFetcher.postJson(url, json.toString());
            log("Response: " + strResponse);
            JSONObject jobj = new JSONObject(strResponse);
            throwOnError(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
            throw new DataException("json error");
        }

    }
}
