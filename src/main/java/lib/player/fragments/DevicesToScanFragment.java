/*
 * Dialog fragment that lists every service type from DiscoveryUtil with a switch per row, letting
 * the user pick which kinds of devices to scan for. Choices go into the static selectedServices
 * list, which outlives the fragment and is shared by all instances, so a reopened dialog shows
 * earlier picks. Done passes that same list to onDone and then closes. Cancel only closes, and
 * toggles already made stay, because each switch edits the list at once.
 */
package lib.player.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.WebOSTVService;

import java.util.ArrayList;
import java.util.List;

import lib.player.R;
import lib.player.casting.DiscoveryUtil;
import lib.player.casting.FireTVService;

import rx.functions.Action1;

public class DevicesToScanFragment extends CustomDialogFragment {

    final static String TAG = DevicesToScanFragment.class.getSimpleName();

    protected ListView listView;
    protected View _view;
    /**
     * Static and mutable. onDone receives this very list rather than a copy, so later toggles in
     * any instance change what a caller holds.
     */
    public static List<Class<? extends DeviceService>> selectedServices = new ArrayList<>();
    /**
     * Optional, and called with selectedServices only when Done is pressed.
     */
    public Action1<List<Class<? extends DeviceService>>> onDone;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_devices_to_scan, container, false);

        listView = _view.findViewById(R.id.listView);


        _view.findViewById(R.id.button_done).setOnClickListener(view -> {
            if (onDone != null) onDone.call(selectedServices);
            dismiss();
        });
        _view.findViewById(R.id.button_cancel).setOnClickListener(view -> {
            dismiss();
        });


        // Items are taken from DiscoveryUtil.INSTANCE.getDeviceServices() when the adapter is
        // built, while getCount reads that list again on each call.
        ArrayAdapter arrayAdapter = new ArrayAdapter<Class<? extends DeviceService>>(getContext(), R.layout.item_device_scan_selection, DiscoveryUtil.INSTANCE.getDeviceServices()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new row is inflated on every call and convertView is not reused, so no old
                // listeners carry over.
                View view = getLayoutInflater().inflate(R.layout.item_device_scan_selection, parent, false);
                Class service = getItem(position);


                TextView textView = view.findViewById(R.id.text_title);
                textView.setText(getTitle(service));
                ImageView imageView = view.findViewById(R.id.image_thumbnail);

                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_chromecast));
                imageView.setImageDrawable(getIcon(service));


                SwitchCompat checkBox = view.findViewById(R.id.check);
                // The starting state comes from the shared list, so rows show earlier selections.
                checkBox.setChecked(selectedServices.contains(service));

                // The switch toggles itself before this listener runs, so onChecked reads the new
                // state.
                checkBox.setOnClickListener(view1 -> {
                   onChecked(checkBox, service);
                });


                // Tapping elsewhere on the row flips the switch by hand and then records it the
                // same way as a direct tap.
                view.setOnClickListener(view1 -> {
                    checkBox.setChecked(!checkBox.isChecked());

                    onChecked(checkBox, service);


                });
                return view;
            }

            @Override
            public int getCount() {
                return DiscoveryUtil.INSTANCE.getDeviceServices().size();
            }
        };


        listView.setAdapter(arrayAdapter);


        return _view;
    }

    /**
     * Copies the switch state into selectedServices. Checked adds the class once, so checking
     * DLNAService twice leaves one entry. Unchecked removes it and does nothing if it is absent.
     */
    void onChecked(SwitchCompat checkBox, Class<? extends DeviceService> service) {
        if (checkBox.isChecked()) {
            if (!selectedServices.contains(service))
                selectedServices.add(service);
        } else {
            selectedServices.remove(service);
        }
    }

    /**
     * Matches exact classes to drawables. A subclass or any unlisted class gets the generic cast
     * icon.
     */
    Drawable getIcon(Class<? extends DeviceService> service) {

        if (service.equals(CastService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_chromecast);
        } else if (service.equals(FireTVService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_firetv);
        } else if (service.equals(RokuService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_roku);
        } else if (service.equals(WebOSTVService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_web_os);
        } else if (service.equals(NetcastTVService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_netcast);
        } else if (service.equals(DLNAService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_dlna);
        } else if (service.equals(DIALService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_dial);
        } else if (service.equals(AirPlayService.class)) {
            return getContext().getResources().getDrawable(R.drawable.ic_airplay);
        } else {
            return getContext().getResources().getDrawable(R.drawable.ic_cast_black_24dp);
        }
    }

    /**
     * Display names use the same exact-class checks as getIcon, and anything else shows "Unknown".
     */
    String getTitle(Class<? extends DeviceService> service) {
        if (service.equals(CastService.class)) {
            return "Chromecast";
        } else if (service.equals(FireTVService.class)) {
            return "Amazon FireTV";
        } else if (service.equals(RokuService.class)) {
            return "Roku";

        } else if (service.equals(AirPlayService.class)) {
            return "Apple TV AirPlay";
        } else if (service.equals(WebOSTVService.class)) {
            return "WebOS";
        } else if (service.equals(NetcastTVService.class)) {
            return "Netcast";
        } else if (service.equals(DLNAService.class)) {
            return "DLNA";
        } else if (service.equals(DIALService.class)) {
            return "DIAL";
        } else {
            return "Unknown";
        }


    }


    /**
     * Removes this fragment with a plain transaction commit instead of calling dismiss().
     */
    public void dismissDialog() {

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

    }
}
