/*
 * Receives live view frames and reports whether preview is running or paused.
 */
package com.ralrovik.ptpandroid;

public interface PreviewController {
    void setPreviewFrame(LiveViewFrame bf);
    boolean isRunning();
    boolean isPaused();
}
