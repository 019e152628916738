/*
 * Preview source that decodes nothing: decode always returns null. Nearly every query delegates to
 * CameraDefaults, which answers false, an empty string or 0.29. Only isCameraReady and
 * startCapture use the camera, checking and sending operation 4110.
 */
package com.ralrovik.ptpandroid;

class NullPreviewSource implements PreviewSource {
    protected PtpManager camera;

    NullPreviewSource(PtpManager managerParam) {
        camera = managerParam;
    }

    @Override
    public void release() {
        CameraDefaults.clearState(this);
    }

    @Override
    public LiveViewFrame decode(byte[] liveViewData, boolean retainTables, boolean useMutableImage) {
        return null;
    }

    @Override
    public void startCapture(DevicePropListener con) {
        camera.sendOperation((short) 4110, con, false);
    }

    @Override
    public boolean acceptsFile(short type, String name) {
        return CameraDefaults.acceptsCommand(this, type, name);
    }

    @Override
    public String getCapabilityBits() {
        return CameraDefaults.emptyCapabilityBits(this);
    }

    @Override
    public double getScale() {
        return CameraDefaults.getDefaultScale(this);
    }

    @Override
    public boolean hasFullControl() {
        return CameraDefaults.canBurst(this);
    }

    @Override
    public boolean isPreviewOnly() {
        return CameraDefaults.canRotate(this);
    }

    @Override
    public boolean isBulbCapable() {
        return CameraDefaults.canFlash(this);
    }

    @Override
    public boolean hasRawOutput() {
        return CameraDefaults.canHdr(this);
    }

    @Override
    public boolean isCameraReady() {
        return camera.isOperationSupported((short) 4110);
    }

    @Override
    public boolean supportsDownscale() {
        return CameraDefaults.canTimer(this);
    }

    @Override
    public void prepare() {
        CameraDefaults.resetState(this);
    }

    /**
     * Goes through CameraDefaults back to this class's isBulbCapable, which answers false, so the
     * result is false too.
     */
    @Override
    public boolean needsReconnect() {
        return CameraDefaults.hasBulbFlag(this);
    }
}
