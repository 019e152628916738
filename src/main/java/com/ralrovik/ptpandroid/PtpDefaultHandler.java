package com.ralrovik.ptpandroid;

/**
 * Adds nothing, so it behaves exactly like StandardPtpOperations.
 */
class PtpDefaultHandler extends StandardPtpOperations {
}
