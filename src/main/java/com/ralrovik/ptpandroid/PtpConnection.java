/*
 * Gives callers one set of camera operations over a TransferClient session: reading events,
 * properties, object handles and object data, writing properties of several value types, and
 * running live view. Callers pass the session into each call, and every device-facing method
 * reports failure through the three declared exceptions instead of return codes.
 */
package com.ralrovik.ptpandroid;

import app.exif.ParseListener;
import app.exif.StreamParser;
import app.exif.tiff.PtpPacket;
import camera.ptp.protocol.transport.TransferClient;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;

import java.io.OutputStream;
import java.util.List;

/**
 * Device operations for one connection. Every call that talks to the device needs the open
 * TransferClient and may throw DataException, ResultCodeException or CommandException.
 */
interface PtpConnection {
    int getChunkSize();
    /**
     * The returned parser writes received data to outstream and reports progress to listener;
     * objectFormat picks the parser.
     */
    StreamParser createReceiver(OutputStream outstream, ParseListener listener, short objectFormat);
    List<PtpPacket> listEvents(TransferClient session) throws DataException, ResultCodeException, CommandException;
    PtpPacket getProperty(TransferClient session, short property) throws DataException, ResultCodeException, CommandException;
    /**
     * The object's data is passed to writer instead of being returned.
     */
    void readObject(TransferClient session, int handle, DataWriter writer) throws DataException, ResultCodeException, CommandException;
    /**
     * The five setters differ only in the value type written for the property code, from a single
     * byte to an int array.
     */
    void setPropertyByte(TransferClient session, short code, byte value) throws DataException, ResultCodeException, CommandException;
    void setPropertyInt(TransferClient session, short code, int value) throws DataException, ResultCodeException, CommandException;
    void setPropertyString(TransferClient session, short code, String text) throws DataException, ResultCodeException, CommandException;
    void setPropertyShort(TransferClient session, short code, short value) throws DataException, ResultCodeException, CommandException;
    void setPropertyArray(TransferClient session, short code, int[] values) throws DataException, ResultCodeException, CommandException;
    /**
     * Live view has its own start and stop calls; getLiveViewData returns the data as a PtpPacket.
     */
    void startLiveView(TransferClient session) throws DataException, ResultCodeException, CommandException;
    PtpPacket getLiveViewData(TransferClient session) throws DataException, ResultCodeException, CommandException;
    List<Integer> listHandles(TransferClient session) throws DataException, ResultCodeException, CommandException;
    void stopLiveView(TransferClient session) throws DataException, ResultCodeException, CommandException;
    int getCodeOf(PtpPacket event);
}
