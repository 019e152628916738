/*
 * Streaming parser that reports completion and the position it has consumed.
 */
package app.exif;

import ptp.stream.DataWriter;

public interface StreamParser extends DataWriter {
    boolean isDone();
    int getPosition();
}
