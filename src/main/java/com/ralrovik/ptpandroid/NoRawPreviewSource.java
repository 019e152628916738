/*
 * DefaultPreviewSource whose hasRawOutput always returns false; everything else is inherited.
 */
package com.ralrovik.ptpandroid;

public class NoRawPreviewSource extends DefaultPreviewSource {
    NoRawPreviewSource(PtpManager managerParam) {
        super(managerParam);
    }

    @Override
    public boolean hasRawOutput() { return false; }
}
