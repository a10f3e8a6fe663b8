/*
 * End-to-end tests over real ptys: setup starts one socat per channel linking /tmp/ttyHMi to
 * /tmp/ttyHMi.dtu, and each test plays the module on the .dtu end. module writes framed JSON,
 * padFrame collects the pad's replies up to "ETX>" while running queued parse tasks, and runUntil
 * advances paused looper time to drive timed steps. Upload tests start the stubs upload server on
 * port 8080 first. Without it, the POST is refused. socat must be on PATH, and the configured
 * ports must be the /tmp/ttyHMi paths.
 */
package com.syrafen.coldchainpad;

import static android.os.Looper.getMainLooper;
import static com.syrafen.coldchainpad.buzz.buzdelegate.parser.HuaMeiCodecTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.syrafen.coldchainpad.buzz.HuaMeiConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

/**
 * Runs the app's channels against socat pty pairs at the configured paths; the test writes the
 * module's frames on the other ends (PATH.dtu) and reads what the pad sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal the colours that MainActivity's end callback sets for pass and fail.
     */
    private static final int PASS = 0xFFA5D6A7;
    private static final int FAIL = 0xFFEF9A9A;

    private final Process[] lines = new Process[HuaMeiConst.SERIAL_COUNT];
    private final FileInputStream[] ins = new FileInputStream[HuaMeiConst.SERIAL_COUNT];
    private final FileOutputStream[] outs = new FileOutputStream[HuaMeiConst.SERIAL_COUNT];
    private final StringBuilder[] received = new StringBuilder[HuaMeiConst.SERIAL_COUNT];
    private Process server;
    private MainActivity activity;

    @Before
    public void openLines() throws Exception {
        for (int i = 0; i < HuaMeiConst.SERIAL_COUNT; i++) {
            // raw,echo=0 passes bytes through unchanged and keeps anything written from coming
            // back on the same end.
            lines[i] = new ProcessBuilder("socat", "pty,link=/tmp/ttyHM" + i + ",raw,echo=0",
                "pty,link=/tmp/ttyHM" + i + ".dtu,raw,echo=0").start();
        }
        for (int i = 0; i < HuaMeiConst.SERIAL_COUNT; i++) {
            File dtu = new File("/tmp/ttyHM" + i + ".dtu");
            // Waits at most 100 × 50 ms = 5 s for both links. If they are still missing, the
            // FileInputStream below throws FileNotFoundException.
            for (int wait = 0; wait < 100 && !(dtu.exists() && new File("/tmp/ttyHM" + i).exists()); wait++) {
                Thread.sleep(50);
            }
            ins[i] = new FileInputStream(dtu);
            // Reading and writing share the one .dtu pty end, and both are opened before the
            // activity opens the other end.
            outs[i] = new FileOutputStream(dtu);
            received[i] = new StringBuilder();
        }
    }

    @After
    public void closeLines() throws Exception {
        for (int i = 0; i < HuaMeiConst.SERIAL_COUNT; i++) {
            ins[i].close();
            outs[i].close();
            // Waiting for socat to exit removes the links before the next test's setup reuses the
            // same /tmp paths.
            lines[i].destroy();
            lines[i].waitFor();
        }
        // Only the upload tests start a server.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private void startServer() throws IOException {
        // The server runs as a single-file source program on this test's own JVM.
        // redirectErrorStream sends a startup error to the same stream, so readLine below returns
        // it instead of blocking forever.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java", "8080")
            .redirectErrorStream(true).start();
        // Its first line says that it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    private TextView view(int channel) {
        // Channel order, matching MainActivity's views array.
        int[] ids = {R.id.serial0, R.id.serial1, R.id.serial2, R.id.serial3};
        return (TextView) activity.findViewById(ids[channel]);
    }

    /** Writes module frames, each given by its JSON, on a channel's module end. */
    private void module(int channel, String... jsons) throws IOException {
        // All frames go out in one write, so the pad may receive several frames in a single read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String json : jsons) {
            bytes.write(frame(json));
        }
        outs[channel].write(bytes.toByteArray());
        outs[channel].flush();
    }

    /** The next frame that the pad sent on a channel, running the main looper while it waits; "" if none came. */
    private String padFrame(int channel) throws Exception {
        // Up to 250 rounds with a 20 ms sleep each, so roughly 5 s before giving up.
        for (int wait = 0; wait < 250; wait++) {
            // Runs the posted parse tasks, which is what makes the pad write its replies.
            shadowOf(getMainLooper()).idle();
            // When nothing is available the array is empty, read returns 0, and an empty string is
            // appended.
            byte[] bytes = new byte[ins[channel].available()];
            received[channel].append(new String(bytes, 0, ins[channel].read(bytes), StandardCharsets.UTF_8));
            // Bytes after the first "ETX>" stay in received, so two replies that arrived together
            // are returned by successive calls.
            int end = received[channel].indexOf("ETX>");
            if (end >= 0) {
                String frame = received[channel].substring(0, end + 4);
                received[channel].delete(0, end + 4);
                return frame;
            }
            Thread.sleep(20);
        }
        return "";
    }

    /** Runs the main looper a second a step (key ticks included) until the channel shows text. */
    private String runUntil(int channel, String text) throws InterruptedException {
        // Each of at most 100 ticks advances the looper clock by 1 s, up to 100 s of pad time. The
        // 50 ms real sleep gives serial reads and the upload thread time to deliver. The text is
        // returned even if it never appears, so the assertion shows what was there.
        for (int tick = 0; tick < 100 && !view(channel).getText().toString().contains(text); tick++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return view(channel).getText().toString();
    }

    private int background(int channel) {
        return ((ColorDrawable) view(channel).getBackground()).getColor();
    }

    private static final String SYN = "{\"cmd\":\"syn\",\"msgId\":0}";
    private static final String NAK = "{\"cmd\":\"nak\",\"msgId\":1}";
    private static final String QUERY = "{\"cmd\":\"query\",\"msgId\":9,\"params\":{\"GPO_Compressor\":\"1\"}}";

    private static String key(int key) {
        // msgId is key + 1, so keys 1 to 4 use ids 2 to 5 after syn 0 and nak 1; for example,
        // key(2) gives {"cmd":"report","msgId":3,"params":{"key":"2"}}.
        return "{\"cmd\":\"report\",\"msgId\":" + (key + 1) + ",\"params\":{\"key\":\"" + key + "\"}}";
    }

    private static String info(String params) {
        return "{\"cmd\":\"info\",\"msgId\":6,\"params\":" + params + "}";
    }

    @Test
    public void synIsAnsweredWithAckAndClearsItsChannel() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Pre-set text proves that the syn's start callback clears the view.
        view(0).setText("earlier run");
        module(0, SYN);
        assertTrue(padFrame(0).contains("{\"cmd\":\"ack\",\"msgId\":0}"));
        assertEquals("", view(0).getText().toString());
    }

    @Test
    public void keyCheckPassesWhenAllKeysAreReportedThenAsksInfo() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        module(0, SYN);
        // Consumes the ack, so later padFrame calls see only what follows it.
        padFrame(0);
        module(0, NAK, key(1), key(2), key(3), key(4));
        assertTrue(runUntil(0, "按键校验通过").startsWith("串口通信正常\n正在获取按键信息,请依次按下按键\n按键校验通过\n"));
        assertTrue(padFrame(0).contains("\"cmd\":\"info\""));
    }

    @Test
    public void keyCheckFailsAfterThirtyTicksWithAKeyMissing() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        module(0, SYN);
        padFrame(0);
        // Key 3 is never reported. After the failure, the 300 ms wait and the empty input check
        // show that no info request follows.
        module(0, NAK, key(1), key(2), key(4));
        assertTrue(runUntil(0, "按键校验失败").endsWith("按键校验失败\n"));
        Thread.sleep(300);
        assertEquals(0, ins[0].available());
    }

    @Test
    public void moduleInfoShowsConfiguredNamesThenAsksQuery() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        module(0, SYN, info("{\"Gsm_Imei\":\"8642\",\"Mcu_Ver\":\"V1.2\"}"));
        // The first frame is the ack to syn; the second is the pad's query sent after info.
        padFrame(0);
        assertTrue(padFrame(0).contains("\"cmd\":\"query\""));
        // Gsm_Imei appears under its configured label, while Mcu_Ver, per the next assertion,
        // appears under its raw name.
        assertTrue(view(0).getText().toString().contains("IMEI号:8642\n"));
        assertTrue(view(0).getText().toString().contains("Mcu_Ver:V1.2\n"));
    }

    @Test
    public void channelsKeepTheirOwnKeysAndViews() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Channel 2 gets no frames, so its text must survive untouched.
        view(2).setText("channel 2");
        module(0, SYN);
        module(1, SYN);
        padFrame(0);
        padFrame(1);
        // Channel 1 reports only key 1 and must not pass; channel 0 lacks key 1 and must fail.
        // This shows that each channel keeps its own key set.
        module(1, NAK, key(1));
        module(0, NAK, key(2), key(3), key(4));
        assertTrue(runUntil(0, "按键校验失败").endsWith("按键校验失败\n"));
        assertFalse(view(1).getText().toString().contains("按键校验通过"));
        assertEquals("channel 2", view(2).getText().toString());
    }

    @Test
    public void nakAsksInfoAtOnceWithoutKeys() throws Exception {
        // A bare delegate with no activity and no callbacks. With KEY_COUNT 0, a nak alone must
        // lead straight to an info request.
        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_COUNT", "0");
        delegate.init(params);
        delegate.open(0, "/tmp/ttyHM0");
        module(0, NAK);
        assertTrue(padFrame(0).contains("\"cmd\":\"info\""));
    }

    @Test
    public void acceptedUploadEndsInPass() throws Exception {
        startServer();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The three frames go out in one write. The pad's replies are left unread on the pty,
        // since only the view is checked.
        module(0, SYN, info("{\"Gsm_Imei\":\"8642\",\"Mcu_Ver\":\"V1.2\"}"), QUERY);
        assertTrue(runUntil(0, "上报成功").endsWith("压缩机:1\n开始上报服务器\n上报成功\n"));
        assertEquals(PASS, background(0));
    }

    @Test
    public void refusedUploadShowsFailedChecks() throws Exception {
        startServer();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Without Mcu_Ver, the upload server fails its VERSION item, and the view lists that
        // item's name after the failure line.
        module(0, SYN, info("{\"Gsm_Imei\":\"8642\"}"), QUERY);
        assertTrue(runUntil(0, "失败原因").endsWith("上报失败\n失败原因:VERSION  \n"));
        assertEquals(FAIL, background(0));
    }

    @Test
    public void uploadWithNoServerFails() throws Exception {
        // No server is started, so the POST to port 8080 is refused and the exception message
        // follows the failure text.
        activity = Robolectric.setupActivity(MainActivity.class);
        module(0, SYN, info("{\"Gsm_Imei\":\"8642\"}"), QUERY);
        assertTrue(runUntil(0, "上报失败").endsWith("上报失败 Connection refused\n"));
        assertEquals(FAIL, background(0));
    }
}
