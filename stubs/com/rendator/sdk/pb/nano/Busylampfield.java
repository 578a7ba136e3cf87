// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: javanano messages of
// the busy lamp field module, with only the fields the application uses.
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public interface Busylampfield {
    public static final class BusyLampFieldRemoteLineSetSettings extends MessageNano {
        public int[] allowedBargeInModes;
        public boolean allowedSilentAlertMode;

        public BusyLampFieldRemoteLineSetSettings() {
            clear();
        }

        public BusyLampFieldRemoteLineSetSettings clear() {
            allowedBargeInModes = WireFormatNano.EMPTY_INT_ARRAY;
            allowedSilentAlertMode = false;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            for (int e : allowedBargeInModes)
                output.writeInt32(1, e);
            if (allowedSilentAlertMode != false)
                output.writeBool(2, allowedSilentAlertMode);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            for (int e : allowedBargeInModes)
                size += CodedOutputByteBufferNano.computeInt32Size(1, e);
            if (allowedSilentAlertMode != false)
                size += CodedOutputByteBufferNano.computeBoolSize(2, allowedSilentAlertMode);
            return size;
        }

        @Override
        public BusyLampFieldRemoteLineSetSettings mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // The stub reads field 1 only in unpacked form (tag 8). A packed encoding (tag
                    // 10) falls to the default branch and is skipped as an unknown field, leaving
                    // allowedBargeInModes empty. Javanano-generated parsers accept both the
                    // unpacked and the packed form of a repeated int32 field.
                    case 8: {
                        allowedBargeInModes = java.util.Arrays.copyOf(allowedBargeInModes, allowedBargeInModes.length + 1);
                        allowedBargeInModes[allowedBargeInModes.length - 1] = input.readInt32();
                        break;
                    }
                    case 16: {
                        allowedSilentAlertMode = input.readBool();
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                }
            }
        }
    }
}
