/*
 * Lists object handles after an optional pause that blocks the calling thread, then defers to the
 * base session. The noDelay flag goes through the constructor and is read back from the base
 * class.
 */
package com.ralrovik.ptpandroid;

import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import camera.ptp.protocol.transport.TransferClient;

import java.util.List;

/**
 * Waits four seconds before listing object handles, unless the delay is disabled.
 */
class DelayedPtpSession extends BasePtpSession {

  DelayedPtpSession(boolean noDelay) {
    super(noDelay);
  }

  @Override
  public List<Integer> listHandles(TransferClient receiver) throws DataException, ResultCodeException, CommandException {
    if (!noDelay) {
      try {
        Thread.sleep(4000);
      } catch (InterruptedException e) {
        e.printStackTrace();
        // Restores the interrupt flag so callers can still see it, and skips the rest of the wait;
        // listing then proceeds at once.
        Thread.currentThread().interrupt();
      }
    }
    return super.listHandles(receiver);
  }
}
