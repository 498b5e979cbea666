/*
 * Protobuf messages, built on the nano runtime, for uploading SDK log entries and reading the
 * server's reply. SDKReportLogCgiReqComp carries request-level strings, an App message and a
 * repeated list of MsgItem entries, and SDKReportLogCgiResponseComp carries a result code, a
 * message and three integers. Each message follows one pattern: clear sets the defaults, writeTo
 * emits only non-default fields, computeSerializedSize counts exactly what writeTo emits, and
 * mergeFrom reads tags until the input ends. Parsing overwrites scalars, merges into nested
 * messages and appends to repeated fields.
 */
package com.tencent.klevin.protocol.logreport.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.io.IOException;

/**
 * Messages of the log report protocol (protobuf, nano runtime), hand-written with the fields the SDK uses.
 */
public interface Logreport {
    /**
     * One log entry, used both as a repeated element of the request (field 4) and as a message
     * that can be parsed on its own.
     */
    public static final class MsgItem extends MessageNano {
        private static volatile MsgItem[] _emptyArray;

        public static MsgItem[] emptyArray() {
            // Double-checked locking: the second check under the nano runtime's shared lock stops
            // two threads from each creating an array, and the volatile field makes the assigned
            // array visible to other threads.
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new MsgItem[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String module;
        public String requestId;
        public String cmd;
        public String resultCode;
        public String errMsg;
        public String param;
        public int logLevel;
        public String message;
        public long msgTimestamp;
        public String reportState;
        /**
         * This is the nested Position message, and null means it is absent, so it is neither
         * written nor counted.
         */
        public Sspservice.Position positions;
        public int costTime;

        public MsgItem() {
            // The constructor goes through clear, so a new message and a cleared one hold the same
            // defaults.
            clear();
        }

        public MsgItem clear() {
            module = "";
            requestId = "";
            cmd = "";
            resultCode = "";
            errMsg = "";
            param = "";
            logLevel = 0;
            message = "";
            msgTimestamp = 0L;
            reportState = "";
            positions = null;
            costTime = 0;
            // A cachedSize of -1 marks the serialized size as not yet computed, so it is
            // recalculated after a clear.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Empty strings count as unset and are omitted, so a reader of the bytes cannot tell
            // "" apart from a missing field. Null is skipped as well, although clear never sets
            // it.
            if (module != null && !module.equals("")) {
                output.writeString(1, module);
            }
            if (requestId != null && !requestId.equals("")) {
                output.writeString(2, requestId);
            }
            if (cmd != null && !cmd.equals("")) {
                output.writeString(3, cmd);
            }
            if (resultCode != null && !resultCode.equals("")) {
                output.writeString(4, resultCode);
            }
            if (errMsg != null && !errMsg.equals("")) {
                output.writeString(5, errMsg);
            }
            if (param != null && !param.equals("")) {
                output.writeString(6, param);
            }
            if (logLevel != 0) {
                // Numeric fields are written only when they are non-zero, so a logLevel of 0
                // produces no bytes at all.
                output.writeInt32(7, logLevel);
            }
            if (message != null && !message.equals("")) {
                output.writeString(8, message);
            }
            if (msgTimestamp != 0L) {
                output.writeInt64(9, msgTimestamp);
            }
            if (reportState != null && !reportState.equals("")) {
                output.writeString(10, reportState);
            }
            if (positions != null) {
                output.writeMessage(11, positions);
            }
            if (costTime != 0) {
                output.writeInt32(12, costTime);
            }
            // The base-class output is written last, after all the declared fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each condition here mirrors writeTo. If one side changes without the other, the
            // length prefix written for this message when it is nested in the request would not
            // match its bytes.
            int size = super.computeSerializedSize();
            if (module != null && !module.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, module);
            }
            if (requestId != null && !requestId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, requestId);
            }
            if (cmd != null && !cmd.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, cmd);
            }
            if (resultCode != null && !resultCode.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, resultCode);
            }
            if (errMsg != null && !errMsg.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, errMsg);
            }
            if (param != null && !param.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, param);
            }
            if (logLevel != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(7, logLevel);
            }
            if (message != null && !message.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(8, message);
            }
            if (msgTimestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(9, msgTimestamp);
            }
            if (reportState != null && !reportState.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(10, reportState);
            }
            if (positions != null) {
                // The nested size includes the field tag and a length prefix in addition to the
                // Position's own bytes.
                size += CodedOutputByteBufferNano.computeMessageSize(11, positions);
            }
            if (costTime != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(12, costTime);
            }
            return size;
        }

        @Override
        public MsgItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // readTag returns 0 at the end of the input, which ends parsing through case 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // A tag combines the field number and the wire type as field * 8 + type: field
                    // 1 as a length-delimited string (type 2) gives 1 * 8 + 2 = 10.
                    case 10: {
                        module = input.readString();
                        break;
                    }
                    case 18: {
                        requestId = input.readString();
                        break;
                    }
                    case 26: {
                        cmd = input.readString();
                        break;
                    }
                    case 34: {
                        resultCode = input.readString();
                        break;
                    }
                    case 42: {
                        errMsg = input.readString();
                        break;
                    }
                    case 50: {
                        param = input.readString();
                        break;
                    }
                    case 56: {
                        // Varint fields use type 0, so field 7 arrives as tag 7 * 8 = 56 and field
                        // 9 as 72.
                        logLevel = input.readInt32();
                        break;
                    }
                    case 66: {
                        message = input.readString();
                        break;
                    }
                    case 72: {
                        msgTimestamp = input.readInt64();
                        break;
                    }
                    case 82: {
                        reportState = input.readString();
                        break;
                    }
                    case 90: {
                        // A repeated tag 90 merges into the existing Position instead of replacing
                        // it, so fields from an earlier occurrence survive unless a later one
                        // overwrites them.
                        if (positions == null) {
                            positions = new Sspservice.Position();
                        }
                        input.readMessage(positions);
                        break;
                    }
                    case 96: {
                        costTime = input.readInt32();
                        break;
                    }
                    default:
                        // Unknown tags are skipped through WireFormatNano, and a false result ends
                        // parsing with the fields read so far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static MsgItem parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Parses a complete byte array into a fresh MsgItem, and malformed input throws
            // InvalidProtocolBufferNanoException.
            return MessageNano.mergeFrom(new MsgItem(), data);
        }
    }

    /**
     * Request body of a log upload: identity strings, an App message and any number of MsgItem
     * entries, each written as its own field-4 record.
     */
    public static final class SDKReportLogCgiReqComp extends MessageNano {
        private static volatile SDKReportLogCgiReqComp[] _emptyArray;

        public static SDKReportLogCgiReqComp[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SDKReportLogCgiReqComp[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String bizId;
        public String env;
        public Sspservice.App app;
        public MsgItem[] msg;
        public String sdkTicket;
        public String timestamp;

        public SDKReportLogCgiReqComp() {
            clear();
        }

        public SDKReportLogCgiReqComp clear() {
            bizId = "";
            env = "";
            app = null;
            // msg defaults to the shared empty array rather than null, so its length can be read
            // right after a clear.
            msg = MsgItem.emptyArray();
            sdkTicket = "";
            timestamp = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (bizId != null && !bizId.equals("")) {
                output.writeString(1, bizId);
            }
            if (env != null && !env.equals("")) {
                output.writeString(2, env);
            }
            if (app != null) {
                output.writeMessage(3, app);
            }
            // Each list element becomes a separate field-4 record. Null elements are skipped here
            // and in the size count, so they disappear on a round trip.
            if (msg != null && msg.length > 0) {
                for (MsgItem element : msg) {
                    if (element != null) {
                        output.writeMessage(4, element);
                    }
                }
            }
            if (sdkTicket != null && !sdkTicket.equals("")) {
                output.writeString(5, sdkTicket);
            }
            if (timestamp != null && !timestamp.equals("")) {
                // timestamp here is a string, unlike MsgItem's int64 msgTimestamp, so it goes out
                // through writeString under field 6.
                output.writeString(6, timestamp);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (bizId != null && !bizId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, bizId);
            }
            if (env != null && !env.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, env);
            }
            if (app != null) {
                // A set App is counted even when all its fields are default; its size is then just
                // the one-byte tag and a zero length, 2 bytes in total.
                size += CodedOutputByteBufferNano.computeMessageSize(3, app);
            }
            if (msg != null && msg.length > 0) {
                for (MsgItem element : msg) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            if (sdkTicket != null && !sdkTicket.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, sdkTicket);
            }
            if (timestamp != null && !timestamp.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, timestamp);
            }
            return size;
        }

        @Override
        public SDKReportLogCgiReqComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        bizId = input.readString();
                        break;
                    }
                    case 18: {
                        env = input.readString();
                        break;
                    }
                    case 26: {
                        // App is merged the same way as Position: it is created on its first
                        // occurrence and filled in on later ones.
                        if (app == null) {
                            app = new Sspservice.App();
                        }
                        input.readMessage(app);
                        break;
                    }
                    case 34: {
                        // Counts how many field-4 records follow back to back, starting with the
                        // one whose tag was just read, so the array grows once per run rather than
                        // once per element.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i = msg == null ? 0 : msg.length;
                        // Messages from this run are appended after any already present; for
                        // example, 2 existing plus 3 new gives an array of 5, with the old two
                        // copied to the front.
                        MsgItem[] newArray = new MsgItem[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(msg, 0, newArray, 0, i);
                        }
                        // Between elements the next tag (another 34) is consumed. After the last
                        // element that tag is left for the outer readTag, which is why the final
                        // element is read outside the loop.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new MsgItem();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new MsgItem();
                        input.readMessage(newArray[i]);
                        // The field is replaced only after every element of the run has been read.
                        msg = newArray;
                        break;
                    }
                    case 42: {
                        sdkTicket = input.readString();
                        break;
                    }
                    case 50: {
                        timestamp = input.readString();
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static SDKReportLogCgiReqComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Creates a fresh request and merges the bytes into it, so msg entries from several
            // separate runs in the input all accumulate.
            return MessageNano.mergeFrom(new SDKReportLogCgiReqComp(), data);
        }
    }

    /**
     * Server reply to a log upload: a code, msg and three integer fields, all scalar, so no nested
     * parsing is needed.
     */
    public static final class SDKReportLogCgiResponseComp extends MessageNano {
        private static volatile SDKReportLogCgiResponseComp[] _emptyArray;

        public static SDKReportLogCgiResponseComp[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SDKReportLogCgiResponseComp[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * A reply with code 0 carries no field-1 bytes at all, so an absent code and a code of 0
         * parse the same.
         */
        public int code;
        public String msg;
        public int logLevel;
        public int uploadNum;
        public int intervalTime;

        public SDKReportLogCgiResponseComp() {
            clear();
        }

        public SDKReportLogCgiResponseComp clear() {
            code = 0;
            msg = "";
            logLevel = 0;
            uploadNum = 0;
            intervalTime = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (code != 0) {
                output.writeInt32(1, code);
            }
            if (msg != null && !msg.equals("")) {
                output.writeString(2, msg);
            }
            if (logLevel != 0) {
                output.writeInt32(3, logLevel);
            }
            if (uploadNum != 0) {
                output.writeInt32(4, uploadNum);
            }
            if (intervalTime != 0) {
                output.writeInt32(5, intervalTime);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // The size of an int32 depends on its value: 1 takes one byte plus the tag, while any
            // negative value takes ten.
            if (code != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, code);
            }
            if (msg != null && !msg.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, msg);
            }
            if (logLevel != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, logLevel);
            }
            if (uploadNum != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(4, uploadNum);
            }
            if (intervalTime != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, intervalTime);
            }
            return size;
        }

        @Override
        public SDKReportLogCgiResponseComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // Here 8, 24, 32 and 40 are the varint fields 1, 3, 4 and 5, and 18 is the
                // length-delimited msg string of field 2.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        // readInt32 also decodes a negative code sent as a ten-byte varint.
                        code = input.readInt32();
                        break;
                    }
                    case 18: {
                        msg = input.readString();
                        break;
                    }
                    case 24: {
                        logLevel = input.readInt32();
                        break;
                    }
                    case 32: {
                        uploadNum = input.readInt32();
                        break;
                    }
                    case 40: {
                        intervalTime = input.readInt32();
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static SDKReportLogCgiResponseComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Merges into a new instance, so a reply that lacks a field keeps clear's default for
            // it.
            return MessageNano.mergeFrom(new SDKReportLogCgiResponseComp(), data);
        }
    }
}
