package app.camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The current still size (aspect as label, size as value) and the offered pairs.
 */
public class ChoiceGroup {
    public Choice current = new Choice("", "");
    public List<Choice> choices = new ArrayList<>();

    public static class Choice {
        public String label;
        public String value;

        public Choice(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}
