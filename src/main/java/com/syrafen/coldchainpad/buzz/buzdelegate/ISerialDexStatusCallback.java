/*
 * Notifies when a serial port's test session starts, and whether it ended with success.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

public interface ISerialDexStatusCallback {

     void start(Integer serialLocation);

     void end(Boolean success, Integer serialLocation);
}
