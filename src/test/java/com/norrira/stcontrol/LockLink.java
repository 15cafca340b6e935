/*
 * Wires a LockStandIn into Robolectric's Bluetooth shadows for controller tests. The constructor
 * enables the adapter, routes GATT connections to the lock's device through link, and puts one
 * scan result carrying the lock's advertisement into the LE scanner. On connect, link builds the
 * lock service and wraps the app's GATT callback, so each write goes to the lock and each answer
 * comes back as a notification.
 */
package com.norrira.stcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrira.callbacks.*;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.lock.LockStandIn;

/**
 * Test link: the lock stand-in behind Robolectric's Bluetooth shadows. The lock advertises to the
 * LE scanner, serves the lock service on a GATT connection, takes the app's writes and answers
 * with notifications. events (with args) records every callback the controller makes to recorder().
 */
public class LockLink {
    /** Smart-key events, which no callbacks interface names. */
    public interface SKeyEvents {
        void onSKeyPairReady();
        void onSKeyPaired(int id, String romId);
        void onSKeyUnpaired(String romId);
    }

    /**
     * events and args are appended together, so index i of each describes the same callback; args
     * holds null for calls without arguments.
     */
    public final List<String> events = new ArrayList<String>();
    public final List<Object[]> args = new ArrayList<Object[]>();
    /**
     * When true, writes still reach the app's write callback, but the lock never receives the
     * packet and no notification follows.
     */
    public boolean mute = false;
    private final LockStandIn mLock;

    public LockLink(Context context, LockStandIn lock) {
        mLock = lock;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(lock.getAddress());
        shadowOf(device).setGattConnectionInterceptor(this::link);
        byte[] name = lock.getName().getBytes();
        // Built from length-type-value records within the 31-byte advertising limit. The first is
        // 17 bytes of type 7 (complete 128-bit service UUIDs) holding the lock service UUID, low
        // half first. Next comes the name as type 9, then 4 bytes of type 0xFF with the
        // manufacturer id and lock type. That is 18 + (2 + n) + 5 bytes, so the name may be at
        // most 6 bytes or put throws BufferOverflowException; for example, "door" gives 29.
        ByteBuffer ad = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(M2MBLEController.LOCK_SERVICE_UUID.getLeastSignificantBits())
                .putLong(M2MBLEController.LOCK_SERVICE_UUID.getMostSignificantBits())
                .put((byte) (name.length + 1)).put((byte) 9).put(name).put((byte) 4).put((byte) 0xFF)
                .putShort((short) M2MBLEController.LOCK_MANUFACTURER_ID).put((byte) lock.getType());
        // copyOf trims the buffer to the bytes written, so parseFromBytes sees no trailing zeros;
        // the result carries RSSI -60 and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position())), -60, 0));
    }

    public Object recorder() {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BasicCtrlCallback.class,
                FingerprintCtrlCallback.class, RFIDCtrlCallback.class, MkeyCtrlCallback.class,
                CombinationCtrlCallback.class, LogCtrlCallback.class, SKeyEvents.class}, (p, m, a) -> {
            // Object methods get identity answers and are not recorded as events.
            switch (m.getName()) {
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return "recorder";
            }
            events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            args.add(a);
            return null;
        });
    }

    /** Runs the main looper for the given fake time. */
    public static void idle(long millis) {
        // idleFor advances the looper's fake clock, so delayed posts within millis run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void link(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Built anew on each connection: one primary lock service with a write characteristic and
        // a notify characteristic carrying the CCCD descriptor.
        BluetoothGattService service = new BluetoothGattService(M2MBLEController.LOCK_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(M2MBLEController.LOCK_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(M2MBLEController.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(M2MBLEController.LOCK_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // The app's callback is captured before being replaced, so the wrapper can forward every
        // event to it.
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                // A disconnect closes the lock's session before the app hears of it.
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    mLock.closeSession();
                }
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned before the app's write callback runs, so the lock gets the packet as
                // written even if that callback sets a new value. Answers are then delivered one
                // by one through onCharacteristicChanged within this same call.
                byte[] packet = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                for (byte[] answer : mute ? new ArrayList<byte[]>() : mLock.receive(packet)) {
                    notify.setValue(answer);
                    app.onCharacteristicChanged(g, notify, answer);
                }
            }
        });
        // Posted rather than called, so the connect callback arrives on a later main-looper turn,
        // after the interceptor has installed the wrapper.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mLock.getAddress()));
    }
}
