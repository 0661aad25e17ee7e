/*
 * Player bar that shows progress as a percentage instead of times when the current media id starts
 * with the Gutenberg prefix; otherwise the base bar formats the times.
 */
package com.dradefen.fragments;

import lib.player.fragments.PlayerBarFragment;

public class CustomPlayerBarFragment extends PlayerBarFragment
{
    @Override
    protected void updatePlayTimes(long current, long max)
    {
        if(this.isGutenberg())
        {
            // text books show progress as a percentage instead of times
            text_position.setText("");

            // With current 30 and max 120 this shows 25%; with max 0 the duration text keeps its
            // previous value.
            if(max > 0)
                text_duration.setText("" + (int)(current * 1.0 / max * 100) + "%");
        }
        else
            super.updatePlayTimes(current, max);

    }

    boolean isGutenberg()
    {
        return _media != null && _media.id().startsWith("http://gutenberg");
    }
}
