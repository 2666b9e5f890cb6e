package com.melrelix.device.baseblelibaray;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.melrelix.device.baseblelibaray.events.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorWriteEvent;
import com.melrelix.device.baseblelibaray.events.GattConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.events.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.events.ReliableWriteCompleted;
import com.melrelix.device.baseblelibaray.events.ServiceDiscoveredEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs every GATT read and write through one FIFO queue so that only one operation is outstanding
 * at a time.
 */
public class BaseBleManager {

    /**
     * Open connections are kept by device address, and each queued request looks up its connection
     * here when it starts.
     */
    public static HashMap<String, BluetoothGatt> bluetoothGatts = new HashMap<>();
    private final Queue<Request> requestQueue = new LinkedList<>();
    private static BaseBleManager instance = null;

    private BaseBleManager() {

    }

    /**
     * The method is synchronized so that adding a request and the callbacks that advance the queue
     * do not interleave.
     */
    private synchronized void enqueue(final Request request) {

        requestQueue.add(request);

        // If there is more than one request in the queue, than don't start a new one immediately,
        // as the old one is still in progress and needs to be completed first.
        if (requestQueue.size() == 1) {
            // A request is started only when the queue was empty before; otherwise it waits until
            // a completion callback calls processNext.
            Request head = requestQueue.peek();
            head.start(bluetoothGatts.get(head.deviceAddress));
        }
    }


    /**
     * Remove the finished request and perform the next request in the queue.
     * <p/>
     * Does nothing if the queue is empty or its head runs on another gatt.
     */
    private synchronized void processNext(BluetoothGatt gatt) {
        // This runs only from read and write completion callbacks. A late callback of a gatt whose
        // request was cleared by a new connection finds nothing of its own here.
        if (requestQueue.isEmpty() || bluetoothGatts.get(requestQueue.peek().deviceAddress) != gatt) {
            return;
        }
        // Drops the head request only after its callback has arrived, which keeps the head as the
        // operation now in flight.
        requestQueue.remove();

        if (!requestQueue.isEmpty()) {
            // Start the next request
            Request request = requestQueue.peek();
            request.start(bluetoothGatts.get(request.deviceAddress));
        }
    }

    /**
     * The lazy check is not synchronized, so the first call should be made from a single thread.
     */
    public static BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    /**
     * Add a read or write request to the queue.
     *
     * @param type           the type of request
     * @param characteristic the characteristic that the request applies to
     */
    public void add(RequestType type, BluetoothGattCharacteristic characteristic, String deviceAddress) {
        enqueue(new Request(type, characteristic, deviceAddress));
    }

    /**
     * Add a read or write request to the queue.
     *
     * @param type       the type of request
     * @param descripter the descripter that the request applies to
     */
    public void add(RequestType type, BluetoothGattDescriptor descripter, String deviceAddress) {
        enqueue(new Request(type, descripter, deviceAddress));
    }


    /**
     * Connect to a device by its address.
     *
     * @param context       the context to create connection for
     * @param deviceAddress the deviceAddress to connect to
     */
    public void connectToDevice(Context context, String deviceAddress) {
        // Clears any pending requests left over from an earlier connection, so those requests are
        // never started.
        requestQueue.clear();
        // A gatt still held for this address is closed first, so its client is released.
        disconnectDevice(deviceAddress);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        // Passing false for autoConnect makes a direct connection attempt instead of waiting in
        // the background for the device to appear.
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        if (gatt != null) {
            // If connectGatt returns null, nothing is stored, and later calls for this address
            // return without doing anything.
            bluetoothGatts.put(deviceAddress, gatt);
        }
    }

    /**
     * Disconnect from a deviceAdress.
     *
     * @param deviceAddress the deviceAdress to disconnect from
     */
    public synchronized void disconnectDevice(String deviceAddress) {
        BluetoothGatt gatt = bluetoothGatts.get(deviceAddress);
        if (gatt == null) {
            return;
        }

        // Calls close after disconnect to free the client, so no further callbacks arrive for this
        // gatt.
        gatt.disconnect();
        gatt.close();
        bluetoothGatts.remove(deviceAddress);
        // Its requests would get no callback now: they go, and if one was in flight the next starts.
        Request head = requestQueue.peek();
        for (Iterator<Request> it = requestQueue.iterator(); it.hasNext(); ) {
            if (it.next().deviceAddress.equals(deviceAddress)) {
                it.remove();
            }
        }
        if (!requestQueue.isEmpty() && requestQueue.peek() != head) {
            requestQueue.peek().start(bluetoothGatts.get(requestQueue.peek().deviceAddress));
        }
    }

    /**
     * whether the Bluetooth of the phone is opened right now!
     *
     * @return bool
     */
    public boolean isBluetoothEnabled() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        return true;
    }

    public void readCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGatt gatt = bluetoothGatts.get(deviceAddress);
        if (gatt == null) {
            return;
        }
        //get service
        BluetoothGattService bluetoothGattService = gatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }

        // Each lookup above that fails returns silently, so a missing service or characteristic
        // produces no event at all.
        add(RequestType.READ_CHARACTERISTIC, characteristic,deviceAddress);
    }

    public void readDescripter(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, UUID descripterUUID) {
        BluetoothGatt gatt = bluetoothGatts.get(deviceAddress);
        if (gatt == null) {
            return;
        }
        //get service
        BluetoothGattService bluetoothGattService = gatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descripterUUID);
        if (descriptor == null) {
            return;
        }
        add(RequestType.READ_DESCRIPTOR, descriptor,deviceAddress);
    }


    public void writeCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        BluetoothGatt gatt = bluetoothGatts.get(deviceAddress);
        if (gatt == null) {
            return;
        }
        //get service
        BluetoothGattService bluetoothGattService = gatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }
        // The value is stored on the shared characteristic object now, and the request keeps it
        // to set it again when the write is sent at the head of the queue.
        characteristic.setValue(value);
        add(RequestType.WRITE_CHARACTERISTIC, characteristic,deviceAddress);
    }


    public void writeDescripter(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, UUID descripterUUID, byte[] value) {
        BluetoothGatt gatt = bluetoothGatts.get(deviceAddress);
        if (gatt == null) {
            return;
        }
        //get service
        BluetoothGattService bluetoothGattService = gatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }
        //开启特征的通知功能
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descripterUUID);
        if (descriptor == null) {
            return;
        }
        descriptor.setValue(value);

        add(RequestType.WRITE_DESCRIPTOR, descriptor,deviceAddress);
    }


    /**
     * Callback for {@link BluetoothGatt} related state changes. Each overridden function of the {@link BluetoothGattCallback}
     * will send a event.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * Post the connection state change.
         *
         * @param gatt     the gatt object
         * @param status   the status of this state change, see: {@link BluetoothGatt#GATT_SUCCESS} or {@link BluetoothGatt#GATT_FAILURE}
         * @param newState the new connection state
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            EventBus.getDefault().post(new GattConnectionStateChangedEvent(gatt, status, newState));
        }

        /**
         * Post the services that were discovered for this {@link BluetoothGatt}.
         *
         * @param gatt   the gatt object
         * @param status the status of this state change, see: {@link BluetoothGatt#GATT_SUCCESS} or {@link BluetoothGatt#GATT_FAILURE}
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ServiceDiscoveredEvent(gatt, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //特征发生变化
            Log.e("tag", "onCharacteristicChanged");
            // This is not queued and does not advance the queue, because notifications are not
            // replies to requests.
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //读取特征
            EventBus.getDefault().post(new CharacteristicReadEvent(gatt, characteristic, status));
            // The event is posted first and the next request is started afterwards, and this runs
            // whatever the status is.
            processNext(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //写入特征
            EventBus.getDefault().post(new CharacteristicWriteEvent(gatt, characteristic, status));
            processNext(gatt);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //读取描述
            EventBus.getDefault().post(new DescriptorReadEvent(gatt, descriptor, status));
            processNext(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //写描述
            EventBus.getDefault().post(new DescriptorWriteEvent(gatt, descriptor, status));
            processNext(gatt);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Reliable write and RSSI results do not touch the queue, because they never come from
            // a queued request.
            EventBus.getDefault().post(new ReliableWriteCompleted(gatt, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EventBus.getDefault().post(new ReadRemoteRssiEvent(gatt, rssi, status));
        }
    };

    /**
     * Request types for characteristics and descriptors
     */
    public enum RequestType {
        READ_CHARACTERISTIC, READ_DESCRIPTOR, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR
    }

    public class Request {
        final RequestType type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private String deviceAddress;
        private final byte[] value;


        public Request(RequestType type, BluetoothGattCharacteristic characteristic, String deviceAddress) {
            this.type = type;
            this.characteristic = characteristic;
            this.deviceAddress = deviceAddress;
            this.value = characteristic.getValue();
        }

        public Request(RequestType type, BluetoothGattDescriptor descripter, String deviceAddress) {
            this.type = type;
            this.descriptor = descripter;
            this.deviceAddress = deviceAddress;
            this.value = descripter.getValue();
        }

        /**
         * A call the stack refuses gets no callback, so it is answered here as a failed one, which
         * removes the request and starts the next.
         */
        public void start(BluetoothGatt gatt) {
            switch (type) {
                case READ_CHARACTERISTIC:
                    if (!gatt.readCharacteristic(characteristic)) {
                        gattCallback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                    }
                    break;
                case WRITE_CHARACTERISTIC: {
                    characteristic.setValue(value);
                    if (!gatt.writeCharacteristic(characteristic)) {
                        gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                    }
                    break;
                }
                case WRITE_DESCRIPTOR: {
                    descriptor.setValue(value);
                    if (!gatt.writeDescriptor(descriptor)) {
                        gattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                    }
                    break;
                }
                case READ_DESCRIPTOR: {
                    if (!gatt.readDescriptor(descriptor)) {
                        gattCallback.onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                    }
                    break;
                }
            }

        }
    }

}
