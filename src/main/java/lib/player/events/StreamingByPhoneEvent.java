package lib.player.events;

/**
 * Posted when media for another device is streamed through the phone.
 */
public class StreamingByPhoneEvent {
}
