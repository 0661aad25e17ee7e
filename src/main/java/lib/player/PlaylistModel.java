/*
 * A bare holder for a playlist's id, title and thumbnail.
 */
package lib.player;

public class PlaylistModel {
    public String id;
    public String title;
    public String thumbnail;
}
