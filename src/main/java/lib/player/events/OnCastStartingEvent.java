/*
 * Event payload holding one media item, fixed at construction.
 */
package lib.player.events;

import lib.imedia.IMedia;

public class OnCastStartingEvent {


    IMedia media;

    public OnCastStartingEvent(IMedia media) {
        this.media = media;
    }

}
