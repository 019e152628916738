/*
 * Implements the Canon EOS side of PtpConnection on top of a TransferClient. Every property write
 * becomes one little-endian record, size, property code and value, sent as the data phase of
 * 0x9110. Live view is switched on and off by writing the EVF output property through that same
 * path. Event codes are read from offset 4 of each record. Property reads, handle lists and the
 * chunk size are handed to PtpHelper. Downloads get an EXIF parser chosen by object code.
 */
package com.ralrovik.ptpandroid;

import app.exif.ExifExtractor;
import app.exif.ExifParser;
import app.exif.ExifStreamFilter;
import app.exif.ParseListener;
import app.exif.StreamParser;
import app.exif.tiff.PtpPacket;
import camera.ptp.protocol.transport.TransferClient;
import camera.settings.CameraProperty;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Canon EOS operations: events from GetEvent (0x9116) as [u32 size][u32 code][payload] records,
 * properties written with SetDevicePropValueEx (0x9110), live view through the EVF output
 * property (0xD1B0) and GetViewFinderData (0x9153).
 */
class BasePtpSession implements PtpConnection {
  protected boolean noDelay;

  BasePtpSession(boolean noDelay) {
    this.noDelay = noDelay;
  }

  private static ByteBuffer propertyData(int size, short property) {
    // Allocates the whole record and writes its size and code, leaving the position at 8 for the
    // value. The & 0xffff keeps a negative short code from sign-extending: (short) 0xD1B0 is
    // written as 0x0000D1B0, not 0xFFFFD1B0.
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putInt(property & 0xffff);
  }

  @Override
  public int getChunkSize() {
    return PtpHelper.getBufferSize(this);
  }

  @Override
  public int getCodeOf(PtpPacket event) {
    return event.getInt(4);
  }

  @Override
  public PtpPacket getProperty(TransferClient receiver, short propertyCode) throws DataException, ResultCodeException, CommandException {
    return PtpHelper.getPropertyValue(this, receiver, propertyCode);
  }

  @Override
  public StreamParser createReceiver(OutputStream stream, ParseListener listener, short objectCode) {
    // Two object codes get dedicated parsers. Any other code falls back to ExifExtractor.
    if (objectCode == (short) 0xB103) {
      return new ExifStreamFilter(stream, listener);
    } else if (objectCode == (short) 0xB108) {
      return new ExifParser(stream, listener);
    }
    return new ExifExtractor(stream, listener);
  }

  @Override
  public List<PtpPacket> listEvents(TransferClient receiver) throws DataException, ResultCodeException, CommandException {
    return receiver.listEventRecords();
  }

  @Override
  public void readObject(TransferClient transport, int handle, DataWriter writer) throws DataException, ResultCodeException, CommandException {
    transport.readObject(handle, writer);
  }

  @Override
  public void setPropertyByte(TransferClient p, short property, byte value) throws DataException, ResultCodeException, CommandException {
    // The byte widens to an int, so a byte write is the same 12-byte record. A value of -1 goes
    // out as FF FF FF FF.
    setPropertyInt(p, property, value);
  }

  @Override
  public void setPropertyInt(TransferClient p, short property, int value) throws DataException, ResultCodeException, CommandException {
    // 12 bytes: the size, the property code and one u32 value.
    p.sendData((short) 0x9110, null, propertyData(12, property).putInt(value).array());
  }

  @Override
  public void setPropertyString(TransferClient p, short property, String value) throws DataException, ResultCodeException, CommandException {
    byte[] text = value.getBytes();
    // Size is 8 header bytes plus the text plus a NUL terminator. "AB" makes an 11-byte record.
    p.sendData((short) 0x9110, null, propertyData(8 + text.length + 1, property).put(text).put((byte) 0).array());
  }

  @Override
  public void setPropertyShort(TransferClient p, short property, short value) throws DataException, ResultCodeException, CommandException {
    // The short widens to an int with sign extension, like setPropertyByte.
    setPropertyInt(p, property, value);
  }

  @Override
  public void setPropertyArray(TransferClient p, short property, int[] values) throws DataException, ResultCodeException, CommandException {
    // 8 header bytes plus 4 per value, so three values make a 20-byte record.
    ByteBuffer data = propertyData(8 + 4 * values.length, property);
    for (int value : values) {
      data.putInt(value);
    }
    p.sendData((short) 0x9110, null, data.array());
  }

  @Override
  public void startLiveView(TransferClient p) throws DataException, ResultCodeException, CommandException {
    // Writes the enum's code and value through setPropertyInt, the same 0x9110 record stopLiveView
    // uses.
    setPropertyInt(p, CameraProperty.EvfOutput_HighRes.propertyCode, CameraProperty.EvfOutput_HighRes.value);
  }

  @Override
  public PtpPacket getLiveViewData(TransferClient p) throws DataException, ResultCodeException, CommandException {
    return p.getViewFinderData(0x00100000);
  }

  @Override
  public List<Integer> listHandles(TransferClient p) throws DataException, ResultCodeException, CommandException {
    return PtpHelper.getObjectHandles(this, p);
  }

  @Override
  public void stopLiveView(TransferClient p) throws DataException, ResultCodeException, CommandException {
    setPropertyInt(p, CameraProperty.EvfOutput_Off.propertyCode, CameraProperty.EvfOutput_Off.value);
  }
}
