/*
 * DefaultPreviewSource variant that is not preview-only, starts capture with a four-step sequence
 * when both needed operations exist, and sends a different first value in prepare; decoding is
 * inherited.
 */
package com.ralrovik.ptpandroid;

class ExtendedPreviewSource extends DefaultPreviewSource {

    ExtendedPreviewSource(PtpManager managerParam) {
        super(managerParam);
    }

    @Override
    public void startCapture(DevicePropListener con) {
        // Sends the two-parameter operation with 1,1 and then 2,2, then the second operation with
        // 2 and finally 1; only that last step reports to con, and without both operations the
        // parent path runs.
        if (camera.isOperationSupported((short) -28376) && camera.isOperationSupported((short) -28375)) {

            camera.sendTwoParamOperation((short) -28376, 1, 1, p0 -> {
                // empty callback
            }, true);
            camera.sendTwoParamOperation((short) -28376, 2, 2, p0 -> {
                // empty callback
            }, true);
            camera.sendOperation((short) -28375, 2, p0 -> {
                // empty callback
            }, true);
            camera.sendOperation((short) -28375, 1, con, true);
        } else
            super.startCapture(con);
    }

    @Override
    public boolean isPreviewOnly() {
        return false;
    }

    @Override
    public void prepare() {
        DevicePropListener callback = p0 -> {
            //ignore
        };
        if (camera.isOperationSupported((short) -28396))
            camera.sendOperation((short) -28396, 0x15, callback, false);
        if (camera.isOperationSupported((short) -28395))
            camera.sendOperation((short) -28395, 1, callback, false);
        if (camera.isOperationSupported((short) -28355))
            camera.sendOperation((short) -28355, 0x4e, callback, true);
    }
}
