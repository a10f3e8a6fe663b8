package com.syrafen.coldchainpad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.HuaMeiConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Properties;

/**
 * Shows the four serial channels side by side, each in its own TextView.
 */
public class MainActivity extends Activity {

    private TextView[] views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        views = new TextView[] {(TextView) findViewById(R.id.serial0), (TextView) findViewById(R.id.serial1),
            (TextView) findViewById(R.id.serial2), (TextView) findViewById(R.id.serial3)};
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());

        HashMap<String, String> params = new HashMap<>();
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(getAssets().open("config.properties"), "UTF-8")) {
            properties.load(reader);
        } catch (IOException e) {
            Logger.e(e, "config.properties");
        }
        for (String name : properties.stringPropertyNames()) {
            params.put(name, properties.getProperty(name));
        }

        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        delegate.setUiValueCallback(new ISerialDexUiValueCallback() {
            @Override
            public void delieveUiValue(Pair<Pair<Object, Integer>, String> value, Integer serialLocation) {
                views[serialLocation].append(value.first.first + "\n");
            }
        });
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            @Override
            public void start(Integer serialLocation) {
                views[serialLocation].setText("");
                views[serialLocation].setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void end(Boolean success, Integer serialLocation) {
                // Light green or red keep the black text readable.
                views[serialLocation].setBackgroundColor(success ? 0xFFA5D6A7 : 0xFFEF9A9A);
            }
        });
        delegate.init(params);

        String[] ports = params.get("SERIAL_PORTS").split(",");
        for (int i = 0; i < HuaMeiConst.SERIAL_COUNT; i++) {
            try {
                delegate.open(i, ports[i].trim());
            } catch (IOException e) {
                views[i].setText(e.getMessage());
            }
        }
    }
}
