/*
 * Defines protocol-buffer messages for the nano runtime that carry call commands, their results
 * and incoming events. GenbandCallApi holds two int handles and up to ten optional command
 * sub-messages; each command pairs a GenbandHeader (two strings) with a GenbandBody (url and body
 * strings). GenbandCallResult wraps a GenbandResult code and message, and GenbandCallEvents
 * carries three handles plus an OnIncomingCommand wrapping a GenbandNotification. Every type
 * follows the same cycle: the constructor calls clear(), getSerializedSize() sums and caches the
 * byte count, writeTo() emits fields in field-number order, and mergeFrom() reads tags until tag
 * 0. Sizing must run before writing, because a nested message's length prefix is taken from its
 * cached size.
 */
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * The interface holds no methods; it only groups the message classes, so each is named through it,
 * such as Genbandcall.GenbandCallApi. Field numbers and wire types in each class's writeTo and
 * mergeFrom must stay matched, since the tag constants in mergeFrom are derived from them.
 */
public interface Genbandcall {

    /**
     * Result of a call command: an int32 code at field 1 and an optional string message at field
     * 2. GenbandCallResult nests it as field 1, so its encoding also appears inside that message
     * behind a length prefix.
     */
    public static final class GenbandResult extends MessageNano {

        /**
         * Lazily created zero-length array shared by every caller; volatile so that a thread which
         * sees it non-null also sees the fully built array.
         */
        private static volatile GenbandResult[] _emptyArray;

        /**
         * Returns one shared empty array, built on first use with double-checked locking. The
         * first null test skips the lock once the array exists; the lock is the runtime's single
         * shared lazy-init lock, used by every type in this file.
         */
        public static GenbandResult[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    // Checked again under the lock because another thread may have created the
                    // array between the first test and acquiring the lock; without it two
                    // different instances could be handed out.
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandResult[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Written on every writeTo, even when zero, so a default result still costs two bytes: tag
         * 08 and value 00.
         */
        public int resultCode;
        public String resultMessage;

        /**
         * Calling clear() here is what gives resultMessage its empty-string default; without it
         * the field would start null and the equals() call in writeTo would throw
         * NullPointerException.
         */
        public GenbandResult() {
            clear();
        }

        /**
         * Resets both fields to their defaults and returns this, so a cleared instance can be
         * reused for another mergeFrom without carrying over earlier values.
         */
        public GenbandResult clear() {
            resultCode = 0;
            resultMessage = "";
            // Minus one marks the cached size as unknown, so the runtime recomputes it instead of
            // trusting a size that belonged to the old field values.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // Tag 08 is field 1 with wire type 0 (varint). A code of 5 writes 08 05; a negative
            // code is sign-extended and takes ten varint bytes, so -1 costs eleven bytes in all.
            output.writeInt32(1, this.resultCode);
            // An empty message is omitted, so a reader cannot tell an empty string from an absent
            // one; both parse back as "". The field must not be null, since equals() is called on
            // it directly.
            if (!this.resultMessage.equals("")) {
                output.writeString(2, this.resultMessage);
            }
        }

        @Override
        public int getSerializedSize() {
            // Adds each field's tag plus payload to the base size. For resultCode 5 and
            // resultMessage "ok": 2 bytes (08 05) plus 4 bytes (12 02 'o' 'k') gives 6. The skip
            // of an empty message must match the same test in writeTo, or the written length would
            // differ from the computed one.
            int size = super.getSerializedSize();
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.resultCode);
            if (!this.resultMessage.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.resultMessage);
            }
            // Stores the result so a parent message can write this object's length prefix from the
            // cache without summing the fields again.
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandResult mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            // Reads field after field into this instance, so calling it on an object that already
            // holds values merges into them: a field seen again overwrites the old value, and
            // fields absent from the input keep theirs.
            while (true) {
                // A tag of 0 is returned at the end of the input, or at the end of the length
                // limit when this message is read as a nested field; that is how the loop knows to
                // stop.
                int tag = input.readTag();
                switch (tag) {
                    // Normal exit: the input, or the nested message's bytes, are used up.
                    case 0:
                        return this;
                    // Any tag not listed below, including a known field number sent with an
                    // unexpected wire type, is skipped and its bytes discarded; these classes keep
                    // no store for unknown fields, so a re-serialised copy loses them. A false
                    // result (an end-group tag) ends parsing early.
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // 8 = field 1 shifted left three bits, or wire type 0 (varint).
                    case 8: {
                        this.resultCode = input.readInt32();
                        break;
                    }
                    // 18 = (2 << 3) | 2: field 2 as a length-delimited string. If the field
                    // appears twice, the later string replaces the earlier.
                    case 18: {
                        this.resultMessage = input.readString();
                        break;
                    }
                }
            }
        }

        /**
         * Wraps the array in a CodedInputByteBufferNano, runs mergeFrom on a fresh instance and
         * checks that parsing ended on tag 0; truncated or malformed bytes, or a stray end-group
         * tag, raise InvalidProtocolBufferNanoException.
         */
        public static GenbandResult parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandResult)MessageNano.mergeFrom(new GenbandResult(), data);
        }

        /**
         * Reads from an already positioned stream until tag 0 or the stream's current limit,
         * without the final end-tag check the byte-array overload makes.
         */
        public static GenbandResult parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandResult().mergeFrom(input);
        }
    }

    /**
     * Header and body text of an incoming notification, both strings. OnIncomingCommand nests it
     * as field 1, which in turn sits at field 4 of GenbandCallEvents.
     */
    public static final class GenbandNotification extends MessageNano {

        private static volatile GenbandNotification[] _emptyArray;

        public static GenbandNotification[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandNotification[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String header;
        public String body;

        /**
         * clear() sets both strings to "" so writeTo and getSerializedSize, which use them with no
         * null test, start from non-null values.
         */
        public GenbandNotification() {
            clear();
        }

        /**
         * Returns this, letting a caller chain clear() into a reuse of the same instance.
         */
        public GenbandNotification clear() {
            header = "";
            body = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // Unlike GenbandResult, both strings are written even when empty, so a default
            // notification encodes as four bytes: 0A 00 12 00.
            output.writeString(1, this.header);
            output.writeString(2, this.body);
        }

        @Override
        public int getSerializedSize() {
            int size = super.getSerializedSize();
            // Must count exactly the fields writeTo emits; a header "hi" adds 1 tag byte, 1 length
            // byte and 2 text bytes, 4 in all.
            size += CodedOutputByteBufferNano.computeStringSize(1, this.header);
            size += CodedOutputByteBufferNano.computeStringSize(2, this.body);
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandNotification mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // 10 = (1 << 3) | 2: field 1 as a length-delimited string.
                    case 10: {
                        this.header = input.readString();
                        break;
                    }
                    case 18: {
                        this.body = input.readString();
                        break;
                    }
                }
            }
        }

        /**
         * A notification can be parsed on its own from bytes, as well as through
         * OnIncomingCommand, because its layout does not depend on the parent.
         */
        public static GenbandNotification parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandNotification)MessageNano.mergeFrom(new GenbandNotification(), data);
        }

        public static GenbandNotification parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandNotification().mergeFrom(input);
        }
    }

    /**
     * Two strings, userAgent at field 1 and authorization at field 2, used as the header half of
     * every command sub-message in GenbandCallApi.
     */
    public static final class GenbandHeader extends MessageNano {

        private static volatile GenbandHeader[] _emptyArray;

        public static GenbandHeader[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandHeader[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Both start as "" after clear() and are read without null checks when sizing and writing.
         */
        public String userAgent;
        public String authorization;

        public GenbandHeader() {
            clear();
        }

        public GenbandHeader clear() {
            userAgent = "";
            authorization = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // Both fields are emitted unconditionally; an empty header costs four bytes on the
            // wire.
            output.writeString(1, this.userAgent);
            output.writeString(2, this.authorization);
        }

        @Override
        public int getSerializedSize() {
            // Mirrors writeTo field for field, so the cached size matches the bytes written:
            // userAgent "a" and authorization "" give 3 + 2 = 5.
            int size = super.getSerializedSize();
            size += CodedOutputByteBufferNano.computeStringSize(1, this.userAgent);
            size += CodedOutputByteBufferNano.computeStringSize(2, this.authorization);
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandHeader mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Skipped fields are dropped for good, so round-tripping a header through
                        // this class keeps only userAgent and authorization.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        this.userAgent = input.readString();
                        break;
                    }
                    case 18: {
                        this.authorization = input.readString();
                        break;
                    }
                }
            }
        }

        public static GenbandHeader parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandHeader)MessageNano.mergeFrom(new GenbandHeader(), data);
        }

        public static GenbandHeader parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandHeader().mergeFrom(input);
        }
    }

    /**
     * Request target and payload: url at field 1, always sent, and body at field 2, sent only when
     * non-empty. It is the second half of every GenbandCallApi command.
     */
    public static final class GenbandBody extends MessageNano {

        private static volatile GenbandBody[] _emptyArray;

        public static GenbandBody[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandBody[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String url;
        public String body;

        public GenbandBody() {
            clear();
        }

        public GenbandBody clear() {
            url = "";
            body = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // url "x" with body "" writes only 0A 01 78, three bytes; body must not be null
            // because equals() is called on it.
            output.writeString(1, this.url);
            if (!this.body.equals("")) {
                output.writeString(2, this.body);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = super.getSerializedSize();
            size += CodedOutputByteBufferNano.computeStringSize(1, this.url);
            // The same empty-body test as writeTo; changing one without the other makes the cached
            // size disagree with the bytes written and corrupts the parent's length prefix.
            if (!this.body.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.body);
            }
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandBody mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        this.url = input.readString();
                        break;
                    }
                    case 18: {
                        // An absent body leaves the "" set by clear(), so an empty body and a
                        // missing one parse the same.
                        this.body = input.readString();
                        break;
                    }
                }
            }
        }

        public static GenbandBody parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandBody)MessageNano.mergeFrom(new GenbandBody(), data);
        }

        public static GenbandBody parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandBody().mergeFrom(input);
        }
    }

    /**
     * Command envelope: phoneHandle and accountHandle, then one optional sub-message per command
     * at fields 3 to 12. Nothing in this class limits how many commands are set at once; every
     * non-null one is written, and every one present in the input is parsed.
     */
    public static final class GenbandCallApi extends MessageNano {

        private static volatile GenbandCallApi[] _emptyArray;

        public static GenbandCallApi[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandCallApi[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Both handles are int32 values written every time, so 0 is sent explicitly rather than
         * left out.
         */
        public int phoneHandle;
        public int accountHandle;
        /**
         * Each command field is null until set or parsed; null means the command is absent and
         * nothing is written for it.
         */
        public MakeCall makeCall;
        public RejectCall rejectCall;
        public ForwardCall forwardCall;
        public PlaceOnHold placeOnHold;
        public EndCall endCall;
        public ConferenceCall conferenceCall;
        public Subscribe subscribe;
        public ExtendSubscribtion extendSubscribtion;
        public Unsubscribe unsubcribe;
        public AnswerCall answerCall;

        /**
         * Command at field 3 of GenbandCallApi, holding an optional GenbandHeader and GenbandBody.
         * The nine sibling command classes below use the identical field layout.
         */
        public static final class MakeCall extends MessageNano {

            private static volatile MakeCall[] _emptyArray;

            public static MakeCall[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new MakeCall[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public MakeCall() {
                clear();
            }

            public MakeCall clear() {
                // Both parts default to null rather than empty instances, so a fresh command
                // serialises to zero bytes.
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                // writeMessage writes a length prefix taken from the nested message's cached size
                // and then its fields; if the header is changed after sizing and before this
                // write, that prefix no longer matches.
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    // For an empty header (4 bytes of its own) this adds 1 tag byte + 1 length
                    // byte + 4 = 6. Calling computeMessageSize also refreshes the header's cached
                    // size, which writeTo later relies on.
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public MakeCall mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // The header is created only on first sight and then merged into, so a
                        // header field appearing twice combines both occurrences instead of
                        // replacing the first.
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            /**
             * Parses a standalone command; on a MakeCall read through GenbandCallApi, the parent's
             * readMessage applies the length limit instead.
             */
            public static MakeCall parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (MakeCall)MessageNano.mergeFrom(new MakeCall(), data);
            }

            public static MakeCall parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new MakeCall().mergeFrom(input);
            }
        }

        /**
         * Command at field 4 of GenbandCallApi; same header and body layout as MakeCall, so its
         * bytes are interchangeable with any sibling command's.
         */
        public static final class RejectCall extends MessageNano {

            private static volatile RejectCall[] _emptyArray;

            public static RejectCall[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new RejectCall[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public RejectCall() {
                clear();
            }

            public RejectCall clear() {
                // Resets both parts to absent; any header or body object held elsewhere is no
                // longer referenced from here.
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public RejectCall mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            // Unknown fields inside a command are skipped only up to the nested
                            // length limit, so they never spill into the parent's parsing.
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static RejectCall parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (RejectCall)MessageNano.mergeFrom(new RejectCall(), data);
            }

            public static RejectCall parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new RejectCall().mergeFrom(input);
            }
        }

        /**
         * Command at field 5 of GenbandCallApi, with the shared header-at-1, body-at-2 layout.
         */
        public static final class ForwardCall extends MessageNano {

            private static volatile ForwardCall[] _emptyArray;

            public static ForwardCall[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new ForwardCall[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public ForwardCall() {
                clear();
            }

            public ForwardCall clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                // Header is always written before body, so output order is fixed even when
                // mergeFrom received them in the other order.
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public ForwardCall mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static ForwardCall parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (ForwardCall)MessageNano.mergeFrom(new ForwardCall(), data);
            }

            public static ForwardCall parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new ForwardCall().mergeFrom(input);
            }
        }

        /**
         * Command at field 6 of GenbandCallApi, again a header and body pair.
         */
        public static final class PlaceOnHold extends MessageNano {

            private static volatile PlaceOnHold[] _emptyArray;

            public static PlaceOnHold[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new PlaceOnHold[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public PlaceOnHold() {
                clear();
            }

            public PlaceOnHold clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                // A command with both parts null sizes to zero, and its parent then writes just a
                // tag and a 00 length byte for it.
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public PlaceOnHold mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static PlaceOnHold parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (PlaceOnHold)MessageNano.mergeFrom(new PlaceOnHold(), data);
            }

            public static PlaceOnHold parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new PlaceOnHold().mergeFrom(input);
            }
        }

        /**
         * Command at field 7 of GenbandCallApi, with the shared header and body layout.
         */
        public static final class EndCall extends MessageNano {

            private static volatile EndCall[] _emptyArray;

            public static EndCall[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new EndCall[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public EndCall() {
                clear();
            }

            public EndCall clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public EndCall mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            // Creating the body lazily means a parsed EndCall has a non-null body
                            // only if field 2 was present in the input.
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static EndCall parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (EndCall)MessageNano.mergeFrom(new EndCall(), data);
            }

            public static EndCall parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new EndCall().mergeFrom(input);
            }
        }

        /**
         * Command at field 8 of GenbandCallApi, with the same two optional parts.
         */
        public static final class ConferenceCall extends MessageNano {

            private static volatile ConferenceCall[] _emptyArray;

            public static ConferenceCall[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new ConferenceCall[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public ConferenceCall() {
                clear();
            }

            public ConferenceCall clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public ConferenceCall mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static ConferenceCall parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (ConferenceCall)MessageNano.mergeFrom(new ConferenceCall(), data);
            }

            public static ConferenceCall parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new ConferenceCall().mergeFrom(input);
            }
        }

        /**
         * Command at field 9 of GenbandCallApi, with the shared header and body layout.
         */
        public static final class Subscribe extends MessageNano {

            private static volatile Subscribe[] _emptyArray;

            public static Subscribe[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Subscribe[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public Subscribe() {
                clear();
            }

            public Subscribe clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                // Header and body sizes are summed independently; each contributes a one-byte tag,
                // since field numbers 1 and 2 fit in one byte.
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public Subscribe mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static Subscribe parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (Subscribe)MessageNano.mergeFrom(new Subscribe(), data);
            }

            public static Subscribe parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new Subscribe().mergeFrom(input);
            }
        }

        /**
         * Command at field 10 of GenbandCallApi, with the shared header and body layout; the class
         * name is used as it stands throughout.
         */
        public static final class ExtendSubscribtion extends MessageNano {

            private static volatile ExtendSubscribtion[] _emptyArray;

            public static ExtendSubscribtion[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new ExtendSubscribtion[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public ExtendSubscribtion() {
                clear();
            }

            public ExtendSubscribtion clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public ExtendSubscribtion mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static ExtendSubscribtion parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (ExtendSubscribtion)MessageNano.mergeFrom(new ExtendSubscribtion(), data);
            }

            public static ExtendSubscribtion parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new ExtendSubscribtion().mergeFrom(input);
            }
        }

        /**
         * Command at field 11 of GenbandCallApi, stored in the parent field spelled unsubcribe.
         */
        public static final class Unsubscribe extends MessageNano {

            private static volatile Unsubscribe[] _emptyArray;

            public static Unsubscribe[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Unsubscribe[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public Unsubscribe() {
                clear();
            }

            public Unsubscribe clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public Unsubscribe mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static Unsubscribe parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (Unsubscribe)MessageNano.mergeFrom(new Unsubscribe(), data);
            }

            public static Unsubscribe parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new Unsubscribe().mergeFrom(input);
            }
        }

        /**
         * Command at field 12 of GenbandCallApi, the last one, with the same header and body pair.
         */
        public static final class AnswerCall extends MessageNano {

            private static volatile AnswerCall[] _emptyArray;

            public static AnswerCall[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new AnswerCall[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public GenbandHeader header;
            public GenbandBody body;

            public AnswerCall() {
                clear();
            }

            public AnswerCall clear() {
                header = null;
                body = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                if (this.header != null) {
                    output.writeMessage(1, this.header);
                }
                if (this.body != null) {
                    output.writeMessage(2, this.body);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.header != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
                }
                if (this.body != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, this.body);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public AnswerCall mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            if (this.header == null) {
                                this.header = new GenbandHeader();
                            }
                            input.readMessage(this.header);
                            break;
                        }
                        case 18: {
                            if (this.body == null) {
                                this.body = new GenbandBody();
                            }
                            input.readMessage(this.body);
                            break;
                        }
                    }
                }
            }

            public static AnswerCall parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (AnswerCall)MessageNano.mergeFrom(new AnswerCall(), data);
            }

            public static AnswerCall parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new AnswerCall().mergeFrom(input);
            }
        }

        public GenbandCallApi() {
            clear();
        }

        /**
         * Puts both handles back to 0 and drops every command reference, so a reused envelope
         * carries no command from a previous parse.
         */
        public GenbandCallApi clear() {
            phoneHandle = 0;
            accountHandle = 0;
            makeCall = null;
            rejectCall = null;
            forwardCall = null;
            placeOnHold = null;
            endCall = null;
            conferenceCall = null;
            subscribe = null;
            extendSubscribtion = null;
            unsubcribe = null;
            answerCall = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // With both handles at 0 and no commands, output is 08 00 10 00, four bytes. A handle
            // of 300 needs a two-byte varint (AC 02), so that field takes three bytes.
            output.writeInt32(1, this.phoneHandle);
            output.writeInt32(2, this.accountHandle);
            // Commands are written in field-number order, 3 through 12, whatever order they were
            // set or parsed in.
            if (this.makeCall != null) {
                output.writeMessage(3, this.makeCall);
            }
            if (this.rejectCall != null) {
                output.writeMessage(4, this.rejectCall);
            }
            if (this.forwardCall != null) {
                output.writeMessage(5, this.forwardCall);
            }
            if (this.placeOnHold != null) {
                output.writeMessage(6, this.placeOnHold);
            }
            if (this.endCall != null) {
                output.writeMessage(7, this.endCall);
            }
            if (this.conferenceCall != null) {
                output.writeMessage(8, this.conferenceCall);
            }
            if (this.subscribe != null) {
                output.writeMessage(9, this.subscribe);
            }
            if (this.extendSubscribtion != null) {
                // Field 10 with wire type 2 gives tag 82, still a single byte; every tag in this
                // class stays below 128.
                output.writeMessage(10, this.extendSubscribtion);
            }
            if (this.unsubcribe != null) {
                output.writeMessage(11, this.unsubcribe);
            }
            if (this.answerCall != null) {
                output.writeMessage(12, this.answerCall);
            }
        }

        @Override
        public int getSerializedSize() {
            // Each present command adds its tag, a varint length and its own computed size; sizing
            // the commands here also fills their cached sizes for the writeMessage calls in
            // writeTo.
            int size = super.getSerializedSize();
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.phoneHandle);
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.accountHandle);
            if (this.makeCall != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, this.makeCall);
            }
            if (this.rejectCall != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, this.rejectCall);
            }
            if (this.forwardCall != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, this.forwardCall);
            }
            if (this.placeOnHold != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, this.placeOnHold);
            }
            if (this.endCall != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, this.endCall);
            }
            if (this.conferenceCall != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(8, this.conferenceCall);
            }
            if (this.subscribe != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(9, this.subscribe);
            }
            if (this.extendSubscribtion != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(10, this.extendSubscribtion);
            }
            if (this.unsubcribe != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(11, this.unsubcribe);
            }
            if (this.answerCall != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(12, this.answerCall);
            }
            // The runtime serialises by sizing first and then writing, which is why each nested
            // size must be computed and cached before writeTo reads it.
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandCallApi mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            // Parses handles and commands in whatever order they arrive; a repeated handle keeps
            // the last value, and a repeated command is merged into the instance already held.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // 8 and 16 are fields 1 and 2 as varints, the two handles.
                    case 8: {
                        this.phoneHandle = input.readInt32();
                        break;
                    }
                    case 16: {
                        this.accountHandle = input.readInt32();
                        break;
                    }
                    // 26 = (3 << 3) | 2. Each command case below follows the same pattern: create
                    // the sub-message on first sight, then let readMessage read its length and
                    // parse within that limit.
                    case 26: {
                        if (this.makeCall == null) {
                            this.makeCall = new MakeCall();
                        }
                        input.readMessage(this.makeCall);
                        break;
                    }
                    case 34: {
                        if (this.rejectCall == null) {
                            this.rejectCall = new RejectCall();
                        }
                        input.readMessage(this.rejectCall);
                        break;
                    }
                    case 42: {
                        if (this.forwardCall == null) {
                            this.forwardCall = new ForwardCall();
                        }
                        input.readMessage(this.forwardCall);
                        break;
                    }
                    case 50: {
                        if (this.placeOnHold == null) {
                            this.placeOnHold = new PlaceOnHold();
                        }
                        input.readMessage(this.placeOnHold);
                        break;
                    }
                    case 58: {
                        if (this.endCall == null) {
                            this.endCall = new EndCall();
                        }
                        input.readMessage(this.endCall);
                        break;
                    }
                    case 66: {
                        if (this.conferenceCall == null) {
                            this.conferenceCall = new ConferenceCall();
                        }
                        input.readMessage(this.conferenceCall);
                        break;
                    }
                    case 74: {
                        if (this.subscribe == null) {
                            this.subscribe = new Subscribe();
                        }
                        input.readMessage(this.subscribe);
                        break;
                    }
                    case 82: {
                        if (this.extendSubscribtion == null) {
                            this.extendSubscribtion = new ExtendSubscribtion();
                        }
                        input.readMessage(this.extendSubscribtion);
                        break;
                    }
                    case 90: {
                        if (this.unsubcribe == null) {
                            this.unsubcribe = new Unsubscribe();
                        }
                        input.readMessage(this.unsubcribe);
                        break;
                    }
                    // 98 = (12 << 3) | 2, the answerCall command.
                    case 98: {
                        if (this.answerCall == null) {
                            this.answerCall = new AnswerCall();
                        }
                        input.readMessage(this.answerCall);
                        break;
                    }
                }
            }
        }

        /**
         * Empty input yields handles of 0 and every command null, the same state a new instance
         * has.
         */
        public static GenbandCallApi parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandCallApi)MessageNano.mergeFrom(new GenbandCallApi(), data);
        }

        public static GenbandCallApi parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandCallApi().mergeFrom(input);
        }
    }

    /**
     * Reply envelope holding an optional GenbandResult at field 1; it has no fields of its own
     * besides that.
     */
    public static final class GenbandCallResult extends MessageNano {

        private static volatile GenbandCallResult[] _emptyArray;

        public static GenbandCallResult[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandCallResult[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Null until set or parsed; when null the whole message encodes to zero bytes.
         */
        public GenbandResult result;

        public GenbandCallResult() {
            clear();
        }

        public GenbandCallResult clear() {
            result = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // A result of code 0 with an empty message still writes 0A 02 08 00, because the
            // nested code is always present.
            if (this.result != null) {
                output.writeMessage(1, this.result);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = super.getSerializedSize();
            if (this.result != null) {
                // For the result with code 5 and an empty message, 1 tag byte + 1 length byte + 2
                // = 4.
                size += CodedOutputByteBufferNano.computeMessageSize(1, this.result);
            }
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandCallResult mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // 10 = field 1, length-delimited; the result is created once and merged into
                    // if the field recurs.
                    case 10: {
                        if (this.result == null) {
                            this.result = new GenbandResult();
                        }
                        input.readMessage(this.result);
                        break;
                    }
                }
            }
        }

        /**
         * An empty array parses to an envelope with result still null, so callers must check for
         * null before reading the code.
         */
        public static GenbandCallResult parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandCallResult)MessageNano.mergeFrom(new GenbandCallResult(), data);
        }

        public static GenbandCallResult parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandCallResult().mergeFrom(input);
        }
    }

    /**
     * Event envelope: phoneHandle, accountHandle and subscriptionHandle as int32 fields 1 to 3,
     * and an optional OnIncomingCommand at field 4.
     */
    public static final class GenbandCallEvents extends MessageNano {

        private static volatile GenbandCallEvents[] _emptyArray;

        public static GenbandCallEvents[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GenbandCallEvents[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Holds one optional GenbandNotification at field 1; it is the payload sent at field 4 of
         * GenbandCallEvents.
         */
        public static final class OnIncomingCommand extends MessageNano {

            private static volatile OnIncomingCommand[] _emptyArray;

            public static OnIncomingCommand[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new OnIncomingCommand[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Null means no notification; the wrapper then serialises to zero bytes.
             */
            public GenbandNotification notification;

            public OnIncomingCommand() {
                clear();
            }

            public OnIncomingCommand clear() {
                notification = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
                // The notification's length prefix comes from its cached size, which
                // getSerializedSize below refreshes first.
                if (this.notification != null) {
                    output.writeMessage(1, this.notification);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                if (this.notification != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.notification);
                }
                cachedSize = size;
                return size;
            }

            @Override
            public OnIncomingCommand mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            // Parsed notification fields merge into any instance already present,
                            // so a second field 1 overwrites header and body only where it
                            // supplies them.
                            if (this.notification == null) {
                                this.notification = new GenbandNotification();
                            }
                            input.readMessage(this.notification);
                            break;
                        }
                    }
                }
            }

            public static OnIncomingCommand parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return (OnIncomingCommand)MessageNano.mergeFrom(new OnIncomingCommand(), data);
            }

            public static OnIncomingCommand parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
                return new OnIncomingCommand().mergeFrom(input);
            }
        }

        /**
         * All three handles are sent even when 0, so a default event already encodes six bytes: 08
         * 00 10 00 18 00.
         */
        public int phoneHandle;
        public int accountHandle;
        public int subscriptionHandle;
        public OnIncomingCommand onIncomingCommand;

        public GenbandCallEvents() {
            clear();
        }

        public GenbandCallEvents clear() {
            phoneHandle = 0;
            accountHandle = 0;
            subscriptionHandle = 0;
            onIncomingCommand = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // Fields go out in number order 1 to 4, with the command last and only when non-null.
            output.writeInt32(1, this.phoneHandle);
            output.writeInt32(2, this.accountHandle);
            output.writeInt32(3, this.subscriptionHandle);
            if (this.onIncomingCommand != null) {
                output.writeMessage(4, this.onIncomingCommand);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = super.getSerializedSize();
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.phoneHandle);
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.accountHandle);
            // Each handle adds one tag byte plus its varint: subscriptionHandle 1 adds 2 bytes,
            // and a negative value adds 11.
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.subscriptionHandle);
            if (this.onIncomingCommand != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, this.onIncomingCommand);
            }
            cachedSize = size;
            return size;
        }

        @Override
        public GenbandCallEvents mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        this.phoneHandle = input.readInt32();
                        break;
                    }
                    case 16: {
                        this.accountHandle = input.readInt32();
                        break;
                    }
                    // 24 = (3 << 3) | 0: subscriptionHandle as a varint.
                    case 24: {
                        this.subscriptionHandle = input.readInt32();
                        break;
                    }
                    // 34 = (4 << 3) | 2. The same tag means rejectCall in GenbandCallApi, so the
                    // meaning of a tag depends on which message class reads the bytes.
                    case 34: {
                        if (this.onIncomingCommand == null) {
                            this.onIncomingCommand = new OnIncomingCommand();
                        }
                        input.readMessage(this.onIncomingCommand);
                        break;
                    }
                }
            }
        }

        /**
         * Byte-array entry point for events; it fails with InvalidProtocolBufferNanoException when
         * the bytes are truncated or malformed.
         */
        public static GenbandCallEvents parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return (GenbandCallEvents)MessageNano.mergeFrom(new GenbandCallEvents(), data);
        }

        public static GenbandCallEvents parseFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            return new GenbandCallEvents().mergeFrom(input);
        }
    }
}
