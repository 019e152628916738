/*
 * Declares how callers connect using a byte-array id and a name, send commands with an optional
 * packet or writer, check whether the link is active, cancel it, and read the peer name.
 */
package app.transfer.api;

import ptp.error.CommandException;
import ptp.error.ConnectionException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import app.exif.tiff.PtpPacket;
import ptp.stream.DataWriter;

public interface TransferApi {

	/**
	 * paramsLen gives how many entries of params are used, so the array may be longer than that
	 * count.
	 */
	public void startTransfer(short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException;

	public void startTransfer(PtpPacket packet, short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException;
	
	public void startTransfer(DataWriter writer, short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException;

	/**
	 * Connection failure is reported by throwing ConnectionException rather than by a return
	 * value.
	 */
	public void connect(byte[] guid, String name, Runnable callback) throws ConnectionException;
	
	public boolean isActive();
	
	public void cancel();
	
	public String getPeerName();
}
