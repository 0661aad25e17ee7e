/*
 * App-package subtype of the library start event, posted before genre batches load.
 */
package com.dradefen.events;

public class SmoothProgressStartEvent extends lib.utils.SmoothProgress.SmoothProgressStartEvent
{
    public SmoothProgressStartEvent()
    {
    }
}
