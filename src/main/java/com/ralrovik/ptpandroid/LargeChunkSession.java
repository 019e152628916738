package com.ralrovik.ptpandroid;

/**
 * Session that reads data in chunks of 1 MiB.
 */
class LargeChunkSession extends BasePtpSession {

  LargeChunkSession(boolean noDelay) {
    super(noDelay);
  }

  @Override
  public int getChunkSize() {
    return 1024 * 1024;
  }
}
