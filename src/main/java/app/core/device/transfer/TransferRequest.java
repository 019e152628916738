package app.core.device.transfer;

/**
 * A queued transfer, as progress callbacks name it.
 */
public interface TransferRequest {
}
