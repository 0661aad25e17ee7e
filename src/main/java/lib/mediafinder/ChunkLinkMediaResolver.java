/*
 * Turns a page url that carries an id query parameter into HLS media items. It builds a playlist
 * url from the page's scheme, host and id, then parses that playlist on a Bolts background thread
 * with this resolver's headers. A master playlist yields one item for the playlist itself plus one
 * item per variant. Every item has type application/vnd.apple.mpegURL, carries the headers and
 * holds the "ChunkLink" marker through anyObject. A non-null body gives an empty stream.
 */
package lib.mediafinder;

import bolts.Task;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.util.UriUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import lib.imedia.IMedia;
import lib.mediafinder.hls.HlsParser;

import rx.Observable;
import rx.Subscriber;

public class ChunkLinkMediaResolver implements IMediaResolver
{
  @Override
  public Map<String, String> getHeaders()
  {
    return headers;
  }

  @Override
  public void setHeaders(Map<String, String> headers)
  {
    this.headers = headers;
  }

  Map<String, String> headers;

  @Override
  public Observable<IMedia> resolve(final String url, final String body, final Class<? extends IMedia> mediaClass)
  {
    if (body != null)
    {
      return Observable.empty();
    }

    return Observable.create(new Observable.OnSubscribe<IMedia>()
    {
      @Override
      public void call(final Subscriber<? super IMedia> subscriber)
      {
        Task.callInBackground(new Callable<Object>()
        {
          @Override
          public Object call() throws Exception
          {
            String m3u8Url = createUrl(url);
            HlsMasterPlaylist masterPlaylist;
            HlsPlaylist playlist = new HlsParser(m3u8Url, headers).parseHlsPlaylist();
            // Only a master playlist produces items; any other playlist completes the stream empty.
            if (playlist instanceof HlsMasterPlaylist)
            {
              masterPlaylist = (HlsMasterPlaylist)playlist;

              IMedia media = mediaClass.newInstance();
              // The first item's id is the built playlist url, not the page url the caller passed
              // in.
              media.id(m3u8Url);
              media.description("m3u8 adaptive-stream");
              media.headers(headers);
              media.type("application/vnd.apple.mpegURL");
              media.anyObject("ChunkLink");
              subscriber.onNext(media);

              for (int i = 0; i < masterPlaylist.variants.size(); i++)
              {
                HlsMasterPlaylist.Variant variant = masterPlaylist.variants.get(i);
                String fullPath = UriUtil.resolve(masterPlaylist.baseUri, variant.url.toString());
                media = mediaClass.newInstance();
                media.id(fullPath);
                media.description(getHlsDescription(variant));
                media.headers(headers);
                media.type("application/vnd.apple.mpegURL");
                media.anyObject("ChunkLink");
                subscriber.onNext(media);
              }

              subscriber.onCompleted();
            }
            else
            {
              subscriber.onCompleted();
            }
            return null;
          }
        }).continueWith(task -> {
          // A playlist that can't be fetched or parsed ends the stream with its error.
          if (task.isFaulted())
          {
            subscriber.onError(task.getError());
          }
          return null;
        });
      }
    });
  }

  // builds "<protocol>://<host>/<id>.playlist.m3u8" from the id query parameter
  String createUrl(String url)
  {
    String id = parseId(url);
    return lib.utils.UriUtil.parseHostWithProtocol(url) + "/" + id + ".playlist.m3u8";
  }

  String parseId(String url)
  {
    // \w+ stops at the first non-word character, so "id=ab_12&x=1" yields "ab_12". Only the first
    // "id=" found is used, and that can sit inside a longer name such as "vid=".
    Regex regex = new Regex("id=(\\w+)");
    MatchResult match = regex.find(url, 0);
    if (match != null && match.getGroups().size() > 0)
    {
      return match.getGroups().get(1).getValue();
    }
    return null;
  }

  /**
   * Gives "width x height", e.g. "1280x720". It gives an empty string when the variant has no
   * format or its width is unknown.
   */
  private String getHlsDescription(HlsMasterPlaylist.Variant variant)
  {
    if (variant.format == null || variant.format.width == Format.NO_VALUE)
    {
      return "";
    }

    return String.format("%sx%s", variant.format.width, variant.format.height);
  }
}
