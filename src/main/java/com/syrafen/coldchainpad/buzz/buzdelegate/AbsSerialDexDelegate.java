/*
 * Base for a serial protocol delegate: subclasses supply the parser, the sender and parse, and
 * this class keeps one connection and one sender per channel, indexed by serialLocation. open
 * stores a new sender, then builds a SerialConnectionManager whose receive listener posts every
 * frame to the main looper. As a result, parse, the callbacks and any UI they touch all run on one
 * thread. Settings and callbacks are plain fields filled by init and the setters.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.HuaMeiConst;

import java.io.IOException;
import java.util.HashMap;

/**
 * Holds the settings, the callbacks and one connection and sender per serial channel; each frame
 * received is handed to parse on the main looper.
 */
public abstract class AbsSerialDexDelegate {

    protected HashMap<String, String> params;
    protected ISerialDexStatusCallback statusCallback;
    protected ISerialDexUiValueCallback uiValueCallback;
    protected ISerialDexNetCallback netCallback;
    /**
     * Both arrays have SERIAL_COUNT slots, so serialLocation must lie in 0 to SERIAL_COUNT - 1, or
     * open throws ArrayIndexOutOfBoundsException.
     */
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[HuaMeiConst.SERIAL_COUNT];
    protected final ISendable[] senders = new ISendable[HuaMeiConst.SERIAL_COUNT];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void init(HashMap<String, String> params) {
        this.params = params;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    protected abstract void parse(SerialData data, int serialLocation, SerialConnectionManager manager, ISendable sender);

    /**
     * Opens channel serialLocation on a serial device path.
     */
    public void open(final int serialLocation, String path) throws IOException {
        // A channel reopened at the same index replaces both entries, and frames parsed afterwards
        // use the new sender and manager.
        senders[serialLocation] = provideSender();
        managers[serialLocation] = new SerialConnectionManager(path, provideParser(),
            new SerialConnectionManager.OnReceiveListener() {
                @Override
                public void onReceive(final SerialData data) {
                    // Hands the frame from whatever thread the manager calls onReceive on over to
                    // the main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The arrays are read when the task runs, not when it is posted. When
                            // open is called on the main thread, that is after the manager has
                            // been stored.
                            parse(data, serialLocation, managers[serialLocation], senders[serialLocation]);
                        }
                    });
                }
            });
    }
}
