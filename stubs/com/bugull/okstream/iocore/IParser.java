package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the serial library's parser type (no registry serves the library): cuts the frames
 * out of what the line delivered so far. The buffer comes in write mode and is left in write mode.
 */
public interface IParser {
    List<SerialData> parse(ByteBuffer buffer);
}
