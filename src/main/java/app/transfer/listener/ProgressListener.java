/*
 * Defines one callback that receives a request, its session and five int progress values.
 */
package app.transfer.listener;

import app.core.device.transfer.TransferRequest;
import app.core.device.transfer.TransferSession;

public interface ProgressListener {
	
	/**
	 * call back for progress events 
	 */
	public void onProgress(TransferRequest request, TransferSession session, int pos, int len, int offset, int subPosition, int subLen);

}
