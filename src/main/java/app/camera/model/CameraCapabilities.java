package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One getEvent answer, folded by CameraApi.getEvent. Strings start as "" and lists empty, so a
 * slot the camera leaves out compares equal to an earlier one that also lacked it.
 */
public class CameraCapabilities {
    public List<String> availableApiList = new ArrayList<>();
    public String cameraStatus = "";
    public boolean liveviewOn;  // liveviewStatus
    public String cameraFunction = "";
    public List<String> cameraFunctionCandidates = new ArrayList<>();
    public String shutterSpeed = "";
    public List<String> shutterSpeedCandidates = new ArrayList<>();
    public String exposureMode = "";
    public List<String> exposureModeCandidates = new ArrayList<>();
    public String fNumber = "";
    public List<String> fNumberCandidates = new ArrayList<>();
    public String isoSpeedRate = "";
    public List<String> isoSpeedRateCandidates = new ArrayList<>();
    public int exposureCompensation = Integer.MIN_VALUE;  // current (none yet)
    public int maxExposureCompensation;
    public int minExposureCompensation;
    public int exposureCompensationStepIndex;
    public String whiteBalanceMode = "";
    public int colorTemperature;
    public int recordableImages;  // summed over the storages
    public int batteryLevel = 100;  // lowest battery level in percent
    public String shootMode = "";
    public List<String> shootModeCandidates = new ArrayList<>();
    public String contShootingMode = "";
    public List<String> contShootingModeCandidates = new ArrayList<>();
    public String contShootingSpeed = "";
    public List<String> contShootingSpeedCandidates = new ArrayList<>();
    public int selfTimer;
    public List<Integer> selfTimerCandidates = new ArrayList<>();
    public String stillQuality = "";
    public List<String> stillQualityCandidates = new ArrayList<>();
    public String focusMode = "";
    public List<String> focusModeCandidates = new ArrayList<>();
    public List<String> takePictureUrls = new ArrayList<>();
    public List<String> postviewUrls = new ArrayList<>();  // continuous shooting postview URLs
    public boolean zoomAvailable;  // zoom information present
}
