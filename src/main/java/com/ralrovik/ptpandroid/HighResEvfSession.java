package com.ralrovik.ptpandroid;

import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import app.exif.tiff.PtpPacket;
import camera.settings.CameraProperty;
import lib.camera.ptp.transport.PtpTransport;

/**
 * Session that selects the high-resolution EVF output.
 */
class HighResEvfSession extends BasePtpSession {

  HighResEvfSession(boolean noDelay) {
    super(noDelay);
  }

  @Override
  public void startLiveView(PtpTransport receiver) throws DataException, ResultCodeException, CommandException {
    receiver.setShort((short) 0xd1b0,
        CameraProperty.EvfOutput_HighRes.value);
  }

  @Override
  public PtpPacket getObjectInfo(PtpTransport receiver) throws DataException, ResultCodeException, CommandException {
    return receiver.getPacket(0);
  }
}
