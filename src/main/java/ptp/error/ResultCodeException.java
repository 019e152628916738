/*
 * Checked exception carrying a 16-bit result code and no message.
 */
package ptp.error;

public class ResultCodeException extends Exception {

	private short code;

	public ResultCodeException(short code) {
		this.code = code;
	}

	public short getCode() {
		return code;
	}
}
