/*
 * Holds one playable media entry and adapts it to IMedia. Its fields come from a JSON string, from
 * another Item or from setters, and toJSONObject writes them back under the same keys the JSON
 * constructor reads. There are two kinds of type test: case-insensitive substring checks behind
 * GetType, and case-sensitive prefix checks in the IMedia is* methods, and the two can disagree.
 * Download state is a pair of nullable flags that resetCache clears. Many IMedia members return
 * fixed values or ignore their argument, so those values vary only where a subclass overrides
 * them.
 */
package lib.player;

import java.util.Date;
import java.util.Map;

import lib.imedia.IMedia;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaBase extends Item implements IMedia {

    public Map<String, String> headers;
    public long Position;
    public int size;
    public String playlist;
    public boolean Played;
    /**
     * Nullable so that resetCache can clear them; null and FALSE both read as false in
     * IsDownloaded and IsDownloading.
     */
    protected Boolean _isDownloaded, _isDownloading;

    public MediaBase() {

    }

    /**
     * Any exception stops parsing at the failing key and keeps the fields set so far. It is
     * printed rather than thrown, so a bad string still yields an object.
     */
    public MediaBase(String json) {
        try {
            Json j = new Json(json);

            // "id" wins over "uri"; with neither key, id stays null.
            if (j.has("id"))
                id = j.getString("id");
            else if (j.has("uri"))
                id = j.getString("uri");

            if (j.has("title"))
                title = j.getString("title");
            if (j.has("thumbnail"))
                thumbnail = j.getString("thumbnail");

            if (j.has("type"))
                type = j.getString("type");

            Position = j.TryGetInt("position", 0);

            duration = j.TryGetInt("duration", 0);

            // "size" wins over "fileSize"; e.g. {"fileSize":2048} gives size 2048.
            if (j.has("size"))
                size = j.TryGetInt("size", 0);
            else if (j.has("fileSize"))
                size = j.TryGetInt("fileSize", 0);

            if (j.has("duration"))
                duration = j.TryGetInt("duration", 0);

            if (j.has("description"))
                description = j.getString("description");

            // Only the key's presence counts, so {"played":0} still sets Played; toJSONObject
            // writes 1 to match.
            Played = j.has("played");

            if (j.has("playlist"))
                playlist = j.getString("playlist");

            if (j.has("date"))
                date = PlayerUtils.ParseDate(j.getString("date"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies field references, so tags is the same object as in i, not a copy. Position, size,
     * playlist and Played keep their defaults.
     */
    public MediaBase(Item i) {
        this.title = i.title;
        this.type = i.type;
        this.tags = i.tags;
        this.thumbnail = i.thumbnail;
        this.id = i.id;
        this.date = i.date;
        description = i.description;
    }

    public String GetUri() {

        return id;
    }

    public String GetPlayUri() {

        return GetUri();
    }

    /**
     * Video is tested before audio, so a type containing both words, e.g. "video/audio-mix",
     * reports "video". A type with neither, e.g. "application/ogg", is returned unchanged and may
     * be null.
     */
    public String GetType() {
        if (HasVideo())
            return "video";
        if (HasAudio())
            return "audio";

        return type;
    }

    public boolean HasAudio() {
        // "" + type turns null into "null", so a null type gives false without a null check; the
        // match ignores case and may occur anywhere in the string.
        return ("" + type).toLowerCase().indexOf("audio") >= 0;
    }

    public boolean HasVideo() {

        return ("" + type).toLowerCase().indexOf("video") >= 0;

    }

    public boolean IsDownloaded() {
        return Boolean.TRUE.equals(_isDownloaded);
    }

    public boolean IsDownloading() {
        return Boolean.TRUE.equals(_isDownloading);
    }

    @Override
    public boolean isVideo() {
        // A case-sensitive prefix test that also counts "application" types, so
        // "application/x-mpegURL" is a video here while HasVideo returns false for it.
        return type != null && (type.startsWith("video") || type.startsWith("application"));
    }

    @Override
    public boolean isAudio() {
        return type != null && type.startsWith("audio");
    }

    @Override
    public boolean isImage() {
        return type != null && type.startsWith("image");
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public void description(String description) {
        this.description=description;
    }

    @Override
    public Date date() {
        return date;
    }

    public void resetCache() {

        _isDownloading = _isDownloaded = null;
    }

    /**
     * Omits null fields and non-positive numbers, so a zero position or size is dropped and reads
     * back as 0 through the JSON constructor; the title is passed even when null.
     */
    public Json toJSONObject() {
        Json j = new Json();
        try {
            j.put("title", title);
            if (id != null)
                j.put("id", id);
            if (thumbnail != null)
                j.put("thumbnail", thumbnail);

            if (type != null)
                j.put("type", type);
            if (size > 0)
                j.put("size", size);
            if (duration > 0)
                j.put("duration", duration);
            if (Position > 0)
                j.put("position", Position);
            if (date != null)
                j.put("date", date.toString());
            if (description != null)
                j.put("description", description);

            if (Played)
                j.put("played", 1);
            if (playlist != null)
                j.put("playlist", playlist);

            // Always an empty array, whatever the media holds.
            j.put("mediaContents", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public void id(String id) {
        this.id=id;
    }

    @Override
    public Object anyObject() {
        return null;
    }

    @Override
    public void anyObject(Object any) {

    }

    @Override
    public boolean getExtract() {
        return false;
    }

    /**
     * Returns a fixed null, and link(String) discards its argument. So a MediaBase never matches
     * the YouTube link check in MediaPlayerFactory unless a subclass overrides these.
     */
    @Override
    public String link() {
        return null;
    }



    @Override
    public void setExtract(boolean extract) {

    }

    @Override
    public String subTitle() {
        return null;
    }

    @Override
    public void subTitle(String sub) {

    }

    @Override
    public void link(String link) {

    }



    @Override
    public void title(String title) {

    }

    /**
     * Delegates to GetPlayUri, so a subclass that overrides GetPlayUri changes both spellings at
     * once; by default both yield id.
     */
    @Override
    public String getPlayUri() {
        return GetPlayUri();
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public void type(String type) {
        this.type=type;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String thumbnail() {
        return thumbnail;
    }

    @Override
    public void thumbnail(String thumbnail) {
        this.thumbnail=thumbnail;
    }

    @Override
    public long position() {
        return Position;
    }

    @Override
    public void position(long pos) {
        Position=pos;
    }

    @Override
    public long duration() {
        return duration;
    }

    @Override
    public void duration(long dur) {
        duration=dur;
    }

    @Override
    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public void headers(Map<String, String> headers) {
        this.headers=headers;
    }

    @Override
    public boolean isAes() {
        return false;
    }

    @Override
    public void isAes(boolean isAes) {

    }

    @Override
    public boolean isHls() {
        return false;
    }

    @Override
    public void useLocalServer(boolean use) {

    }



    @Override
    public boolean useLocalServer() {
        return false;
    }
}
