// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: javanano messages of
// the watcher info (presence.winfo) module, with only the fields the application uses.
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Holds the javanano messages for watcher info, nested as an incoming event that holds an event
 * state, which holds watcher information with lists of watchers. Each writeTo skips fields that
 * still have their default value (an empty string, zero, false or null), and computeSerializedSize
 * adds up exactly the same fields, so the two must be changed together. Each mergeFrom reads tags
 * until it reaches 0 and passes any tag it does not know to parseUnknownField, returning early if
 * that call gives false. A repeated message is appended by copying its array one slot longer for
 * each element read, while a singular message is created on first read and merged into on later
 * reads. The empty arrays are created lazily and shared. Five of the event messages carry no
 * fields, so they serialize to nothing beyond any unknown fields kept by the base class.
 */
public interface Watcherinfo {
    public static final class Watcher extends MessageNano {
        private static volatile Watcher[] _emptyArray;

        public static Watcher[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null)
                        _emptyArray = new Watcher[0];
                }
            }
            return _emptyArray;
        }

        public String watcherURI;
        public String displayName;
        public String status;
        public String event;

        public Watcher() {
            clear();
        }

        public Watcher clear() {
            watcherURI = "";
            displayName = "";
            status = "";
            event = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!watcherURI.equals(""))
                output.writeString(1, watcherURI);
            if (!displayName.equals(""))
                output.writeString(2, displayName);
            if (!status.equals(""))
                output.writeString(3, status);
            if (!event.equals(""))
                output.writeString(4, event);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!watcherURI.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(1, watcherURI);
            if (!displayName.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(2, displayName);
            if (!status.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(3, status);
            if (!event.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(4, event);
            return size;
        }

        @Override
        public Watcher mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        watcherURI = input.readString();
                        break;
                    }
                    case 18: {
                        displayName = input.readString();
                        break;
                    }
                    case 26: {
                        status = input.readString();
                        break;
                    }
                    case 34: {
                        event = input.readString();
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                }
            }
        }
    }

    public static final class WatcherList extends MessageNano {
        private static volatile WatcherList[] _emptyArray;

        public static WatcherList[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null)
                        _emptyArray = new WatcherList[0];
                }
            }
            return _emptyArray;
        }

        public String resource;
        public String package_;
        public Watcher[] watchers;

        public WatcherList() {
            clear();
        }

        public WatcherList clear() {
            resource = "";
            package_ = "";
            watchers = Watcher.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!resource.equals(""))
                output.writeString(1, resource);
            if (!package_.equals(""))
                output.writeString(2, package_);
            for (Watcher e : watchers)
                output.writeMessage(3, e);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!resource.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(1, resource);
            if (!package_.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(2, package_);
            for (Watcher e : watchers)
                size += CodedOutputByteBufferNano.computeMessageSize(3, e);
            return size;
        }

        @Override
        public WatcherList mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        resource = input.readString();
                        break;
                    }
                    case 18: {
                        package_ = input.readString();
                        break;
                    }
                    case 26: {
                        Watcher e = new Watcher();
                        input.readMessage(e);
                        watchers = java.util.Arrays.copyOf(watchers, watchers.length + 1);
                        watchers[watchers.length - 1] = e;
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                }
            }
        }
    }

    public static final class WatcherInformation extends MessageNano {
        public String state;
        public boolean eow;
        public WatcherList[] watcherLists;

        public WatcherInformation() {
            clear();
        }

        public WatcherInformation clear() {
            state = "";
            eow = false;
            watcherLists = WatcherList.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!state.equals(""))
                output.writeString(1, state);
            if (eow != false)
                output.writeBool(2, eow);
            for (WatcherList e : watcherLists)
                output.writeMessage(3, e);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!state.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(1, state);
            if (eow != false)
                size += CodedOutputByteBufferNano.computeBoolSize(2, eow);
            for (WatcherList e : watcherLists)
                size += CodedOutputByteBufferNano.computeMessageSize(3, e);
            return size;
        }

        @Override
        public WatcherInformation mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        state = input.readString();
                        break;
                    }
                    case 16: {
                        eow = input.readBool();
                        break;
                    }
                    case 26: {
                        WatcherList e = new WatcherList();
                        input.readMessage(e);
                        watcherLists = java.util.Arrays.copyOf(watcherLists, watcherLists.length + 1);
                        watcherLists[watcherLists.length - 1] = e;
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                }
            }
        }
    }

    public static final class WatcherInfoEventState extends MessageNano {
        public String eventPackage;
        public int expiresTimeMs;
        public String mimeType;
        public String mimeSubType;
        public WatcherInformation watcherInformation;

        public WatcherInfoEventState() {
            clear();
        }

        public WatcherInfoEventState clear() {
            eventPackage = "";
            expiresTimeMs = 0;
            mimeType = "";
            mimeSubType = "";
            watcherInformation = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!eventPackage.equals(""))
                output.writeString(1, eventPackage);
            if (expiresTimeMs != 0)
                output.writeInt32(2, expiresTimeMs);
            if (!mimeType.equals(""))
                output.writeString(3, mimeType);
            if (!mimeSubType.equals(""))
                output.writeString(4, mimeSubType);
            if (watcherInformation != null)
                output.writeMessage(5, watcherInformation);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!eventPackage.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(1, eventPackage);
            if (expiresTimeMs != 0)
                size += CodedOutputByteBufferNano.computeInt32Size(2, expiresTimeMs);
            if (!mimeType.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(3, mimeType);
            if (!mimeSubType.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(4, mimeSubType);
            if (watcherInformation != null)
                size += CodedOutputByteBufferNano.computeMessageSize(5, watcherInformation);
            return size;
        }

        @Override
        public WatcherInfoEventState mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        eventPackage = input.readString();
                        break;
                    }
                    case 16: {
                        expiresTimeMs = input.readInt32();
                        break;
                    }
                    case 26: {
                        mimeType = input.readString();
                        break;
                    }
                    case 34: {
                        mimeSubType = input.readString();
                        break;
                    }
                    case 42: {
                        if (watcherInformation == null)
                            watcherInformation = new WatcherInformation();
                        input.readMessage(watcherInformation);
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                }
            }
        }
    }

    public static final class WatcherInfoEventSubscriptionSettings extends MessageNano {
        public boolean eow;
        public int expiresSeconds;

        public WatcherInfoEventSubscriptionSettings() {
            clear();
        }

        public WatcherInfoEventSubscriptionSettings clear() {
            eow = false;
            expiresSeconds = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (eow != false)
                output.writeBool(1, eow);
            if (expiresSeconds != 0)
                output.writeInt32(2, expiresSeconds);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (eow != false)
                size += CodedOutputByteBufferNano.computeBoolSize(1, eow);
            if (expiresSeconds != 0)
                size += CodedOutputByteBufferNano.computeInt32Size(2, expiresSeconds);
            return size;
        }

        @Override
        public WatcherInfoEventSubscriptionSettings mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        eow = input.readBool();
                        break;
                    }
                    case 16: {
                        expiresSeconds = input.readInt32();
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                }
            }
        }
    }

    final class WatcherInfoEvents {
        private WatcherInfoEvents() {
        }

        public static final class ErrorEvent extends MessageNano {

            public ErrorEvent() {
                clear();
            }

            public ErrorEvent clear() {
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize();
            }

            @Override
            public ErrorEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag))
                                return this;
                    }
                }
            }
        }

        public static final class NewSubscriptionEvent extends MessageNano {

            public NewSubscriptionEvent() {
                clear();
            }

            public NewSubscriptionEvent clear() {
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize();
            }

            @Override
            public NewSubscriptionEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag))
                                return this;
                    }
                }
            }
        }

        public static final class NotifyWatcherInfoSuccessEvent extends MessageNano {

            public NotifyWatcherInfoSuccessEvent() {
                clear();
            }

            public NotifyWatcherInfoSuccessEvent clear() {
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize();
            }

            @Override
            public NotifyWatcherInfoSuccessEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag))
                                return this;
                    }
                }
            }
        }

        public static final class NotifyWatcherInfoFailureEvent extends MessageNano {

            public NotifyWatcherInfoFailureEvent() {
                clear();
            }

            public NotifyWatcherInfoFailureEvent clear() {
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize();
            }

            @Override
            public NotifyWatcherInfoFailureEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag))
                                return this;
                    }
                }
            }
        }

        public static final class SubscriptionEndedEvent extends MessageNano {

            public SubscriptionEndedEvent() {
                clear();
            }

            public SubscriptionEndedEvent clear() {
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize();
            }

            @Override
            public SubscriptionEndedEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag))
                                return this;
                    }
                }
            }
        }

        public static final class SubscriptionStateChangedEvent extends MessageNano {

            public SubscriptionStateChangedEvent() {
                clear();
            }

            public SubscriptionStateChangedEvent clear() {
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize();
            }

            @Override
            public SubscriptionStateChangedEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag))
                                return this;
                    }
                }
            }
        }

        public static final class IncomingWatcherInfoEvent extends MessageNano {
            public WatcherInfoEventState watcherInfoEventState;

            public IncomingWatcherInfoEvent() {
                clear();
            }

            public IncomingWatcherInfoEvent clear() {
                watcherInfoEventState = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (watcherInfoEventState != null)
                    output.writeMessage(1, watcherInfoEventState);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (watcherInfoEventState != null)
                    size += CodedOutputByteBufferNano.computeMessageSize(1, watcherInfoEventState);
                return size;
            }

            @Override
            public IncomingWatcherInfoEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            if (watcherInfoEventState == null)
                                watcherInfoEventState = new WatcherInfoEventState();
                            input.readMessage(watcherInfoEventState);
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
}
