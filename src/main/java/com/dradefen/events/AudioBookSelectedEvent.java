/*
 * Event object holding one AudioBook in a final public field.
 */
package com.dradefen.events;

import com.dradefen.classes.AudioBook;

public class AudioBookSelectedEvent
{
    public final AudioBook audioBook;

    public AudioBookSelectedEvent(AudioBook audioBook)
    {
        this.audioBook = audioBook;
    }
}
