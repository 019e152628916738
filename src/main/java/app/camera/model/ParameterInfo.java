package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * White balance: the current mode (name) and colour temperature (count), the mode names (values)
 * and every colour temperature the ranges allow (codes).
 */
public class ParameterInfo {
    public String name;
    public int count;
    public List<String> values = new ArrayList<>();
    public List<Integer> codes = new ArrayList<>();
}
