/*
 * Contract for one camera session. It groups connection state and disconnect; object listing,
 * info, download, partial reads, thumbnails and deletion; device property reads and typed writes;
 * raw operations with int parameters; event polling; live view start and stop; and transfer
 * cancelling. Through PtpObjectInfoCreator, implementations must also rebuild object info from a
 * Parcel. Most methods declare the three PTP exception types, but isConnected, getObjectUrl,
 * createObjectWriter, cancelTransfer and disconnect declare none.
 */
package com.ralrovik.ptpandroid;

import android.content.Context;

import app.exif.ParseListener;
import app.exif.StreamParser;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Operations on a PTP session with a camera.
 */
interface PtpSession extends PtpObjectInfoCreator {

  boolean isConnected();

  /**
   * Needs a Context as well as the handle to build the URL.
   */
  String getObjectUrl(Context context, int handle);

  PtpObjectInfo getObjectInfo(int handle) throws DataException, ResultCodeException, CommandException;

  StreamParser createObjectWriter(OutputStream stream, ParseListener listener, short objectFormatCode);

  /**
   * Takes a File for corrupt data along with the writer and parse listener, so a download can both
   * stream and report parsing.
   */
  void downloadObject(int objectHandle, File corruptDataDump, DataWriter baseWriter, ParseListener listener) throws DataException, ResultCodeException, CommandException;

  /**
   * Reads at most maxBytes starting at offset and passes them to the writer instead of returning
   * them.
   */
  void getPartialObject(int handle, int offset, int maxBytes, DataWriter writer) throws DataException, ResultCodeException, CommandException;

  /**
   * Reads come back as a single int whatever the property's width, while writes below are split by
   * value type.
   */
  int getDevicePropValue(short property) throws DataException, ResultCodeException, CommandException;

  void setDevicePropByte(short propertyCode, byte value) throws DataException, ResultCodeException, CommandException;

  void setDevicePropInt(short property, int value) throws DataException, ResultCodeException, CommandException;

  void setDevicePropString(short property, String value) throws DataException, ResultCodeException, CommandException;

  void setDevicePropShort(short property, short value) throws DataException, ResultCodeException, CommandException;

  void setDevicePropArray(short property, int[] value) throws DataException, ResultCodeException, CommandException;

  byte[] readThumbnail(int handle, int size) throws DataException, ResultCodeException, CommandException;

  void deleteObject(int handle) throws DataException, ResultCodeException, CommandException;

  void sendDataArray(short operationCode, int[] params) throws DataException, ResultCodeException, CommandException;

  boolean pollEvents() throws DataException, ResultCodeException, CommandException;

  void startLiveView() throws DataException, ResultCodeException, CommandException;

  void cancelTransfer();

  byte[] getRawData() throws DataException, ResultCodeException, CommandException;

  List<Integer> getObjectHandles() throws DataException, ResultCodeException, CommandException;

  void disconnect();

  void stopLiveView() throws DataException, ResultCodeException, CommandException;
}
