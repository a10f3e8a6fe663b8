/*
 * Loads the config.properties asset into a map and wires a SerialDexDelegateImpl to four TextViews
 * and an HTTP form POST. It then opens one serial channel for each SERIAL_PORTS entry. The
 * serialLocation passed to every callback picks the view: start clears it and removes its colour,
 * UI values append lines, and end colours it pass or fail. Uploads run on a new thread, and their
 * success or error is posted back to the main looper, so the listener and the views are only
 * touched there. Callbacks and init come before open because frames can arrive as soon as a
 * channel opens.
 */
package com.syrafen.coldchainpad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.HuaMeiConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Shows the four serial channels side by side, each in its own TextView.
 */
public class MainActivity extends Activity {

    /**
     * Indexed by serialLocation, 0 to 3, in the order serial0 to serial3; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private TextView[] views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        views = new TextView[] {(TextView) findViewById(R.id.serial0), (TextView) findViewById(R.id.serial1),
            (TextView) findViewById(R.id.serial2), (TextView) findViewById(R.id.serial3)};
        // Clearing first keeps a re-created activity from stacking a second AndroidLogAdapter,
        // which would print every log line twice.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());

        // Final because the upload thread reads SERVER_URL from it later; it is also the map given
        // to delegate.init, so both see the same entries.
        final HashMap<String, String> params = new HashMap<>();
        Properties properties = new Properties();
        // A missing or unreadable asset is only logged, so the steps below run with whatever keys
        // were loaded, possibly none.
        try (Reader reader = new InputStreamReader(getAssets().open("config.properties"), "UTF-8")) {
            properties.load(reader);
        } catch (IOException e) {
            Logger.e(e, "config.properties");
        }
        // Copied into a HashMap because init and the net callback take HashMap;
        // stringPropertyNames yields only keys whose values are strings.
        for (String name : properties.stringPropertyNames()) {
            params.put(name, properties.getProperty(name));
        }

        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        delegate.setUiValueCallback(new ISerialDexUiValueCallback() {
            @Override
            public void delieveUiValue(Pair<Pair<Object, Integer>, String> value, Integer serialLocation) {
                // Each value becomes one line; lines pile up until the channel's next start clears
                // the view.
                views[serialLocation].append(value.first.first + "\n");
            }
        });
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            @Override
            public void start(Integer serialLocation) {
                // Clearing on start keeps a new run on this channel from showing the previous
                // run's lines or verdict colour.
                views[serialLocation].setText("");
                views[serialLocation].setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void end(Boolean success, Integer serialLocation) {
                // Light green for pass, light red for fail; the dark text stays readable.
                views[serialLocation].setBackgroundColor(success ? 0xFFA5D6A7 : 0xFFEF9A9A);
            }
        });
        delegate.setNetCallback(new ISerialDexNetCallback() {
            @Override
            public void net(final String api, final HashMap<String, String> datas, final Integer serialLocation,
                            final ISerialDexNetListener listener) {
                // Encoded on the calling thread, so the worker thread only does network I/O; for
                // example {MAC=a b} becomes "MAC=a+b".
                final String body = formEncode(datas);
                // Bound to the main looper so netSuccess and netError run on the same thread as
                // parse and the views.
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // SERVER_URL and api are joined with no separator added, so one of them
                        // must carry the '/'. Try-with-resources closes the response reader once
                        // Gson has read it.
                        try (Reader reader = post(params.get("SERVER_URL") + api, body)) {
                            // Gson returns null for an empty body, so the listener can receive a
                            // null result.
                            final DtuResult result = new Gson().fromJson(reader, DtuResult.class);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.netSuccess(result, serialLocation);
                                }
                            });
                        } catch (final Exception e) {
                            // Reached on refused connections, on HTTP error statuses
                            // (HttpURLConnection.getInputStream throws for 4xx and 5xx), and on
                            // malformed JSON, since JsonSyntaxException is also an Exception.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.netError(e, serialLocation);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // Settings must be in place before any channel opens, because parse reads them as frames
        // arrive.
        delegate.init(params);

        // SERIAL_PORTS is a comma-separated list whose entry i, trimmed, is channel i's device
        // path. It needs at least SERIAL_COUNT entries; a shorter list throws
        // ArrayIndexOutOfBoundsException, which the IOException catch does not cover.
        String[] ports = params.get("SERIAL_PORTS").split(",");
        for (int i = 0; i < HuaMeiConst.SERIAL_COUNT; i++) {
            try {
                delegate.open(i, ports[i].trim());
            } catch (IOException e) {
                // A channel that fails to open shows the reason in its own view, and the loop
                // still tries the remaining channels.
                views[i].setText(e.getMessage());
            }
        }
    }

    /**
     * Joins the entries as key=value pairs separated by '&', both parts URL-encoded as UTF-8.
     * Pairs follow HashMap iteration order, which is not fixed, and an empty map gives "".
     */
    private static String formEncode(HashMap<String, String> datas) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : datas.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // The only IOException possible here is UnsupportedEncodingException, which cannot
            // occur for UTF-8 because every JVM must support it.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * The caller owns the returned reader and must close it.
     */
    private static Reader post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Without doOutput, getOutputStream throws and no body can be sent.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The request body is written and closed before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return new InputStreamReader(connection.getInputStream(), "UTF-8");
    }
}
