/*
 * Runs one Bluetooth Low Energy link for the Unity activity and reports each step back as
 * "type&content" messages through MainActivity. openBluetooth stores the wanted device name, where
 * empty means list mode, and asks to enable the adapter. During a scan each hit goes through
 * ScanDevice, which either sends the growing device list to Unity or connects straight to a
 * matching device. A connection from selectDevice or auto mode leads through
 * onConnectionStateChange and onServicesDiscovered to setCharacteristic, which picks the
 * characteristics of service ffe0 and turns on notifications. mBluetoothGatt, mBluetoothDevice and
 * mAddress are shared by all these steps and by the reconnect on disconnect.
 */
package com.norlarex.galaxy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleManager {
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Address last passed to selectDevice or taken in auto mode; a disconnect reconnects only
     * while mBluetoothDevice still has this address.
     */
    private String mAddress;
    /**
     * Empty selects list mode in ScanDevice; any other value is the exact name of the device to
     * connect to automatically.
     */
    private String mDeviceName = "";
    private String Service_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private String Read_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private String Write_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /**
     * Devices seen in list mode during the current scan; selectDevice can only pick from this
     * list.
     */
    private ArrayList<BluetoothDevice> bleList = new ArrayList<>();
    private ScanCallback mScanCallback = new ScanCallback() {};
    private static final int BLUETOOTH_DISCOVERABLE_DURATION = 250;
    private static final int REQUEST_CODE_BLUETOOTH_ON = 1313;
    private static final int REQUEST_COARSE_LOCATION = 1314;

    /**
     * Reads MainActivity.Instance, so it must be built after MainActivity.init has set it; without
     * a BluetoothManager the adapter stays null and getBleState reports false.
     */
    BleManager() {
        BluetoothManager bluetoothManager = (BluetoothManager) MainActivity.Instance.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public boolean getBleState() {
        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }

    //样版 - 初始化
    public void openBluetooth(String name) {
        // The name is stored before the early return, so it takes effect even when Bluetooth is
        // already on.
        mDeviceName = name;
        // When the adapter is already enabled no request is made and onActivityResult never fires,
        // which is why the BleList and BleAutoSelect handlers start the scan themselves.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == true) return;
        //请求允许
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        //启动蓝牙
        MainActivity.Instance.startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_ON);
    }

    //样版 - 清理
    public void closeBluetooth() {
        if (mBluetoothAdapter == null) return;
        //停止查找
        if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
        //关闭蓝牙
        if (mBluetoothAdapter.isEnabled()) mBluetoothAdapter.disable();
    }

    //样版 - 扫描 - 低功耗
    public void startBleScan() {
        // Cleared so the list sent to Unity holds only devices from this scan.
        bleList.clear();
        // Uses the LeScanCallback below, whose hits all go to ScanDevice.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        showTxt("开始扫描");
    }

    //样版 - 扫描 - 停止
    public void stopBleScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        showTxt("停止扫描");
    }

    //样版 - 选择
    public void selectDevice(String address) {
        // Stays false when the address is not in bleList or the device is bonded, so Unity gets
        // "BleSelect&Fail".
        boolean bResult = false;
        // Stored even when no device matches, so a later disconnect of the previous device
        // compares against this new address.
        mAddress = address;
        // Only devices found by the current list-mode scan can be chosen, and only while in
        // BOND_NONE, so bonded devices are skipped. Success or Fail is reported either way.
        for (int i = 0; i < bleList.size(); i++) {
            BluetoothDevice d = bleList.get(i);
            if (!d.getAddress().equals(address)) continue;
            if (d.getBondState() != BluetoothDevice.BOND_NONE) continue;
            bResult = true;
            // The old client is released before connect() creates a new one, so two GATT clients
            // never stay open for the one field.
            if (mBluetoothGatt != null) mBluetoothGatt.close();
            mBluetoothGatt = null;
            mBluetoothDevice = d;
            stopBleScan();
            connect();
            break;
        }
        sendNativeMessage(MainActivity.MessageType.BleSelect, bResult);
    }

    //样版 - 输出
    public void sendHandler(String operation, boolean bInt) {
        byte[] b;
        if (bInt == true) {
            // Integer.parseInt throws NumberFormatException for text that is not a decimal int, so
            // nothing is written for such input.
            int number = Integer.parseInt(operation);
            b = Utils.intToByteArray(number);
        } else {
            // getBytes uses the platform default charset.
            b = operation.getBytes();
        }
        // Writes are dropped until setCharacteristic has found the write characteristic of service
        // ffe0.
        if (mWriteCharacteristic != null) writeCharacteristic(mWriteCharacteristic, b);
    }

    //样版 - 发现设备
    private void ScanDevice(BluetoothDevice device) {
        // Devices without a name are ignored in both modes.
        if (device == null || device.getName() == null) {
            showTxt("null");
            return;
        }
        //显示扫描到的设备的信息
        showTxt(device.getName());

        if (mDeviceName.isEmpty()) {
            // A device already listed sends nothing again, so Unity gets a new list only when a
            // new device appears.
            if (!bleList.contains(device)) {
                bleList.add(device);
                //通知
                String content = "";
                // The whole list is resent each time as entries "name,address,bondState,selected"
                // joined by ";", e.g. "A,AA:BB:CC:DD:EE:FF,10,false" for one unbonded device;
                // selected is "true" only for the object held in mBluetoothDevice.
                for (int i = 0; i < bleList.size(); i++) {
                    BluetoothDevice d = bleList.get(i);
                    content += String.format("%s,%s,%s,%s%s", d.getName(), d.getAddress(), d.getBondState(), mBluetoothDevice == d ? "true" : "false", (i < bleList.size() - 1 ? ";" : ""));
                }
                sendNativeMessage(MainActivity.MessageType.BleList, content);
            }
        } else {
            // Auto mode takes the first unbonded device whose name matches exactly. Stopping the
            // scan keeps later callbacks from starting a second connection, and the old client is
            // closed first, as in selectDevice.
            if (!device.getName().equals(mDeviceName)) return;
            if (device.getBondState() != BluetoothDevice.BOND_NONE) return;
            if (mBluetoothGatt != null) mBluetoothGatt.close();
            mBluetoothGatt = null;
            mBluetoothDevice = device;
            mAddress = device.getAddress();
            stopBleScan();
            connect();
        }
    }

    //样版 - 连接设备
    public boolean connect() {
        boolean bResult = false;
        if (mBluetoothDevice == null)
            // 错误
            showTxt("未发现设备");
        else {
            // autoConnect is false, so the link is attempted directly; the outcome arrives later
            // in onConnectionStateChange.
            mBluetoothGatt = mBluetoothDevice.connectGatt(MainActivity.Instance, false, mGattCallback);
            if (mBluetoothGatt != null) {
                //重连
                if (mBluetoothGatt.connect()) {
                    showTxt("连接成功");
                    bResult = true;
                } else {
                    showTxt("连接失败");
                }
            } else {
                // 错误
                showTxt("服务错误");
                bResult = false;
            }
        }
        return bResult;
    }

    //样版 - 设置新设备
    public void setCharacteristic(BluetoothGatt gatt) {
        // Called from onServicesDiscovered, after discovery succeeded, so getServices holds the
        // device's services.
        List<BluetoothGattService> services = gatt.getServices();
        // Cleared first, so a device without service ffe0 keeps nothing of an earlier link.
        mReadCharacteristic = null;
        mWriteCharacteristic = null;

        for (BluetoothGattService service : services) {
            // UUID.toString gives lowercase hex, which matches the lowercase constant.
            if (!service.getUuid().toString().equals(Service_UUID)) continue;
            //获取读特征值
            mReadCharacteristic = service.getCharacteristic(UUID.fromString(Read_UUID));
            //获取写特征值
            mWriteCharacteristic = service.getCharacteristic(UUID.fromString(Write_UUID));
            break;
        }
        if (mReadCharacteristic != null) {
            // Notification and read run 100 ms later on a Timer thread, outside this GATT
            // callback. The read is rejected while the descriptor write is pending, so
            // onDescriptorWrite reads again. The task cancels itself and its Timer after one run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    setCharacteristicNotification(mReadCharacteristic, true);
                    readCharacteristic(mReadCharacteristic);
                    this.cancel();
                    timer.cancel();
                }
            }, 100);
        }

        // Connect is reported even when service ffe0 is missing, in which case writes are dropped
        // and no notifications start.
        sendNativeMessage(MainActivity.MessageType.BleState, MainActivity.MessageType.Connect);
    }

    /**
     * 样版代码
     */
    //样版 - 监听
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanDevice(device);
        }
    };
    //样版 - 监听
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                showTxt("连接成功");

                //扫描可用服务
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                showTxt("断开连接");
                // Unity hears of the disconnect before any reconnect attempt starts.
                sendNativeMessage(MainActivity.MessageType.BleState, MainActivity.MessageType.Disconnect);
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                if (mBluetoothDevice != null) {
                    // Reconnects whenever the device still matches mAddress; a selectDevice call
                    // naming an address not in the list changes mAddress, so the next disconnect
                    // forgets the device instead.
                    if (mBluetoothDevice.getAddress().equals(mAddress)) {
                        showTxt("重新连接");
                        connect(); // 尝试重连
                    } else {
                        showTxt("断开连接");
                        mBluetoothDevice = null;
                    }
                } else {
                    showTxt("断开服务");
                }
            }
        }

        //监听 - 发现服务方法回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                showTxt("发现服务");
                setCharacteristic(gatt);
            } else {
                showTxt("服务状态" + status);
            }
        }

        //监听 - 特征值改变方法回调【单片机调用setCharacteristicNotification后会回调】
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            String str;
            // A value of exactly 20 bytes is sent as text under Key3; any other length goes as hex
            // under Key, e.g. a 4-byte value becomes "Key&" plus the hex from
            // Utils.bytesToHexString.
            if (value.length == 20) {
                str = new String(value);
                sendNativeMessage(MainActivity.MessageType.Key3, str);
            } else {
                str = Utils.bytesToHexString(value);
                sendNativeMessage(MainActivity.MessageType.Key, str);
            }
        }

        //监听 - 读特征值方法回调【单片机主动发送发送数据】plus：所有的数据都是字节，窗口显示字符需要做逆向转换
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            // Read results are always sent as hex under Key, whatever their length or status.
            String str = Utils.bytesToHexString(characteristic.getValue());
            sendNativeMessage(MainActivity.MessageType.Key, str);
        }

        //监听 - 写描述符方法回调
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs once per finished descriptor write, so a characteristic with several
            // descriptors is read several times.
            readCharacteristic(mReadCharacteristic);
        }

        //监听 - 写特征值方法回调【主机发送数据给单片机】
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }
    };

    //样版 - 读 IO设置
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            showTxt("蓝牙未初始化");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    //样版 - 特征值
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            showTxt("蓝牙未初始化");
            return;
        }
        // This only turns on local delivery to onCharacteristicChanged; the descriptor writes
        // below ask the device to send notifications.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        // Each descriptor of the characteristic gets ENABLE_NOTIFICATION_VALUE, whatever enabled
        // is.
        for (BluetoothGattDescriptor descriptor : descriptors) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    //样版 - 写 IO设置
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] ucData) {
        if (mBluetoothAdapter.isEnabled() == false) return;

        if (characteristic != null) {
            // The value is set on the characteristic object first, since writeCharacteristic sends
            // the value it holds.
            characteristic.setValue(ucData);
            if (mBluetoothAdapter != null && mBluetoothGatt != null) mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void showTxt(String content) {
        MainActivity.Instance.showTxt(content);
    }

    public void showToast(String content) {
        MainActivity.Instance.showToast(content);
    }

    //发
    public void sendNativeMessage(String type, boolean result) {
        // Maps the boolean to the Success or Fail content, e.g. "BleSelect&Success".
        sendNativeMessage(type, result == true ? MainActivity.MessageType.Success : MainActivity.MessageType.Fail);
    }

    public void sendNativeMessage(String type, String content) {
        MainActivity.Instance.sendNativeMessage(type, content);
    }
}
