package com.bugull.okstream.iocore;

/**
 * Stand-in for the serial library's outgoing message type (no registry serves the library): the
 * bytes that are written to the line.
 */
public interface ISendable {
    byte[] parse();
}
