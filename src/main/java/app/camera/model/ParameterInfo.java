package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * White balance: the current mode and colour temperature, the mode names and every colour
 * temperature the ranges allow.
 */
public class ParameterInfo {
    public String mode;
    public int colorTemperature;
    public List<String> modes = new ArrayList<>();
    public List<Integer> colorTemperatures = new ArrayList<>();
}
