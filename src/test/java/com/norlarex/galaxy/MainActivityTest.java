/*
 * Drives MainActivity under Robolectric by sending it Unity-style "type&content" strings through
 * getNativeMessage. It checks the results on the shadow Bluetooth adapter, devices and GATT
 * objects, on dialogs and toasts, and on what reached the "Unity" log tag. start() runs before
 * each test and sets the shared activity and adapter fields. peripheral() sets notify, which the
 * data test reads later. A scan callback exists only after a "BleList&" message has started a
 * scan, so helpers send it before calling advertise.
 */
package com.norlarex.galaxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private MainActivity activity;
    private ShadowBluetoothAdapter adapter;
    /**
     * Holds the ffe1 characteristic of the most recent peripheral() call; tests set its value
     * before firing change or read callbacks.
     */
    private BluetoothGattCharacteristic notify;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so whatever onCreate
        // assigns, such as Instance and mBleManager, exists before any test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter());
        // With the adapter on, OpenBle sends no enable request; tests that need the request switch
        // the adapter off themselves.
        adapter.setEnabled(true);
    }

    /** What Unity received, as "type&content". */
    private static List<String> unity() {
        List<String> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // UnitySendMessage logs "gameObject methodName message", so removing the "SDK
            // GetNativeMessage " prefix leaves only the message sent to Unity.
            got.add(item.msg.replace("SDK GetNativeMessage ", ""));
        }
        return got;
    }

    private static String last() {
        List<String> got = unity();
        // Throws if nothing was sent to Unity, so call it only after an action that reports.
        return got.get(got.size() - 1);
    }

    private static BluetoothDevice device(String name, String address, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void advertise(BluetoothDevice device) {
        // The list is copied because a callback can stop the scan while it runs, as auto-select
        // does, which would change the list under the loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            // The signal strength and scan record are fixed, and none of the asserted list entries
            // carry them.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** A peripheral with service ffe0: ffe1 notifies and reads, ffe2 takes writes. */
    private BluetoothDevice peripheral(String address) {
        BluetoothDevice device = device("Band", address, BluetoothDevice.BOND_NONE);
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // The interceptor runs for every GATT the device opens, so a reconnect after a drop
        // discovers the same service again.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        return device;
    }

    private static UUID uuid(String id) {
        // Expands a 16-bit id onto the Bluetooth base UUID; for example "2902" becomes
        // 00002902-0000-1000-8000-00805f9b34fb, the standard client configuration descriptor.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Lists and selects a peripheral, then waits for the Timer that enables ffe1 notifications. */
    private BluetoothGatt link(BluetoothDevice device) throws InterruptedException {
        activity.getNativeMessage("BleList&-");
        advertise(device);
        activity.getNativeMessage("BleSelect&" + device.getAddress());
        // The first GATT is the one this selection opened; a later drop adds more to the list.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Notifications are enabled from a Timer on another thread, so this polls up to 100 times,
        // 20 ms apart, about two seconds in all.
        for (int i = 0; i < 100 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) Thread.sleep(20);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        return gatt;
    }

    @Test
    public void startSetsInstanceAndBleManager() {
        assertSame(activity, MainActivity.Instance);
        assertNotNull(activity.mBleManager);
    }

    @Test
    public void alertShowsFromUnitysThreadAndReplacesTheLast() throws InterruptedException {
        // The alert is requested from a non-main thread, and idling the main looper runs whatever
        // work that request posted.
        Thread unity = new Thread(() -> activity.getNativeMessage("ShowAlert&First"));
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        activity.getNativeMessage("ShowAlert&Second");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A second alert dismisses the first, so only one is shown at a time.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("Second", shadowOf(second).getMessage());
        assertEquals("Ok", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void toastShowsTheText() {
        activity.getNativeMessage("ShowToast&Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void openBleAsksToEnableAndScansOnOk() {
        adapter.setEnabled(false);
        activity.getNativeMessage("OpenBle&-");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1313, request.requestCode);
        // Feeding RESULT_OK back to onActivityResult is what starts the scan, giving exactly one
        // callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, adapter.getLeScanCallbacks().size());
    }

    @Test
    public void openBleAsksNothingWhenOnAndCancelStartsNoScan() {
        activity.getNativeMessage("OpenBle&-");
        // No request is queued while the adapter is on; only the second call below, with it off,
        // queues one.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        adapter.setEnabled(false);
        activity.getNativeMessage("OpenBle&-");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void closeBleCancelsDiscoveryAndDisables() {
        BluetoothAdapter real = activity.getSystemService(BluetoothManager.class).getAdapter();
        real.startDiscovery();
        activity.getNativeMessage("CloseBle&-");
        // CloseBle cancels the discovery started above and leaves the manager reporting Bluetooth
        // as off.
        assertFalse(real.isDiscovering());
        assertFalse(activity.mBleManager.getBleState());
    }

    @Test
    public void startScanClearsTheListAndStopScanStops() {
        BluetoothDevice band = device("Band", A, BluetoothDevice.BOND_NONE);
        activity.getNativeMessage("BleList&-");
        advertise(band);
        activity.getNativeMessage("StartScan&");
        // The same device is reported again after StartScan, so the scan began with an emptied
        // list; otherwise this repeat would be dropped as in the next test.
        advertise(band);
        // Each entry reads name,address,bond state,false; 10 is BluetoothDevice.BOND_NONE.
        assertEquals(Arrays.asList("BleList&Band," + A + ",10,false", "BleList&Band," + A + ",10,false"), unity());
        activity.getNativeMessage("StopScan&");
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bleListResendsTheWholeListForEachNewNamedDevice() {
        activity.getNativeMessage("BleList&-");
        advertise(device("Band", A, BluetoothDevice.BOND_NONE));
        advertise(device("Band", A, BluetoothDevice.BOND_NONE));
        advertise(device(null, "AA:BB:CC:DD:EE:03", BluetoothDevice.BOND_NONE));
        advertise(device("Tag", B, BluetoothDevice.BOND_BONDED));
        // The whole list is resent, joined by ";", and the bonded device shows 12, BOND_BONDED.
        assertEquals(Arrays.asList("BleList&Band," + A + ",10,false",
                "BleList&Band," + A + ",10,false;Tag," + B + ",12,false"), unity());
    }

    @Test
    public void bleSelectConnectsAListedUnbondedDevice() {
        BluetoothDevice band = device("Band", A, BluetoothDevice.BOND_NONE);
        activity.getNativeMessage("BleList&-");
        advertise(band);
        activity.getNativeMessage("BleSelect&" + A);
        assertEquals("BleSelect&Success", last());
        assertEquals(1, shadowOf(band).getBluetoothGatts().size());
        // Selecting a device also stops the scan.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bleSelectFailsForUnknownAddressAndBondedDevice() {
        BluetoothDevice tag = device("Tag", B, BluetoothDevice.BOND_BONDED);
        activity.getNativeMessage("BleList&-");
        advertise(tag);
        // A is never advertised, so it fails; B is listed but bonded, so it also fails and opens
        // no GATT.
        activity.getNativeMessage("BleSelect&" + A);
        assertEquals("BleSelect&Fail", last());
        activity.getNativeMessage("BleSelect&" + B);
        assertEquals("BleSelect&Fail", last());
        assertTrue(shadowOf(tag).getBluetoothGatts().isEmpty());
    }

    @Test
    public void bleAutoSelectConnectsFirstUnbondedDeviceWithTheName() {
        BluetoothDevice other = device("Tag", "AA:BB:CC:DD:EE:03", BluetoothDevice.BOND_NONE);
        BluetoothDevice bonded = device("Band", B, BluetoothDevice.BOND_BONDED);
        BluetoothDevice band = device("Band", A, BluetoothDevice.BOND_NONE);
        // Auto-select is sent before any advertisement, so it starts its own scan; the name must
        // match and the device must be unbonded.
        activity.getNativeMessage("BleAutoSelect&Band");
        advertise(other);
        advertise(bonded);
        advertise(band);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(bonded).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(band).getBluetoothGatts().size());
        // Only the third advertisement matches; it connects once and stops the scan.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void linkReportsConnectAndRetriesAfterADrop() throws Exception {
        BluetoothDevice band = peripheral(A);
        ShadowBluetoothGatt gatt = shadowOf(link(band));
        assertTrue(unity().contains("BleState&Connect"));

        int before = unity().size();
        // A drop reports Disconnect, closes the old GATT and opens a second one at once, which
        // reports Connect again.
        gatt.getGattCallback().onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("BleState&Disconnect", "BleState&Connect"), unity().subList(before, unity().size()));
        assertTrue(gatt.isClosed());
        assertEquals(2, shadowOf(band).getBluetoothGatts().size());
    }

    @Test
    public void dataInComesAsKey3TextOrKeyHex() throws Exception {
        BluetoothGatt real = link(peripheral(A));
        ShadowBluetoothGatt gatt = shadowOf(real);
        // This 20-byte text arrives as Key3 with the text itself, while the 3-byte and 2-byte
        // values below arrive as Key with two lowercase hex digits per byte.
        notify.setValue("abcdefghijklmnopqrst".getBytes());
        gatt.getGattCallback().onCharacteristicChanged(real, notify);
        assertEquals("Key3&abcdefghijklmnopqrst", last());
        notify.setValue(new byte[]{0x0f, 0x10, (byte) 0xff});
        gatt.getGattCallback().onCharacteristicChanged(real, notify);
        assertEquals("Key&0f10ff", last());
        notify.setValue(new byte[]{0x01, 0x02});
        // A read of ffe1 is reported the same way as a notification.
        gatt.readIncomingCharacteristic(notify);
        assertEquals("Key&0102", last());
    }

    @Test
    public void writesGoToFfe2() throws Exception {
        ShadowBluetoothGatt gatt = shadowOf(link(peripheral(A)));
        activity.getNativeMessage("BleWriteNumber&258");
        // 258 is 0x0102, sent as four bytes, most significant first: 0, 0, 1, 2.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, gatt.getLatestWrittenBytes());
        activity.getNativeMessage("BleWriteString&hi");
        // Strings are written as their raw bytes, with no length prefix or terminator.
        assertArrayEquals("hi".getBytes(), gatt.getLatestWrittenBytes());
    }

    @Test
    public void pluginStringsComeFromJavaAndNativeCode() {
        assertEquals("This is a Plugin's content!", MainActivity.getString());
        assertEquals("This is a Plugin's native content!", activity.getStringFromJNI());
    }
}
