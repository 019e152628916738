package com.ralrovik.ptpandroid;

import app.exif.ParseListener;
import app.exif.StreamParser;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import app.exif.tiff.PtpPacket;
import ptp.stream.DataWriter;
import lib.camera.ptp.transport.PtpTransport;

import java.io.OutputStream;
import java.util.List;

class NoOpPtpOperations implements PtpConnection {

  @Override
  public int getChunkSize() {
    return PtpHelper.getBufferSize(this);
  }

  @Override
  public int getCodeOf(PtpPacket dataObject) {
    return 0;
  }

  @Override
  public PtpPacket getProperty(PtpTransport receiver, short propertyCode) throws DataException, ResultCodeException, CommandException {
    return PtpHelper.getPropertyValue(this, receiver, propertyCode);
  }

  @Override
  public StreamParser createReceiver(OutputStream stream, ParseListener listener, short objectFormatCode) {
    return null;
  }

  @Override
  public List<PtpPacket> listObjectInfos(PtpTransport receiver) {
    return null;
  }

  @Override
  public void sendObjectInfo(PtpTransport transport, int handle, DataWriter writer) {
  }

  @Override
  public void setPropertyByte(PtpTransport p, short property, byte value) throws DataException, ResultCodeException, CommandException {
    p.setByte(property, value);
  }

  @Override
  public void setPropertyInt(PtpTransport p, short property, int value) throws DataException, ResultCodeException, CommandException {
    p.setInt(property, value);
  }

  @Override
  public void setPropertyString(PtpTransport p, short property, String value) throws DataException, ResultCodeException, CommandException {
    p.setString(property, value);
  }

  @Override
  public void setPropertyShort(PtpTransport p, short property, short value) throws DataException, ResultCodeException, CommandException {
    p.setShort(property, value);
  }

  @Override
  public void setPropertyArray(PtpTransport p, short property, int[] value) {
  }

  @Override
  public void startLiveView(PtpTransport p) {
  }

  @Override
  public PtpPacket getObjectInfo(PtpTransport p) {
    return null;
  }

  @Override
  public List<Integer> listHandles(PtpTransport p) throws DataException, ResultCodeException, CommandException {
    return PtpHelper.getObjectHandles(this, p);
  }

  @Override
  public void resetDevice(PtpTransport p) {
  }
}
