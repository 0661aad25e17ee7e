package com.dradefen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradefen.R;

import java.util.ArrayList;

import lib.player.casting.DiscoveryUtil;
import lib.player.fragments.PlayPickerFragment;

/**
 * The app's cast picker: its custom button chooses the kinds of devices to scan for (the next scan
 * finds only those), and an Apple TV's token is kept, so the PIN is asked once.
 */
public class CustomPlayPickerFragment extends PlayPickerFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        button_custom.setText(R.string.text_devices_to_scan);
        button_custom.setVisibility(View.VISIBLE);
        button_custom.setOnClickListener(v -> openScanForDevices(new ArrayList<>(DiscoveryUtil.INSTANCE.getDeviceToScan()))
                .onSuccess(task -> {
                    DiscoveryUtil.INSTANCE.registerDevices(task.getResult());
                    return null;
                }));
        return view;
    }

    @Override
    protected void onAirPlayTokenAuthenticated(String airPlayAuthToken)
    {
        PlayPickerFragment.airPlayAuthToken = airPlayAuthToken;
    }
}
