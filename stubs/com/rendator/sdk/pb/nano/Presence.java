// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: javanano messages of
// the SIP presence module, with only the fields the application uses.
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Holds one javanano message with a single string note, which is written only when it is not empty
 * and is read back from tag 10.
 */
public interface Presence {
    public static final class PresenceStatusUpdate extends MessageNano {
        public String note;

        public PresenceStatusUpdate() {
            clear();
        }

        public PresenceStatusUpdate clear() {
            note = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!note.equals(""))
                output.writeString(1, note);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!note.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(1, note);
            return size;
        }

        @Override
        public PresenceStatusUpdate mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        note = input.readString();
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
