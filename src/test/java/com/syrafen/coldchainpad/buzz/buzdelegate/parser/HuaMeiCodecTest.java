/*
 * Unit tests for the frame format: HuaMeiSender's output, CommonData.combineToBytes, and how
 * HuaMeiParser splits a byte stream into frames. frame() builds expected frames on its own, and
 * MainActivityTest reuses it to play the module. Parser tests share one buffer: read appends text
 * and hands over the buffer, and bytes of an incomplete frame are expected to stay for the next
 * read.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaMeiCodecTest {

    /** A module frame written out by hand: length and checksum as the frame format gives them. */
    public static byte[] frame(String json) {
        // The length covers the whole frame: "<STX;" (5) + four hex digits and ';' (5) + JSON +
        // ';' (1) + "XXXX;ETX>" (9) = 20 + JSON bytes. The 23-byte ack JSON therefore gives 43 =
        // 002B.
        String body = String.format("%04X;", 20 + json.getBytes(StandardCharsets.UTF_8).length) + json + ";";
        // The checksum adds each byte as unsigned, from the length digits through the ';' after
        // the JSON. Only the low 16 bits are kept, written as four uppercase hex digits.
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.UTF_8)) {
            sum += b & 0xFF;
        }
        // Lengths count UTF-8 bytes, so a non-ASCII character adds more than one.
        return ("<STX;" + body + String.format("%04X;ETX>", sum & 0xFFFF)).getBytes(StandardCharsets.UTF_8);
    }

    private final HuaMeiParser parser = new HuaMeiParser();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty buffer. The
     * text of all reads in one test must fit in its 1024 bytes.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(1024);

    private List<SerialData> read(String text) {
        buffer.put(text.getBytes(StandardCharsets.UTF_8));
        return parser.parse(buffer);
    }

    private static String cmdAndParams(SerialData data) {
        // The unchecked cast assumes the parser yields CommonData. params prints as a map, or as
        // null when the frame has none.
        CommonData<HashMap<String, String>> commonData = (CommonData<HashMap<String, String>>) data;
        return commonData.getCmd() + " " + commonData.getParams();
    }

    @Test
    public void senderBuildsAckInfoAndQueryFramesWithCountingMsgId() {
        HuaMeiSender sender = new HuaMeiSender();
        // msgId counts 0, 1, 2 across calls on one sender, and resetMsgId starts it again at 0.
        assertEquals("<STX;002B;{\"cmd\":\"ack\",\"msgId\":0};0835;ETX>", new String(sender.sendConnectCmd().parse()));
        assertEquals("<STX;002C;{\"cmd\":\"info\",\"msgId\":1};08B4;ETX>", new String(sender.sendGetInfoCmd().parse()));
        // A query's params are a JSON array of four output names, not an object.
        assertEquals("<STX;0068;{\"cmd\":\"query\",\"msgId\":2,\"params\":[\"GPO_Compressor\",\"GPO_Fan\",\"GPO_Dry\","
            + "\"GPO_Beep\"]};1BB3;ETX>", new String(sender.sendQueryCmd().parse()));
        sender.resetMsgId();
        assertEquals("<STX;002B;{\"cmd\":\"ack\",\"msgId\":0};0835;ETX>", new String(sender.sendConnectCmd().parse()));
    }

    @Test
    public void checksumIsPaddedToFourDigitsWhenItsLow16BitsAreSmall() {
        HashMap<String, String> params = new HashMap<>();
        // The long value pushes the byte sum past 16 bits, leaving a small remainder. That
        // remainder needs leading zeros, and frame() supplies them with %04X.
        params.put("v", new String(new char[640]).replace('\0', 'a'));
        String json = "{\"cmd\":\"set\",\"msgId\":0,\"params\":{\"v\":\"" + params.get("v") + "\"}}";
        // Matching frame() also pins the JSON field order to cmd, msgId, params.
        byte[] built = new CommonData<>("set", 0, params).combineToBytes(new Gson());
        assertEquals(new String(frame(json)), new String(built));
    }

    @Test
    public void parserTakesAFrameAfterNoise() {
        // The leading noise, including a partial start marker "<S;", must be skipped.
        List<SerialData> list = read("x<S;" + new String(frame("{\"cmd\":\"info\",\"msgId\":3,\"params\":{\"Gsm_Imei\":\"86\"}}")));
        assertEquals(1, list.size());
        assertEquals("info {Gsm_Imei=86}", cmdAndParams(list.get(0)));
    }

    @Test
    public void parserWaitsForTheRestOfASplitFrame() {
        String whole = new String(frame("{\"cmd\":\"nak\",\"msgId\":1}"));
        // Twenty bytes are not a whole frame: parse returns null rather than an empty list, and
        // those bytes must stay buffered.
        assertNull(read(whole.substring(0, 20)));
        List<SerialData> list = read(whole.substring(20));
        assertEquals(1, list.size());
        assertEquals("nak null", cmdAndParams(list.get(0)));
    }

    @Test
    public void parserSkipsABadLength() {
        // A fake header with length 0x0010 = 16, shorter than the 20-byte minimum, must be dropped
        // so the parser can resync on the real frame.
        List<SerialData> list = read("<STX;0010;" + new String(frame("{\"cmd\":\"syn\",\"msgId\":0}")));
        assertEquals(1, list.size());
        assertEquals("syn null", cmdAndParams(list.get(0)));
    }

    @Test
    public void parserTakesEveryFrameOfOneRead() {
        List<SerialData> list = read(new String(frame("{\"cmd\":\"report\",\"msgId\":1,\"params\":{\"key\":\"1\"}}"))
            + new String(frame("{\"cmd\":\"report\",\"msgId\":2,\"params\":{\"key\":\"2\"}}")));
        assertEquals(2, list.size());
        assertEquals("report {key=1}", cmdAndParams(list.get(0)));
        assertEquals("report {key=2}", cmdAndParams(list.get(1)));

        // The previous read left nothing behind, so all three frames here come from this one read.
        list = read(new String(frame("{\"cmd\":\"syn\",\"msgId\":0}")) + new String(frame("{\"cmd\":\"nak\",\"msgId\":1}"))
            + new String(frame("{\"cmd\":\"report\",\"msgId\":2,\"params\":{\"key\":\"3\"}}")));
        assertEquals(3, list.size());
        assertEquals("syn null", cmdAndParams(list.get(0)));
        assertEquals("nak null", cmdAndParams(list.get(1)));
        assertEquals("report {key=3}", cmdAndParams(list.get(2)));
    }
}
