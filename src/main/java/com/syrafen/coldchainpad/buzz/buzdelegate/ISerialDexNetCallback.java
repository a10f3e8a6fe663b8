package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/**
 * MainActivity answers on the main thread with exactly one listener call.
 */
public interface ISerialDexNetCallback {

     /**
      * Sends a channel's data to the server's api and answers through the listener.
      */
     void net(String api, HashMap<String, String> datas, Integer serialLocation, ISerialDexNetListener listener);
}
