package com.ralrovik.ptpandroid;

import android.os.Parcel;

import java.util.Date;

/**
 * Information about a PTP object on the camera.
 */
public interface PtpObjectInfo {

  String getFileName();

  void writeToParcel(Parcel out);

  boolean isImage();

  Date getCaptureDate();

  boolean isProtected();

  int getParentHandle();

  String getDescription();

  short getFormatCode();

  int getStorageId();

  long getSize();
}
