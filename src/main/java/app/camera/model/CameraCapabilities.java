package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One getEvent answer, folded by CameraApi.getEvent. Strings start as "" and lists empty, so a
 * slot the camera leaves out compares equal to an earlier one that also lacked it.
 */
public class CameraCapabilities {
    public List<String> modeList = new ArrayList<>();      // availableApiList
    public String modeLabel = "";                          // cameraStatus
    public boolean busy;                                   // liveviewStatus
    public String statusText = "";                         // current camera function
    public List<String> valueList = new ArrayList<>();     // camera function candidates
    public String valueLabel = "";                         // shutter speed
    public List<String> optionList = new ArrayList<>();
    public String optionLabel = "";                        // exposure mode
    public List<String> rangeList = new ArrayList<>();
    public String rangeLabel = "";                         // F-number
    public List<String> stepList = new ArrayList<>();
    public String stepLabel = "";                          // ISO
    public List<String> limitList = new ArrayList<>();
    public int widthValue = Integer.MIN_VALUE;             // exposure compensation: current (none yet)
    public int heightValue;                                // max
    public int depthValue;                                 // min
    public int qualityValue;                               // step index
    public String formatLabel = "";                        // white balance mode
    public int minValue;                                   // colour temperature
    public int maxValue;                                   // recordable images, summed
    public int defaultValue = 100;                         // lowest battery level in percent
    public String titleText = "";                          // shoot mode
    public List<String> tagList = new ArrayList<>();
    public String tagLabel = "";                           // continuous shooting mode
    public List<String> sourceList = new ArrayList<>();
    public String sourceLabel = "";                        // continuous shooting speed
    public List<String> targetList = new ArrayList<>();
    public int countValue;                                 // self-timer
    public List<Integer> codeList = new ArrayList<>();
    public String extraLabel = "";                         // still quality
    public List<String> flagList = new ArrayList<>();
    public String limitLabel = "";                         // focus mode
    public List<String> extraList = new ArrayList<>();
    public List<String> keyList = new ArrayList<>();       // takePicture URLs
    public List<String> nameList = new ArrayList<>();      // continuous shooting postview URLs
    public boolean ready;                                  // zoom information present
}
