/*
 * Hosts the Unity player, loads the native library "galaxy" and owns the BleManager, and bridges
 * string messages of the form "type&content" both ways. Unity calls getNativeMessage, which splits
 * the text and sends each type to the dialog and toast helpers or to BleManager. BleManager
 * reports back through sendNativeMessage, which joins type and content and passes them to Unity.
 * The static Instance, set during onCreate, is how BleManager reaches the activity, so no BLE call
 * works before onCreate.
 */
package com.norlarex.galaxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    private String mContent = "";
    private boolean mIsShow = false;
    public BleManager mBleManager;
    public static MainActivity Instance;
    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    private static final int REQUEST_CODE_BLUETOOTH_ON = 1313;
    private static final int BLUETOOTH_DISCOVERABLE_DURATION = 250;
    private static final int ACCESS_LOCATION = 1001;

    static {
        // Runs when the class is first loaded and loads libgalaxy.so, where stringFromJNI is
        // implemented; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("galaxy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void showToast(final String message) {
        // Toasts must be shown from the UI thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getStringFromJNI() {
        return stringFromJNI();
    }

    public static String getString() {
        return "This is a Plugin's content!";
    }


    private void init() {
        // Instance must be set before BleManager is built, because its constructor reads it.
        Instance = this;
        mBleManager = new BleManager();
    }

    public void showTxt(Object obj) {
    }

    public void showTxt(String str) {
    }

    public void showAlert(final String content) {
        // Unity calls from its own thread, so the dialog is built on the UI thread. Any earlier
        // dialog is dismissed before the new one shows. The new one can only be closed with Ok.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) mDialog.dismiss();

                mBuilder = new AlertDialog.Builder(MainActivity.this);
                mBuilder.setTitle("").setMessage(content)
                        // 添加确定按钮
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                mBuilder.setCancelable(false);
                mDialog = mBuilder.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the enable request starts a scan; if the user declines,
        // nothing happens.
        switch (resultCode) {
            case RESULT_OK: {
                // This request code must equal the one BleManager.openBluetooth passes to
                // startActivityForResult.
                if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
                    // Stopping first replaces any running scan, and startBleScan clears the old
                    // list.
                    mBleManager.stopBleScan();
                    mBleManager.startBleScan();
                }
            }
            break;
            default:
                break;
        }
    }

    public void getNativeMessage(String obj) {
        showTxt(obj);
        // The message needs an "&". "BleSelect&AA:BB:CC:DD:EE:FF" yields type BleSelect and the
        // address; "StartScan&" yields empty content, as the limit -1 keeps trailing empty
        // strings. Content holding another "&" is cut at it.
        String[] lStr = obj.split("&", -1);
        String type = lStr[0];
        String content = lStr[1];
        getNativeMessage(type, content);
    }

    public void getNativeMessage(String type, String content) {
        // Alert and toast are checked apart from the BLE chain, so they work even when mBleManager
        // is null.
        if (type.equals(MessageType.ShowAlert) == true) {
            showAlert(content);
        } else if (type.equals(MessageType.ShowToast) == true) {
            showToast(content);
        }
        if (mBleManager != null) {
            if (type.equals(MessageType.BleOpen) == true) {
                // Passing "" puts ScanDevice in list mode and clears any name set by
                // BleAutoSelect.
                mBleManager.openBluetooth("");
            } else if (type.equals(MessageType.BleClose) == true) {
                mBleManager.closeBluetooth();
            } else if (type.equals(MessageType.BleStartScan) == true) {
                mBleManager.startBleScan();
            } else if (type.equals(MessageType.BleStopScan) == true) {
                mBleManager.stopBleScan();
            } else if (type.equals(MessageType.BleList) == true) {
                // Same as BleOpen, but the scan is restarted at once, because no activity result
                // arrives when Bluetooth is already on.
                mBleManager.openBluetooth("");
                mBleManager.stopBleScan();
                mBleManager.startBleScan();
            } else if (type.equals(MessageType.BleSelect) == true) {
                mBleManager.selectDevice(content);
            } else if (type.equals(MessageType.BleWriteNumber) == true) {
                mBleManager.sendHandler(content, true);
            } else if (type.equals(MessageType.BleWriteString) == true) {
                mBleManager.sendHandler(content, false);
            } else if (type.equals(MessageType.BleAutoSelect) == true) {
                // The content is the exact device name; the restarted scan connects to the first
                // unbonded device with that name.
                mBleManager.openBluetooth(content);
                mBleManager.stopBleScan();
                mBleManager.startBleScan();
            }
        } else {
            // InitBle is handled only when no BleManager exists.
            if (type.equals(MessageType.InitBle) == true) {
                if (mBleManager == null) mBleManager = new BleManager();
            }
        }
    }

    /**
     * Holds the strings used both as message types and as content values; Unity must send the
     * values, e.g. "OpenBle" for BleOpen and "CloseBle" for BleClose.
     */
    public class MessageType {
        public static final String BleState = "BleState";
        public static final String Connect = "Connect";
        public static final String Disconnect = "Disconnect";

        public static final String BleOpen = "OpenBle";
        public static final String BleClose = "CloseBle";
        public static final String BleStartScan = "StartScan";
        public static final String BleStopScan = "StopScan";
        public static final String BleList = "BleList";
        public static final String BleSelect = "BleSelect";

        public static final String Success = "Success";
        public static final String Fail = "Fail";
        public static final String On = "On";
        public static final String Off = "Off";

        public static final String Key = "Key";
        public static final String Key2 = "Key2";
        public static final String Key3 = "Key3";

        public static final String BleWriteNumber = "BleWriteNumber";
        public static final String BleWriteString = "BleWriteString";

        public static final String BleAutoSelect = "BleAutoSelect";
        public static final String InitBle = "InitBle";

        public static final String ShowAlert = "ShowAlert";
        public static final String ShowToast = "ShowToast";

        public static final String Init = "Init";
        public static final String InitSpeech = "InitSpeech";

        public static final String Asr = "Asr";
        public static final String AsrState = "AsrState";
        public static final String AsrStartWakeup = "AsrStartWakeup";
        public static final String AsrStopWakeup = "AsrStopWakeup";
        public static final String AsrTriggerWakeup = "AsrTriggerWakeup";
        public static final String AsrShortSpeech = "AsrShortSpeech";
        public static final String AsrLongSpeech = "AsrLongSpeech";
        public static final String AsrStopSpeech = "AsrStopSpeech";
        public static final String AsrCancelSpeech = "AsrCancelSpeech";

        public static final String Tts = "Tts";
        public static final String TtsState = "TtsState";
        public static final String TtsStartSynthesize = "TtsStartSynthesize";
        public static final String TtsCancelSynthesize = "TtsCancelSynthesize";
    }

    /**
     * A String argument takes the String overload, which is more specific; other objects are
     * turned into text with toString.
     */
    public void sendNativeMessage(String type, Object obj) {
        sendNativeMessage(type, obj.toString());
    }

    public void sendNativeMessage(String type, String content) {
        // E.g. type BleState and content Connect give "BleState&Connect", which goes to the
        // GetNativeMessage method of the Unity GameObject named "SDK".
        String str = String.format("%s&%s", type, content);
        UnityPlayer.UnitySendMessage("SDK", "GetNativeMessage", str);
    }

    public native String stringFromJNI();
}
