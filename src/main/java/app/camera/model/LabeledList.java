package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A current value and the values the camera offers.
 */
public class LabeledList {
    public String current;
    public List<String> candidates = new ArrayList<>();
}
