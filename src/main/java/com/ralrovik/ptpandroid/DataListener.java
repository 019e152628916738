/*
 * Single-method callback that receives a byte array, so it can be written as a lambda.
 */
package com.ralrovik.ptpandroid;

public interface DataListener {
  void onDataReceived(byte[] data);
}
