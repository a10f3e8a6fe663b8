package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/**
 * MainActivity shows only value.first.first, one line per call.
 */
public interface ISerialDexUiValueCallback {

     /**
      * Hands a text to show on a channel: value.first.first is the text.
      */
     void delieveUiValue(Pair<Pair<Object, Integer>, String> value, Integer serialLocation);
}
