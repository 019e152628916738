/*
 * Callback reporting, per object handle, either a loaded thumbnail bitmap or a failure.
 */
package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;

public interface ThumbnailListener {

  void onThumbnailLoaded(int handle, Bitmap bitmap);

  void onThumbnailError(int handle);
}
