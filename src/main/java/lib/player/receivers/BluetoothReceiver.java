/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into events on one static RxJava
 * PublishSubject. register first drops any earlier registration of the shared receiver, then
 * registers it for both actions and returns the subject. Each broadcast is wrapped with its device
 * and action string and pushed to subscribers. Because the receiver and subject are static, every
 * caller shares the same stream.
 */
package lib.player.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.subjects.PublishSubject;

public class BluetoothReceiver {
    static PublishSubject<BluetoothAction> OnConnectionChanged = PublishSubject.create();
    static BroadcastReceiver _bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothAction bluetoothAction = new BluetoothAction();
            bluetoothAction.bluetoothDevice = device;
            bluetoothAction.action = action;
            OnConnectionChanged.onNext(bluetoothAction);
        }
    };

    public static PublishSubject<BluetoothAction> register(Context context) {
        // Unregistering first means repeated register calls start again from no registration.
        unregister(context);

        context.registerReceiver(_bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(_bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        return OnConnectionChanged;
    }

    public static void unregister(Context context) {
        try {
            // unregisterReceiver throws when the receiver is not registered, and any exception is
            // ignored, so this can be called before register.
            context.unregisterReceiver(_bluetoothReceiver);
        } catch (Exception e) {
        }
    }

    public static class BluetoothAction {
        public BluetoothDevice bluetoothDevice;
        public String action;
    }
}
