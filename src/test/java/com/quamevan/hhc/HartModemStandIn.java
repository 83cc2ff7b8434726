package com.quamevan.hhc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.quamevan.hhc.ble.BleService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Test stand-in for the HART modem (a device, not rebuilt). It passes the HART bytes that the app
 * writes to the project's own virtual slave (SlaveCli, over its TCP port) and hands back the
 * frames that the slave computes: over BLE as notifications on fff4 (through {@link ModemGatt},
 * the GATT shadow that a test installs), over USB from bulk reads ({@link ModemUsbConnection}).
 * Over BLE it also answers its own firmware's requests: get-info with {@link #info}, and OTA packets,
 * which it checks by their CRC and writes into {@link #flashed()}.
 */
public final class HartModemStandIn {
    static volatile HartModemStandIn current;

    private final Socket slave;
    private final OutputStream toSlave;
    private final ByteArrayOutputStream fromSlave = new ByteArrayOutputStream();
    private volatile ModemGatt gatt;
    /** Device type, hardware and software version that get-info reports. */
    public volatile byte[] info = {39, 1, 3};
    /** Takes the next OTA packet as damaged on the way (its CRC fails); counts the CRC-bad replies. */
    public volatile boolean damageNext;
    public volatile int crcBadReplies;
    private final ByteArrayOutputStream otaIn = new ByteArrayOutputStream();
    private byte[] image = new byte[0];

    public HartModemStandIn(int slavePort) throws IOException {
        slave = new Socket("127.0.0.1", slavePort);
        toSlave = slave.getOutputStream();
        InputStream in = slave.getInputStream();
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                for (int n; (n = in.read(buf)) > 0; ) reply(java.util.Arrays.copyOf(buf, n));
            } catch (IOException ignored) {
            }
        }, "modem-stand-in");
        t.setDaemon(true);
        t.start();
        current = this;
    }

    public void close() throws IOException {
        current = null;
        slave.close();
    }

    /** HART bytes from the app, to the slave. */
    public void write(byte[] bytes) {
        try {
            toSlave.write(bytes);
            toSlave.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The slave's frames not yet read over USB. */
    public synchronized int read(byte[] dest, int max) {
        byte[] all = fromSlave.toByteArray();
        int n = Math.min(Math.min(max, dest.length), all.length);
        System.arraycopy(all, 0, dest, 0, n);
        fromSlave.reset();
        fromSlave.write(all, n, all.length - n);
        return n;
    }

    /** BLE writes: the firmware's own requests, else HART bytes for the slave. */
    synchronized void bleWrite(byte[] bytes) {
        if (otaIn.size() == 0 && java.util.Arrays.equals(bytes, "get-info".getBytes())) {
            byte sum = (byte) (2 * (info[0] + info[1] + info[2]));
            reply(new byte[]{info[0], info[1], info[2], info[0], info[1], info[2], sum});
        } else if (otaIn.size() > 0 || bytes[0] == (byte) OTA.OTA_PACKET_TAG) {
            otaIn.write(bytes, 0, bytes.length);
            byte[] p = otaIn.toByteArray();
            if (p.length < 12 || p.length < 12 + le32(p, 8)) return;
            otaIn.reset();
            flash(p);
        } else {
            write(bytes);
        }
    }

    /** Checks an OTA packet, writes its data at its offset and answers code and size written. */
    private void flash(byte[] p) {
        int offset = le32(p, 4), size = le32(p, 8), done = offset, code;
        if (damageNext && size > 0) {
            damageNext = false;
            p[12] ^= 0x55;
        }
        if (((p[2] & 0xff) | (p[3] & 0xff) << 8) != OTA.otaCalcCrc16(p, 4, 12 + size)) {
            code = OTA.OTA_CODE_CRC_ERROR;
            crcBadReplies++;
        } else {
            if (offset + size > image.length) image = java.util.Arrays.copyOf(image, offset + size);
            System.arraycopy(p, 12, image, offset, size);
            done = offset + size;
            code = size < OTA.OTA_PACKET_DATA_LEN ? OTA.OTA_CODE_COMPLETE : OTA.OTA_CODE_SUCCESS;
        }
        ByteBuffer answer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        answer.put(0, (byte) OTA.OTA_PACKET_TAG).put(4, (byte) code).putInt(8, done);
        reply(answer.array());
    }

    private static int le32(byte[] p, int at) {
        return ByteBuffer.wrap(p, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The firmware image that the OTA packets wrote. */
    public synchronized byte[] flashed() {
        return image.clone();
    }

    /** Bytes from the modem: a BLE notification on fff4, or the next USB read. */
    void reply(byte[] frame) {
        ModemGatt g = gatt;
        if (g != null) {
            g.notifyRx(frame);
        } else {
            synchronized (this) {
                fromSlave.write(frame, 0, frame.length);
            }
        }
    }

    /**
     * Puts the modem's advertisement (name, manufacturer data AA BC with a modem profile and its PV)
     * into the running BLE scans, as the radio does.
     */
    public BluetoothDevice advertise(String name, String mac, float pvMilliAmps, int battery) {
        return advertise(name, mac, pvMilliAmps, battery, (byte) 0xBC);
    }

    /** Company bytes AA BB: a modem whose firmware is out of date. */
    public BluetoothDevice advertise(String name, String mac, float pvMilliAmps, int battery, byte company) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ByteBuffer manuf = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        manuf.put((byte) 0xAA).put(company).put((byte) battery).put((byte) 1).put((byte) 0)
                .put((byte) 0xf0).put(new byte[]{0, 0, 1, 0}).put((byte) 1).put((byte) 39)
                .put((byte) 0).put((byte) 0).putFloat(pvMilliAmps).putFloat(0f);
        byte[] nameBytes = name.getBytes();
        ByteBuffer adv = ByteBuffer.allocate(3 + 2 + nameBytes.length + 2 + 22);
        adv.put(new byte[]{2, 0x01, 0x06}).put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes)
                .put((byte) 23).put((byte) 0xff).put(manuf.array());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, System.nanoTime());
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /**
     * The modem answers its own 24 V query (0xaa 0x02 ...) with the loop-power state five bytes after 0xbb;
     * a negative value cuts the answer short after the marker.
     */
    public volatile int loopPower24V = 0;

    private void usbWrite(byte[] bytes) {
        int at = bytes.length > 0 && bytes[0] == (byte) 0xf0 ? 1 : 0;
        if (bytes.length > at + 1 && bytes[at] == (byte) 0xaa && bytes[at + 1] == 0x02) {
            byte[] answer = {(byte) 0xbb, 0x02, 0x01, 0x00, 0x00, (byte) loopPower24V};
            reply(loopPower24V < 0 ? java.util.Arrays.copyOf(answer, 2) : answer);
        } else {
            write(bytes);
        }
    }

    /** Plugs the modem (a CP210x; one bulk in/out interface) in through the USB shadow, access granted. */
    public UsbDevice attachUsb() {
        return attachUsb(4292, 60000);
    }

    /** Plugs the modem in on another USB-UART chip (vendor and product id, as in xml/device_filter). */
    public UsbDevice attachUsb(int vendorId, int productId) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0, 50);
        conf.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "USB-UART",
                "HART modem", "1.0", new UsbConfiguration[]{conf}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }

                    @Override
                    public android.os.IBinder asBinder() {
                        return null;
                    }
                });
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The modem's end of the USB cable: bulk OUT carries bytes to it, bulk IN reads its answers. */
    @Implements(UsbDeviceConnection.class)
    public static class ModemUsbConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            HartModemStandIn modem = current;
            if (modem == null) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                modem.usbWrite(java.util.Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            byte[] got = new byte[length];
            long end = System.currentTimeMillis() + timeout;
            int n;
            while ((n = modem.read(got, length)) == 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            System.arraycopy(got, 0, buffer, offset, n);
            return n;
        }
    }

    /** The modem's side of a GATT link: service fff0 with fff4 (notify), fff5 (state) and fff6 (write). */
    @Implements(BluetoothGatt.class)
    public static class ModemGatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt real;
        private final BluetoothGattCharacteristic rx = characteristic(BleService.APP_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid, int property) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(BleService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            return c;
        }

        @Override
        public void setGattCallback(android.bluetooth.BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            BluetoothGattService service = new BluetoothGattService(BleService.BLE_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(rx);
            service.addCharacteristic(characteristic(BleService.DEV_NTF_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            service.addCharacteristic(characteristic(BleService.APP_TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
            addDiscoverableService(service);
            HartModemStandIn modem = current;
            if (modem != null) modem.gatt = this;
            // The modem accepts the link a moment later, on the stack's own thread, as a device does.
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                callback.onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }, "modem-gatt");
            t.setDaemon(true);
            t.start();
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            HartModemStandIn modem = current;
            if (modem == null || !BleService.APP_TX_UUID.equals(characteristic.getUuid())) return false;
            modem.bleWrite(characteristic.getValue());
            getGattCallback().onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        void notifyRx(byte[] value) {
            synchronized (rx) {
                rx.setValue(value);
                getGattCallback().onCharacteristicChanged(real, rx);
            }
        }
    }
}
