/*
 * Splits an incoming byte stream into frames and turns each frame's JSON payload into SerialData.
 * parse scans the buffer from index 0 and drops one byte at a time until it finds a "<STX;" header
 * followed by a valid hex length. It stops when the rest of a frame has not arrived yet, and those
 * bytes are compacted for the next call. Each complete payload goes through parseBuzData, which
 * falls back to the raw bytes.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Frame layout: "<STX;", four hex digits giving the whole frame length, ";", then JSON payload,
 * ";", four hex checksum digits, ";" and "ETX>". The frame is 10 header bytes plus payload plus
 * 10 trailer bytes.
 */
public class HuaMeiParser implements IParser {

    private Gson gson = new Gson();

    /**
     * Expects the buffer in write mode, with its position at the end of the received data. It
     * flips the buffer for reading, and on return compacts it back to write mode holding only the
     * unconsumed bytes. Returns null, not an empty list, when no complete frame was found.
     */
    @Override
    public List<SerialData> parse(ByteBuffer buffer) {
        List<SerialData> list = null;
        ((Buffer) buffer).flip();
        while (buffer.hasRemaining()) {
            // Drops what the last loop read, so index 0 is again the next candidate start.
            buffer.compact();
            ((Buffer) buffer).flip();
            // Fewer than five bytes cannot hold the whole start marker, so wait for more data.
            if (buffer.remaining() < 5) {
                break;
            }
            if (buffer.get(0) != '<' || buffer.get(1) != 'S' || buffer.get(2) != 'T' || buffer.get(3) != 'X' || buffer.get(4) != ';') {
                // Not a frame start, so drop one byte and rescan from the next one.
                buffer.get();
                buffer.compact();
                ((Buffer) buffer).flip();
                continue;
            }
            if (buffer.remaining() < 10) {
                break;
            }
            if (buffer.get(9) != ';') {
                buffer.get();
                buffer.compact();
                ((Buffer) buffer).flip();
                continue;
            }
            if (buffer.remaining() < 9) {
                break;
            }
            int d5 = hexDigit(buffer.get(5));
            int d6 = hexDigit(buffer.get(6));
            int d7 = hexDigit(buffer.get(7));
            int d8 = hexDigit(buffer.get(8));
            // The four length digits are read as hex, e.g. "0030" gives 3*16+0 = 48, which is a
            // 48-byte frame with 28 payload bytes.
            int bufMsgLength = d5 * 16 * 16 * 16
                    + d6 * 16 * 16
                    + d7 * 16
                    + d8;
            // hexDigit returns -1 for any non-hex character. A bad digit, or a length under 20
            // (too short for header plus trailer), means this was not a real header.
            if (d5 < 0 || d6 < 0 || d7 < 0 || d8 < 0 || bufMsgLength < 20) {
                buffer.get();
                buffer.compact();
                ((Buffer) buffer).flip();
                continue;
            }
            // A partial frame stays whole in the buffer for the next call.
            if (buffer.remaining() < bufMsgLength) {
                break;
            }
            // Skips the 10 header bytes "<STX;LLLL;" as one long and one short.
            buffer.getLong();
            buffer.getShort();
            int buzDataLength = bufMsgLength - 20;
            byte[] buzData = new byte[buzDataLength];
            buffer.get(buzData);
            byte bufDataEnd = buffer.get();
            buffer.compact();
            ((Buffer) buffer).flip();
            // Consumes the four checksum digits as hex.
            int bufCheckSum = hexDigit(buffer.get()) * 16 * 16 * 16
                    + hexDigit(buffer.get()) * 16 * 16
                    + hexDigit(buffer.get()) * 16
                    + hexDigit(buffer.get());
            byte bufSeperator = buffer.get();
            // A frame whose last four bytes are not "ETX>" has already been consumed, so it is
            // dropped and scanning goes on.
            if (buffer.get() != 'E' || buffer.get() != 'T' || buffer.get() != 'X' || buffer.get() != '>') continue;
            if (list == null) {
                list = new ArrayList<>();
            }
            SerialData parsed = parseBuzData(buzData);
            list.add(parsed);
        }
        buffer.compact();
        return list;
    }

    private static int hexDigit(byte b) {
        // Masks to 0..255 so bytes above 0x7F are not sign-extended; Character.digit then returns
        // the digit's value or -1.
        return Character.digit((char) (b & 0xFF), 16);
    }

    private SerialData parseBuzData(byte[] rawDatas) {
        Logger.d(new String(rawDatas));
        SerialData data;
        try {
            // If building CommonData throws, the payload is kept as raw bytes in a plain
            // SerialData instead.
            data = CommonData.getInstance(gson, rawDatas);
        } catch (Exception e) {
            e.printStackTrace();
            data = new SerialData(rawDatas);
        }
        return data;
    }

    /**
     * Byte 序列异或计算
     * @param datas Byte 序列
     * @param begin Byte 序列中的起始位置
     * @param end Byte 序列中的结束后一位
     */
    public static byte xor(byte[] datas, int begin, int end) {
        // XORs the bytes from begin up to end, e.g. {0x01, 0x03} over 0..2 gives 0x02. An empty
        // range returns 0.
        byte data = 0;
        for (int i = begin; i < end; i++) {
            data = (byte)(datas[i] ^ data);
        }
        return data;
    }

}
