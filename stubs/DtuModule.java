/*
 * Stand-in for a DTU module (a device that can't be had here). It speaks the frame format on one
 * tty on its own: sends "syn" every second until it reads "ack", then "nak", then presses keys 1
 * to 4 as "report" frames, one a second; answers "info" with Gsm_Imei and Mcu_Ver (left out when
 * no version is given) and "query" with each output it is asked for.
 *
 * Run: java stubs/DtuModule.java TTY_PATH IMEI [MCU_VERSION]
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DtuModule {

    private static final Pattern CMD = Pattern.compile("\"cmd\":\"(\\w+)\"");
    private static final Pattern NAME = Pattern.compile("\"(\\w+)\"");

    private static OutputStream out;
    private static int msgId = 0;
    private static volatile boolean acked = false;

    private static synchronized void send(String cmd, String params) throws IOException {
        String json = "{\"cmd\":\"" + cmd + "\",\"msgId\":" + msgId++ + (params == null ? "" : ",\"params\":" + params) + "}";
        // Length: the whole frame; checksum: the bytes from the length through the ';' after the JSON.
        String body = String.format("%04X;", 20 + json.getBytes(StandardCharsets.UTF_8).length) + json + ";";
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.UTF_8)) {
            sum += b & 0xFF;
        }
        out.write(("<STX;" + body + String.format("%04X;ETX>", sum & 0xFFFF)).getBytes(StandardCharsets.UTF_8));
        out.flush();
        System.out.println(cmd + " sent");
    }

    private static void answer(String frame, String imei, String mcuVersion) throws IOException {
        Matcher cmd = CMD.matcher(frame);
        if (!cmd.find()) {
            return;
        }
        if (cmd.group(1).equals("ack")) {
            acked = true;
        } else if (cmd.group(1).equals("info")) {
            send("info", "{\"Gsm_Imei\":\"" + imei + "\"" + (mcuVersion == null ? "" : ",\"Mcu_Ver\":\"" + mcuVersion + "\"") + "}");
        } else if (cmd.group(1).equals("query")) {
            StringBuilder outputs = new StringBuilder();
            int list = frame.indexOf('[');
            Matcher name = NAME.matcher(frame.substring(list + 1, frame.indexOf(']', list)));
            while (name.find()) {
                outputs.append(outputs.length() == 0 ? "{" : ",").append("\"").append(name.group(1)).append("\":\"0\"");
            }
            send("query", outputs.append("}").toString());
        }
    }

    public static void main(String[] args) throws Exception {
        final String imei = args[1];
        final String mcuVersion = args.length > 2 ? args[2] : null;
        out = new FileOutputStream(args[0]);
        final InputStream in = new FileInputStream(args[0]);
        Thread reader = new Thread(() -> {
            StringBuilder received = new StringBuilder();
            byte[] bytes = new byte[1024];
            try {
                int n;
                while ((n = in.read(bytes)) > 0) {
                    received.append(new String(bytes, 0, n, StandardCharsets.UTF_8));
                    int end;
                    while ((end = received.indexOf("ETX>")) >= 0) {
                        answer(received.substring(0, end), imei, mcuVersion);
                        received.delete(0, end + 4);
                    }
                }
            } catch (IOException e) {
                System.out.println("line closed: " + e.getMessage());
            }
        });
        reader.start();
        while (!acked) {
            send("syn", null);
            Thread.sleep(1000);
        }
        send("nak", null);
        for (int key = 1; key <= 4; key++) {
            Thread.sleep(1000);
            send("report", "{\"key\":\"" + key + "\"}");
        }
        reader.join();
    }
}
