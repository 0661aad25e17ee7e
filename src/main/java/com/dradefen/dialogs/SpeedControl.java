/*
 * Shows a dialog with a seek bar that sets playback speed in tenths, starting from the speed saved
 * in Settings. While the user drags, only the label previews the value. When the drag ends, the
 * speed is written to Settings and applied to Player together, so the two stay in step.
 */
package com.dradefen.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.R;
import com.dradefen.classes.Settings;

import lib.player.Player;

public class SpeedControl
{
    Context _context;

    public SpeedControl(Context context)
    {
        this._context = context;
    }

    public void show()
    {
        MaterialDialog dialog = new MaterialDialog.Builder(_context)
                .title("playback speed control")
                .customView(R.layout.dialog_speed, false)
                .show();

        float speed = Settings.GetPlaybackSpeed();

        View view = dialog.getCustomView();

        final SeekBar seekBar = view.findViewById(R.id.seekBar);
        // Progress is speed times ten, so 1.5x maps to 15; the cast truncates, so 1.25x becomes
        // 12.
        seekBar.setProgress((int)(speed*10));

        final TextView text_speed = view.findViewById(R.id.text_speed);
        text_speed.setText(speed + "x");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 0 would mean 0x, so the label keeps its last value there.
                if(progress > 0)
                {
                    float fSpeed = (progress / 10f);
                    text_speed.setText(fSpeed + "x");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                float fSpeed = (seekBar.getProgress() / 10f);
                // A release at 0 is ignored, so neither the saved speed nor the active speed
                // changes.
                if(fSpeed > 0)
                {
                    Settings.SetPlaybackSpeed(fSpeed);
                    Player.SetPlaybackSpeed(fSpeed);
                }
            }
        });
    }
}
