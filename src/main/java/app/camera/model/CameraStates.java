/*
 * Holds the camera's known status names as one static list, in a fixed order from Error through
 * Deleting.
 */
package app.camera.model;

import java.util.Arrays;
import java.util.List;

/**
 * The states the camera reports in cameraStatus.
 */
public class CameraStates {
    /**
     * Arrays.asList gives a fixed-size list, so set works but add or remove throw
     * UnsupportedOperationException; the field itself is not final and can be replaced.
     */
    public static List<String> stateNames = Arrays.asList("Error", "NotReady", "IDLE", "StillCapturing",
            "StillSaving", "MovieWaitRecStart", "MovieRecording", "MovieWaitRecStop", "MovieSaving",
            "AudioWaitRecStart", "AudioRecording", "AudioWaitRecStop", "AudioSaving", "IntervalWaitRecStart",
            "IntervalRecording", "IntervalWaitRecStop", "LoopWaitRecStart", "LoopRecording", "LoopWaitRecStop",
            "LoopSaving", "WhiteBalanceOnePushCapturing", "ContentsTransfer", "Streaming", "Deleting");
}
