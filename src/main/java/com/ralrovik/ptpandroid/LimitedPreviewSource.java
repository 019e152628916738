/*
 * DefaultPreviewSource that reports no downscale support and no full control, keeping all decoding
 * and capture behaviour.
 */
package com.ralrovik.ptpandroid;

class LimitedPreviewSource extends DefaultPreviewSource {

    LimitedPreviewSource(PtpManager managerParam) {
        super(managerParam);
    }

    @Override
    public boolean supportsDownscale() {
        return false;
    }

    @Override
    public boolean hasFullControl() {
        return false;
    }
}
