package org.cocos2dx.lib;

import vendor.stream.common.core.ChannelSink;
import vendor.stream.common.core.ChannelSource;

// Holds a byte buffer with its length, offset and timestamp; values are cleared on construction.
class ChannelBuffer {
    long length;
    long offset;
    long timestamp;
    byte[] data;
    ChannelSource source = null;
    ChannelSink sink = null;

    ChannelBuffer() {
        reset();
    }

    void reset() {
        length = 0;
        offset = 0;
        timestamp = 0;
        data = null;
    }
}
