/*
 * Callback that receives the decoded bitmap for an object handle.
 */
package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;

public interface BitmapListener {

  void onBitmapLoaded(int handle, Bitmap bitmap);
}
