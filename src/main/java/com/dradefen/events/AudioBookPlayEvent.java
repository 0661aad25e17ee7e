/*
 * Carries one AudioBook; MyLibraryFragment posts it from its play menu action.
 */
package com.dradefen.events;

import com.dradefen.classes.AudioBook;

public class AudioBookPlayEvent
{
    public final AudioBook audioBook;

    public AudioBookPlayEvent(AudioBook audioBook)
    {
        this.audioBook = audioBook;
    }
}
