package app.core.device.transfer;

/**
 * The transfer session a queued request runs in, as progress callbacks name it.
 */
public interface TransferSession {
}
