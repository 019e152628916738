/*
 * Receives the collected ExifInfo after the embedded JPEG is fully written.
 */
package app.exif;

public interface ParseListener {
    void onParsed(ExifInfo info);
}
