/*
 * Runs one BLE link at a time as a chain of callbacks. startScan checks permissions and that
 * Bluetooth is on, then scans until a device advertising one of up to three names appears or the
 * timeout fires. connect opens a GATT client, pickCharacteristics chooses the write and notify
 * characteristics after service discovery, and the notify descriptor write leads to ready.
 * Outgoing frames share one queue of 20-byte pieces, each written after the previous write is
 * confirmed. The scanning, connecting and connected flags and the current bluetoothGatt decide
 * which callbacks still count, and lost and close reset them. init must be called first, and
 * initUUID before a connection, because the descriptor lookup uses the UUID it sets.
 */
package com.dj.djmhome.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import util.Logger;

/**
 * BLE link to one device screen's device: scans for the device by its advertised name, connects,
 * finds the write and notify characteristics, writes frames and hands every notification to the
 * screen. All listener calls arrive on the main thread.
 */
public class BleClient {

    private static final String TAG = "BleClient";

    /** Request code of the "turn Bluetooth on" system dialog; a cancel closes the screen. */
    public static final int BLE_ACTIVITY_REQUEST_CODE = 1001;

    /** Request codes the screens answer in onRequestPermissionsResult. */
    private static final int REQUEST_LOCATION = 2184;
    private static final int REQUEST_BLUETOOTH = 1911;

    /** A scan that finds no matching device stops after this long. */
    private static final long SCAN_TIMEOUT = 15000L;

    /** Bytes per characteristic write (default ATT MTU 23 less the 3-byte header). */
    private static final int PACKET_SIZE = 20;

    /** Callbacks of the link, all on the main thread. */
    public interface OnBleListener {
        void onConnected();

        void onDisconnect();

        void onScanOvertime();

        void onResponse(byte[] data);
    }

    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * GATT callbacks arrive on a background thread. Listener calls, the scan timeout and the write
     * retry are all posted here so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnBleListener onBleListener;

    private String bluetoothName;
    private String secondBluetoothName;
    private String thirdBluetoothName;

    private UUID clientConfigUuid;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private String deviceAddress;
    private String deviceName;

    /**
     * These flags are set from GATT callbacks and read on the main thread, hence volatile.
     */
    private volatile boolean scanning;
    private volatile boolean connecting;
    private volatile boolean connected;

    /**
     * Pieces of queued frames, oldest first. Guarded by this object's lock together with writing,
     * which is true while one piece waits for its onCharacteristicWrite.
     */
    private final LinkedList<byte[]> pendingWrites = new LinkedList<>();
    private boolean writing;

    public void init(Activity activity) {
        this.activity = activity;
        // There is no manager on hardware without Bluetooth. bluetoothAdapter then stays null and
        // startScan does nothing.
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
    }

    public void setBluetoothName(String name) {
        this.bluetoothName = name;
    }

    public void setSecondBluetoothName(String name) {
        this.secondBluetoothName = name;
    }

    public void setThirdBluetoothName(String name) {
        this.thirdBluetoothName = name;
    }

    /**
     * The devices keep their own service UUIDs, so the characteristics are picked after service
     * discovery; only the Client Characteristic Configuration descriptor (0x2902) is fixed.
     */
    public void initUUID() {
        clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // Clearing them keeps a new link from using the characteristics of an earlier one.
        // pickCharacteristics sets them again.
        writeCharacteristic = null;
        notifyCharacteristic = null;
    }

    public void setOnBleListener(OnBleListener listener) {
        this.onBleListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isScanning() {
        return scanning;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Asks for the missing permissions (the screen calls startScan again once granted), asks to
     * turn Bluetooth on, then scans for a device advertising one of the set names and connects to
     * the first one found.
     */
    public void startScan() {
        if (activity == null || bluetoothAdapter == null) {
            return;
        }
        if (!checkPermissions()) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // No scan starts on this call. startScan has to run again once the user has turned
            // Bluetooth on.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLE_ACTIVITY_REQUEST_CODE);
            return;
        }
        // Only one scan or link at a time. A call while busy does nothing.
        if (scanning || connecting || connected) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        Logger.log(TAG, "start scan for " + bluetoothName + " / " + secondBluetoothName + " / " + thirdBluetoothName);
        scanning = true;
        // The timeout is posted before scanning starts. stopScan removes it, so finding a device
        // cancels it.
        mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        scanner.startScan(scanCallback);
    }

    private boolean checkPermissions() {
        // Android 12 and up need the two Bluetooth runtime permissions. Android 6 to 11 need fine
        // location to get scan results, and older versions need no runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                return false;
            }
        }
        return true;
    }

    private boolean matches(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Names must match exactly, case included. An unset name is null, and equals on null is
        // false, so unset names never match.
        return name.equals(bluetoothName) || name.equals(secondBluetoothName) || name.equals(thirdBluetoothName);
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // If the scan has already ended by another path, the timeout does nothing and the
            // listener is not told.
            if (scanning) {
                stopScan();
                Logger.log(TAG, "scan timed out");
                if (onBleListener != null) {
                    onBleListener.onScanOvertime();
                }
            }
        }
    };

    private void stopScan() {
        mainHandler.removeCallbacks(scanTimeout);
        // The timeout is removed before this check, so a call when no scan runs still clears a
        // stale timeout.
        if (!scanning) {
            return;
        }
        scanning = false;
        try {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can still arrive after stopScan. The flag drops them, so only the first
            // match is connected.
            if (!scanning || result == null || result.getDevice() == null) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            // The name in the advertisement is preferred; the device's cached name is the
            // fallback.
            String name = record != null ? record.getDeviceName() : null;
            if (TextUtils.isEmpty(name)) {
                name = result.getDevice().getName();
            }
            if (matches(name)) {
                stopScan();
                connect(result.getDevice(), name);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.log(TAG, "scan failed " + errorCode);
            // The timeout is removed as well, so onScanOvertime does not follow a failed scan.
            stopScan();
        }
    };

    private void connect(BluetoothDevice device, String name) {
        Logger.log(TAG, "connect " + name + " " + device.getAddress());
        deviceName = name;
        deviceAddress = device.getAddress();
        // connecting is set before connectGatt because callbacks can come before it returns;
        // isCurrent then adopts their client.
        connecting = true;
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false makes a direct, one-off attempt. TRANSPORT_LE keeps dual-mode
            // devices on LE.
            gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(activity, false, gattCallback);
        }
        // If a callback adopted this client and lost it while connectGatt was running, both flags
        // are now false and the closed client is not stored again.
        if (connecting || connected) {
            bluetoothGatt = gatt;
        }
    }

    /**
     * True for callbacks of the current GATT client. Callbacks may come before connectGatt has
     * returned it; a closed or dropped client is no longer current.
     */
    private boolean isCurrent(BluetoothGatt gatt) {
        // This adopts the client of an early callback while a connect is in progress.
        if (bluetoothGatt == null && connecting) {
            bluetoothGatt = gatt;
        }
        // After lost or close, bluetoothGatt is null or a newer client, so callbacks of the old
        // one are ignored.
        return gatt == bluetoothGatt;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!isCurrent(gatt)) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(TAG, "gatt connected, discovering services");
                if (!gatt.discoverServices()) {
                    lost(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                Logger.log(TAG, "gatt disconnected, status " + status);
                lost(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS || !pickCharacteristics(gatt)) {
                Logger.log(TAG, "no usable service, status " + status);
                gatt.disconnect();
                lost(gatt);
                return;
            }
            // This only enables local delivery. The device itself starts sending once the
            // configuration descriptor below is written.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(clientConfigUuid);
            // Without that descriptor the link is declared ready at once.
            if (descriptor == null) {
                ready(gatt);
                return;
            }
            // Indication is used only when the characteristic lacks NOTIFY; pickCharacteristics
            // then chose it for INDICATE.
            boolean indicate = (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // If the descriptor write cannot be started, the link is declared ready without
            // waiting for onDescriptorWrite.
            if (!gatt.writeDescriptor(descriptor)) {
                ready(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            // The connected check makes ready run once per link. status is not checked, so a
            // failed descriptor write still completes the connection.
            if (clientConfigUuid.equals(descriptor.getUuid()) && !connected) {
                ready(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            // This takes the same lock as writeData, so the flag and the queue change together.
            // The next piece goes out whatever the status of this write.
            synchronized (BleClient.this) {
                writing = false;
                writeNext();
            }
        }

        // Both overloads are handled. Newer Android versions pass the value directly instead of
        // through the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deliver(gatt, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            deliver(gatt, value);
        }
    };

    /**
     * The first service that has both a writable and a notifiable (or indicatable) characteristic.
     */
    private boolean pickCharacteristics(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic write = null;
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                // The first writable and first notifiable characteristics must both be in the same
                // service. Otherwise the search moves on to the next service.
                if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    write = c;
                }
                if (notify == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    notify = c;
                }
            }
            if (write != null && notify != null) {
                writeCharacteristic = write;
                notifyCharacteristic = notify;
                return true;
            }
        }
        return false;
    }

    /**
     * The flags change at once on the GATT thread. On the main thread, onConnected is called only
     * if this client is still current, so a link that dropped in between does not report a
     * connection.
     */
    private void ready(BluetoothGatt gatt) {
        connecting = false;
        connected = true;
        Logger.log(TAG, "connected to " + deviceName + " " + deviceAddress);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == bluetoothGatt && onBleListener != null) {
                    onBleListener.onConnected();
                }
            }
        });
    }

    /** The link dropped or could not be made: free the GATT client and tell the screen. */
    private void lost(BluetoothGatt gatt) {
        // This ignores stale clients, so a drop of an old link cannot tear down a newer one.
        if (gatt != bluetoothGatt) {
            return;
        }
        bluetoothGatt = null;
        connecting = false;
        connected = false;
        synchronized (this) {
            pendingWrites.clear();
            writing = false;
        }
        // The client is closed for good. A new link needs startScan again.
        gatt.close();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onBleListener != null) {
                    onBleListener.onDisconnect();
                }
            }
        });
    }

    private void deliver(BluetoothGatt gatt, byte[] value) {
        if (!isCurrent(gatt) || value == null) {
            return;
        }
        // A copy is made because the array may be overwritten by a later notification before the
        // posted run reads it.
        final byte[] data = value.clone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onBleListener != null) {
                    onBleListener.onResponse(data);
                }
            }
        });
    }

    /**
     * Queues one frame; it goes out in writes of at most 20 bytes, each after the previous one is
     * confirmed, so frames keep their order. Nothing is sent while not connected.
     */
    public synchronized void writeData(byte[] data) {
        if (!connected || bluetoothGatt == null || writeCharacteristic == null || data == null) {
            return;
        }
        // A 45-byte frame becomes pieces 0–19, 20–39 and 40–44.
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            pendingWrites.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
        }
        // While a piece is in flight, new pieces wait until its onCharacteristicWrite calls
        // writeNext.
        if (!writing) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        BluetoothGatt gatt = bluetoothGatt;
        byte[] chunk = pendingWrites.poll();
        // An empty queue or a dropped link ends the chain with writing false, so the next
        // writeData starts it again.
        if (chunk == null || gatt == null) {
            writing = false;
            return;
        }
        writing = true;
        // Write-with-response is used when allowed, so the device's confirmation paces the queue.
        // Otherwise the no-response type is used.
        writeCharacteristic.setWriteType((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(chunk);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            // Another GATT operation is still running: try the same piece again shortly.
            pendingWrites.addFirst(chunk);
            // writing is cleared here, so writeData may also restart the chain. The retry checks
            // writing first, so only one chain runs.
            writing = false;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleClient.this) {
                        if (!writing) {
                            writeNext();
                        }
                    }
                }
            }, 20);
        }
    }

    /** Stops scanning and drops the link without calling the listener back. */
    public void close() {
        // Nulling bluetoothGatt before disconnecting makes the disconnect callback fail isCurrent,
        // so lost never runs for this client.
        stopScan();
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        connecting = false;
        connected = false;
        synchronized (this) {
            pendingWrites.clear();
            writing = false;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
