package lib.player;

import java.util.List;

import lib.imedia.IMedia;

/**
 * A list of media played in order, with the index of the current item.
 */
public interface IPlaylist {
    String id();

    void id(String id);

    String title();

    void title(String title);

    String thumbnail();

    void thumbnail(String thumbnail);

    List<IMedia> medias();

    int ix();

    void ix(int ix);
}
