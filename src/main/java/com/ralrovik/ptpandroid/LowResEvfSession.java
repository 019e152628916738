/*
 * Starts live view by writing the low-res EVF output property and fetches frames with
 * getViewFinderData; every other operation comes from the base session.
 */
package com.ralrovik.ptpandroid;

import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import app.exif.tiff.PtpPacket;
import camera.settings.CameraProperty;
import camera.ptp.protocol.transport.TransferClient;

/**
 * Session that selects the low-resolution EVF output.
 */
class LowResEvfSession extends BasePtpSession {

  LowResEvfSession(boolean noDelay) {
    super(noDelay);
  }

  @Override
  public void startLiveView(TransferClient receiver) throws DataException, ResultCodeException, CommandException {
    // Only the property write is sent; the base startLiveView is not called.
    receiver.setInt(CameraProperty.EvfOutput_LowRes.propertyCode,
        CameraProperty.EvfOutput_LowRes.value);
  }

  @Override
  public PtpPacket getLiveViewData(TransferClient receiver) throws DataException, ResultCodeException, CommandException {
    // Passes 1 where the high-res session passes 0.
    return receiver.getViewFinderData(1);
  }
}
