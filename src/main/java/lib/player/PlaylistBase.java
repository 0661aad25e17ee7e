/*
 * An ordered list of media with a current-item index, plus separate listener lists for change,
 * refreshing, new-media and refreshed events and a property-change helper. Add, insert and remove
 * keep _mediaIx on the same item where they can and notify the change listeners. Sorting restores
 * the current item by looking up its new position. Items are matched by equal id() values
 * throughout, and the id, title and thumbnail fields are inherited from PlaylistModel. Refresh,
 * Save and SaveAsync are empty defaults here.
 */
package lib.player;

import android.os.AsyncTask;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.imedia.IMedia;

public class PlaylistBase extends PlaylistModel implements IPlaylist
{
	public enum PlaylistType { NORMAL, SYSTEM }
	public List<IMedia> Medias = new ArrayList<IMedia>();
	public int MediaCount;
	/**
	 * Cache for GetPlayedCount; null means the count must be recomputed, which resetCache forces.
	 */
	public Integer _playedCount;
	public PlaylistType Type;
	
	/**
	 * -1 means no current item; GetCurrentMedia treats any out-of-range value as 0 and writes that
	 * back.
	 */
	protected int _mediaIx = -1;
	public PlaylistSettings PlaylistSettings = new PlaylistSettings();	
	protected AsyncTask _refreshTask;
	
    /**
     * All four lists are guarded by synchronized methods on this playlist, and the notify methods
     * hold that lock while iterating, so a listener must not add or remove listeners of the same
     * kind from inside its callback.
     */
    private List<OnChangedListener> _onChangedListeners = new ArrayList<OnChangedListener>();
    private List<OnRefreshingListener> _onRefreshingListeners = new ArrayList<OnRefreshingListener>();
    private List<OnNewMediaFoundListener> _onNewMediaFoundListeners = new ArrayList<OnNewMediaFoundListener>();
    private List<OnRefreshedListener> _onRefreshedListeners = new ArrayList<OnRefreshedListener>();
    private PropertyChangeSupport _propertyChange = new PropertyChangeSupport(this);
    public interface OnChangedListener { void OnChanged();}
    public interface OnRefreshingListener { void OnRefreshing();}
    public interface OnRefreshedListener { void OnRefreshed(PlaylistBase playlist);}
    public interface OnNewMediaFoundListener { void OnNewMediaFound(MediaBase media); }
	/**
	 * Falls back to the inherited title field when id is null; string concatenation turns a null
	 * title into "null".
	 */
	public String GetId(){ return id == null ? "" + title : id; }
	
    public String id(){ return id; }
    /**
     * The id and title setters ignore their argument; only thumbnail(String) writes its inherited
     * field.
     */
    public void id(String id){}
    public String title(){ return null; }
    public void title(String title){}
    public String thumbnail(){ return null; }
    public void thumbnail(String thumbnail){ this.thumbnail = thumbnail; }

    public List<IMedia> medias() { return Medias; }

    public int ix() { return _mediaIx; }
    public void ix(int val) { _mediaIx = val; }

	/**
	 * True when id parses as a URL with a scheme Java recognizes; any string URL rejects, such as
	 * one without a scheme, gives false.
	 */
	public boolean IsFeed(){ 
		try{ 
			new URL(id); 
			return true;
		} catch (MalformedURLException e) { }

		return false; 
	}
	
    //add/remove listener methods
    public synchronized void addOnChangedListeners(OnChangedListener listener) {
    	_onChangedListeners.add(listener);
    }
    
    public synchronized void removeOnChangedListeners(OnChangedListener listener) {
    	_onChangedListeners.remove(listener);
    }
    
    //notify listener methods
    protected synchronized void notifyOnChangedListeners() {
        for (OnChangedListener listener : _onChangedListeners)
        	listener.OnChanged();
    }
    
    //add/remove listener methods
    public synchronized void addOnRefreshingListeners(OnRefreshingListener listener) {
    	_onRefreshingListeners.add(listener);
    }
    
    public synchronized void removeOnRefreshingListeners(OnRefreshingListener listener) {
    	_onRefreshingListeners.remove(listener);
    }
    
    //notify listener methods
    protected synchronized void notifyOnRefreshingListeners() {
        for (OnRefreshingListener listener : _onRefreshingListeners)
        	listener.OnRefreshing();
    }
    
    //add/remove listener methods
    public synchronized void addNewMediaFoundListeners(OnNewMediaFoundListener listener) {
    	_onNewMediaFoundListeners.add(listener);
    }
    
    public synchronized void removeNewMediaFoundListeners(OnNewMediaFoundListener listener) {
    	_onNewMediaFoundListeners.remove(listener);
    }
    
    //notify listener methods
    protected synchronized void notifyOnNewMediaFoundListeners(MediaBase media) {
        for (OnNewMediaFoundListener listener : _onNewMediaFoundListeners)
        	listener.OnNewMediaFound(media);
    }

    //add/remove listener methods
    public synchronized void addOnRefreshedListeners(OnRefreshedListener listener) {
    	_onRefreshedListeners.add(listener);
    }
    
    public synchronized void removeOnRefreshedListeners(OnRefreshedListener listener) {
    	_onRefreshedListeners.remove(listener);
    }
    
    //notify listener methods
    protected synchronized void notifyOnRefreshedListeners() {
        for (OnRefreshedListener listener : _onRefreshedListeners)
        	listener.OnRefreshed(this);
    }
    
    //property change listener methods
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        _propertyChange.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChange.removePropertyChangeListener(listener);
    }  
	
    public void SetMediaIndex(int index) { _mediaIx = index; }
	public int GetMediaIndex(){ return _mediaIx; }

    /**
     * Rejects a duplicate id and returns false; a new item goes at the end, so the current index
     * is unaffected.
     */
    public synchronized boolean AddMedia(MediaBase media) {
    	for (IMedia med : Medias) {
    		if (med.id().equals(media.id()))
    			return false;
    	}
    	Medias.add(media);
        notifyOnChangedListeners();
    	return true;
    }
    
    /**
     * The index shifts when the insert lands at or before it. With _mediaIx 2, inserting at 1
     * makes it 3 and inserting at 3 leaves it at 2. With no current item (-1) it becomes 0, the
     * list's first item. A duplicate id is dropped silently, with no notification.
     */
    public synchronized void InsertMedia(MediaBase media, int index) {
    	for (IMedia med : Medias) { 
    		if (med.id().equals(media.id())) 
    			return; 
    	}
        Medias.add(index, media);

        if (index <= _mediaIx || _mediaIx < 0)
            _mediaIx += 1;
        notifyOnChangedListeners();
    }

    /**
     * Negative indexes are ignored, and other out-of-range ones throw from List.remove. With
     * _mediaIx 3, removing 1 gives 2. Removing the current item keeps the index, so the next item
     * becomes current; if it was the last item, the index is clamped to size-1, which is -1 once
     * the list is empty.
     */
    public void RemoveMedia(int mediaIx)
    {
        if (mediaIx < 0) return;

        IMedia media = Medias.remove(mediaIx);
        if (mediaIx < _mediaIx)
        	_mediaIx--;
        if (_mediaIx >= Medias.size()) 
        	_mediaIx = Medias.size() - 1;

        notifyOnChangedListeners();
    }

    public void RemoveMedia(MediaBase media)
    {
        // Looks the item up by id rather than by reference, so any object with the same id removes
        // the stored entry.
        int mediaIx = GetMediaIndex(media);
        if (mediaIx < 0) return;

        Medias.remove(mediaIx);
        if (mediaIx < _mediaIx)
        	_mediaIx--;
        if (_mediaIx >= Medias.size()) 
        	_mediaIx = Medias.size() - 1;
        if (Medias.size() == 0) 
        	_mediaIx = -1;

        notifyOnChangedListeners();
    }

    public void RemoveMedia(String id)
    {
    	// Only a removal triggers the change notification, but the clamp below runs either way.
    	boolean changed = false;
        for (int i = 0; i < Medias.size(); i++) {
        	 if (Medias.get(i).id().equals(id)) {
	            Medias.remove(i);
	            if (i < _mediaIx)
	            	_mediaIx--;
	            changed = true;
        	 }
        }
        if (_mediaIx >= Medias.size())
        	_mediaIx = Medias.size() - 1;

        if (changed)
        	notifyOnChangedListeners();
    }

    public boolean MediaExists(String id) {
        for (int i = 0; i < Medias.size(); i++) {
        	if (Medias.get(i).id().equals(id))
        		return true;
        }
		return false;
    }

    /**
     * Returns null for an empty list; otherwise it repairs an out-of-range index to 0 as a side
     * effect, so a -1 index selects the first item.
     */
    public IMedia GetCurrentMedia() {
    	if (Medias != null && Medias.size() > 0) {
    		if (_mediaIx < 0 || _mediaIx >= Medias.size()) {
    			_mediaIx = 0;
    			return Medias.get(0);	
    		} else
    			return Medias.get(_mediaIx);	
    	}
    	
    	return null;
    }

    public boolean IsNonFeed()
    {
        return id == null ? true : false;
    }

    /**
     * Moves the item without adjusting _mediaIx or notifying listeners, so the index keeps its
     * number even when a different item now sits there.
     */
    public void ReOrderMedia(int fromPos, int toPos)
    {
        IMedia media = Medias.remove(fromPos);
        Medias.add(toPos, media);
    }

    /**
     * Picks the item with the latest date. An undated item is returned only when no item has a
     * date, and ties keep whichever comes first in the list.
     */
    public IMedia GetLatestMedia()
    {
        IMedia media = null;
        if (Medias.size() > 0) {
            media = Medias.get(0);
            for (int idx = 1; idx < Medias.size(); idx++){
            	IMedia med = Medias.get(idx);
            	if (med.date() != null && (media.date() == null || med.date().compareTo(media.date()) > 0))
                    media = med;
            }
        }
        return media;
    }

    public void SortMediasByDate(boolean reverse){
        // Called before sorting so the current item can be found again afterwards; this may first
        // reset an out-of-range index to 0.
        IMedia currentMedia = GetCurrentMedia();

        if (reverse) {        
	        // reverse true puts the newest first and undated items last; false puts the oldest
	        // first and undated items first. Collections.sort is stable, so equal dates keep their
	        // order.
	        Collections.sort(Medias, new Comparator<IMedia>(){
	        	public int compare(IMedia obj1, IMedia obj2) {
	        		if (obj1.date() == null)
						return obj2.date() == null ? 0 : 1;
					if (obj2.date() == null)
						return -1;	        		
	
	            	return obj2.date().compareTo(obj1.date()); 
	        	}
	        });
        } else {
	        Collections.sort(Medias, new Comparator<IMedia>(){
	        	public int compare(IMedia obj1, IMedia obj2) {
					if (obj1.date() == null)
						return obj2.date() == null ? 0 : -1;
					if (obj2.date() == null)
						return 1;
	
	            	return obj1.date().compareTo(obj2.date());
	        	}
	        });
        }
		if (currentMedia != null)
			_mediaIx = Medias.indexOf(currentMedia);
    }

    /**
     * reverse true sorts ascending by String.compareTo and false descending; a null title makes
     * compareTo throw.
     */
    public void SortMediasByTitle(boolean reverse){
        IMedia currentMedia = GetCurrentMedia();

        if (reverse) {        
	        Collections.sort(Medias, new Comparator<IMedia>(){
	        	public int compare(IMedia obj1, IMedia obj2) {
	            	return obj1.title().compareTo(obj2.title());
	        	}
	        });
        } else {
	        Collections.sort(Medias, new Comparator<IMedia>(){
	        	public int compare(IMedia obj1, IMedia obj2) {
	            	return obj2.title().compareTo(obj1.title());
	        	}
	        });
        }
        if (currentMedia != null)
			_mediaIx = Medias.indexOf(currentMedia);
    }

    /**
     * Marks an item played by setting its position to its duration, and unplayed by setting it to
     * 0. The played-count cache is not reset, so call resetCache or GetPlayedCount(false)
     * afterwards.
     */
    public void SetAllPlayStates(boolean played)
    {
        for (IMedia media : Medias) {
            media.position(played ? media.duration() : 0);
        }
    }

	/**
	 * Returns the first index whose id equals the given media's id, or -1.
	 */
	public int GetMediaIndex(IMedia media)
	{
		for (int i = 0; i < Medias.size(); i++)
		{
			if (Medias.get(i).id().equals(media.id()))
				return i;
		}

		return -1;
	}
	
	/**
	 * Counts items whose position is above 0; positions 0, 500, 0 and 1200 give 2. With cache
	 * true, the stored count is reused until resetCache or a call with cache false.
	 */
	public int GetPlayedCount(boolean cache)
	{
		if (!cache || _playedCount == null) {
			_playedCount = 0;
			for (int i = 0; i < Medias.size(); i++) { 
				if (Medias.get(i).position() > 0)
					_playedCount++; 
			}
		}
		
		return _playedCount;
	}
	
	public void resetCache() {
		_playedCount = null;
	}

    /**
     * Returns the first item whose id equals mediaId, or null when none matches.
     */
    public IMedia GetMedia(String mediaId){
        for (IMedia media : Medias) {
        	if (media.id().equals(mediaId))
        		return media;
        }

        return null;
    }

	/**
	 * Base defaults: Refresh does nothing, Save reports false and SaveAsync returns no task.
	 */
	public void Refresh() { }

	public boolean Save(){
		return false;
	}

	public AsyncTask SaveAsync(){
		return null;
	}
}
