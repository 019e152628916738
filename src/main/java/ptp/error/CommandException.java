/*
 * Checked exception that carries only a message.
 */
package ptp.error;

public class CommandException extends Exception {
	public CommandException(String message) {
		super(message);
	}
}
