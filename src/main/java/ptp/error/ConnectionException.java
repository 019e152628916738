/*
 * Checked exception carrying a Reason constant and no message; getReason returns it so callers can
 * branch on the cause.
 */
package ptp.error;

public class ConnectionException extends Exception {
	private Reason reason;

	public ConnectionException(Reason reason) {
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}

	public static enum Reason {
		NoConnection, HostNotFound, Disconnected, InvalidPacket, Timeout, NotAcknowledged, ClaimFailed, NoEndpoints
	}
}
