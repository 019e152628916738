package app.camera.model;

/**
 * One row of getMethodTypes: the method name and its version.
 */
public class KeyValue {
    public String key;
    public String value;
}
