/*
 * Holds the number of serial ports, which sizes the per-port key array in the delegate.
 */
package com.syrafen.coldchainpad.buzz;

public class HuaMeiConst {
    // 串口的数量
    public static final int SERIAL_COUNT = 4;
}
