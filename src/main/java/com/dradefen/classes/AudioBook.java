/*
 * Stores an audiobook and its chapters in a Sugar ORM table and presents it to the player as a
 * playlist. Chapters are not stored with the book row: saveFull writes them to the Chapter table
 * with bookId set to the book's _id, and get and getAll load them back by that key. update sets
 * one field by name and saves, and saveChapterIndex uses it to keep the current chapter.
 * createPlaylist builds a separate PlaylistBase from the same data.
 */
package com.dradefen.classes;

import com.dradefen.events.AudioBookAddRemoveEvent;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.imedia.IMedia;
import lib.player.IPlaylist;
import lib.player.MediaBase;
import lib.player.PlaylistBase;

import org.greenrobot.eventbus.EventBus;

@Table
public class AudioBook extends SugarRecord implements IPlaylist
{
    @Unique
    public String _id;
    public String title;
    public String thumbnail;
    public String description;
    public String language;
    public String[] authors;
    public String[] genres;
    public String link;
    public User user;
    @Ignore
    public List<Chapter> chapters = new ArrayList<>();
    public Date date;
    public int chapterIx;

    public void saveFull()
    {
        save();
        // Old chapter rows are removed before the current list is saved, so chapters dropped from
        // the list disappear; deleting afterwards would remove the rows just written.
        Chapter.deleteAll(Chapter.class, "BOOK_ID = ?", id());
        for (Chapter chapter : chapters)
        {
            chapter.bookId = id();
            chapter.save();
        }
    }
    public boolean isLocal()
    {
        // Ids starting with li_ or pg_ count as not local; any other id counts as local.
        return !_id.startsWith("li_") && !_id.startsWith("pg_");
    }
    /**
     * The stored book with its stored chapters, or null.
     */
    public static AudioBook get(String bookId)
    {
        AudioBook book = Select.from(AudioBook.class).where(Condition.prop("_ID").eq(bookId)).first();
        if (book != null) book.chapters = find(Chapter.class, "BOOK_ID = ?", bookId);
        return book;
    }
    public static List<AudioBook> getAll()
    {
        List<AudioBook> books = listAll(AudioBook.class);
        for (AudioBook book : books) book.chapters = find(Chapter.class, "BOOK_ID = ?", book._id);
        return books;
    }
    public static void delete(String bookId)
    {
        AudioBook book = get(bookId);
        if (book != null)
        {
            // get has already loaded the chapters, so they are still in memory to delete after the
            // book row.
            book.delete();

            if (book.chapters != null)
            {
                for (Chapter chapter : book.chapters)
                {
                    chapter.delete();
                }
            }
        }
    }
    public boolean insert()
    {
        // Returns false for an id already in the table; otherwise it posts the event and returns
        // true, and saves nothing itself.
        if (exists(_id)) return false;
        EventBus.getDefault().post(new AudioBookAddRemoveEvent(this));
        return true;
    }
    /**
     * Sets the public field of that name and saves the book.
     */
    public void update(String name, Object value)
    {
        try
        {
            // getField finds public fields only, so an unknown name surfaces as
            // IllegalArgumentException carrying the name. A value of the wrong type makes set
            // throw IllegalArgumentException directly, before save runs.
            getClass().getField(name).set(this, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException(name, e);
        }
        save();
    }
    public static void saveChapterIndex(String bookId, int chapIx)
    {
        AudioBook book = get(bookId);
        // The int is boxed to Integer here and unboxed again by Field.set into the int field
        // chapterIx.
        if (book != null) book.update("chapterIx", chapIx);
    }
    public static boolean exists(String bookId)
    {
        return Select.from(AudioBook.class).where(Condition.prop("_ID").eq(bookId)).count() > 0;
    }

    //region IPlaylist
    @Override
    public String id()
    {
        return _id;
    }
    @Override
    public void id(String id)
    {
        _id = id;
    }
    @Override
    public String title()
    {
        return title;
    }
    @Override
    public void title(String t)
    {
        title = t;
    }
    /**
     * The chapters list itself, so medias added to it (Chapters) become chapters.
     */
    @Override
    public List<IMedia> medias()
    {
        return (List<IMedia>) (List<?>) chapters;
    }
    @Override
    public int ix()
    {
        return chapterIx;
    }
    @Override
    public void ix(int ix)
    {
        chapterIx = ix;
    }
    @Override
    public String thumbnail()
    {
        return thumbnail;
    }
    @Override
    public void thumbnail(String thumbnailUrl)
    {
        thumbnail = thumbnailUrl;
    }

    public IPlaylist createPlaylist()
    {
        final PlaylistBase playlist = new PlaylistBase();
        playlist.id = _id;
        playlist.title = title;
        playlist.thumbnail = this.thumbnail;
        playlist.SetMediaIndex(this.chapterIx);

        for (final IMedia chapter : chapters)
        {
            MediaBase mb = new MediaBase()
            {
                @Override
                public String GetPlayUri()
                {
                    // Returns the chapter's id, that is its uri, not Chapter.getPlayUri.
                    return chapter.id();
                }
            };
            playlist.Medias.add(mb);
        }
        playlist.PlaylistSettings.Repeat = false;

        return playlist;
    }
    //endregion
}
