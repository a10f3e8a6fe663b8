/*
 * Receives the outcome of one channel's upload: a parsed reply, or the failure.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

public interface ISerialDexNetListener {

     void netSuccess(Object data, Integer serialLocation);

     void netError(Throwable t, Integer serialLocation);
}
