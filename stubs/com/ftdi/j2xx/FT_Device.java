// Stand-in for FTDI's D2XX FT_Device (no registry serves it): a device that is never open, so
// nothing is read or written.
package com.ftdi.j2xx;

public class FT_Device {
    public boolean isOpen() {
        return false;
    }

    public void close() {
    }

    public int getQueueStatus() {
        return 0;
    }

    public int read(byte[] data, int length) {
        return 0;
    }

    public int write(byte[] data, int length) {
        return 0;
    }

    public boolean setBaudRate(int baudRate) {
        return false;
    }

    public boolean setBitMode(byte mask, byte bitMode) {
        return false;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return false;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return false;
    }
}
