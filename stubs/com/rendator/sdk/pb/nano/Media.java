// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the media manager's
// settings message (javanano), with only the field the application reads.
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public interface Media {
    /** Field 1: the Android audio stream (AudioManager.STREAM_*) call audio is played on. */
    final class MediaSettings extends MessageNano {
        public int streamType;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (streamType != 0)
                output.writeInt32(1, streamType);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (streamType != 0)
                size += CodedOutputByteBufferNano.computeInt32Size(1, streamType);
            return size;
        }

        @Override
        public MediaSettings mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0)
                    return this;
                if (tag == 8)
                    streamType = input.readInt32();
                else if (!WireFormatNano.parseUnknownField(input, tag))
                    return this;
            }
        }
    }
}
