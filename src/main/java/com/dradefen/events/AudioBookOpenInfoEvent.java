/*
 * Event object carrying one AudioBook in a final field for subscribers.
 */
package com.dradefen.events;

import com.dradefen.classes.AudioBook;

public class AudioBookOpenInfoEvent
{
    public final AudioBook audioBook;

    public AudioBookOpenInfoEvent(AudioBook audioBook)
    {
        this.audioBook = audioBook;
    }
}
