/*
 * A PtpConnection that parses objects with ExifStreamParser and sends little else to the camera.
 * Typed property writes for byte, int, String and short go to the TransferClient, and chunk size,
 * property reads and handle listing are delegated to PtpHelper with this instance. getCodeOf gives
 * 0, events come back as an empty list, and object reads and live view start, stop and frame
 * requests do nothing or return null. It differs from StandardPtpOperations in its parser type and
 * in sending no event, object-read or live view traffic.
 */
package com.ralrovik.ptpandroid;

import app.exif.ExifStreamParser;
import app.exif.ParseListener;
import app.exif.StreamParser;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import app.exif.tiff.PtpPacket;
import ptp.stream.DataWriter;
import camera.ptp.protocol.transport.TransferClient;

import java.io.OutputStream;
import java.util.List;

  class StreamingPtpOperations implements PtpConnection {
    @Override
    public int getChunkSize() {
      return PtpHelper.getBufferSize(this);
    }

    @Override
    public int getCodeOf(PtpPacket dataObject) {
      // Every packet maps to code 0.
      return 0;
    }

    @Override
    public PtpPacket getProperty(TransferClient receiver, short propertyCode) throws DataException, ResultCodeException, CommandException {
      return PtpHelper.getPropertyValue(this, receiver, propertyCode);
    }

    @Override
    public StreamParser createReceiver(OutputStream stream, ParseListener listener, short objectCode) {
      // A fresh ExifStreamParser is built on every call over the caller's stream and listener.
      return new ExifStreamParser(stream, listener);
    }

    @Override
    public List<PtpPacket> listEvents(TransferClient receiver) {
      // Immutable empty list, so callers must not add events to it.
      return java.util.Collections.emptyList();
    }

    @Override
    public void readObject(TransferClient transport, int handle, DataWriter writer) {
    }

    @Override
    public void setPropertyByte(TransferClient p, short property, byte value) throws DataException, ResultCodeException, CommandException {
      p.setByte(property, value);
    }

    @Override
    public void setPropertyInt(TransferClient p, short property, int value) throws DataException, ResultCodeException, CommandException {
      p.setInt(property, value);
    }

    @Override
    public void setPropertyString(TransferClient p, short property, String value) throws DataException, ResultCodeException, CommandException {
      p.setString(property, value);
    }

    @Override
    public void setPropertyShort(TransferClient p, short property, short value) throws DataException, ResultCodeException, CommandException {
      p.setShort(property, value);
    }

    @Override
    public void setPropertyArray(TransferClient p, short property, int[] value) {
    }

    @Override
    public void startLiveView(TransferClient p) {
    }

    @Override
    public PtpPacket getLiveViewData(TransferClient p) {
      // No frame is ever produced; consumers of live view data need to handle null.
      return null;
    }

    @Override
    public List<Integer> listHandles(TransferClient p) throws DataException, ResultCodeException, CommandException {
      return PtpHelper.getObjectHandles(this, p);
    }

    @Override
    public void stopLiveView(TransferClient p) {
    }
  }
