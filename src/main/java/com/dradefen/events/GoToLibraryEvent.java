/*
 * Field-less event whose type alone is the message on the bus.
 */
package com.dradefen.events;

public class GoToLibraryEvent
{
    public GoToLibraryEvent()
    {
    }
}
