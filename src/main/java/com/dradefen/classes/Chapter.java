/*
 * Stores one audiobook chapter as a Sugar ORM row and exposes it to the player as an IMedia. The
 * uri is both its id and its play source, and bookId links it to its book. Time and position are
 * kept in whole seconds but read and written through the interface in milliseconds. Most other
 * IMedia members return null or false and ignore what they are given. toJsonElement writes a
 * subset of the fields through JsonAdapter.
 */
package com.dradefen.classes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import lib.downloader.Download;
import lib.imedia.IMedia;

@Table
public class Chapter extends SugarRecord implements IMedia
{
    public String uri;
    /**
     * Length in seconds; duration() scales it to milliseconds.
     */
    public long time;
    public String name;
    public String thumbnail;
    /**
     * Seconds played. SavePosition writes it directly, while position(ms) converts from
     * milliseconds.
     */
    public long position;
    public int num;
    public String bookId;

    @Override
    public String id()
    {
        return uri;
    }
    @Override
    public void id(String id)
    {
        uri = id;
    }
    @Override
    public String getPlayUri()
    {
        // Chapters from this host play from the downloaded file that Download records for the uri;
        // every other uri is played as it is.
        if (uri.startsWith("http://gutenberg"))
        {
            Download download = Download.get(uri);
            return download.filePath;
        }

        return uri;
    }
    @Override
    public String title()
    {
        return name;
    }
    @Override
    public void title(String name)
    {
        this.name = name;
    }
    @Override
    public String subTitle()
    {
        return null;
    }
    @Override
    public void subTitle(String subTitle)
    {
    }
    @Override
    public String link()
    {
        return null;
    }
    @Override
    public void link(String link)
    {
    }
    @Override
    public String thumbnail()
    {
        return thumbnail;
    }
    @Override
    public void thumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }
    @Override
    public long position()
    {
        // The round trip loses the sub-second part: position(90500) stores 90, and position() then
        // returns 90000.
        return position * 1000;
    }
    @Override
    public void position(long ms)
    {
        position = ms / 1000;
    }
    @Override
    public long duration()
    {
        return time * 1000;
    }
    @Override
    public void duration(long ms)
    {
        // Integer division truncates: 125999 ms stores 125 seconds.
        time = ms / 1000;
    }

    @Override
    public String description()
    {
        return null;
    }

    @Override
    public void description(String description)
    {

    }

    /**
     * Stores the position (in seconds) on every chapter with this uri.
     */
    public static void SavePosition(String id, int position, int playerState)
    {
        // Several rows can share one uri; each one is updated and saved.
        for (Chapter chapter : find(Chapter.class, "URI = ?", id))
        {
            chapter.position = position;
            chapter.save();
        }
    }

    @Override
    public Map<String, String> headers()
    {
        return null;
    }

    @Override
    public void headers(Map<String, String> headers)
    {

    }

    @Override
    public Date date()
    {
        return null;
    }

    @Override
    public boolean useLocalServer()
    {
        return false;
    }

    @Override
    public void useLocalServer(boolean useLocalServer)
    {

    }

    @Override
    public boolean getExtract()
    {
        return false;
    }

    @Override
    public void setExtract(boolean extract)
    {

    }

    @Override
    public boolean isAudio()
    {
        return false;
    }

    @Override
    public boolean isVideo()
    {
        return false;
    }

    @Override
    public boolean isImage()
    {
        return false;
    }

    @Override
    public boolean isHls()
    {
        return false;
    }

    @Override
    public String type()
    {
        return null;
    }

    @Override
    public void type(String type)
    {

    }

    @Override
    public Object anyObject()
    {
        return null;
    }

    @Override
    public void anyObject(Object object)
    {

    }

    @Override
    public boolean isAes()
    {
        return false;
    }

    @Override
    public void isAes(boolean isAes)
    {

    }

    public JsonElement toJsonElement()
    {
        Gson gson = new GsonBuilder().registerTypeAdapter(Chapter.class, new JsonAdapter()).create();
        // JsonAdapter is an inner class, so it needs this Chapter as its enclosing instance.
        return gson.toJsonTree(Chapter.this);
    }

    public class JsonAdapter implements JsonSerializer<Chapter>
    {
        public JsonElement serialize(Chapter src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject el = new JsonObject();
            // Writes time and position in seconds as stored; thumbnail and bookId are left out.
            el.addProperty("uri", src.uri);
            el.addProperty("time", src.time);
            el.addProperty("name", src.name);
            el.addProperty("num", src.num);
            el.addProperty("position", src.position);

            return el;
        }
    }
}
