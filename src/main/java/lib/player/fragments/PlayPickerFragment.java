/*
 * Shows a dialog listing the cast devices found on the network, lets the user pick one, and
 * reports the outcome through onPicked. onCreateView starts discovery and calls load(), which
 * builds the list adapter and wires the buttons, all sharing one TaskCompletionSource. That task
 * is completed by a successful connectService, by the disconnect button (with null) or by the
 * local-playback button, and its result is passed to onPicked. A subscription to device-change
 * events rebuilds the shared connectables list, refreshes the adapter and the Wi-Fi labels, and
 * restarts the progress bar. onDestroyView stops discovery and clears that subscription.
 */
package lib.player.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.player.LocalDevice;
import lib.player.Player;
import lib.player.R;
import lib.player.casting.CastUtil;
import lib.player.casting.Connectable;
import lib.player.casting.ConnectableManager;
import lib.player.casting.DiscoveryUtil;
import lib.player.casting.airplay.AirPlayPairing;
import lib.utils.NetworkUtil;
import lib.utils.PermissionUtil;
import lib.utils.Utils;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class PlayPickerFragment extends CustomDialogFragment {

    static final String TAG = PlayPickerFragment.class.getSimpleName();
    protected View _view;
    ArrayAdapter adapter;
    protected ListView listView;
    protected Button button_custom;
    /**
     * Sorted snapshot of the manager's connectables, which the adapter reads by position and whose
     * size getCount returns; updateConnectables rebuilds it in place, so the adapter never needs a
     * new list.
     */
    CopyOnWriteArrayList<Connectable> connectables = new CopyOnWriteArrayList<>();

    CompositeSubscription compositeSubscription = new CompositeSubscription();
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    protected Button button_report;

    /**
     * Static, so it is shared by every instance; it is read when pairing an Apple TV, and this
     * class does not assign it.
     */
    public static String airPlayAuthToken;
    public Action1<Connectable> onPicked;

    /**
     * Empty hook that receives the result of AirPlay pairing; it runs after connectService has
     * already been started for the device.
     */
    protected void onAirPlayTokenAuthenticated(String airPlayAuthToken) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setStyle(STYLE_NO_TITLE, R.style.AppThemeDarkDialog);

        // Discovery runs only while the view exists, because onDestroyView stops it.
        DiscoveryUtil.INSTANCE.start();

        _view = inflater.inflate(R.layout.fragment_play_picker, container, false);

        listView = _view.findViewById(R.id.listView);

        button_custom = _view.findViewById(R.id.button_custom);
        button_custom.setVisibility(View.GONE);

        // The continuation runs once the task from load() completes; after the disconnect button
        // it hands null to onPicked. If a connection fails, the task is left incomplete and
        // onPicked is not called.
        load().continueWith(task -> {
            if (onPicked != null) {
                onPicked.call(task.getResult());
            }
            return null;
        });

        button_report = _view.findViewById(R.id.button_report);
        button_report.setOnClickListener(v -> new ErrorConnectionReportFragment().show(getActivity().getSupportFragmentManager(), "ErrorConnectionReportFragment"));

        // A stream error becomes one last item, a blank device (RxJava 2 takes no null), that
        // refreshes the list before the stream ends. Each change re-sorts the list and restarts
        // the 5 s progress indicator.
        compositeDisposable.add(DiscoveryUtil.INSTANCE.getOnDevicesChanged()
                .onBackpressureDrop()
                .onErrorReturn(e -> {
                    return new ConnectableDevice();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devicesChanged -> {
                    showProgresses(5000);
                    updateConnectables();
                    updateWifiName();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    showIfNoDevices();
                }));

        return _view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the disposable stops device-change callbacks, which would otherwise touch the
        // views of a destroyed layout.
        DiscoveryUtil.INSTANCE.stop();

        if (compositeSubscription != null)
            compositeSubscription.unsubscribe();

        compositeDisposable.clear();
    }

    private Task<Connectable> load() {
        // This single source is captured by every row click and button handler, so the first of
        // them to complete it decides what onPicked receives.
        final TaskCompletionSource<Connectable> taskCompletionSource = new TaskCompletionSource();
        final Activity activity = getActivity();

        // The list is filled before the adapter is created, so its first getCount already sees any
        // devices that are known.
        showProgresses(5000);
        updateConnectables();
        updateWifiName();

        adapter = new ArrayAdapter<Connectable>(activity, R.layout.item_cast_device) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is ignored, so each row's
                // click listener captures exactly the connectable at its position.
                View view = activity.getLayoutInflater().inflate(R.layout.item_cast_device, null);
                final Connectable connectable = connectables.get(position);
                TextView text_title = view.findViewById(R.id.text_title);
                TextView text_service = view.findViewById(R.id.text_service);
                text_title.setText(connectable.getDevice().getFriendlyName());
                text_service.setText("" + connectable.getService().getServiceName());
                view.setOnClickListener(v -> {
                    Log.i(TAG, "view.setOnClickListener: " + connectable.getDevice());
                    // Any playback in progress is stopped before switching to another target.
                    if (Player.IsPlaying()) {
                        Player.Stop();
                    }
                    // Apple TV devices pair through AirPlay first. continueWith also runs when
                    // pairing faults, so connectService is attempted either way.
                    if (connectable.isAppleTV()) {
                        AirPlayPairing.authenticate(getActivity(), connectable.getDevice(), airPlayAuthToken)
                                .continueWith(task -> {
                                    connectService(activity, connectable, taskCompletionSource);
                                    onAirPlayTokenAuthenticated(task.getResult());
                                    return null;
                                });
                    } else {
                        connectService(activity, connectable, taskCompletionSource);
                    }
                });
                ImageView image_thumbnail = view.findViewById(R.id.image_thumbnail);

                // The first matching type check picks the icon, so a device that matches several
                // checks gets the earliest one in this order.
                if (connectable.isChromeCast()) {
                    image_thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_chromecast));
                } else if (connectable.isFireTV()) {
                    image_thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_firetv));
                } else if (connectable.isRoku()) {
                    image_thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_roku));
                } else if (connectable.isDLNA()) {
                    image_thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_dlna));
                } else if (connectable.isAppleTV()) {
                    image_thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_airplay));
                } else {
                    image_thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_mr_button_connected_22_light));
                }

                // Rows are always new views, so only the current connectable needs its background
                // set and no row needs resetting.
                if (connectableMgr.isCurrent(connectable)) {
                    view.setBackgroundResource(R.drawable.bg_list_item_active);
                }

                ImageButton button_reboot = view.findViewById(R.id.button_reboot);
                button_reboot.setVisibility(View.GONE);
                return view;
            }

            @Override
            public int getCount() {
                return connectables.size();
            }

        };

        listView.setAdapter(adapter);

        _view.findViewById(R.id.button_rescan).setOnClickListener(view -> {

            // Rescan waits 10 s and Wi-Fi reset waits 15 s before the buttons are re-enabled,
            // against 5 s for an ordinary device change.
            showProgresses(10000);
            connectableMgr.disconnect();
            DiscoveryUtil.INSTANCE.start();
            updateWifiName();
        });


        _view.findViewById(R.id.button_reset_wifi).setOnClickListener(view -> {
            showProgresses(15000);
            connectableMgr.disconnect();
            CastUtil.resetWifi();
            updateWifiName();
        });

        _view.findViewById(R.id.button_open_wifi).setOnClickListener(view -> {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });


        _view.findViewById(R.id.button_disconnect).setOnClickListener(view -> {
            connectableMgr.disconnect();
            // The current connectable is cleared and the task completes with null, which the
            // caller receives as "no device".
            connectableMgr.setCurrentConnectable(null);
            taskCompletionSource.trySetResult(null);
            dismissDialog();
        });


        Button button_local = _view.findViewById(R.id.button_play_local);

        // Local playback is offered only from API 20 upward; on older devices the button is
        // hidden.
        if (Build.VERSION.SDK_INT > 19) {
            button_local.setOnClickListener(v -> {
                Player.Stop();
                connectableMgr.disconnect();
                connectableMgr.setCurrentConnectable(new LocalDevice());
                taskCompletionSource.trySetResult(connectableMgr.getCurrentConnectable());
                dismissDialog();
            });
        } else {
            button_local.setVisibility(View.GONE);
        }

        if (connectableMgr.getCurrentConnectable() instanceof LocalDevice) {
            button_local.setBackgroundResource(R.drawable.bg_list_item_active);
        }

        showIfNoDevices();

        return taskCompletionSource.getTask();
    }

    /**
     * A connect counts as successful only when the task did not fault and returned true; the
     * caller then gets the manager's current connectable, not the row's object. On failure a toast
     * is shown and the dialog closes with the task still incomplete.
     */
    private void connectService(final Activity activity, final Connectable connectable, final TaskCompletionSource<Connectable> taskCompletionSource) {
        connectableMgr.connect(connectable)
                .continueWith(task -> {
                    if (!task.isFaulted() && task.getResult()) {
                        taskCompletionSource.setResult(connectableMgr.getCurrentConnectable());
                        // The loading dialog shows on this activity while media loads on the device.
                        CastLoadingFragment.Companion.unregister();
                        CastLoadingFragment.Companion.register(activity);
                        alertIfWebOs();
                        dismissDialog();
                    } else {
                        Utils.toast(activity, getString(R.string.toast_could_not_connect));
                        dismissDialog();
                    }
                    return null;
                });
    }

    /**
     * It is used only inside methods, which run after construction, so declaring it below them is
     * harmless.
     */
    ConnectableManager connectableMgr = ConnectableManager.INSTANCE;

    // refill the list with a sorted copy of the known connectables
    void updateConnectables() {
        connectables.clear();
        // Arrays.sort on an Object[] uses natural ordering, so each Connectable must be
        // Comparable; otherwise a ClassCastException is thrown.
        Object[] sorted = connectableMgr.getConnectables().toArray();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            connectables.add(i, (Connectable) sorted[i]);
        }
    }

    void updateWifiName() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // Posted to the UI thread because it writes to views.
        activity.runOnUiThread(() -> {

            WifiInfo wifiInfo = NetworkUtil.getWifiInfo(getContext());
            if (wifiInfo != null) {
                TextView text_title = _view.findViewById(R.id.text_title);
                TextView text_info1 = _view.findViewById(R.id.text_info1);
                // An IP address of 0 means no Wi-Fi connection. When location permission is
                // missing on newer APIs, the SSID cannot be read, so ": {0}" is removed from the
                // message instead of being filled in.
                if (wifiInfo.getIpAddress() == 0 && !isOnPieAndNoPermission()) {
                    text_title.setText("WIFI is OFF");
                } else if (isOnPieAndNoPermission()) {
                    text_info1.setText(getString(R.string.text_play_picker_msg_1).replace(": {0}", ""));
                } else {
                    text_title.setText(wifiInfo.getSSID());
                    text_info1.setText(getString(R.string.text_play_picker_msg_1).replace("{0}", "" + wifiInfo.getSSID()));
                }
                TextView text_info2 = _view.findViewById(R.id.text_info2);
                // This text gets the SSID in every branch, including the permission case.
                text_info2.setText(getString(R.string.text_play_picker_msg_2).replace("{0}", "" + wifiInfo.getSSID()));
            }

        });
    }

    void alertIfWebOs() {
        try {
            // The warning appears only when the manager reports webOS and the current device also
            // has a DLNA service. Any exception, such as a detached activity, is ignored.
            if (connectableMgr.isOnWebOs() && CastUtil.hasDLNAService(connectableMgr.getCurrentConnectableDevice())) {
                getActivity().runOnUiThread(() -> {
                    new MaterialDialog.Builder(getActivity())
                            .iconRes(R.drawable.ic_dlna)
                            .title(R.string.text_webos_warning)
                            .content(R.string.text_webos_warning_content)
                            .positiveText("Ok")
                            .show();
                });
            }
        } catch (Exception ex) {
        }
    }

    boolean isOnPieAndNoPermission() {
        // Checks API 27 (O_MR1) or newer together with a missing coarse-location permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !PermissionUtil.INSTANCE.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }


    /**
     * Each call schedules its own re-enable timer. For example, a 10 s rescan followed 1 s later
     * by a device change (5 s) re-enables the buttons at 6 s, because the earlier timer wins.
     */
    void showProgresses(int ms) {
        Button button_rescan = _view.findViewById(R.id.button_rescan);
        button_rescan.setEnabled(false);
        Button button_reset_wifi = _view.findViewById(R.id.button_reset_wifi);
        button_reset_wifi.setEnabled(false);
        SmoothProgressBar progress_bar = _view.findViewById(R.id.progress_bar);
        progress_bar.setVisibility(View.VISIBLE);

        // The continuation touches views, so it runs on the UI thread executor.
        Task.delay(ms).continueWith(task -> {
            button_rescan.setEnabled(true);
            button_reset_wifi.setEnabled(true);
            progress_bar.setVisibility(View.GONE);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }


    protected Task<List<Class<? extends DeviceService>>> openScanForDevices(List<Class<? extends DeviceService>> selectedServices) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        DevicesToScanFragment fragment = new DevicesToScanFragment();
        // The selection is handed over through a static field, so it is shared with every
        // DevicesToScanFragment.
        DevicesToScanFragment.selectedServices = selectedServices;
        // The returned task completes with whatever list the picker passes to onDone.
        fragment.onDone = services -> {
            taskCompletionSource.trySetResult(services);
        };
        fragment.show(getActivity().getSupportFragmentManager(), "DevicesToScanFragment");
        return taskCompletionSource.getTask();
    }

    /**
     * Exactly one hint is visible: info2 when the list is empty, info1 otherwise.
     */
    private void showIfNoDevices() {
        TextView text_info2 = _view.findViewById(R.id.text_info2);
        text_info2.setVisibility(connectables.size() == 0 ? View.VISIBLE : View.GONE);
        TextView text_info1 = _view.findViewById(R.id.text_info1);
        text_info1.setVisibility(connectables.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The fragment is removed with a transaction; commit() is asynchronous, so the removal takes
     * effect later.
     */
    void dismissDialog() {
        getActivity().getSupportFragmentManager()
                .beginTransaction().remove(PlayPickerFragment.this).commit();
    }
}
