/*
 * Shared fallbacks that preview sources delegate to when they have nothing of their own. The state
 * hooks do nothing and every capability check returns false, except hasBulbFlag, which asks the
 * source's own isBulbCapable. The capability string is empty and the default scale is 0.29.
 */
package com.ralrovik.ptpandroid;

public final class CameraDefaults {
    public static void clearState(PreviewSource vendor) {}

    public static void resetState(PreviewSource vendor) {}

    public static boolean canRotate(PreviewSource source) { return false; }

    public static boolean canHdr(PreviewSource vendor) { return false; }

    public static boolean canTimer(PreviewSource source) { return false; }

    public static boolean canFlash(PreviewSource vendor) { return false; }

    public static String emptyCapabilityBits(PreviewSource source) { return ""; }

    public static double getDefaultScale(PreviewSource vendor) { return 0.29; }

    public static boolean acceptsCommand(PreviewSource vendor, short command, String path) { return false; }

    public static boolean canBurst(PreviewSource source) { return false; }

    public static boolean hasBulbFlag(PreviewSource source) {
        return source.isBulbCapable();
    }
}
