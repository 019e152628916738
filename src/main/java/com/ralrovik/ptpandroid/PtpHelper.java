/*
 * Static shortcuts that go straight to the TransferClient session, plus a fixed transfer buffer
 * size.
 */
package com.ralrovik.ptpandroid;

import app.exif.tiff.PtpPacket;
import camera.ptp.protocol.transport.TransferClient;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;

import java.util.List;

public final class PtpHelper {
    public static int getBufferSize(PtpConnection connection) {
        // 3 MiB
        return 3145728;
    }

    public static PtpPacket getPropertyValue(PtpConnection connection, TransferClient session, short property) throws DataException, ResultCodeException, CommandException {
        // Returns the session's packet for the property code, with no handling of its own.
        return session.getPacket(property);
    }

    public static List getObjectHandles(PtpConnection connection, TransferClient session) throws DataException, ResultCodeException, CommandException {
        // Passes -1 and 0 straight through to getObjectHandleList; their meaning belongs to
        // TransferClient.
        return session.getObjectHandleList(-1, 0);
    }
}
