// Stand-in for the camera: a camera with the HTTP JSON-RPC remote API on 127.0.0.1. It answers the
// SSDP M-SEARCH, serves its device description, the "camera" and "avContent" services, pictures
// (small JPEGs made with javax.imageio) and the live-view stream of packets with JPEG frames.
package standin.rpc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class RpcCamera {
    static final List<String> CAMERA_METHODS = Arrays.asList("getApplicationInfo", "getMethodTypes", "getEvent",
            "startRecMode", "stopRecMode", "setCameraFunction", "startLiveview", "stopLiveview", "setLiveviewFrameInfo",
            "actTakePicture", "actHalfPressShutter", "cancelHalfPressShutter", "setTouchAFPosition",
            "cancelTouchAFPosition", "actZoom", "setShutterSpeed", "setFNumber", "setIsoSpeedRate",
            "setExposureCompensation", "setFocusMode", "setWhiteBalance", "getAvailableWhiteBalance", "setSelfTimer",
            "setContShootingMode", "setContShootingSpeed", "startContShooting", "stopContShooting",
            "startBulbShooting", "stopBulbShooting", "startMovieRec", "stopMovieRec", "getAvailableStillQuality",
            "getAvailableColorSetting", "getAvailableStillSize");
    static final List<String> CONTENT_METHODS = Arrays.asList("getMethodTypes", "getSchemeList", "getSourceList",
            "getContentCount", "getContentList", "deleteContent");
    static final List<String> SHUTTER = Arrays.asList("1/1000", "1/250", "1/125", "1/60", "1/30", "BULB");
    static final List<String> APERTURE = Arrays.asList("2.8", "4.0", "5.6", "8.0", "11");
    static final List<String> ISO = Arrays.asList("AUTO", "100", "200", "400", "800", "1600");
    static final List<String> FOCUS = Arrays.asList("AF-S", "AF-C", "MF");
    static final List<String> WHITE_BALANCE = Arrays.asList("Auto WB", "Daylight", "Cloudy", "Color Temperature");

    /** Method names in the order the camera received them. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The remote API version the camera reports. */
    public volatile String appVersion = "2.1.4";
    /** Pictures are sent only up to this many bytes, as over a dropped connection (0: whole). */
    public volatile int pictureCut;
    private final int ssdpPort;
    private HttpServer http;
    private DatagramSocket ssdp;
    // camera state, changed by the set* calls
    private boolean recMode;
    private String function = "Remote Shooting";
    private String shutter = "1/125", aperture = "4.0", iso = "AUTO", focus = "AF-S", whiteBalance = "Auto WB";
    private String contMode = "Single", contSpeed = "Hi", status = "IDLE";
    private int exposure, colorTemperature = 5500, selfTimer, zoom;
    private volatile boolean liveview, frameInfo;
    private final TreeMap<Integer, byte[]> card = new TreeMap<>();
    private final List<String> postviews = new ArrayList<>();

    public RpcCamera(int ssdpPort) {
        this.ssdpPort = ssdpPort;
    }

    public void start() throws IOException {
        card.put(1, jpeg(320, 240, "DSC00001"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/dd.xml", ex -> reply(ex, "text/xml", description().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/sony/", this::rpc);
        http.createContext("/pict/", ex -> {
            byte[] picture = card.get(Integer.parseInt(ex.getRequestURI().getPath().replaceAll("\\D", "")));
            if (picture == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            } else if (pictureCut > 0) {
                // Declares the whole length in the headers but writes only pictureCut bytes and
                // closes, so a client reading to the declared length meets the end of the stream
                // early.
                ex.sendResponseHeaders(200, picture.length);
                ex.getResponseBody().write(picture, 0, pictureCut);
                ex.close();
            } else {
                reply(ex, "image/jpeg", picture);
            }
        });
        http.createContext("/liveview", this::liveviewStream);
        http.start();
        // Searches are taken on a loopback port chosen by the caller rather than on the SSDP
        // multicast group, so only searches sent straight to that port get an answer.
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ssdpPort));
        Thread answer = new Thread(this::answerSearches);
        answer.setDaemon(true);
        answer.start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public String location() {
        return base() + "/dd.xml";
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // SSDP: a unicast reply to each M-SEARCH for the remote API service.
    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                // The search target header must appear in exactly this spelling, case and spacing;
                // any other search, ssdp:all included, gets no reply.
                if (!text.startsWith("M-SEARCH") || !text.contains("ST: urn:schemas-sony-com:service:ScalarWebAPI:1")) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT: \r\nLOCATION: " + location()
                        + "\r\nSERVER: UPnP/1.0 StandInCamera/1.0\r\nST: urn:schemas-sony-com:service:ScalarWebAPI:1\r\n"
                        + "USN: uuid:00000000-0000-0000-0000-000000000001\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private String description() {
        StringBuilder services = new StringBuilder();
        for (String type : new String[]{"guide", "camera", "avContent"}) {
            services.append("<av:X_ScalarWebAPI_Service><av:X_ScalarWebAPI_ServiceType>").append(type)
                    .append("</av:X_ScalarWebAPI_ServiceType><av:X_ScalarWebAPI_ActionList_URL>").append(base())
                    .append("/sony</av:X_ScalarWebAPI_ActionList_URL></av:X_ScalarWebAPI_Service>");
        }
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>Stand-in camera</friendlyName>"
                + "<manufacturer>Sony Corporation</manufacturer><modelName>ILCE-STANDIN</modelName>"
                + "<UDN>uuid:00000000-0000-0000-0000-000000000001</UDN>"
                + "<av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-sony-com:av\">"
                + "<av:X_ScalarWebAPI_Version>1.0</av:X_ScalarWebAPI_Version><av:X_ScalarWebAPI_ServiceList>"
                + services + "</av:X_ScalarWebAPI_ServiceList></av:X_ScalarWebAPI_DeviceInfo></device></root>";
    }

    private void rpc(HttpExchange ex) throws IOException {
        String service = ex.getRequestURI().getPath().substring("/sony/".length());
        if (!service.equals("camera") && !service.equals("avContent")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        JSONObject answer = new JSONObject();
        String text;
        try {
            JSONObject request = new JSONObject(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            String method = request.getString("method");
            calls.add(method);
            answer.put("id", request.getInt("id"));
            List<String> methods = service.equals("camera") ? CAMERA_METHODS : CONTENT_METHODS;
            if (!methods.contains(method)) {
                answer.put("error", new JSONArray().put(12).put("No Such Method"));
            } else if (method.equals("getMethodTypes")) {
                JSONArray rows = new JSONArray();
                for (String name : methods) {
                    // Each method is listed with empty parameter and result type lists and version
                    // 1.0, where a camera's getMethodTypes gives the type signatures of each
                    // method.
                    rows.put(new JSONArray().put(name).put(new JSONArray()).put(new JSONArray()).put("1.0"));
                }
                answer.put("results", rows);
            } else {
                Object result = service.equals("camera") ? camera(method, request.getJSONArray("params"))
                        : content(method, request.getJSONArray("params"));
                if (result instanceof Object[]) {
                    answer.put("error", new JSONArray().put(((Object[]) result)[0]).put(((Object[]) result)[1]));
                } else {
                    answer.put("result", result);
                }
            }
            text = answer.toString();
        } catch (JSONException e) {
            text = "{\"error\":[3,\"Illegal Argument\"]}";
        }
        reply(ex, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Object[] error(int code, String message) {
        return new Object[]{code, message};
    }

    // The camera service: returns the result array, or an error as {code, message}.
    private synchronized Object camera(String method, JSONArray params) throws JSONException {
        JSONArray none = new JSONArray().put(0);
        if (!recMode && !Arrays.asList("getApplicationInfo", "getEvent", "startRecMode").contains(method)) {
            return error(40401, "Camera Not Ready");
        }
        switch (method) {
            case "getApplicationInfo":
                return new JSONArray().put("Stand-in camera").put(appVersion);
            case "getEvent":
                // A long-polling getEvent waits at most 500 ms and is woken early only by calls
                // that notify (startRecMode, setCameraFunction and those going through set); a
                // shot, zoom or movie start does not wake it.
                if (params.getBoolean(0)) {
                    try {
                        wait(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                return event();
            case "startRecMode":
                recMode = true;
                notifyAll();
                return none;
            case "stopRecMode":
                recMode = false;
                liveview = false;
                return none;
            case "setCameraFunction":
                function = params.getString(0);
                notifyAll();
                return none;
            case "startLiveview":
                liveview = true;
                return new JSONArray().put(base() + "/liveview");
            case "stopLiveview":
                liveview = false;
                return none;
            case "setLiveviewFrameInfo":
                frameInfo = params.getJSONObject(0).getBoolean("frameInfo");
                return none;
            case "actTakePicture":
                // The picture is made and stored at once and its URL returned; the self-timer and
                // continuous-shooting settings are kept but never delay or repeat the shot.
                return new JSONArray().put(new JSONArray().put(shoot()));
            case "setShutterSpeed":
                return SHUTTER.contains(params.getString(0)) ? set(() -> shutter = params.optString(0)) : error(3, "Illegal Argument");
            case "setFNumber":
                return APERTURE.contains(params.getString(0)) ? set(() -> aperture = params.optString(0)) : error(3, "Illegal Argument");
            case "setIsoSpeedRate":
                return ISO.contains(params.getString(0)) ? set(() -> iso = params.optString(0)) : error(3, "Illegal Argument");
            case "setFocusMode":
                return FOCUS.contains(params.getString(0)) ? set(() -> focus = params.optString(0)) : error(3, "Illegal Argument");
            case "setExposureCompensation":
                return Math.abs(params.getInt(0)) <= 9 ? set(() -> exposure = params.optInt(0)) : error(3, "Illegal Argument");
            case "setWhiteBalance":
                return WHITE_BALANCE.contains(params.getString(0)) ? set(() -> {
                    whiteBalance = params.optString(0);
                    if (params.optBoolean(1)) {
                        colorTemperature = params.optInt(2);
                    }
                }) : error(3, "Illegal Argument");
            case "setSelfTimer":
                return set(() -> selfTimer = params.optInt(0));
            case "setContShootingMode":
                return set(() -> contMode = params.optJSONObject(0).optString("contShootingMode"));
            case "setContShootingSpeed":
                return set(() -> contSpeed = params.optJSONObject(0).optString("contShootingSpeed"));
            case "stopContShooting":
                postviews.add(shoot());
                return none;
            case "actZoom":
                // Each actZoom moves 10 steps whatever its movement argument, clamped to 0..100:
                // from 95, in gives 100 and out gives 85.
                zoom = Math.max(0, Math.min(100, zoom + (params.getString(0).equals("in") ? 10 : -10)));
                return none;
            case "setTouchAFPosition":
                // Focusing at a touched point always succeeds at once; the coordinates in params
                // are not read.
                return new JSONArray().put(0).put(new JSONObject().put("AFResult", true));
            case "startBulbShooting":
                return shutter.equals("BULB") ? set(() -> status = "StillCapturing") : error(1, "Not Available Now");
            case "stopBulbShooting":
                postviews.add(shoot());
                return set(() -> status = "IDLE");
            case "startMovieRec":
            case "stopMovieRec":
                status = method.equals("startMovieRec") ? "MovieRecording" : "IDLE";
                return none;
            case "getAvailableWhiteBalance":
                JSONArray modes = new JSONArray();
                for (String mode : WHITE_BALANCE) {
                    modes.put(new JSONObject().put("whiteBalanceMode", mode).put("colorTemperatureRange",
                            mode.equals("Color Temperature") ? new JSONArray().put(9900).put(2500).put(100) : new JSONArray()));
                }
                return new JSONArray().put(new JSONObject().put("whiteBalanceMode", whiteBalance)
                        .put("colorTemperature", colorTemperature)).put(modes);
            case "getAvailableStillQuality":
                return new JSONArray().put(new JSONObject().put("stillQuality", "Fine").put("candidate", new JSONArray().put("Fine").put("Standard")));
            case "getAvailableColorSetting":
                return new JSONArray().put(new JSONObject().put("colorSetting", "Standard").put("candidate", new JSONArray().put("Standard")));
            case "getAvailableStillSize":
                return new JSONArray().put(new JSONObject().put("aspect", "3:2").put("size", "20M"))
                        .put(new JSONArray().put(new JSONObject().put("aspect", "3:2").put("size", "20M"))
                                .put(new JSONObject().put("aspect", "16:9").put("size", "17M")));
            default: // half-press, touch AF cancel, bulb, continuous start: accepted
                return none;
        }
    }

    private JSONArray set(Runnable change) {
        change.run();
        notifyAll();
        return new JSONArray().put(0);
    }

    private String shoot() {
        // A new picture takes the number after the highest on the card: with pictures 1 and 5
        // stored, the next is 6 and its URL ends in /pict/6.jpg.
        int number = card.lastKey() + 1;
        card.put(number, jpeg(320, 240, "DSC" + number + " " + shutter + " F" + aperture + " ISO " + iso));
        return base() + "/pict/" + number + ".jpg";
    }

    private JSONArray event() throws JSONException {
        JSONArray event = new JSONArray();
        for (int i = 0; i < 40; i++) {
            event.put(JSONObject.NULL);
        }
        event.put(0, new JSONObject().put("type", "availableApiList").put("names", new JSONArray(CAMERA_METHODS)));
        event.put(1, new JSONObject().put("type", "cameraStatus").put("cameraStatus", status));
        event.put(2, new JSONObject().put("type", "zoomInformation").put("zoomPosition", zoom));
        event.put(3, new JSONObject().put("type", "liveviewStatus").put("liveviewStatus", liveview));
        event.put(10, new JSONArray().put(new JSONObject().put("type", "storageInformation").put("numberOfRecordableImages", 999 - card.size())));
        event.put(12, new JSONObject().put("type", "cameraFunction").put("currentCameraFunction", function)
                .put("cameraFunctionCandidates", new JSONArray().put("Remote Shooting").put("Contents Transfer")));
        event.put(18, new JSONObject().put("type", "exposureMode").put("currentExposureMode", "Manual")
                .put("exposureModeCandidates", new JSONArray().put("Manual")));
        event.put(20, new JSONObject().put("type", "selfTimer").put("currentSelfTimer", selfTimer)
                .put("selfTimerCandidates", new JSONArray().put(0).put(2).put(10)));
        event.put(21, new JSONObject().put("type", "shootMode").put("currentShootMode", "still")
                .put("shootModeCandidates", new JSONArray().put("still").put("movie")));
        event.put(25, new JSONObject().put("type", "exposureCompensation").put("currentExposureCompensation", exposure)
                .put("maxExposureCompensation", 9).put("minExposureCompensation", -9).put("stepIndexOfExposureCompensation", 1));
        event.put(27, new JSONObject().put("type", "fNumber").put("currentFNumber", aperture).put("fNumberCandidates", new JSONArray(APERTURE)));
        event.put(28, new JSONObject().put("type", "focusMode").put("currentFocusMode", focus).put("focusModeCandidates", new JSONArray(FOCUS)));
        event.put(29, new JSONObject().put("type", "isoSpeedRate").put("currentIsoSpeedRate", iso).put("isoSpeedRateCandidates", new JSONArray(ISO)));
        event.put(32, new JSONObject().put("type", "shutterSpeed").put("currentShutterSpeed", shutter).put("shutterSpeedCandidates", new JSONArray(SHUTTER)));
        event.put(33, new JSONObject().put("type", "whiteBalance").put("checkAvailability", true)
                .put("currentWhiteBalanceMode", whiteBalance).put("currentColorTemperature", colorTemperature));
        event.put(34, new JSONObject().put("type", "batteryInfo").put("batteryInfo",
                new JSONArray().put(new JSONObject().put("levelNumer", 3).put("levelDenom", 4))));
        event.put(37, new JSONObject().put("type", "stillQuality").put("stillQuality", "Fine").put("candidate", new JSONArray().put("Fine").put("Standard")));
        event.put(38, new JSONObject().put("type", "contShootingMode").put("contShootingMode", contMode)
                .put("candidate", new JSONArray().put("Single").put("Continuous")));
        event.put(39, new JSONObject().put("type", "contShootingSpeed").put("contShootingSpeed", contSpeed)
                .put("candidate", new JSONArray().put("Hi").put("Low")));
        if (!postviews.isEmpty()) {
            JSONArray urls = new JSONArray();
            for (String url : postviews) {
                urls.put(new JSONObject().put("postviewUrl", url));
            }
            event.put(new JSONObject().put("type", "contShooting").put("contShootingUrl", urls));
            postviews.clear();
        }
        return event;
    }

    // The avContent service: the pictures on the card.
    private synchronized Object content(String method, JSONArray params) throws JSONException {
        switch (method) {
            case "getSchemeList":
                return new JSONArray().put(new JSONArray().put(new JSONObject().put("scheme", "storage")));
            case "getSourceList":
                return new JSONArray().put(new JSONArray().put(new JSONObject().put("source", "storage:memoryCard1")));
            case "getContentCount":
                return new JSONArray().put(new JSONObject().put("count", card.size()));
            case "getContentList":
                JSONArray items = new JSONArray();
                int start = params.getJSONObject(0).getInt("stIdx");
                List<Integer> numbers = new ArrayList<>(card.keySet());
                // stIdx and cnt count positions in the sorted picture numbers, not picture
                // numbers: with pictures 1, 2 and 5, stIdx 1 and cnt 5 list 2 and 5.
                for (int i = start; i < numbers.size() && i < start + params.getJSONObject(0).getInt("cnt"); i++) {
                    String url = base() + "/pict/" + numbers.get(i) + ".jpg";
                    String name = String.format("DSC%05d.JPG", numbers.get(i));
                    // Every entry gets the same fixed creation time and folder 100, and one URL
                    // serves as thumbnail, small, large and original alike, so all sizes are the
                    // same 320×240 JPEG.
                    items.put(new JSONObject().put("uri", "image:content?contentId=" + numbers.get(i)).put("title", name)
                            .put("contentKind", "still").put("createdTime", "2024-05-01T10:00:00+0000")
                            .put("folderNo", "100").put("fileNo", String.valueOf(numbers.get(i))).put("isProtected", false)
                            .put("content", new JSONObject().put("thumbnailUrl", url).put("largeUrl", url).put("smallUrl", url)
                                    .put("original", new JSONArray().put(new JSONObject().put("fileName", name)
                                            .put("stillObject", "jpeg").put("url", url)))));
                }
                return new JSONArray().put(items);
            case "deleteContent":
                String uri = params.getJSONObject(0).getJSONArray("uri").getString(0);
                return card.remove(Integer.parseInt(uri.replaceAll("\\D", ""))) != null ? new JSONArray().put(0) : error(3, "Illegal Argument");
            default:
                return error(12, "No Such Method");
        }
    }

    // Live view: packets of an 8-byte common header, a 128-byte payload header and the payload.
    private void liveviewStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // A new 160×120 JPEG frame goes out about every 100 ms until liveview is cleared by
            // stopLiveview or stopRecMode, or until a write fails.
            for (int sequence = 0; liveview; sequence++) {
                out.write(packet(1, sequence, jpeg(160, 120, "live " + sequence + " " + shutter + " F" + aperture)));
                if (frameInfo) {
                    // one focus frame: corners in 0..10000, category 1 (contrast AF), status 1 (focused)
                    byte[] frame = {0x0F, (byte) 0xA0, 0x0F, (byte) 0xA0, 0x17, 0x70, 0x17, 0x70, 1, 1, 0, 0, 0, 0, 0, 0};
                    out.write(packet(2, sequence, frame));
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ignored) {
            // the app closed the stream
        }
    }

    /**
     * The common header's timestamp, bytes 4 to 7, stays zero, and the sequence keeps only its low
     * 16 bits: sequence 300 writes 1 and 44.
     */
    private static byte[] packet(int type, int sequence, byte[] payload) {
        byte[] header = new byte[136];
        header[0] = (byte) 0xFF;
        header[1] = (byte) type;
        header[2] = (byte) (sequence >> 8);
        header[3] = (byte) sequence;
        header[8] = 0x24;
        header[9] = 0x35;
        header[10] = 0x68;
        header[11] = 0x79;
        header[12] = (byte) (payload.length >> 16);
        header[13] = (byte) (payload.length >> 8);
        header[14] = (byte) payload.length;
        header[15] = 4; // padding after the payload
        if (type == 2) {
            header[16] = 1; // version 1.0
            header[19] = 1; // one frame
            header[21] = 16; // of 16 bytes
        }
        byte[] packet = Arrays.copyOf(header, 136 + payload.length + 4);
        System.arraycopy(payload, 0, packet, 136, payload.length);
        return packet;
    }

    static byte[] jpeg(int width, int height, String text) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(text.hashCode() | 0x404040));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString(text, 4, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
