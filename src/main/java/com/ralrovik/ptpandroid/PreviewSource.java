package com.ralrovik.ptpandroid;

/**
 * A vendor's live-view decoder and capture strategy.
 */
interface PreviewSource {
    void release();

    /** Returns null to drop the frame. */
    LiveViewFrame decode(byte[] data, boolean retainTables, boolean useMutableImage);

    void startCapture(DevicePropListener callback);

    boolean acceptsFile(short objectFormat, String name);

    String getCapabilityBits();

    double getScale();

    boolean hasFullControl();

    boolean isPreviewOnly();

    boolean isBulbCapable();

    boolean hasRawOutput();

    boolean isCameraReady();

    boolean supportsDownscale();

    void prepare();

    boolean needsReconnect();
}
