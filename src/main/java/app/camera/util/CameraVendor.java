package app.camera.util;

/**
 * The maker a found camera is connected as.
 */
public enum CameraVendor {
    Canon, Nikon, Sony
}
