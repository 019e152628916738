/*
 * Adapts an ObjectInfoPacket to PtpObjectInfo by forwarding each getter to the packet. Storage id
 * and parent handle come from getInt with fixed arguments, the description is the packet's date
 * text, and parcel writing stores the packet's raw bytes.
 */
package com.ralrovik.ptpandroid;

import android.os.Parcel;

import app.exif.tiff.ObjectInfoPacket;

import java.util.Date;

class ObjectInfoAdapter implements PtpObjectInfo {
  ObjectInfoPacket info;

  ObjectInfoAdapter(ObjectInfoPacket info) {
    this.info = info;
  }

  @Override
  public String getFileName() {
    return info.getName();
  }

  @Override
  public void writeToParcel(Parcel out) {
    out.writeByteArray(info.getBytes());
  }

  @Override
  public boolean isImage() {
    // This is the only null check, so every other method needs a non-null packet. Here an object
    // counts as an image when the packet length exceeds 55.
    return info != null && info.getLength() > 55;
  }

  @Override
  public Date getCaptureDate() {
    return info.getDate();
  }

  @Override
  public boolean isProtected() {
    return info.getProtectionStatus() != 0;
  }

  @Override
  public int getParentHandle() {
    return info.getInt(38);
  }

  @Override
  public String getDescription() {
    return info.getDateText();
  }

  @Override
  public short getFormatCode() {
    return info.getFormatCode();
  }

  @Override
  public int getStorageId() {
    return info.getInt(0);
  }

  @Override
  public long getSize() {
    return info.getCompressedSize();
  }

  @Override
  public String toString() {
    return info.toString();
  }
}
