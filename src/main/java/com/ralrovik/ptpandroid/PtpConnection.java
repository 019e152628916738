package com.ralrovik.ptpandroid;

import app.exif.ParseListener;
import app.exif.StreamParser;
import app.exif.tiff.PtpPacket;
import app.ptp.transfer.api.TransferSession;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;

import java.io.OutputStream;
import java.util.List;

/**
 * Device operations for one connection. Every call that talks to the device needs the open
 * TransferSession and may throw DataException, ResultCodeException or CommandException.
 */
interface PtpConnection {
    int getSessionId();
    /**
     * The returned parser writes received data to outstream and reports progress to listener;
     * thumbOpcode is passed through for thumbnail requests.
     */
    StreamParser createReceiver(OutputStream outstream, ParseListener listener, short thumbOpcode);
    List<PtpPacket> listObjectInfos(TransferSession session) throws DataException, ResultCodeException, CommandException;
    PtpPacket getProperty(TransferSession session, short property) throws DataException, ResultCodeException, CommandException;
    void sendObjectInfo(TransferSession session, int code, DataWriter writer) throws DataException, ResultCodeException, CommandException;
    void setPropertyByte(TransferSession mTransferSession, short code, byte value) throws DataException, ResultCodeException, CommandException;
    void setPropertyInt(TransferSession mTransferSession, short code, int value) throws DataException, ResultCodeException, CommandException;
    void setPropertyString(TransferSession session, short code, String text) throws DataException, ResultCodeException, CommandException;
    void setPropertyShort(TransferSession session, short code, short value) throws DataException, ResultCodeException, CommandException;
    void setPropertyArray(TransferSession session, short code, int[] values) throws DataException, ResultCodeException, CommandException;
    void deleteObject(TransferSession session) throws DataException, ResultCodeException, CommandException;
    PtpPacket getObjectInfo(TransferSession session) throws DataException, ResultCodeException, CommandException;
    List<Integer> listHandles(TransferSession session) throws DataException, ResultCodeException, CommandException;
    void resetDevice(TransferSession session) throws DataException, ResultCodeException, CommandException;
    int getCodeOf(PtpPacket event);
}
