package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A current value (title) and the values the camera offers (items).
 */
public class LabeledList {
    public String title;
    public List<String> items = new ArrayList<>();
}
