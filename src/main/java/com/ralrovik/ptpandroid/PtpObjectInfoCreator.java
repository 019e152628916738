/*
 * Factory that builds a PtpObjectInfo from data read out of a Parcel.
 */
package com.ralrovik.ptpandroid;

import android.os.Parcel;

public interface PtpObjectInfoCreator {
  PtpObjectInfo createFromParcel(Parcel in);
}
