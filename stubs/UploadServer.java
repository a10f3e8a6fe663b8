/*
 * Stand-in for the upload server (the maker's server can't be had here). It answers POST
 * /dtuResultUp2 from the form fields it receives: one check item each for MAC and VERSION, passing
 * when the field is there and not empty, and "result" true only when every item passes.
 *
 * Run: java stubs/UploadServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/dtuResultUp2", exchange -> {
            Map<String, String> fields = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            boolean result = true;
            StringBuilder checkList = new StringBuilder();
            for (String name : new String[] {"MAC", "VERSION"}) {
                String value = fields.get(name);
                boolean checkResult = value != null && !value.isEmpty();
                result &= checkResult;
                checkList.append(checkList.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(name).append("\",\"checkResult\":").append(checkResult).append("}");
            }
            System.out.println("dtuResultUp2 MAC=" + fields.get("MAC") + " VERSION=" + fields.get("VERSION") + " result=" + result);
            byte[] reply = ("{\"result\":" + result + ",\"checkList\":[" + checkList + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("upload server on port " + args[0]);
    }
}
