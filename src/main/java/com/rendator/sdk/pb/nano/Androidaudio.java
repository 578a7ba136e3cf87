/*
 * Defines protocol-buffer nano messages that carry Android audio settings for one phone handle,
 * with an outer message and five single-value setting messages nested inside it. The outer
 * AndroidAudioApi holds an int32 phoneHandle at field 1 and up to five optional sub-messages at
 * fields 2 to 6. Each sub-message holds one value at its own field 1: a boolean, or an int32 for
 * SetAudioSource. Every class follows the same cycle: clear() resets the defaults,
 * getSerializedSize() computes and caches the byte count, writeTo() emits the fields in
 * field-number order, and mergeFrom() reads tags until end of input.
 */
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Holds no members of its own and serves only as a namespace for the nested message classes.
 */
public interface Androidaudio {
    /**
     * A null sub-message field means that setting is absent from the message, and absent settings
     * are never written; phoneHandle has no such absent state.
     */
    public static final class AndroidAudioApi extends
            MessageNano {

        /**
         * Carries one boolean at field 1, so a serialized instance is two bytes, for example 08 01
         * when enabled.
         */
        public static final class SetHardwareEchoCancellationEnabled extends
                MessageNano {
            /**
             * Holds the shared zero-length array, created once on first request; volatile makes
             * the assignment visible to other threads without taking the lock.
             */
            private static volatile SetHardwareEchoCancellationEnabled[] _emptyArray;
            public boolean enabled;

            /**
             * Double-checked locking: the first null test skips the lock once the array exists,
             * and the second test inside the lock stops two racing threads from each installing a
             * different array, so later callers get the same instance.
             */
            public static SetHardwareEchoCancellationEnabled[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetHardwareEchoCancellationEnabled[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetHardwareEchoCancellationEnabled() {
                // Delegates to clear() so that a new instance and a reset instance start from
                // identical defaults.
                clear();
            }

            public SetHardwareEchoCancellationEnabled clear() {
                this.enabled = false;
                // -1 marks the size as not yet computed, so the base class's cached-size lookup
                // recomputes it instead of using a stale count.
                this.cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // The boolean is written even when false, so output is never empty: tag byte 0x08
                // followed by 0x00 or 0x01.
                output.writeBool(1, this.enabled);
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                // Worked example: computeBoolSize(1, x) is one tag byte plus one value byte, which
                // adds 2 whatever the value.
                size += CodedOutputByteBufferNano.computeBoolSize(1,
                        this.enabled);
                // The stored count is what an enclosing message's length prefix reads when this
                // message is written nested.
                this.cachedSize = size;
                return size;
            }

            @Override
            public SetHardwareEchoCancellationEnabled mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // readTag() returns 0 at end of input or at the length limit of an enclosing
                    // nested message, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        return this;
                    // Tag 8 is field 1 shifted left three bits with wire type 0 (varint); if the
                    // field appears more than once, the last value read wins.
                    case 8:
                        this.enabled = input.readBool();
                        break;
                    default:
                        // Unknown tags are skipped and their data is discarded rather than kept;
                        // when the library cannot skip one, such as an end-group tag, parsing
                        // stops with the fields read so far.
                        if (WireFormatNano
                                .parseUnknownField(input, tag)) {
                            break;
                        }
                        return this;
                    }
                }
            }

            public static SetHardwareEchoCancellationEnabled parseFrom(
                    byte[] data) throws InvalidProtocolBufferNanoException {
                // Builds a fresh instance and merges the whole array into it; malformed bytes
                // surface as InvalidProtocolBufferNanoException.
                return MessageNano
                        .mergeFrom(new SetHardwareEchoCancellationEnabled(),
                                data);
            }

            public static SetHardwareEchoCancellationEnabled parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                // Reads from the stream's current position until tag 0 or the current limit, so a
                // caller sharing a stream must set the limit first.
                return new SetHardwareEchoCancellationEnabled().mergeFrom(input);
            }
        }

        /**
         * Same layout and behaviour as the echo-cancellation message: a single boolean at field 1,
         * placed at field 3 of the outer message.
         */
        public static final class SetHardwareAutomaticGainControlEnabled extends
                MessageNano {
            private static volatile SetHardwareAutomaticGainControlEnabled[] _emptyArray;
            public boolean enabled;

            public static SetHardwareAutomaticGainControlEnabled[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            // Created at most once under the library-wide lazy-init lock shared by
                            // all nano messages.
                            _emptyArray = new SetHardwareAutomaticGainControlEnabled[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetHardwareAutomaticGainControlEnabled() {
                clear();
            }

            public SetHardwareAutomaticGainControlEnabled clear() {
                // false is the proto default; a cleared instance still serializes the value
                // because writeTo does not skip defaults.
                this.enabled = false;
                this.cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // For true this emits 08 01, and for false 08 00.
                output.writeBool(1, this.enabled);
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                size += CodedOutputByteBufferNano.computeBoolSize(1,
                        this.enabled);
                this.cachedSize = size;
                return size;
            }

            @Override
            public SetHardwareAutomaticGainControlEnabled mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        // readBool treats any nonzero varint as true, so a stray value of 2 still
                        // reads as enabled.
                        this.enabled = input.readBool();
                        break;
                    default:
                        if (WireFormatNano
                                .parseUnknownField(input, tag)) {
                            break;
                        }
                        return this;
                    }
                }
            }

            public static SetHardwareAutomaticGainControlEnabled parseFrom(
                    byte[] data) throws InvalidProtocolBufferNanoException {
                // Parses into a new instance, leaving no state shared with earlier parses.
                return MessageNano
                        .mergeFrom(
                                new SetHardwareAutomaticGainControlEnabled(),
                                data);
            }

            public static SetHardwareAutomaticGainControlEnabled parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new SetHardwareAutomaticGainControlEnabled().mergeFrom(input);
            }
        }

        /**
         * Single boolean at field 1; the outer message stores it at field 4.
         */
        public static final class SetHardwareNoiseSuppressionEnabled extends
                MessageNano {
            private static volatile SetHardwareNoiseSuppressionEnabled[] _emptyArray;
            public boolean enabled;

            public static SetHardwareNoiseSuppressionEnabled[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetHardwareNoiseSuppressionEnabled[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetHardwareNoiseSuppressionEnabled() {
                clear();
            }

            public SetHardwareNoiseSuppressionEnabled clear() {
                // Resets both the value and the cached size, so a reused instance recomputes its
                // size on the next serialization.
                this.enabled = false;
                this.cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // Writes unconditionally, which keeps the outer length prefix at 2 for this
                // message.
                output.writeBool(1, this.enabled);
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                size += CodedOutputByteBufferNano.computeBoolSize(1,
                        this.enabled);
                this.cachedSize = size;
                return size;
            }

            @Override
            public SetHardwareNoiseSuppressionEnabled mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        // A repeated field 1 in the input overwrites the earlier value rather than
                        // accumulating.
                        this.enabled = input.readBool();
                        break;
                    default:
                        if (WireFormatNano
                                .parseUnknownField(input, tag)) {
                            break;
                        }
                        return this;
                    }
                }
            }

            public static SetHardwareNoiseSuppressionEnabled parseFrom(
                    byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano
                        .mergeFrom(
                                new SetHardwareNoiseSuppressionEnabled(),
                                data);
            }

            public static SetHardwareNoiseSuppressionEnabled parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new SetHardwareNoiseSuppressionEnabled().mergeFrom(input);
            }
        }

        /**
         * Single boolean at field 1; the outer message stores it at field 5.
         */
        public static final class SetLowLatencyPlayoutEnabled extends
                MessageNano {
            private static volatile SetLowLatencyPlayoutEnabled[] _emptyArray;
            public boolean enabled;

            public static SetLowLatencyPlayoutEnabled[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetLowLatencyPlayoutEnabled[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetLowLatencyPlayoutEnabled() {
                clear();
            }

            public SetLowLatencyPlayoutEnabled clear() {
                this.enabled = false;
                this.cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // Same two-byte encoding as the other boolean settings.
                output.writeBool(1, this.enabled);
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                size += CodedOutputByteBufferNano.computeBoolSize(1,
                        this.enabled);
                this.cachedSize = size;
                return size;
            }

            @Override
            public SetLowLatencyPlayoutEnabled mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        // Reads the varint for field 1; other tags fall through to the skip logic
                        // below.
                        this.enabled = input.readBool();
                        break;
                    default:
                        if (WireFormatNano
                                .parseUnknownField(input, tag)) {
                            break;
                        }
                        return this;
                    }
                }
            }

            public static SetLowLatencyPlayoutEnabled parseFrom(
                    byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano
                        .mergeFrom(new SetLowLatencyPlayoutEnabled(), data);
            }

            public static SetLowLatencyPlayoutEnabled parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new SetLowLatencyPlayoutEnabled().mergeFrom(input);
            }
        }

        /**
         * Carries one int32 at field 1; the outer message stores it at field 6.
         */
        public static final class SetAudioSource extends
                MessageNano {
            private static volatile SetAudioSource[] _emptyArray;
            /**
             * Treated here as a plain number; no range check is applied on either write or read.
             */
            public int audioSource;

            public static SetAudioSource[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetAudioSource[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetAudioSource() {
                clear();
            }

            public SetAudioSource clear() {
                this.audioSource = 0;
                this.cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // Written as a varint even when 0; a negative value is sign-extended to ten varint
                // bytes.
                output.writeInt32(1, this.audioSource);
            }

            @Override
            public int getSerializedSize() {
                int size = super.getSerializedSize();
                // Worked example: audioSource 5 gives 1 tag byte plus 1 value byte, 2 in all,
                // while -1 gives 1 plus 10, 11 in all.
                size += CodedOutputByteBufferNano.computeInt32Size(1,
                        this.audioSource);
                this.cachedSize = size;
                return size;
            }

            @Override
            public SetAudioSource mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        // The varint is read and truncated to 32 bits, so the sign-extended
                        // ten-byte form round-trips back to the original negative value.
                        this.audioSource = input.readInt32();
                        break;
                    default:
                        if (WireFormatNano
                                .parseUnknownField(input, tag)) {
                            break;
                        }
                        return this;
                    }
                }
            }

            public static SetAudioSource parseFrom(
                    byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano
                        .mergeFrom(new SetAudioSource(), data);
            }

            public static SetAudioSource parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new SetAudioSource().mergeFrom(input);
            }
        }

        /**
         * Shared zero-length array for the outer message, built the same way as the nested ones.
         */
        private static volatile AndroidAudioApi[] _emptyArray;
        /**
         * Written at field 1 even when zero, so every serialized outer message begins with this
         * value.
         */
        public int phoneHandle;
        /**
         * This field and the four below it are populated on demand by mergeFrom and left null when
         * their tag never appears.
         */
        public SetHardwareEchoCancellationEnabled setHardwareEchoCancellationEnabled;
        public SetHardwareAutomaticGainControlEnabled setHardwareAutomaticGainControlEnabled;
        public SetHardwareNoiseSuppressionEnabled setHardwareNoiseSuppressionEnabled;
        public SetLowLatencyPlayoutEnabled setLowLatencyPlayoutEnabled;
        public SetAudioSource setAudioSource;

        public static AndroidAudioApi[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AndroidAudioApi[0];
                    }
                }
            }
            return _emptyArray;
        }

        public AndroidAudioApi() {
            clear();
        }

        /**
         * Drops the sub-message references instead of clearing those objects, so instances held
         * elsewhere keep their values.
         */
        public AndroidAudioApi clear() {
            this.phoneHandle = 0;
            this.setHardwareEchoCancellationEnabled = null;
            this.setHardwareAutomaticGainControlEnabled = null;
            this.setHardwareNoiseSuppressionEnabled = null;
            this.setLowLatencyPlayoutEnabled = null;
            this.setAudioSource = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Fields are emitted in ascending field-number order, matching the order used in
            // getSerializedSize.
            output.writeInt32(1, this.phoneHandle);
            if (this.setHardwareEchoCancellationEnabled != null) {
                // writeMessage emits tag 18, then the nested byte count, then the nested fields.
                output.writeMessage(2,
                        this.setHardwareEchoCancellationEnabled);
            }
            if (this.setHardwareAutomaticGainControlEnabled != null) {
                output.writeMessage(3,
                        this.setHardwareAutomaticGainControlEnabled);
            }
            if (this.setHardwareNoiseSuppressionEnabled != null) {
                output.writeMessage(4,
                        this.setHardwareNoiseSuppressionEnabled);
            }
            if (this.setLowLatencyPlayoutEnabled != null) {
                output.writeMessage(5, this.setLowLatencyPlayoutEnabled);
            }
            // Example of the whole output: phoneHandle 3 with only echo cancellation set to true
            // gives 08 03 12 02 08 01, six bytes.
            if (this.setAudioSource != null) {
                output.writeMessage(6, this.setAudioSource);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = super.getSerializedSize();
            // phoneHandle always contributes at least 2 bytes (tag plus one varint byte) and up to
            // 11 when negative.
            size += CodedOutputByteBufferNano.computeInt32Size(1,
                    this.phoneHandle);
            if (this.setHardwareEchoCancellationEnabled != null) {
                // computeMessageSize asks the nested message for its size, refreshing its
                // cachedSize; for a boolean setting this adds 1 tag + 1 length + 2 body = 4 bytes.
                size += CodedOutputByteBufferNano.computeMessageSize(2,
                        this.setHardwareEchoCancellationEnabled);
            }
            if (this.setHardwareAutomaticGainControlEnabled != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3,
                        this.setHardwareAutomaticGainControlEnabled);
            }
            if (this.setHardwareNoiseSuppressionEnabled != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4,
                        this.setHardwareNoiseSuppressionEnabled);
            }
            if (this.setLowLatencyPlayoutEnabled != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5,
                        this.setLowLatencyPlayoutEnabled);
            }
            if (this.setAudioSource != null) {
                // A set SetAudioSource adds 4 bytes for a small non-negative value, or 13 when it
                // is negative.
                size += CodedOutputByteBufferNano.computeMessageSize(6,
                        this.setAudioSource);
            }
            // Cached so that an enclosing message's length prefix can reuse this count without
            // recomputing.
            this.cachedSize = size;
            return size;
        }

        @Override
        public AndroidAudioApi mergeFrom(CodedInputByteBufferNano input)
                throws IOException {
            // Each pass handles one field, so fields may arrive in any order and still land in the
            // right member.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.phoneHandle = input.readInt32();
                    break;
                // 18 is field 2 with wire type 2 (length-delimited); the sub-message is created
                // only if absent, so a repeated occurrence merges into the existing object.
                case 18:
                    if (this.setHardwareEchoCancellationEnabled == null) {
                        this.setHardwareEchoCancellationEnabled = new SetHardwareEchoCancellationEnabled();
                    }
                    // readMessage reads the length prefix and limits the nested mergeFrom to that
                    // many bytes, so its tag-0 return happens at the nested boundary.
                    input.readMessage(this.setHardwareEchoCancellationEnabled);
                    break;
                case 26:
                    if (this.setHardwareAutomaticGainControlEnabled == null) {
                        this.setHardwareAutomaticGainControlEnabled = new SetHardwareAutomaticGainControlEnabled();
                    }
                    input.readMessage(this.setHardwareAutomaticGainControlEnabled);
                    break;
                case 34:
                    if (this.setHardwareNoiseSuppressionEnabled == null) {
                        this.setHardwareNoiseSuppressionEnabled = new SetHardwareNoiseSuppressionEnabled();
                    }
                    input.readMessage(this.setHardwareNoiseSuppressionEnabled);
                    break;
                // 42 is field 5 with wire type 2.
                case 42:
                    if (this.setLowLatencyPlayoutEnabled == null) {
                        this.setLowLatencyPlayoutEnabled = new SetLowLatencyPlayoutEnabled();
                    }
                    input.readMessage(this.setLowLatencyPlayoutEnabled);
                    break;
                // 50 is field 6 with wire type 2.
                case 50:
                    if (this.setAudioSource == null) {
                        this.setAudioSource = new SetAudioSource();
                    }
                    input.readMessage(this.setAudioSource);
                    break;
                default:
                    // Unknown fields, including settings with other field numbers, are skipped
                    // without being kept.
                    if (WireFormatNano.parseUnknownField(input, tag)) {
                        break;
                    }
                    return this;
                }
            }
        }

        public static AndroidAudioApi parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Convenience entry point for a complete byte array, starting from all defaults.
            return MessageNano.mergeFrom(
                    new AndroidAudioApi(), data);
        }

        public static AndroidAudioApi parseFrom(
                CodedInputByteBufferNano input) throws IOException {
            // Merges from the stream into a fresh instance, reading until end of input or the
            // current limit.
            return new AndroidAudioApi().mergeFrom(input);
        }
    }
}
