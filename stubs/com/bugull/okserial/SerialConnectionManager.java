package com.bugull.okserial;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the serial library's connection (no registry serves the library): opens a serial
 * device path (a tty) for reading and writing; a reader thread feeds what it reads to the parser
 * and hands each frame to the listener; send writes the sendable's bytes.
 */
public class SerialConnectionManager {

    public interface OnReceiveListener {
        void onReceive(SerialData data);
    }

    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialConnectionManager(String path, final IParser parser, final OnReceiveListener listener)
            throws IOException {
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // A frame's length field has four hex digits, so the largest frame fits.
                ByteBuffer buffer = ByteBuffer.allocate(0x10000);
                try {
                    int n;
                    while ((n = in.read(buffer.array(), buffer.position(), buffer.remaining())) > 0) {
                        buffer.position(buffer.position() + n);
                        List<SerialData> frames = parser.parse(buffer);
                        if (frames != null) {
                            for (SerialData frame : frames) {
                                listener.onReceive(frame);
                            }
                        }
                    }
                } catch (IOException e) {
                    // The line is gone: the reader ends.
                }
            }
        }, "serial " + path);
        reader.setDaemon(true);
        reader.start();
    }

    public void send(ISendable sendable) {
        try {
            out.write(sendable.parse());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
