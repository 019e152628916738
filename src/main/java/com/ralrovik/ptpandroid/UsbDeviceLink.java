/*
 * Wraps an opened USB connection to one interface: open claims the interface and picks its bulk
 * endpoints, then write and read send bulk transfers out and in, and close releases the interface
 * and the connection. open must succeed before write, read or getMaxPacketSize, since those use
 * the endpoints it sets.
 */
package com.ralrovik.ptpandroid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import ptp.error.ConnectionException;

/**
 * One opened USB device: claims its interface and finds the bulk-in and bulk-out endpoints.
 */
public class UsbDeviceLink {

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private boolean open;

    public UsbDeviceLink(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    public void open() throws ConnectionException {
        // Passing true asks Android to detach any kernel driver from the interface before claiming
        // it.
        if (!connection.claimInterface(usbInterface, true)) {
            throw new ConnectionException(ConnectionException.Reason.ClaimFailed);
        }
        // Non-bulk endpoints are skipped; if several bulk endpoints share a direction, the last
        // one found is kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                bulkIn = endpoint;
            } else {
                bulkOut = endpoint;
            }
        }
        // Both directions are needed, so open stays false unless each was found.
        if (bulkIn == null || bulkOut == null) {
            throw new ConnectionException(ConnectionException.Reason.NoEndpoints);
        }
        open = true;
    }

    public int write(byte[] data, int offset, int length, int timeout) {
        return connection.bulkTransfer(bulkOut, data, offset, length, timeout);
    }

    public int read(byte[] buffer, int length, int timeout) {
        return connection.bulkTransfer(bulkIn, buffer, length, timeout);
    }

    public int getMaxPacketSize() {
        return bulkIn.getMaxPacketSize();
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
