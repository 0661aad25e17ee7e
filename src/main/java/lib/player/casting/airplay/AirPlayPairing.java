/*
 * Gets a working AirPlay auth token for a device. It first tries the given token, and if
 * authentication fails it runs PIN pairing with a new token through an input dialog. authenticate
 * shows a short progress dialog and does the network work on a background thread. It then
 * completes a TaskCompletionSource with the token that worked, or with an error. The static
 * AirPlayHttpConnection.authToken is shared state and is overwritten with each token put to use.
 */
package lib.player.casting.airplay;

import android.app.Activity;
import android.text.InputType;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.airplay.AirPlayHttpConnection;
import com.connectsdk.service.airplay.auth.AirPlayAuth;

import java.net.InetSocketAddress;

public class AirPlayPairing {

    /**
     * Returns at once. A null authToken makes a fresh one be generated, and the task resolves
     * later on a background thread, either directly or after the user submits the PIN.
     */
    public static Task<String> authenticate(Activity activity, ConnectableDevice connectableDevice, String authToken) {
        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();


        showProgress(activity);

        Task.callInBackground(() -> {
            AirPlayHttpConnection.authToken = authToken;
            if (AirPlayHttpConnection.authToken == null) {
                AirPlayHttpConnection.authToken = AirPlayAuth.generateNewAuthToken();
            }
            // Connects to the device IP on port 7000 with the current token. The result of
            // authenticate() is closed straight away because only success or failure matters here.
            AirPlayAuth airPlayAuth = new AirPlayAuth(new InetSocketAddress(connectableDevice.getIpAddress(), 7000), AirPlayHttpConnection.authToken);
            try {
                airPlayAuth.authenticate().close();

                // The stored or generated token authenticated without pairing, so it is returned
                // unchanged.
                tcs.setResult(AirPlayHttpConnection.authToken);
            } catch (Exception e) {
                // stored token was rejected: pair again with a fresh token
                final String authTokenLocal = AirPlayAuth.generateNewAuthToken();
                airPlayAuth = new AirPlayAuth(new InetSocketAddress(connectableDevice.getIpAddress(), 7000), authTokenLocal);


                final AirPlayAuth finalAirPlayAuth = airPlayAuth;
                // startPairing runs before the dialog opens, and doPairing later uses this same
                // instance, so the entered PIN belongs to this pairing attempt.
                airPlayAuth.startPairing();

                // Dialogs must be built on the UI thread, so this hops off the background task
                // through UI_THREAD_EXECUTOR.
                Task.call(() -> {
                    new MaterialDialog.Builder(activity)
                            .title("Enter Pin shown on Apple TV:")
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input(null, "", (dialog, input) -> Task.callInBackground(() -> {
                                try {

                                    finalAirPlayAuth.doPairing("" + input);
                                    finalAirPlayAuth.authenticate().close();

                                    // The shared static token switches to the new one only after
                                    // it has authenticated.
                                    AirPlayHttpConnection.authToken = authTokenLocal;
                                    tcs.setResult(authTokenLocal);
                                } catch (Exception ae) {
                                    ae.printStackTrace();

                                    // A wrong PIN or a failed authentication fails the returned
                                    // task with that exception.
                                    tcs.setError(ae);
                                }
                                return null;
                            }))
                            .show();


                    return null;
                }, Task.UI_THREAD_EXECUTOR);

            }


            return null;
        }).continueWith(task -> {
            // Fails the returned task when the device can't be reached or won't start pairing.
            if (task.isFaulted()) tcs.trySetError(task.getError());
            return null;
        });


        return tcs.getTask();
    }


    static void showProgress(Activity activity) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(activity)
                .content("please wait...")
                .progress(true, 0)
                .show();
        // Dismisses after a fixed 2000 ms, whether or not authentication has finished.
        Task.delay(2000).continueWith(task -> {

            materialDialog.dismiss();

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }


}
