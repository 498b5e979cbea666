/*
 * Encodes and decodes the ad request and response messages with the protobuf nano runtime, and
 * each class spells out its own field-by-field wire encoding. A request is an SspRequestComp that
 * nests App, DeviceComp (which itself nests GeoComp) and a repeated list of Position. A response
 * is an SspResponseComp holding repeated PosAd, each holding repeated Ad, and each Ad nests
 * ImageInfo, ICard and repeated Tracking. Every class follows one cycle: the constructor and
 * clear() set defaults, computeSerializedSize() runs before writeTo() so nested length prefixes
 * are known (MessageNano.toByteArray does this), and parseFrom() drives mergeFrom(), which
 * recurses into nested classes through readMessage. State shared across instances is limited to
 * the lazily built zero-length arrays that serve as defaults for repeated fields.
 */
package com.tencent.klevin.protocol.sspservice.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Messages of the ad server's protocol (protobuf, nano runtime), hand-written with the fields the SDK uses.
 * Ad: promotedType 1 = web page, 2 = app download; tracking holds the notice URLs of each event;
 * expireTime in seconds since the epoch (0: never); ecpm in cents.
 */
public interface Sspservice {
    /**
     * One slot asked for in a request, sent as a repeated field-6 entry of SspRequestComp: posId
     * as int64 field 1, adCount and adRewardTrigger as int32 fields 2 and 3, all varint-encoded so
     * small values take one byte after the tag.
     */
    public static final class Position extends MessageNano {
        /**
         * Volatile so that a thread which sees the non-null reference in the unsynchronized first
         * check also sees a fully built array.
         */
        private static volatile Position[] _emptyArray;

        /**
         * Double-checked lazy creation of one shared zero-length array; SspRequestComp.clear()
         * uses it as the default for its position list, so an empty request costs no allocation
         * and loops over the list need no null check.
         */
        public static Position[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    // Checked again under the lock because another thread may have created the
                    // array between the first check and taking the lock; without this second check
                    // two different empty arrays could be handed out.
                    if (_emptyArray == null) {
                        _emptyArray = new Position[0];
                    }
                }
            }
            return _emptyArray;
        }

        public long posId;
        public int adCount;
        public int adRewardTrigger;

        /**
         * Routing construction through clear() keeps the default values in one place, so a new
         * message and a reset one are identical.
         */
        public Position() {
            clear();
        }

        public Position clear() {
            posId = 0L;
            adCount = 0;
            adRewardTrigger = 0;
            // -1 marks the serialized size as unknown, so the next getSerializedSize() recomputes
            // it instead of reusing a size measured before the reset.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // A field equal to its default is left off the wire entirely and the reader keeps its
            // own default, so posId 0 round-trips as 0 but cannot be told apart from a posId that
            // was never set. Fields go out in field-number order.
            if (posId != 0L) {
                output.writeInt64(1, posId);
            }
            if (adCount != 0) {
                output.writeInt32(2, adCount);
            }
            if (adRewardTrigger != 0) {
                output.writeInt32(3, adRewardTrigger);
            }
            // The base-class part is written last, after all declared fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Has to test exactly the same conditions as writeTo: when a Position is nested in
            // SspRequestComp this count becomes its length prefix, and any mismatch would shift
            // every byte that follows it.
            int size = super.computeSerializedSize();
            if (posId != 0L) {
                // Counts the one-byte tag plus the varint payload, e.g. posId 300 encodes as 2
                // varint bytes, giving 3 in total; a negative value always takes 10 varint bytes
                // plus the tag.
                size += CodedOutputByteBufferNano.computeInt64Size(1, posId);
            }
            if (adCount != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, adCount);
            }
            if (adRewardTrigger != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, adRewardTrigger);
            }
            return size;
        }

        @Override
        public Position mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // Reads tag by tag until readTag returns 0, which happens at the end of the buffer or
            // at the limit set by an enclosing readMessage, so the same loop serves top-level and
            // nested parsing.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Case values are protobuf tags, (fieldNumber << 3) | wireType: 8 is field 1
                    // as a varint, 16 is field 2 and 24 is field 3. A field seen twice keeps the
                    // last value read.
                    case 8: {
                        posId = input.readInt64();
                        break;
                    }
                    case 16: {
                        adCount = input.readInt32();
                        break;
                    }
                    case 24: {
                        adRewardTrigger = input.readInt32();
                        break;
                    }
                    // Tags not listed above are skipped, and that includes a known field number
                    // sent with a different wire type; parseUnknownField returns false only for an
                    // end-group tag, which also ends this message.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Parses a whole byte array into a fresh Position; malformed or truncated input raises
         * InvalidProtocolBufferNanoException.
         */
        public static Position parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Position(), data);
        }
    }

    /**
     * Describes the host application and is nested as field 4 of SspRequestComp: appId int64 at
     * field 1, appVer, appPkg and sdkVer strings at fields 2 to 4, and personalRecommendSwitch
     * int32 at field 5.
     */
    public static final class App extends MessageNano {
        private static volatile App[] _emptyArray;

        public static App[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new App[0];
                    }
                }
            }
            return _emptyArray;
        }

        public long appId;
        public String appVer;
        public String appPkg;
        public String sdkVer;
        public int personalRecommendSwitch;

        public App() {
            clear();
        }

        /**
         * Strings reset to "" rather than null, so code reading a cleared or freshly parsed App
         * does not meet a null string.
         */
        public App clear() {
            appId = 0L;
            appVer = "";
            appPkg = "";
            sdkVer = "";
            personalRecommendSwitch = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (appId != 0L) {
                output.writeInt64(1, appId);
            }
            // Null and "" are both skipped, so a null appVer and an empty one produce the same
            // bytes, and both parse back as "".
            if (appVer != null && !appVer.equals("")) {
                output.writeString(2, appVer);
            }
            if (appPkg != null && !appPkg.equals("")) {
                output.writeString(3, appPkg);
            }
            if (sdkVer != null && !sdkVer.equals("")) {
                output.writeString(4, sdkVer);
            }
            if (personalRecommendSwitch != 0) {
                output.writeInt32(5, personalRecommendSwitch);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (appId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, appId);
            }
            if (appVer != null && !appVer.equals("")) {
                // computeStringSize adds the tag, a length varint and the UTF-8 bytes, e.g. appVer
                // "1.0" costs 1 + 1 + 3 = 5 bytes; a non-ASCII character takes 2 to 4 bytes, so
                // the count is not the string's length().
                size += CodedOutputByteBufferNano.computeStringSize(2, appVer);
            }
            if (appPkg != null && !appPkg.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, appPkg);
            }
            if (sdkVer != null && !sdkVer.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, sdkVer);
            }
            if (personalRecommendSwitch != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, personalRecommendSwitch);
            }
            return size;
        }

        /**
         * Nothing is cleared before reading, so merging into an App that already holds data
         * overwrites only the fields present in the input and leaves the rest as they were.
         */
        @Override
        public App mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        appId = input.readInt64();
                        break;
                    }
                    // 18, 26 and 34 are fields 2, 3 and 4 with wire type 2 (length-delimited); the
                    // 40 below is field 5 as a varint.
                    case 18: {
                        appVer = input.readString();
                        break;
                    }
                    case 26: {
                        appPkg = input.readString();
                        break;
                    }
                    case 34: {
                        sdkVer = input.readString();
                        break;
                    }
                    case 40: {
                        personalRecommendSwitch = input.readInt32();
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

        public static App parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new App(), data);
        }
    }

    /**
     * Nested as dc3 of DeviceComp: gc1 and gc2 are doubles at fields 1 and 2 using the fixed
     * 64-bit wire type, gc3 is an int32 at field 3, and gc4 and gc5 are strings at fields 4 and 5.
     */
    public static final class GeoComp extends MessageNano {
        private static volatile GeoComp[] _emptyArray;

        public static GeoComp[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GeoComp[0];
                    }
                }
            }
            return _emptyArray;
        }

        public double gc1;
        public double gc2;
        public int gc3;
        public String gc4;
        public String gc5;

        public GeoComp() {
            clear();
        }

        public GeoComp clear() {
            gc1 = 0D;
            gc2 = 0D;
            gc3 = 0;
            gc4 = "";
            gc5 = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Compares bit patterns rather than using ==, so -0.0, whose sign bit makes its bits
            // differ from +0.0, is still written, and so is NaN; only positive zero counts as the
            // default and is omitted.
            if (Double.doubleToLongBits(gc1) != Double.doubleToLongBits(0D)) {
                output.writeDouble(1, gc1);
            }
            if (Double.doubleToLongBits(gc2) != Double.doubleToLongBits(0D)) {
                output.writeDouble(2, gc2);
            }
            if (gc3 != 0) {
                output.writeInt32(3, gc3);
            }
            if (gc4 != null && !gc4.equals("")) {
                output.writeString(4, gc4);
            }
            if (gc5 != null && !gc5.equals("")) {
                output.writeString(5, gc5);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (Double.doubleToLongBits(gc1) != Double.doubleToLongBits(0D)) {
                // A double always costs 9 bytes here, one tag byte plus eight fixed bytes,
                // whatever its value.
                size += CodedOutputByteBufferNano.computeDoubleSize(1, gc1);
            }
            if (Double.doubleToLongBits(gc2) != Double.doubleToLongBits(0D)) {
                size += CodedOutputByteBufferNano.computeDoubleSize(2, gc2);
            }
            if (gc3 != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, gc3);
            }
            if (gc4 != null && !gc4.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, gc4);
            }
            if (gc5 != null && !gc5.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, gc5);
            }
            return size;
        }

        @Override
        public GeoComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 9 is field 1 with wire type 1 (64-bit) and 17 is field 2; a double sent as a
                    // varint would arrive with tag 8, fall through to the skip branch and leave
                    // gc1 at 0.
                    case 9: {
                        gc1 = input.readDouble();
                        break;
                    }
                    case 17: {
                        gc2 = input.readDouble();
                        break;
                    }
                    case 24: {
                        gc3 = input.readInt32();
                        break;
                    }
                    case 34: {
                        gc4 = input.readString();
                        break;
                    }
                    case 42: {
                        gc5 = input.readString();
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

        public static GeoComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new GeoComp(), data);
        }
    }

    /**
     * Nested as field 5 of SspRequestComp, with fifteen fields numbered 1 to 13, 15 and 16 and no
     * field 14: ten strings, four int32 values (dc8, dc9, dc11, dc13) and the GeoComp dc3.
     */
    public static final class DeviceComp extends MessageNano {
        private static volatile DeviceComp[] _emptyArray;

        public static DeviceComp[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new DeviceComp[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String dc1;
        public String dc2;
        public GeoComp dc3;
        public String dc4;
        public String dc5;
        public String dc6;
        public String dc7;
        public int dc8;
        public int dc9;
        public String dc10;
        public int dc11;
        public String dc12;
        public int dc13;
        public String dc15;
        public String dc16;

        public DeviceComp() {
            clear();
        }

        public DeviceComp clear() {
            dc1 = "";
            dc2 = "";
            // A null dc3 means the nested message is absent; the other fields default to "" or 0.
            dc3 = null;
            dc4 = "";
            dc5 = "";
            dc6 = "";
            dc7 = "";
            dc8 = 0;
            dc9 = 0;
            dc10 = "";
            dc11 = 0;
            dc12 = "";
            dc13 = 0;
            dc15 = "";
            dc16 = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (dc1 != null && !dc1.equals("")) {
                output.writeString(1, dc1);
            }
            if (dc2 != null && !dc2.equals("")) {
                output.writeString(2, dc2);
            }
            // Only null suppresses dc3, so a non-null GeoComp with every field at its default is
            // still written, as tag 26 plus a zero length, two bytes in all.
            if (dc3 != null) {
                output.writeMessage(3, dc3);
            }
            if (dc4 != null && !dc4.equals("")) {
                output.writeString(4, dc4);
            }
            if (dc5 != null && !dc5.equals("")) {
                output.writeString(5, dc5);
            }
            if (dc6 != null && !dc6.equals("")) {
                output.writeString(6, dc6);
            }
            if (dc7 != null && !dc7.equals("")) {
                output.writeString(7, dc7);
            }
            if (dc8 != 0) {
                output.writeInt32(8, dc8);
            }
            if (dc9 != 0) {
                output.writeInt32(9, dc9);
            }
            if (dc10 != null && !dc10.equals("")) {
                output.writeString(10, dc10);
            }
            if (dc11 != 0) {
                output.writeInt32(11, dc11);
            }
            if (dc12 != null && !dc12.equals("")) {
                output.writeString(12, dc12);
            }
            if (dc13 != 0) {
                output.writeInt32(13, dc13);
            }
            if (dc15 != null && !dc15.equals("")) {
                output.writeString(15, dc15);
            }
            if (dc16 != null && !dc16.equals("")) {
                output.writeString(16, dc16);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (dc1 != null && !dc1.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, dc1);
            }
            if (dc2 != null && !dc2.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, dc2);
            }
            if (dc3 != null) {
                // The nested size computed here is cached inside dc3, and writeMessage later
                // reuses it as the length prefix, so dc3 must not change between sizing the outer
                // message and writing it.
                size += CodedOutputByteBufferNano.computeMessageSize(3, dc3);
            }
            if (dc4 != null && !dc4.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, dc4);
            }
            if (dc5 != null && !dc5.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, dc5);
            }
            if (dc6 != null && !dc6.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, dc6);
            }
            if (dc7 != null && !dc7.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(7, dc7);
            }
            if (dc8 != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(8, dc8);
            }
            if (dc9 != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(9, dc9);
            }
            if (dc10 != null && !dc10.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(10, dc10);
            }
            if (dc11 != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(11, dc11);
            }
            if (dc12 != null && !dc12.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(12, dc12);
            }
            if (dc13 != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(13, dc13);
            }
            if (dc15 != null && !dc15.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(15, dc15);
            }
            if (dc16 != null && !dc16.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(16, dc16);
            }
            return size;
        }

        @Override
        public DeviceComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        dc1 = input.readString();
                        break;
                    }
                    case 18: {
                        dc2 = input.readString();
                        break;
                    }
                    case 26: {
                        // A second field-3 record merges into the existing GeoComp instead of
                        // replacing it, so the fields from both records combine; the object is
                        // created only when none exists yet.
                        if (dc3 == null) {
                            dc3 = new GeoComp();
                        }
                        // readMessage reads the length prefix and limits the input to that many
                        // bytes, which is what makes GeoComp's loop see tag 0 at the end of its
                        // own record.
                        input.readMessage(dc3);
                        break;
                    }
                    case 34: {
                        dc4 = input.readString();
                        break;
                    }
                    case 42: {
                        dc5 = input.readString();
                        break;
                    }
                    case 50: {
                        dc6 = input.readString();
                        break;
                    }
                    case 58: {
                        dc7 = input.readString();
                        break;
                    }
                    case 64: {
                        dc8 = input.readInt32();
                        break;
                    }
                    case 72: {
                        dc9 = input.readInt32();
                        break;
                    }
                    case 82: {
                        dc10 = input.readString();
                        break;
                    }
                    case 88: {
                        dc11 = input.readInt32();
                        break;
                    }
                    case 98: {
                        dc12 = input.readString();
                        break;
                    }
                    case 104: {
                        dc13 = input.readInt32();
                        break;
                    }
                    // 122 is field 15 with wire type 2 and still fits in one tag byte; there is no
                    // case for field 14, so such a record would be dropped by the default branch.
                    case 122: {
                        dc15 = input.readString();
                        break;
                    }
                    // Field 16 gives tag 16 << 3 | 2 = 130, which needs two varint bytes (0x82
                    // 0x01); writeString(16, ...) and computeStringSize(16, ...) account for that
                    // second byte.
                    case 130: {
                        dc16 = input.readString();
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

        public static DeviceComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new DeviceComp(), data);
        }
    }

    /**
     * The outgoing request: requestId, timestamp and sdkTicket as strings at fields 1 to 3
     * (timestamp travels as text, not as a number), App at field 4, DeviceComp at field 5 and
     * repeated Position at field 6.
     */
    public static final class SspRequestComp extends MessageNano {
        private static volatile SspRequestComp[] _emptyArray;

        public static SspRequestComp[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SspRequestComp[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String requestId;
        public String timestamp;
        public String sdkTicket;
        public App app;
        public DeviceComp device;
        public Position[] position;

        public SspRequestComp() {
            clear();
        }

        public SspRequestComp clear() {
            requestId = "";
            timestamp = "";
            sdkTicket = "";
            // app and device stay null, and so are omitted from the output, until the caller sets
            // them; position starts as the shared empty array.
            app = null;
            device = null;
            // mergeFrom never writes into the existing array but always builds a new one, so the
            // shared empty instance is never filled in.
            position = Position.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (requestId != null && !requestId.equals("")) {
                output.writeString(1, requestId);
            }
            if (timestamp != null && !timestamp.equals("")) {
                output.writeString(2, timestamp);
            }
            if (sdkTicket != null && !sdkTicket.equals("")) {
                output.writeString(3, sdkTicket);
            }
            if (app != null) {
                output.writeMessage(4, app);
            }
            if (device != null) {
                output.writeMessage(5, device);
            }
            // Each non-null Position becomes its own field-6 record in array order; null entries
            // are dropped, so {p1, null, p2} writes two records and parses back as an array of
            // length 2.
            if (position != null && position.length > 0) {
                for (Position element : position) {
                    if (element != null) {
                        output.writeMessage(6, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (requestId != null && !requestId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, requestId);
            }
            if (timestamp != null && !timestamp.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
            }
            if (sdkTicket != null && !sdkTicket.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, sdkTicket);
            }
            if (app != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, app);
            }
            if (device != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, device);
            }
            // Skips the same null entries as writeTo, so the total matches the bytes actually
            // written.
            if (position != null && position.length > 0) {
                for (Position element : position) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                    }
                }
            }
            return size;
        }

        @Override
        public SspRequestComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        requestId = input.readString();
                        break;
                    }
                    case 18: {
                        timestamp = input.readString();
                        break;
                    }
                    case 26: {
                        sdkTicket = input.readString();
                        break;
                    }
                    case 34: {
                        if (app == null) {
                            app = new App();
                        }
                        input.readMessage(app);
                        break;
                    }
                    case 42: {
                        if (device == null) {
                            device = new DeviceComp();
                        }
                        input.readMessage(device);
                        break;
                    }
                    case 50: {
                        // getRepeatedFieldArrayLength counts how many field-6 tags occur back to
                        // back, starting with the one just read, then rewinds, so the count
                        // consumes nothing.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                        // A null array set by a caller is treated as empty; otherwise new records
                        // are appended after the existing ones, so parsing into a populated
                        // message extends its list.
                        int i = position == null ? 0 : position.length;
                        Position[] newArray = new Position[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(position, 0, newArray, 0, i);
                        }
                        // Every element but the last is followed by readTag, which consumes the
                        // next tag 50 of the run; the last is read without it so the outer loop's
                        // readTag sees whatever follows. E.g. with 1 existing Position and a run
                        // of 3, the array grows to 4, indices 1 and 2 are read in the loop and
                        // index 3 after it.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Position();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new Position();
                        input.readMessage(newArray[i]);
                        // Field-6 records separated by other fields form separate runs; each run
                        // reallocates and appends, so the final order still matches the input.
                        position = newArray;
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

        public static SspRequestComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new SspRequestComp(), data);
        }
    }

    /**
     * Nested as image, field 5 of Ad: url string at field 1, width and height as int32 at fields 2
     * and 3.
     */
    public static final class ImageInfo extends MessageNano {
        private static volatile ImageInfo[] _emptyArray;

        public static ImageInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ImageInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String url;
        public int width;
        public int height;

        public ImageInfo() {
            clear();
        }

        public ImageInfo clear() {
            url = "";
            width = 0;
            height = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // An ImageInfo with only url set writes just field 1; a width or height of 0 is left
            // off and reads back as 0.
            if (url != null && !url.equals("")) {
                output.writeString(1, url);
            }
            if (width != 0) {
                output.writeInt32(2, width);
            }
            if (height != 0) {
                output.writeInt32(3, height);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (url != null && !url.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, url);
            }
            if (width != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, width);
            }
            if (height != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, height);
            }
            return size;
        }

        @Override
        public ImageInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 10 is field 1 length-delimited; 16 and 24 are fields 2 and 3 as varints.
                    case 10: {
                        url = input.readString();
                        break;
                    }
                    case 16: {
                        width = input.readInt32();
                        break;
                    }
                    case 24: {
                        height = input.readInt32();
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

        public static ImageInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ImageInfo(), data);
        }
    }

    /**
     * One entry of Ad's repeated field 16: event as an int32 at field 1 and a repeated string list
     * urls at field 2.
     */
    public static final class Tracking extends MessageNano {
        private static volatile Tracking[] _emptyArray;

        /**
         * Supplies the default for Ad.tracking, built once under the lock shared by all nano
         * message classes.
         */
        public static Tracking[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Tracking[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int event;
        public String[] urls;

        public Tracking() {
            clear();
        }

        public Tracking clear() {
            event = 0;
            // A library-shared empty array; like the other repeated defaults, mergeFrom replaces
            // it and never fills it.
            urls = WireFormatNano.EMPTY_STRING_ARRAY;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (event != 0) {
                output.writeInt32(1, event);
            }
            // Only null elements are skipped; an empty string element is still written, as tag 18
            // plus a zero length, and parses back as "", unlike the singular strings elsewhere,
            // where "" is omitted.
            if (urls != null && urls.length > 0) {
                for (String element : urls) {
                    if (element != null) {
                        output.writeString(2, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (event != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, event);
            }
            if (urls != null && urls.length > 0) {
                for (String element : urls) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeStringSize(2, element);
                    }
                }
            }
            return size;
        }

        @Override
        public Tracking mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        event = input.readInt32();
                        break;
                    }
                    case 18: {
                        // Same run-based growth as for Position, here with strings: a run of 2
                        // consecutive tag-18 records into an empty urls yields an array of 2, the
                        // first read followed by readTag and the second not.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i = urls == null ? 0 : urls.length;
                        String[] newArray = new String[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(urls, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readString();
                            input.readTag();
                        }
                        newArray[i] = input.readString();
                        urls = newArray;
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

        public static Tracking parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Tracking(), data);
        }
    }

    /**
     * Nested as icard, field 19 of Ad: iconUrl, title, desc and buttonText as strings at fields 1
     * to 4.
     */
    public static final class ICard extends MessageNano {
        private static volatile ICard[] _emptyArray;

        public static ICard[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ICard[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String iconUrl;
        public String title;
        public String desc;
        public String buttonText;

        public ICard() {
            clear();
        }

        public ICard clear() {
            iconUrl = "";
            title = "";
            desc = "";
            buttonText = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Strings that are null or "" are left out, so an ICard with all four empty serializes
            // to zero bytes, though Ad still writes its field-19 tag and a zero length for a
            // non-null icard.
            if (iconUrl != null && !iconUrl.equals("")) {
                output.writeString(1, iconUrl);
            }
            if (title != null && !title.equals("")) {
                output.writeString(2, title);
            }
            if (desc != null && !desc.equals("")) {
                output.writeString(3, desc);
            }
            if (buttonText != null && !buttonText.equals("")) {
                output.writeString(4, buttonText);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (iconUrl != null && !iconUrl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, iconUrl);
            }
            if (title != null && !title.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, title);
            }
            if (desc != null && !desc.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, desc);
            }
            if (buttonText != null && !buttonText.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, buttonText);
            }
            return size;
        }

        @Override
        public ICard mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 10, 18, 26 and 34 are fields 1 to 4, each with wire type 2.
                    case 10: {
                        iconUrl = input.readString();
                        break;
                    }
                    case 18: {
                        title = input.readString();
                        break;
                    }
                    case 26: {
                        desc = input.readString();
                        break;
                    }
                    case 34: {
                        buttonText = input.readString();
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

        public static ICard parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new ICard(), data);
        }
    }

    /**
     * One ad inside PosAd's repeated field 4, with 23 fields numbered 1 to 23: four int64 (adId,
     * template, endcardTemplate, expireTime), three int32 (videoDuration, ecpm, promotedType),
     * thirteen strings, the nested ImageInfo (field 5) and ICard (field 19), and the repeated
     * Tracking list (field 16).
     */
    public static final class Ad extends MessageNano {
        private static volatile Ad[] _emptyArray;

        /**
         * Built on first use and shared; PosAd.clear() points the ad list of every fresh or reset
         * PosAd at it.
         */
        public static Ad[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Ad[0];
                    }
                }
            }
            return _emptyArray;
        }

        public long adId;
        public String creativeId;
        public long template;
        public String creativeUrl;
        public ImageInfo image;
        public int videoDuration;
        public int ecpm;
        public String nurl;
        public String lurl;
        public int promotedType;
        public String appName;
        public String appPackageName;
        public String appIconUrl;
        public String downloadUrl;
        public String downloadFileName;
        public Tracking[] tracking;
        public long endcardTemplate;
        public String endcardTemplateUrl;
        public ICard icard;
        public String landingPageUrl;
        public long expireTime;
        public String title;
        public String description;

        public Ad() {
            clear();
        }

        public Ad clear() {
            adId = 0L;
            creativeId = "";
            template = 0L;
            creativeUrl = "";
            // image and icard are null when absent; tracking starts as the shared array from
            // Tracking.emptyArray().
            image = null;
            videoDuration = 0;
            ecpm = 0;
            nurl = "";
            lurl = "";
            promotedType = 0;
            appName = "";
            appPackageName = "";
            appIconUrl = "";
            downloadUrl = "";
            downloadFileName = "";
            tracking = Tracking.emptyArray();
            endcardTemplate = 0L;
            endcardTemplateUrl = "";
            icard = null;
            landingPageUrl = "";
            expireTime = 0L;
            title = "";
            description = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Written in field-number order; defaults (0, null or "" strings, null messages, an
            // empty tracking list) produce no bytes.
            if (adId != 0L) {
                output.writeInt64(1, adId);
            }
            if (creativeId != null && !creativeId.equals("")) {
                output.writeString(2, creativeId);
            }
            if (template != 0L) {
                output.writeInt64(3, template);
            }
            if (creativeUrl != null && !creativeUrl.equals("")) {
                output.writeString(4, creativeUrl);
            }
            if (image != null) {
                output.writeMessage(5, image);
            }
            if (videoDuration != 0) {
                output.writeInt32(6, videoDuration);
            }
            // An ecpm of 0 is skipped like any other default, so after parsing a zero ecpm and a
            // missing one look the same.
            if (ecpm != 0) {
                output.writeInt32(7, ecpm);
            }
            if (nurl != null && !nurl.equals("")) {
                output.writeString(8, nurl);
            }
            if (lurl != null && !lurl.equals("")) {
                output.writeString(9, lurl);
            }
            if (promotedType != 0) {
                output.writeInt32(10, promotedType);
            }
            if (appName != null && !appName.equals("")) {
                output.writeString(11, appName);
            }
            if (appPackageName != null && !appPackageName.equals("")) {
                output.writeString(12, appPackageName);
            }
            if (appIconUrl != null && !appIconUrl.equals("")) {
                output.writeString(13, appIconUrl);
            }
            if (downloadUrl != null && !downloadUrl.equals("")) {
                output.writeString(14, downloadUrl);
            }
            if (downloadFileName != null && !downloadFileName.equals("")) {
                output.writeString(15, downloadFileName);
            }
            // Each non-null Tracking becomes its own field-16 record, placed between fields 15 and
            // 17 to keep number order.
            if (tracking != null && tracking.length > 0) {
                for (Tracking element : tracking) {
                    if (element != null) {
                        output.writeMessage(16, element);
                    }
                }
            }
            if (endcardTemplate != 0L) {
                output.writeInt64(17, endcardTemplate);
            }
            if (endcardTemplateUrl != null && !endcardTemplateUrl.equals("")) {
                output.writeString(18, endcardTemplateUrl);
            }
            if (icard != null) {
                output.writeMessage(19, icard);
            }
            if (landingPageUrl != null && !landingPageUrl.equals("")) {
                output.writeString(20, landingPageUrl);
            }
            // Fields from 16 up use two-byte tags, so a non-zero expireTime costs 2 tag bytes plus
            // its varint.
            if (expireTime != 0L) {
                output.writeInt64(21, expireTime);
            }
            if (title != null && !title.equals("")) {
                output.writeString(22, title);
            }
            if (description != null && !description.equals("")) {
                output.writeString(23, description);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Leaves out the same defaults as writeTo; the result becomes this Ad's length prefix
            // inside PosAd.
            int size = super.computeSerializedSize();
            if (adId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, adId);
            }
            if (creativeId != null && !creativeId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, creativeId);
            }
            if (template != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, template);
            }
            if (creativeUrl != null && !creativeUrl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, creativeUrl);
            }
            if (image != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, image);
            }
            if (videoDuration != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(6, videoDuration);
            }
            if (ecpm != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(7, ecpm);
            }
            if (nurl != null && !nurl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(8, nurl);
            }
            if (lurl != null && !lurl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(9, lurl);
            }
            if (promotedType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(10, promotedType);
            }
            if (appName != null && !appName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(11, appName);
            }
            if (appPackageName != null && !appPackageName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(12, appPackageName);
            }
            if (appIconUrl != null && !appIconUrl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(13, appIconUrl);
            }
            if (downloadUrl != null && !downloadUrl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(14, downloadUrl);
            }
            if (downloadFileName != null && !downloadFileName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(15, downloadFileName);
            }
            if (tracking != null && tracking.length > 0) {
                for (Tracking element : tracking) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(16, element);
                    }
                }
            }
            if (endcardTemplate != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(17, endcardTemplate);
            }
            if (endcardTemplateUrl != null && !endcardTemplateUrl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(18, endcardTemplateUrl);
            }
            if (icard != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(19, icard);
            }
            if (landingPageUrl != null && !landingPageUrl.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(20, landingPageUrl);
            }
            if (expireTime != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(21, expireTime);
            }
            if (title != null && !title.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(22, title);
            }
            if (description != null && !description.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(23, description);
            }
            return size;
        }

        @Override
        public Ad mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        adId = input.readInt64();
                        break;
                    }
                    case 18: {
                        creativeId = input.readString();
                        break;
                    }
                    case 24: {
                        template = input.readInt64();
                        break;
                    }
                    case 34: {
                        creativeUrl = input.readString();
                        break;
                    }
                    // A second field-5 record merges into the existing ImageInfo rather than
                    // replacing it.
                    case 42: {
                        if (image == null) {
                            image = new ImageInfo();
                        }
                        input.readMessage(image);
                        break;
                    }
                    case 48: {
                        videoDuration = input.readInt32();
                        break;
                    }
                    case 56: {
                        ecpm = input.readInt32();
                        break;
                    }
                    case 66: {
                        nurl = input.readString();
                        break;
                    }
                    case 74: {
                        lurl = input.readString();
                        break;
                    }
                    case 80: {
                        promotedType = input.readInt32();
                        break;
                    }
                    case 90: {
                        appName = input.readString();
                        break;
                    }
                    case 98: {
                        appPackageName = input.readString();
                        break;
                    }
                    case 106: {
                        appIconUrl = input.readString();
                        break;
                    }
                    case 114: {
                        downloadUrl = input.readString();
                        break;
                    }
                    case 122: {
                        downloadFileName = input.readString();
                        break;
                    }
                    case 130: {
                        // 130 is field 16 length-delimited; a run of back-to-back Tracking records
                        // is appended after any already present, and each Tracking parses its own
                        // urls within the limit that readMessage sets.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 130);
                        int i = tracking == null ? 0 : tracking.length;
                        Tracking[] newArray = new Tracking[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(tracking, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Tracking();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new Tracking();
                        input.readMessage(newArray[i]);
                        tracking = newArray;
                        break;
                    }
                    // From here on tags exceed 127 and take two bytes: 136 = 17 << 3 | 0, 146 = 18
                    // << 3 | 2, up to 186 = 23 << 3 | 2.
                    case 136: {
                        endcardTemplate = input.readInt64();
                        break;
                    }
                    case 146: {
                        endcardTemplateUrl = input.readString();
                        break;
                    }
                    // Merges like image, and is created only when absent.
                    case 154: {
                        if (icard == null) {
                            icard = new ICard();
                        }
                        input.readMessage(icard);
                        break;
                    }
                    case 162: {
                        landingPageUrl = input.readString();
                        break;
                    }
                    // 168 = 21 << 3 | 0, the varint encoding of expireTime.
                    case 168: {
                        expireTime = input.readInt64();
                        break;
                    }
                    case 178: {
                        title = input.readString();
                        break;
                    }
                    case 186: {
                        description = input.readString();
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

        public static Ad parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Ad(), data);
        }
    }

    /**
     * Per-position part of the response, repeated under field 5 of SspResponseComp: posId as int64
     * at field 1 (the same type as Position.posId), code int32 at field 2, errMsg string at field
     * 3 and repeated Ad at field 4.
     */
    public static final class PosAd extends MessageNano {
        private static volatile PosAd[] _emptyArray;

        /**
         * Shared default for SspResponseComp.posAd, built once on first use.
         */
        public static PosAd[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PosAd[0];
                    }
                }
            }
            return _emptyArray;
        }

        public long posId;
        public int code;
        public String errMsg;
        public Ad[] ad;

        public PosAd() {
            clear();
        }

        public PosAd clear() {
            posId = 0L;
            code = 0;
            errMsg = "";
            // The default list is the shared array from Ad.emptyArray().
            ad = Ad.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (posId != 0L) {
                output.writeInt64(1, posId);
            }
            if (code != 0) {
                output.writeInt32(2, code);
            }
            if (errMsg != null && !errMsg.equals("")) {
                output.writeString(3, errMsg);
            }
            // A null Ad inside the array is dropped, so the list that comes back from parsing can
            // be shorter than the one written.
            if (ad != null && ad.length > 0) {
                for (Ad element : ad) {
                    if (element != null) {
                        output.writeMessage(4, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (posId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, posId);
            }
            if (code != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, code);
            }
            if (errMsg != null && !errMsg.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, errMsg);
            }
            if (ad != null && ad.length > 0) {
                for (Ad element : ad) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            return size;
        }

        @Override
        public PosAd mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        posId = input.readInt64();
                        break;
                    }
                    case 16: {
                        code = input.readInt32();
                        break;
                    }
                    case 26: {
                        errMsg = input.readString();
                        break;
                    }
                    case 34: {
                        // 34 is field 4 length-delimited; e.g. an empty ad list followed by three
                        // back-to-back Ad records gives an array of 3, records 0 and 1 each
                        // followed by readTag.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i = ad == null ? 0 : ad.length;
                        Ad[] newArray = new Ad[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(ad, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Ad();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new Ad();
                        input.readMessage(newArray[i]);
                        // The field is replaced only after the whole run has been read; if a
                        // readMessage throws part way through, ad keeps its previous array.
                        ad = newArray;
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

        public static PosAd parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PosAd(), data);
        }
    }

    /**
     * Top of the response: code int32 at field 1, errMsg, requestId and ticket strings at fields 2
     * to 4, and repeated PosAd at field 5; parsing it recurses through PosAd into each Ad and its
     * ImageInfo, Tracking and ICard.
     */
    public static final class SspResponseComp extends MessageNano {
        private static volatile SspResponseComp[] _emptyArray;

        public static SspResponseComp[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SspResponseComp[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int code;
        public String errMsg;
        public String requestId;
        public String ticket;
        public PosAd[] posAd;

        public SspResponseComp() {
            clear();
        }

        public SspResponseComp clear() {
            code = 0;
            errMsg = "";
            requestId = "";
            ticket = "";
            // The default list is PosAd.emptyArray().
            posAd = PosAd.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (code != 0) {
                output.writeInt32(1, code);
            }
            if (errMsg != null && !errMsg.equals("")) {
                output.writeString(2, errMsg);
            }
            if (requestId != null && !requestId.equals("")) {
                output.writeString(3, requestId);
            }
            if (ticket != null && !ticket.equals("")) {
                output.writeString(4, ticket);
            }
            // One field-5 record per non-null PosAd, in array order.
            if (posAd != null && posAd.length > 0) {
                for (PosAd element : posAd) {
                    if (element != null) {
                        output.writeMessage(5, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (code != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, code);
            }
            if (errMsg != null && !errMsg.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, errMsg);
            }
            if (requestId != null && !requestId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, requestId);
            }
            if (ticket != null && !ticket.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, ticket);
            }
            if (posAd != null && posAd.length > 0) {
                for (PosAd element : posAd) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                    }
                }
            }
            return size;
        }

        @Override
        public SspResponseComp mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // At top level there is no enclosing limit, so this loop ends with tag 0 only when the
            // byte array runs out.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        code = input.readInt32();
                        break;
                    }
                    case 18: {
                        errMsg = input.readString();
                        break;
                    }
                    case 26: {
                        requestId = input.readString();
                        break;
                    }
                    case 34: {
                        ticket = input.readString();
                        break;
                    }
                    case 42: {
                        // Runs of PosAd records are appended just as in the other repeated fields,
                        // so the array order follows the order of records in the input.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i = posAd == null ? 0 : posAd.length;
                        PosAd[] newArray = new PosAd[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(posAd, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new PosAd();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new PosAd();
                        input.readMessage(newArray[i]);
                        posAd = newArray;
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

        /**
         * Entry point for response bytes; an empty array gives a message with every field at its
         * default because the first readTag already returns 0, while malformed bytes raise
         * InvalidProtocolBufferNanoException.
         */
        public static SspResponseComp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new SspResponseComp(), data);
        }
    }
}
