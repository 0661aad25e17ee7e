/*
 * App-package subtype of the library stop event, posted when a genre batch finishes.
 */
package com.dradefen.events;

public class SmoothProgressStopEvent extends lib.utils.SmoothProgress.SmoothProgressStopEvent
{
    public SmoothProgressStopEvent()
    {
    }
}
