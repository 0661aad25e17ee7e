/*
 * Carries one AudioBook; MyLibraryFragment refreshes its rows on receiving it.
 */
package com.dradefen.events;

import com.dradefen.classes.AudioBook;

public class AudioBookAddRemoveEvent
{
    public final AudioBook audioBook;

    public AudioBookAddRemoveEvent(AudioBook audioBook)
    {
        this.audioBook = audioBook;
    }
}
